/*
 * This screen shows a full-screen video feed with a comment bar at the bottom. onCreate reads the
 * filter extras and an optional list stored in preferences. It passes the extras to a
 * FeedsFragment, and onResume pushes the stored list into that fragment at the start position.
 * videoInfo holds the video the comment box acts on. setVideoInfo, onResume and the MusicItem bus
 * event replace it, and the Enter key and postComment read it. A layout listener watches the soft
 * keyboard's height and restyles the input bar for the open and closed states.
 */
package sg.zennetra.video;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import io.reactivex.functions.Consumer;

import joyo.musicvideo.showcommunity.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import com.lib.json.JsonArray;
import com.lib.json.JsonObject;

import sg.zennetra.AppConstants;
import sg.zennetra.JoyoActivity;
import sg.zennetra.JoyoApp;
import sg.zennetra.event.MusicItem;
import sg.zennetra.event.VideoItem;
import sg.zennetra.feed.FeedsFragment;
import sg.zennetra.share.ShareManager;
import sg.zennetra.util.Analytics;
import sg.zennetra.util.LayoutResizer;
import sg.zennetra.util.Tools;
import sg.zennetra.widget.JoyoEditText;

public class VideoFeedsActivity extends JoyoActivity {

    @BindView(R.id.toolbar)
    Toolbar mToolbar;

    @BindView(R.id.root_box)
    RelativeLayout mRootBox;

    @BindView(R.id.input_bar)
    LinearLayout mInputBar;

    @BindView(R.id.edit)
    JoyoEditText mEdit;

    FeedsFragment feedsFragment;

    /**
     * These filter values come from the launch intent and go unchanged into the fragment's
     * arguments. A missing extra becomes 0.
     */
    long userId, musicId, musicType;
    String tagName;
    int type;
    /**
     * Only the comment flow reads this field. If it is null, the Enter handler and postComment
     * cannot use it.
     */
    JsonObject videoInfo;
    /**
     * When this is not null, the fragment starts without auto loading and receives this list in
     * onResume.
     */
    JsonArray cachedData;
    int position;

    /**
     * Holds the last state passed to onSoftKeyboard. A restyle happens only when the state differs
     * from this value.
     */
    boolean keyboardOpen;

