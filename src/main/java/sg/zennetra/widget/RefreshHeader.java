/*
 * Pull-to-refresh header that turns swipe trigger callbacks into spinning an arrow image and
 * posting FeedItem events on the default EventBus. Releasing starts a one-shot tilt whose end
 * chains into an endlessly repeating spin, and onReset clears it. Events are posted from onMove,
 * onReset and the end of the spin only after arm() has been called, and nothing here sets armed
 * back to false.
 */
package sg.zennetra.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.aspsine.swipetoloadlayout.SwipeRefreshTrigger;
import com.aspsine.swipetoloadlayout.SwipeTrigger;

import com.lib.json.JsonObject;

import joyo.musicvideo.showcommunity.R;

import org.greenrobot.eventbus.EventBus;

import sg.zennetra.event.FeedItem;
import sg.zennetra.util.Tools;

public class RefreshHeader extends LinearLayout implements Animation.AnimationListener, SwipeRefreshTrigger, SwipeTrigger {

  @BindView(R.id.img)
  ImageView mImage;

  RotateAnimation arrowAnimation;
  Animation loadingAnimation;
  boolean armed;

  public RefreshHeader(Context context) {
    this(context, null);
  }

  public RefreshHeader(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public RefreshHeader(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    // The layout must be inflated into this view before ButterKnife.bind, so that R.id.img exists
    // to be bound into mImage.
    LayoutInflater.from(getContext()).inflate(R.layout.loading_view, this, true);
    ButterKnife.bind(this);
    // Rotates about the image center from 0 to -45 degrees once in 500 ms and holds the end angle,
    // so the spin below starts from -45 without a jump.
    arrowAnimation = new RotateAnimation(0, -45,
        Animation.RELATIVE_TO_SELF, 0.5f,
        Animation.RELATIVE_TO_SELF, 0.5f);
    arrowAnimation.setDuration(500);
    arrowAnimation.setInterpolator(new LinearInterpolator());
    arrowAnimation.setRepeatCount(0);
    arrowAnimation.setFillAfter(true);
    arrowAnimation.setAnimationListener(this);

    // Continues from -45 to 314 degrees in 300 ms cycles that repeat without end.
    loadingAnimation = new RotateAnimation(-45, 314,
        Animation.RELATIVE_TO_SELF, 0.5f,
        Animation.RELATIVE_TO_SELF, 0.5f);
    loadingAnimation.setDuration(300);
    loadingAnimation.setInterpolator(new LinearInterpolator());
    loadingAnimation.setRepeatCount(Animation.INFINITE);
    loadingAnimation.setFillAfter(true);
    loadingAnimation.setAnimationListener(this);
    armed = false;
  }

  public void arm() {
    armed = true;
  }

  @Override
  public void onRefresh() {
    Tools.logWarn("RefreshHeader", "onRefresh");
  }

  @Override
  public void onPrepare() {
    Tools.logWarn("RefreshHeader", "onPrepare");
  }

  @Override
  public void onMove(int scrollY, boolean swipingToRefresh, boolean refreshing) {
    // Fires on every move step past 50 while neither refreshing nor swiping to refresh, so one
    // pull can post many events. The armed check keeps it silent until arm() is called.
    if (!refreshing && !swipingToRefresh && scrollY > 50 && armed) {
      FeedItem event = new FeedItem(303, new JsonObject());
      EventBus.getDefault().post(event);
    }
  }

  @Override
  public void onRelease() {
    Tools.logWarn("RefreshHeader", "onRelease");
    startReleaseAnimation(true);
  }

  public void startReleaseAnimation(boolean flipAnimate) {
    Tools.logWarn("RefreshHeader", "onRelease");
    if (flipAnimate) {
      mImage.startAnimation(arrowAnimation);
    } else {
      mImage.startAnimation(loadingAnimation);
    }
  }

  @Override
  public void onComplete() {
    Tools.logWarn("RefreshHeader", "onComplete");
  }

  @Override
  public void onReset() {
    Tools.logWarn("RefreshHeader", "onReset");
    mImage.clearAnimation();
    if (armed) {
      FeedItem event = new FeedItem(305, new JsonObject());
      EventBus.getDefault().post(event);
    }
  }

  @Override
  public void onAnimationStart(Animation animation) {
    Tools.logWarn("RefreshHeader", "onAnimationStart " + animation);
  }

  @Override
  public void onAnimationEnd(Animation animation) {
    // Identity checks route the tilt's end into starting the spin, which turns a single release
    // into continuous motion.
    if (animation == arrowAnimation) {
      mImage.startAnimation(loadingAnimation);
    } else if (animation == loadingAnimation) {
      if (armed) {
        FeedItem event = new FeedItem(304, new JsonObject());
        EventBus.getDefault().post(event);
      }
    }
  }

  @Override
  public void onAnimationRepeat(Animation animation) {
  }
}
