/*
 * Connects a SharePopWindow to its inflated layout. The constructor looks up each required view by
 * id, stores typed references in the window's fields, and wires five click targets to the window's
 * handler methods. It keeps those five views so unbind can detach them. unbind clears the window's
 * fields and the listeners, and may run only once per binding, because a second call throws
 * IllegalStateException.
 */
package sg.zennetra.share;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import joyo.musicvideo.showcommunity.R;

public class SharePopWindow_ViewBinding implements Unbinder {
  private SharePopWindow target;

  /**
   * The click-target views are kept here because the window has no field for copy or cancel, and
   * unbind needs every clicked view to remove its listener.
   */
  private View viewToSave;

  private View viewToRemove;

  private View viewToReport;

  private View viewToCopy;

  private View viewCancel;

  @UiThread
  public SharePopWindow_ViewBinding(final SharePopWindow target, View source) {
    this.target = target;

    View view;
    // findRequiredViewAsType throws if the id is missing from source or belongs to a different
    // class, so the layout must hold root_box as a RelativeLayout.
    target.mRootBox = Utils.findRequiredViewAsType(source, R.id.root_box, "field 'mRootBox'", RelativeLayout.class);
    view = Utils.findRequiredView(source, R.id.to_save, "field 'mSaveBtn' and method 'onDownloadVideo'");
    target.mSaveBtn = Utils.castView(view, R.id.to_save, "field 'mSaveBtn'", LinearLayout.class);
    viewToSave = view;
    // DebouncingOnClickListener shares one enabled flag across all its instances and ignores
    // clicks until a re-enable posted to the main thread runs, so a double tap calls
    // onDownloadVideo only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onDownloadVideo();
      }
    });
    view = Utils.findRequiredView(source, R.id.to_remove, "field 'mRemoveBtn' and method 'onRemove'");
    target.mRemoveBtn = Utils.castView(view, R.id.to_remove, "field 'mRemoveBtn'", LinearLayout.class);
    viewToRemove = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onRemove();
      }
    });
    view = Utils.findRequiredView(source, R.id.to_report, "field 'mReportBtn' and method 'toReportAbuse'");
    target.mReportBtn = Utils.castView(view, R.id.to_report, "field 'mReportBtn'", LinearLayout.class);
    viewToReport = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.toReportAbuse();
      }
    });
    target.mShareLine = Utils.findRequiredViewAsType(source, R.id.share_box, "field 'mShareLine'", ShareLineView.class);
    // to_copy and cancel are bound only for their clicks, and the window keeps no field for
    // either.
    view = Utils.findRequiredView(source, R.id.to_copy, "method 'toCopy'");
    viewToCopy = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.toCopy();
      }
    });
    view = Utils.findRequiredView(source, R.id.cancel, "method 'onCancel'");
    viewCancel = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onCancel();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    SharePopWindow target = this.target;
    // Reading target and then nulling it makes a repeated unbind fail at once instead of clearing
    // everything twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mRootBox = null;
    target.mSaveBtn = null;
    target.mRemoveBtn = null;
    target.mReportBtn = null;
    target.mShareLine = null;

    // Removing each listener releases the anonymous handler, which holds the window through the
    // final target parameter.
    viewToSave.setOnClickListener(null);
    viewToSave = null;
    viewToRemove.setOnClickListener(null);
    viewToRemove = null;
    viewToReport.setOnClickListener(null);
    viewToReport = null;
    viewToCopy.setOnClickListener(null);
    viewToCopy = null;
    viewCancel.setOnClickListener(null);
    viewCancel = null;
  }
}
