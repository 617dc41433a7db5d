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

import com.scwang.smartrefresh.layout.a.e;
import com.scwang.smartrefresh.layout.a.g;
import com.scwang.smartrefresh.layout.a.h;

import joyo.musicvideo.showcommunity.R;

import sg.zennetra.util.Tools;

/**
 * <b>desc</b>：带帧动画的刷新头
 */
public class FrameAnimRefreshHeader extends LinearLayout implements e {

    /**
     * Refresh header for e that plays the frame animation of mImage.
     */
    @BindView(R.id.img)
    ImageView mImage;


    AnimationDrawable animator;

    public FrameAnimRefreshHeader(Context context) {
        this(context, null);
    }

    public FrameAnimRefreshHeader(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FrameAnimRefreshHeader(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // The layout is attached to this view before ButterKnife binds mImage, so the lookup finds
        // it.
        LayoutInflater.from(getContext()).inflate(R.layout.loading_view_frame_joyo, this, true);

        ButterKnife.bind(this);
    }

    public void startAnimator() {
        Tools.logWarn("FrameAnimRefreshHeader", "onStartAnimator");

        // The drawable is read on every call. The cast throws if the image holds another drawable
        // type, and a null drawable starts nothing.
        animator = (AnimationDrawable) mImage.getDrawable();

        if (animator != null && !animator.isRunning()) {
            Tools.logWarn("FrameAnimRefreshHeader", "onStartAnimator start anim");
            animator.start();
        }
    }

    public void resetAnimator() {
        Tools.logWarn("FrameAnimRefreshHeader", "onReset");

        // This does nothing until startAnimator has run once.
        if (animator != null) {

            Tools.logWarn("FrameAnimRefreshHeader", "stop anim");
            animator.stop();
        }

    }

    @Override
    public void c(float percent, int offset, int height, int maxDragHeight) {
    }

    @Override
    public void d(float percent, int offset, int height, int maxDragHeight) {
    }

    @Override
    public void a(h refreshLayout, int height, int maxDragHeight) {
        // Starts the frame animation; a repeated call while it is running does nothing.
        startAnimator();
    }

    @Override
    public void setPrimaryColors(@ColorInt int... colors) {

    }

    @Override
    public int a(h refreshLayout, boolean isSuccess) {
        // Stops the animation and returns 0.
        resetAnimator();
        return 0;
    }

    @Override
    @NonNull
    public View getView() {
        return this;//真实的视图就是自己，不能返回null
    }

    @Override
    public boolean a() {
        return false;
    }

    @Override
    public void a(float percent, int offset, int height) {

    }

    @Override
    public com.scwang.smartrefresh.layout.b.c_2 getSpinnerStyle() {
        return com.scwang.smartrefresh.layout.b.c_2.Translate;
    }

    @Override
    public void a(h refreshLayout, com.scwang.smartrefresh.layout.b.b_2 oldState, com.scwang.smartrefresh.layout.b.b_2 newState) {

    }

    @Override
    public void a(g kernel, int height, int maxDragHeight) {

    }

    @Override
    protected void onAnimationEnd() {
        super.onAnimationEnd();
    }


}
