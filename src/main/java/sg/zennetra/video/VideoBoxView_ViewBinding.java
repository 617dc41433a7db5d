/*
 * Connects VideoBoxView's fields and handlers to the views of its layout, and detaches them again.
 * The constructor looks each id up in the source view and assigns the typed view to the target's
 * field. For interactive ids it also installs a listener that calls a target method and keeps that
 * view in a private field. unbind() nulls the target's fields and uses the kept views to remove
 * each listener it added.
 */
package sg.zennetra.video;

import android.annotation.SuppressLint;
import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import joyo.musicvideo.showcommunity.R;

import sg.zennetra.player.VideoPlayerView;
import sg.zennetra.widget.JoyoDraweeView;
import sg.zennetra.widget.JoyoTextView;

public class VideoBoxView_ViewBinding implements Unbinder {
  private VideoBoxView target;

  /**
   * Kept only so unbind can detach the listener. There is one such field for each view that
   * received a listener.
   */
  private View viewUserImage;

  private View viewMusicImage;

  private View viewUid;

  private View viewMusicTitle;

  private View viewDebug;

  private View viewButtonLike;

  private View viewImageLike;

  private View viewButtonComment;

  private View viewImageComment;

  private View viewButtonFollow;

  private View viewTips;

  private View viewButtonShare;

