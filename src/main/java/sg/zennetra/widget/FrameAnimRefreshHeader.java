/*
 * This pull-to-refresh header for SmartRefreshLayout shows a frame animation. The constructor
 * inflates its layout into the header itself and binds the image. onStartAnimator starts the
 * image's AnimationDrawable, and onFinish stops it. The other header callbacks do nothing, so the
 * header does not react to the drag distance.
 */
package sg.zennetra.widget;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.scwang.smartrefresh.layout.api.RefreshHeader;
import com.scwang.smartrefresh.layout.api.RefreshKernel;
import com.scwang.smartrefresh.layout.api.RefreshLayout;

import joyo.musicvideo.showcommunity.R;

import sg.zennetra.util.Tools;

/**
 * <b>desc</b>：带帧动画的刷新头
 */
public class FrameAnimRefreshHeader extends LinearLayout implements RefreshHeader {

    /**
     * Refresh header for SmartRefreshLayout that plays the frame animation of mImage.
     */
    @BindView(R.id.img)
    ImageView mImage;


    /**
     * This keeps the drawable from the last startAnimator call, so resetAnimator can stop it. It
     * is null until the first start.
     */
    AnimationDrawable animator;

    public FrameAnimRefreshHeader(Context context) {
        this(context, null);
    }

    public FrameAnimRefreshHeader(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The one- and two-argument constructors reach here with a null attrs and a style of 0. The
     * layout must be inflated with attach set to true before binding, or the img lookup fails.
     */
    public FrameAnimRefreshHeader(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        LayoutInflater.from(getContext()).inflate(R.layout.loading_view_frame_joyo, this, true);

        ButterKnife.bind(this);
    }

    public void startAnimator() {
        Tools.logWarn("FrameAnimRefreshHeader", "onStartAnimator");

        // The drawable is read again on each start, so a replaced drawable is picked up. The cast
        // throws ClassCastException if the image holds a different drawable type.
        animator = (AnimationDrawable) mImage.getDrawable();

        // A drawable that is already running is not restarted.
        if (animator != null && !animator.isRunning()) {
            Tools.logWarn("FrameAnimRefreshHeader", "onStartAnimator start anim");
            animator.start();
        }
    }

    public void resetAnimator() {
        Tools.logWarn("FrameAnimRefreshHeader", "onReset");

        // Before any start there is nothing to stop, so the call does nothing.
        if (animator != null) {

            Tools.logWarn("FrameAnimRefreshHeader", "stop anim");
            animator.stop();
        }

    }

    @Override
    public void onPullingDown(float percent, int offset, int height, int maxDragHeight) {
    }

    @Override
    public void onReleasing(float percent, int offset, int height, int maxDragHeight) {
    }

    @Override
    public void onStartAnimator(RefreshLayout refreshLayout, int height, int maxDragHeight) {
        startAnimator();
    }

    @Override
    public void setPrimaryColors(@ColorInt int... colors) {

    }

    @Override
    public int onFinish(RefreshLayout refreshLayout, boolean isSuccess) {
        // The animation is stopped whether the refresh succeeded or failed.
        resetAnimator();
        return 0;
    }

    @Override
    @NonNull
    public View getView() {
        return this;//真实的视图就是自己，不能返回null
    }

    @Override
    public boolean isSupportHorizontalDrag() {
        return false;
    }

    @Override
    public void onHorizontalDrag(float percent, int offset, int height) {

    }

    @Override
    public com.scwang.smartrefresh.layout.constant.SpinnerStyle getSpinnerStyle() {
        return com.scwang.smartrefresh.layout.constant.SpinnerStyle.Translate;
    }

    @Override
    public void onStateChanged(RefreshLayout refreshLayout, com.scwang.smartrefresh.layout.constant.RefreshState oldState, com.scwang.smartrefresh.layout.constant.RefreshState newState) {

    }

    @Override
    public void onInitialized(RefreshKernel kernel, int height, int maxDragHeight) {

    }

    @Override
    protected void onAnimationEnd() {
        super.onAnimationEnd();
    }


}
