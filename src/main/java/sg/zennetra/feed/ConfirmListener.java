/*
 * Dialog button handler that runs the stored callback, closes the dialog and then reports the
 * non-Wi-Fi toast event with false; callback must be set before any click.
 */
package sg.zennetra.feed;

import android.content.DialogInterface;

import sg.zennetra.util.EventReporter;
import sg.zennetra.video.Callback;

class ConfirmListener implements DialogInterface.OnClickListener {
    Callback callback;

    @Override
    public void onClick(DialogInterface dialog, int which) {
        callback.invoke();
        dialog.dismiss();
        EventReporter.getInstance().reportNonWifiToast(false);
    }
}