    /**
     * The comment input is enabled only for a positive video_id. mEdit is null until binding in
     * onCreate, and a null info leaves the input as it was.
     */
    public void setVideoInfo(JsonObject info) {
        videoInfo = info;
        if (mEdit != null && videoInfo != null) {
            mEdit.setEnabled(videoInfo.getLongOrZero("video_id") > 0);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Tools.logWarn("VideoFeedsActivity", "onCreate");


        Window window = getWindow();
        // requestFeature must run before setContentView, or Android throws.
        window.requestFeature(Window.FEATURE_NO_TITLE);

        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.act_videos);
        LayoutResizer.attach(this);

        // Binding has to follow setContentView, so the views it looks up by id already exist.
        ButterKnife.bind(this);

        // The root box is forced to the full screen size from AppConstants, whatever its layout
        // declares.
        FrameLayout.LayoutParams fp = new FrameLayout.LayoutParams(AppConstants.getScreenWidth(this), AppConstants.getScreenHeight(this));
        mRootBox.setLayoutParams(fp);

        // Registering here lets onBusEvent receive MusicItem events. onDestroy undoes it.
        EventBus.getDefault().register(this);

        userId = getIntent().getLongExtra("user_id", 0);
        musicId = getIntent().getLongExtra("music_id", 0);
        musicType = getIntent().getLongExtra("music_type", 0);
        tagName = getIntent().getStringExtra("tag_name");
        Tools.logWarn("VideoFeedsActivity", "musicId=" + musicId + " tagName=" + tagName);

        // When the intent carries no type extra, the type is 5.
        type = getIntent().getIntExtra("type", 5);

        position = getIntent().getIntExtra("position", 0);

        cachedData = null;
        // An empty or missing key skips the preferences lookup, so cachedData stays null.
        String dataKey = getIntent().getStringExtra("data_key");
        if (!TextUtils.isEmpty(dataKey)) {
            try {
                cachedData = JoyoApp.getPreferences().getJsonArray(dataKey);
                // The key is removed right after reading, so the handoff works only once. If the
                // read fails, the exception is printed, cachedData stays null and the fragment
                // loads on its own.
                JoyoApp.getPreferences().remove(dataKey);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        mToolbar.setNavigationIcon(R.drawable.btn_back_white);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mToolbar.setBackgroundColor(getResources().getColor(R.color.transparent));

        feedsFragment = new FeedsFragment();

        Bundle bundle = new Bundle();
        bundle.putInt("type", type);
        bundle.putLong("user_id", userId);
        bundle.putLong("music_id", musicId);
        bundle.putLong("music_type", musicType);

        bundle.putString("tag_name", tagName);
        // auto_load is false only when a cached list was found, and onResume then supplies that
        // list.
        bundle.putBoolean("auto_load", cachedData == null);
        bundle.putInt("index", -1);
        feedsFragment.setArguments(bundle);

        getSupportFragmentManager().beginTransaction().replace(R.id.box, feedsFragment).commit();


        Tools.logWarn("VideoFeedsActivity", "onCreate done");


        // The listener acts only on ACTION_UP of Enter and returns true to consume it. Other keys
        // and the Enter key-down return false, so the normal handling still runs.
        mEdit.setOnKeyListener((v, keyCode, event) -> {

            Tools.logWarn("VideoFeedsActivity", "edit onkey " + keyCode);
            if (event.getAction() == KeyEvent.ACTION_UP) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_ENTER:
                        Tools.logWarn("VideoFeedsActivity", "on enter " + v);
                        // Text that is empty after trimming shows a hint and is consumed without
                        // posting.
                        if (TextUtils.isEmpty(mEdit.getText().toString().trim())) {
                            Toast.makeText(v.getContext(), R.string.KS_COMMENTS_INPUT_TIP, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        Tools.hideKeyboard(v.getContext(), v);
                        // The keyboard is hidden in any case, but a comment is posted only for a
                        // positive video_id.
                        if (videoInfo.getLongOrZero("video_id") > 0)
                            postComment(mEdit.getText().toString().trim());
                        return true;
                    default:
                        break;
                }
            }
            return false;
        });

        Tools.limitCommentInput(mEdit);


        keyboardOpen = false;

        final View contentView = findViewById(android.R.id.content);
        // This fires on every layout pass. It calls onSoftKeyboard each time, and that method
        // ignores calls that repeat the current state.
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                Rect r = new Rect();
                contentView.getWindowVisibleDisplayFrame(r);

                int screenHeight = contentView.getRootView().getHeight();

                // r.bottom is the position above soft keypad or device button.
                // if keypad is shown, the r.bottom is smaller than that before.
                int keypadHeight = screenHeight - r.bottom;

                // Example: with a root height of 2000 and r.bottom 1200, the gap is 800, above the
                // 300 limit, so the keyboard counts as open. With r.bottom 1950 the gap is 50, so
                // it counts as closed.
                if (keypadHeight > screenHeight * 0.15) { // 0.15 ratio is perhaps enough to determine keypad height.
                    // keyboard is opened
                    onSoftKeyboard(true);

                } else {
                    // keyboard is closed
                    onSoftKeyboard(false);
                }
            }
        });


    }

    private void onSoftKeyboard(boolean open) {
        // New layout params request another layout pass, which calls this method again. The
        // equality check keeps the restyle from repeating.
        if (keyboardOpen != open) {
            Tools.logWarn("VideoFeedsActivity", "onSoftKeyboard() called with: open = [" + open + "]");

            int inputPadding = (int) getResources().getDimension(R.dimen.input_bar_padding);
            int inputPadding2 = (int) getResources().getDimension(R.dimen.input_bar_padding2);

            // When the keyboard is open, the bar gets a white background and black text. It grows
            // by inputPadding, and the input's bottom padding doubles to fill that space.
            if (open) {

                mEdit.setTextColor(getResources().getColor(R.color.black));
                mEdit.setHintTextColor(getResources().getColor(R.color.black2));
                mEdit.setBackgroundDrawable(null);
                mInputBar.setBackgroundColor(getResources().getColor(R.color.white));

                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int) getResources().getDimension(R.dimen.input_bar_height) + inputPadding);
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

                mInputBar.setLayoutParams(params);

                mEdit.setPadding(inputPadding2, inputPadding, inputPadding2, inputPadding * 2);

            } else {

                // When the keyboard is closed, the bar returns to its base height, a transparent
                // background and white text on the input_bg drawable, with even vertical padding.
                mEdit.setTextColor(getResources().getColor(R.color.white));
                mEdit.setHintTextColor(getResources().getColor(R.color.dark_white));
                mEdit.setBackgroundResource(R.drawable.input_bg);
                mInputBar.setBackgroundColor(getResources().getColor(R.color.transparent));

                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int) getResources().getDimension(R.dimen.input_bar_height));
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

                mInputBar.setLayoutParams(params);

                mEdit.setPadding(inputPadding2, inputPadding, inputPadding2, inputPadding);
            }
        }
        keyboardOpen = open;

    }

    @Override
    protected void onResume() {
        super.onResume();
        Tools.logWarn("VideoFeedsActivity", "onResume");

        // The cached list is applied only while the inherited created flag is set. Clearing the
        // flag below means a later resume does not reset the fragment's data or scroll position.
        if (cachedData != null && created) {

            feedsFragment.setData(cachedData);
            feedsFragment.notifyDataChanged();
            feedsFragment.scrollTo(position);

            try {

                // The video at the start position becomes the comment target. If this throws, the
                // exception is printed and the input's enabled state is not changed.
                videoInfo = cachedData.getJsonObjectAt(position);
                mEdit.setEnabled(videoInfo.getLongOrZero("video_id") > 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        created = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The activity forwards its pause to the fragment, which has its own onPause to run.
        feedsFragment.onPause();
    }

    /**
     * The comment count is updated on the local videoInfo and announced before the server call
     * starts. The server response is only logged, so the count and the toast do not depend on its
     * result.
     */
    public void postComment(final String comment) {
        Tools.logWarn("VideoFeedsActivity", "add comment " + comment);

        // Focus moves to the bar before the input is cleared, so the input no longer holds focus
        // when its text is emptied.
        mInputBar.requestFocus();

        Tools.hideKeyboard(this, mEdit);

        mEdit.setText("");

        Toast.makeText(this, R.string.KS_COMMENT_POST_TIP, Toast.LENGTH_SHORT).show();

        // Example: a comment_count of 4 becomes 5. A missing count is read as 0 and becomes 1.
        videoInfo.put("comment_count", videoInfo.getLongOrZero("comment_count") + 1l);

        // The updated videoInfo is posted as a type 102 VideoItem, so other subscribers can show
        // the new count.
        VideoItem feedItem = new VideoItem(102, videoInfo);
        EventBus.getDefault().post(feedItem);

        Consumer<JsonObject> responseConsumer = new Consumer<JsonObject>() {
            @Override
            public void accept(@NonNull JsonObject jsonObject) throws Exception {
                Tools.logWarn("VideoFeedsActivity", "resp: " + jsonObject.toString());
            }
        };

        JoyoApp.getApiService().addVideoComment(videoInfo.getLongOrZero("video_id"), comment, 0L).doOnNext(responseConsumer).subscribe();

        // The comment is tracked as soon as the request is started, without waiting for the
        // response.
        Analytics.trackComments(videoInfo.getLongOrZero("video_id"));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Runs on the main thread. Only type 202 is handled: it replaces videoInfo, and all other
     * types are ignored. Unlike setVideoInfo, it leaves the input's enabled state unchanged.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBusEvent(MusicItem event) {
        Tools.logWarn("EVT", "onBusEvent type=" + event.type + " data=" + event.data.toString());

        switch (event.type) {
            case 202:
                videoInfo = event.data;
                break;
            default:
                break;
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Every activity result is also passed to ShareManager.
        ShareManager.onActivityResult(requestCode, resultCode, data);
    }
}