  @SuppressLint("ClickableViewAccessibility")
  @UiThread
  public VideoBoxView_ViewBinding(final VideoBoxView target, View source) {
    this.target = target;

    View view;
    // Plain fields are looked up directly. Each lookup throws if the id is absent or has another
    // view type.
    target.mPlayerView = Utils.findRequiredViewAsType(source, R.id.player, "field 'mPlayerView'", VideoPlayerView.class);
    target.mIvHeadIconDecorator =
        Utils.findRequiredViewAsType(source, R.id.iv_head_icon_decorator, "field 'mIvHeadIconDecorator'",
            ImageView.class);
    target.mImage =
        Utils.findRequiredViewAsType(source, R.id.image, "field 'mImage'", JoyoDraweeView.class);
    // The description names both the field and the handler, so a failed lookup reports both.
    view = Utils.findRequiredView(source, R.id.user_image, "field 'mUserImage' and method 'toUserProfile'");
    target.mUserImage = Utils.castView(view, R.id.user_image, "field 'mUserImage'", JoyoDraweeView.class);
    viewUserImage = view;
    // ButterKnife's DebouncingOnClickListener drops a click that arrives before the previous
    // accepted click has been re-enabled. A fast double tap therefore calls the handler once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.toUserProfile();
      }
    });
    view = Utils.findRequiredView(source, R.id.music_image, "field 'mMusicImage' and method 'clickMusicCover'");
    target.mMusicImage =
        Utils.castView(view, R.id.music_image, "field 'mMusicImage'", JoyoDraweeView.class);
    viewMusicImage = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.clickMusicCover();
      }
    });
    // The uid text calls toUserProfile as well, so both the avatar and the name open the same
    // profile.
    view = Utils.findRequiredView(source, R.id.uid, "field 'mUidText' and method 'toUserProfile'");
    target.mUidText = Utils.castView(view, R.id.uid, "field 'mUidText'", TextView.class);
    viewUid = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.toUserProfile();
      }
    });
    view = Utils.findRequiredView(source, R.id.music_title, "field 'mMusicTitleText' and method 'clickMusicTitle'");
    target.mMusicTitleText =
        Utils.castView(view, R.id.music_title, "field 'mMusicTitleText'", TextView.class);
    viewMusicTitle = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.clickMusicTitle();
      }
    });
    target.mVideoTitleText =
        Utils.findRequiredViewAsType(source, R.id.video_title, "field 'mVideoTitleText'", TextView.class);
    view = Utils.findRequiredView(source, R.id.debug, "field 'mDebugText' and method 'onCopyDebug'");
    target.mDebugText = Utils.castView(view, R.id.debug, "field 'mDebugText'", TextView.class);
    viewDebug = view;
    // Long click, not click: the boolean from onCopyDebug decides whether the long press is
    // consumed.
    view.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View v) {
        return target.onCopyDebug();
      }
    });
    // The featured box is bound plainly, with no handler.
    target.mFeatured = Utils.findRequiredViewAsType(source, R.id.feature, "field 'mFeatured'", LinearLayout.class);
    view = Utils.findRequiredView(source, R.id.btn_like, "field 'mButtonLike' and method 'onLike'");
    target.mButtonLike = Utils.castView(view, R.id.btn_like, "field 'mButtonLike'", RelativeLayout.class);
    viewButtonLike = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onLike();
      }
    });
    // The like icon calls onLike just as its surrounding button does, so a tap on either one
    // reaches the same method.
    view = Utils.findRequiredView(source, R.id.image_like, "field 'mImageLike' and method 'onLike'");
    target.mImageLike = Utils.castView(view, R.id.image_like, "field 'mImageLike'", ImageView.class);
    viewImageLike = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onLike();
      }
    });
    // The counters and the play and animation images are plain lookups with no listener.
    target.mNumLike = Utils.findRequiredViewAsType(source, R.id.num_like, "field 'mNumLike'", JoyoTextView.class);
    view = Utils.findRequiredView(source, R.id.btn_comment, "field 'mButtonComment' and method 'onComment'");
    target.mButtonComment =
        Utils.castView(view, R.id.btn_comment, "field 'mButtonComment'", RelativeLayout.class);
    viewButtonComment = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onComment();
      }
    });
    // The comment icon and its button both call onComment, the same method VideoActivity calls
    // after a comment-notification launch.
    view = Utils.findRequiredView(source, R.id.image_comment, "field 'mImageComment' and method 'onComment'");
    target.mImageComment = Utils.castView(view, R.id.image_comment, "field 'mImageComment'", ImageView.class);
    viewImageComment = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onComment();
      }
    });
    target.mBtnPlay = Utils.findRequiredViewAsType(source, R.id.btn_play, "field 'mBtnPlay'", ImageView.class);
    target.mAnimImageLike = Utils.findRequiredViewAsType(source, R.id.img_like, "field 'mAnimImageLike'", ImageView.class);
    target.mNumComment = Utils.findRequiredViewAsType(source, R.id.num_comment, "field 'mNumComment'", JoyoTextView.class);
    // The follow button calls doFollow. The follow tip after it is only bound, with no handler.
    view = Utils.findRequiredView(source, R.id.btn_follow, "field 'mBtnFollow' and method 'doFollow'");
    target.mBtnFollow = Utils.castView(view, R.id.btn_follow, "field 'mBtnFollow'", ImageView.class);
    viewButtonFollow = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.doFollow();
      }
    });
    target.mFollowTip = Utils.findRequiredViewAsType(source, R.id.follow_tip, "field 'mFollowTip'", LinearLayout.class);
    // The tips box gets both a click and a touch listener. If onTouchTips returns true, Android
    // skips the view's own touch handling, so the click handler does not run for that gesture.
    view = Utils.findRequiredView(source, R.id.tips, "field 'mTipBox', method 'onClickTips', and method 'onTouchTips'");
    target.mTipBox = Utils.castView(view, R.id.tips, "field 'mTipBox'", RelativeLayout.class);
    viewTips = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickTips();
      }
    });
    view.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        return target.onTouchTips(event);
      }
    });
    // The share button has no field. Its view is looked up only to attach onShare, and it is kept
    // for unbind.
    view = Utils.findRequiredView(source, R.id.btn_share, "method 'onShare'");
    viewButtonShare = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onShare();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    VideoBoxView target = this.target;
    // Calling unbind a second time throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Fields are nulled before the listeners are removed. Removal goes through the private copies,
    // so it does not depend on the target's fields.
    target.mPlayerView = null;
    target.mIvHeadIconDecorator = null;
    target.mImage = null;
    target.mUserImage = null;
    target.mMusicImage = null;
    target.mUidText = null;
    target.mMusicTitleText = null;
    target.mVideoTitleText = null;
    target.mDebugText = null;
    target.mFeatured = null;
    target.mButtonLike = null;
    target.mImageLike = null;
    target.mNumLike = null;
    target.mButtonComment = null;
    target.mImageComment = null;
    target.mBtnPlay = null;
    target.mAnimImageLike = null;
    target.mNumComment = null;
    target.mBtnFollow = null;
    target.mFollowTip = null;
    target.mTipBox = null;

    viewUserImage.setOnClickListener(null);
    viewUserImage = null;
    viewMusicImage.setOnClickListener(null);
    viewMusicImage = null;
    viewUid.setOnClickListener(null);
    viewUid = null;
    viewMusicTitle.setOnClickListener(null);
    viewMusicTitle = null;
    viewDebug.setOnLongClickListener(null);
    viewDebug = null;
    viewButtonLike.setOnClickListener(null);
    viewButtonLike = null;
    viewImageLike.setOnClickListener(null);
    viewImageLike = null;
    viewButtonComment.setOnClickListener(null);
    viewButtonComment = null;
    viewImageComment.setOnClickListener(null);
    viewImageComment = null;
    viewButtonFollow.setOnClickListener(null);
    viewButtonFollow = null;
    // Both the click and the touch listener are cleared here, matching the two installed on this
    // view.
    viewTips.setOnClickListener(null);
    viewTips.setOnTouchListener(null);
    viewTips = null;
    viewButtonShare.setOnClickListener(null);
    viewButtonShare = null;
  }
}
