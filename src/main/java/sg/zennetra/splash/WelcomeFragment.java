/*
 * Shows a full-screen splash background and tells its SplashListener when the splash is over,
 * driven by a Handler on the main thread. onViewCreated posts message 101 after 800 ms. With
 * show_image false, the listener fires at that point. Otherwise a seconds countdown starting at 3
 * is shown and ticks every 1000 ms until it reaches zero. onDestroyView drops pending messages so
 * no tick touches a torn-down view.
 */
package sg.zennetra.splash;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import joyo.musicvideo.showcommunity.R;

import sg.zennetra.AppConstants;
import sg.zennetra.util.Tools;
import sg.zennetra.widget.JoyoTextView;

public class WelcomeFragment extends Fragment {

    public interface SplashListener {
        void onSplashFinished();
    }

    @BindView(R.id.bg)
    ImageView mBgView;
    @BindView(R.id.img)
    ImageView mImageView;
    @BindView(R.id.timer)
    JoyoTextView mTimerText;
    boolean showImage;
    /**
     * Seconds left in the countdown. It only decreases and is never reset, so it runs down once
     * per fragment instance.
     */
    private int countdown = 3;

    /**
     * Set by the host after the commit. While it is null, the splash ends without calling anyone
     * and nothing navigates.
     */
    SplashListener listener;

    public void setSplashListener(SplashListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Tools.logWarn("WelcomeFragment", "onCreateView " + this);
        View view = inflater.inflate(R.layout.frag_welcome, container,false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Tools.logWarn("WelcomeFragment", "onViewCreated " + this);
        ButterKnife.bind(this, view);
        // getArguments must not be null here; WelcomeActivity sets a Bundle holding show_image
        // before committing.
        showImage = getArguments().getBoolean("show_image", false);

        // The background is sized in pixels to the full screen width and height reported by
        // AppConstants.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(AppConstants.getScreenWidth(getActivity()), AppConstants.getScreenHeight(getActivity()));
        mBgView.setLayoutParams(params);
        mImageView.setVisibility(View.GONE);
        mTimerText.setVisibility(View.GONE);
        mBgView.setBackgroundResource(R.drawable.splash_bg);
        timerHandler.sendMessageDelayed(timerHandler.obtainMessage(101), 800);
    }

    @Override
    public void onDestroyView() {
        // Passing null removes every pending message and callback of this handler, which stops
        // both the 101 and 102 messages.
        timerHandler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }

    // 101: initial splash delay has passed; 102: one-second countdown tick
    Handler timerHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 101:
                    if (showImage) {
                        mTimerText.setVisibility(View.VISIBLE);
                        mTimerText.setText(String.format("%ds", countdown));
                        timerHandler.sendMessageDelayed(timerHandler.obtainMessage(102), 1000);
                    } else {
                        if (listener != null) {
                            listener.onSplashFinished();
                        }
                    }
                    break;
                case 102:
                    // With countdown at 3, the ticks show 2s, 1s and then 0s. The tick that
                    // reaches 0 calls the listener instead of posting again, so the image path
                    // lasts 800 ms plus 3000 ms.
                    if (countdown > 0) {
                        countdown--;
                        mTimerText.setText(String.format("%ds", countdown));
                        if (countdown > 0) {
                            timerHandler.sendMessageDelayed(timerHandler.obtainMessage(102), 1000);
                        } else {
                            if (listener != null) {

                                listener.onSplashFinished();
                            }
                        }
                    }
                    break;
            }
        }
    };

}
