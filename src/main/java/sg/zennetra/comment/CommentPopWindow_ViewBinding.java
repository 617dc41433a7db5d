/*
 * Connects CommentPopWindow's annotated fields and click handlers to views in the inflated layout.
 * The constructor finds each required view by id, casts it to the field's type, stores it on the
 * target, and installs click listeners that call the target's handler methods. The views that
 * carry listeners are kept here, because unbind nulls the target's fields and must still detach
 * those listeners. unbind clears everything once, and a second call throws.
 */
package sg.zennetra.comment;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import joyo.musicvideo.showcommunity.R;

import sg.zennetra.widget.JoyoEditText;
import sg.zennetra.widget.JoyoTextView;

public class CommentPopWindow_ViewBinding implements Unbinder {
    private CommentPopWindow target;

    private View boxClickView;
    private View dismissButtonView;
    private View sendButtonView;

    @UiThread
    public CommentPopWindow_ViewBinding(final CommentPopWindow target, View source) {
        this.target = target;

        // The required lookups fail when an id is missing from source, and the description string
        // names the field or method in the error.
        target.mTitleText = Utils.findRequiredViewAsType(source, R.id.comment_title, "field 'mTitleText'", JoyoTextView.class);
        View view;
        // The box is both a field and a click target, so one lookup serves both.
        view = Utils.findRequiredView(source, R.id.box, "field 'mBox' and method 'onBox'");
        target.mBox = Utils.castView(view, R.id.box, "field 'mBox'", LinearLayout.class);
        boxClickView = view;
        // The debouncing listener suppresses clicks that arrive in quick succession before calling
        // the target.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onBox();
            }
        });

        target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.list, "field 'mRecyclerView'", RecyclerView.class);
        target.mEmptyImage = Utils.findRequiredViewAsType(source, R.id.empty_img, "field 'mEmptyImage'", ImageView.class);
        target.mEmptyTitle = Utils.findRequiredViewAsType(source, R.id.empty_title, "field 'mEmptyTitle'", JoyoTextView.class);
        target.mEdit = Utils.findRequiredViewAsType(source, R.id.edit, "field 'mEdit'", JoyoEditText.class);
        target.minputbar = Utils.findRequiredView(source, R.id.input_bar, "field 'minputbar'");
        target.mMaskLayer = Utils.findRequiredView(source, R.id.mask_layer, "field 'mMaskLayer'");
        // btn_down and send_button have no field on the target; they are looked up only to attach
        // click handlers.
        view = Utils.findRequiredView(source, R.id.btn_down, "method 'onDismiss'");
        dismissButtonView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onDismiss();
            }
        });
        view = Utils.findRequiredView(source, R.id.send_button, "method 'sendButton'");
        sendButtonView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.sendButton();
            }
        });
    }

    @Override
    @CallSuper
    public void unbind() {
        CommentPopWindow target = this.target;
        // The target reference is cleared first, so a repeated unbind fails at this check.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mTitleText = null;
        target.mBox = null;
        target.mRecyclerView = null;
        target.mEmptyImage = null;
        target.mEmptyTitle = null;
        target.mEdit = null;
        target.minputbar = null;
        target.mMaskLayer = null;

        // The listeners are detached through the views saved at bind time, because the target's
        // fields are already nulled above.
        boxClickView.setOnClickListener(null);
        boxClickView = null;
        dismissButtonView.setOnClickListener(null);
        dismissButtonView = null;
        sendButtonView.setOnClickListener(null);
        sendButtonView = null;
    }
}
