/*
 * Plays one video full screen and lets the user post a comment on it. The video id comes from the
 * launch intent's data URI or its "video_id" extra, or later from onNewIntent. Each onResume with
 * a positive id fetches the video through the API service, hands it to the VideoBoxView and starts
 * playback. A global layout listener works out whether the soft keyboard is showing and restyles
 * the bottom input bar whenever that changes. Pressing Enter in the edit box posts the trimmed
 * text through addComment, and leaving a URL-launched screen returns to Home.
 */
package sg.zennetra.video;

import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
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

import com.lib.json.JsonObject;

import org.greenrobot.eventbus.EventBus;

import sg.zennetra.AppConstants;
import sg.zennetra.Home;
import sg.zennetra.JoyoActivity;
import sg.zennetra.JoyoApp;
import sg.zennetra.event.VideoItem;
import sg.zennetra.share.ShareManager;
import sg.zennetra.util.Analytics;
import sg.zennetra.util.LayoutResizer;
import sg.zennetra.util.Tools;
import sg.zennetra.widget.JoyoEditText;

/**
 * Implements VideoMarker so that onCreate can register the activity itself with the VideoBoxView
 * as its net-pause listener.
 */
public class VideoActivity extends JoyoActivity implements VideoMarker {

  @BindView(R.id.toolbar)
  Toolbar mToolbar;
  @BindView(R.id.video)
  VideoBoxView mVideoView;

  @BindView(R.id.input_bar)
  LinearLayout mInputBar;
  @BindView(R.id.edit)
  JoyoEditText mEdit;
  @BindView(R.id.root_box)
  RelativeLayout mRootBox;

  /**
   * Id of the video to show, where 0 means none yet. onResume reads the launch intent only while
   * it is 0, and onNewIntent replaces it only with a positive id.
   */
  long videoId;
  /**
   * Where the screen was opened from. It is "url" when the launch intent carried a data URI, and
   * otherwise the intent's non-empty "from" extra. exit() checks it for "url".
   */
  String from;
  /**
   * Set in onResume for comment notifications and reset only in onCreate. Once true, every later
   * fetch opens the comment view again.
   */
  boolean openCommentOnLoad;

  /**
   * Last "video" object from the API. It stays null until the first fetch succeeds, and addComment
   * edits it in place.
   */
  JsonObject video;
  /**
   * Last keyboard state seen by onSoftKeyboardChanged, so the input bar is restyled only when that
   * state actually flips.
   */
  boolean keyboardOpen;
  boolean paused;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Window setupTitleWindow = getWindow();
    // requestFeature must run before setContentView, because Android throws once the content view
    // is set.
    setupTitleWindow.requestFeature(Window.FEATURE_NO_TITLE);
    setupTitleWindow.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    setContentView(R.layout.act_video);

    LayoutResizer.attach(this);
    // Binding has to follow setContentView so that the ids are found in the inflated layout.
    ButterKnife.bind(this);

    // Pins the root box to the full screen size from AppConstants instead of letting the layout
    // size it.
    FrameLayout.LayoutParams rootBoxParams =
        new FrameLayout.LayoutParams(AppConstants.getScreenWidth(this),
            AppConstants.getScreenHeight(this));
    mRootBox.setLayoutParams(rootBoxParams);

    mToolbar.setNavigationIcon(R.drawable.btn_back_white);
    mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        exit();
      }
    });
    mToolbar.setBackgroundColor(getResources().getColor(R.color.transparent));

    videoId = 0;
    openCommentOnLoad = false;

    keyboardOpen = false;

    // The keyboard height is taken as the root view height minus the bottom of the visible frame.
    // With a 1920 px root and a frame ending at 1100, keypadHeight is 820. That is above 15%
    // (288), so the keyboard counts as open; a frame ending at 1920 gives 0, which counts as
    // closed.
    final View rootView = findViewById(android.R.id.content);
    rootView.getViewTreeObserver()
        .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
          @Override
          public void onGlobalLayout() {
            Rect r = new Rect();
            rootView.getWindowVisibleDisplayFrame(r);

            int screenHeight = rootView.getRootView()
                .getHeight();
            int keypadHeight = screenHeight - r.bottom;

            Log.d("VideoActivity", "keypadHeight = " + keypadHeight);

            if (keypadHeight > screenHeight * 0.15) {
              onSoftKeyboardChanged(true);
            } else {
              onSoftKeyboardChanged(false);
            }
          }
        });

    mVideoView.setOnNetPauseListener(this);
  }

  @Override
  public void onResume() {
    super.onResume();

    Tools.logWarn("VideoActivity", "onResume videoId=" + videoId);

    //判断是getIntent来启动此activity还是是通过url
    if (videoId == 0) {
      // A URI wins over the extra. A last path segment that is not a number leaves the local id at
      // 0, yet still marks the source as "url".
      Uri uri = getIntent().getData();
      // This local shadows the field, and the field is overwritten only with a positive value.
      long videoId = 0;
      if (uri != null) {
        //通过url过来，拿到video_id
        try {
          videoId = Long.valueOf(uri.getLastPathSegment());
        } catch (Exception e) {
          e.printStackTrace();
        }
        from = "url";
      } else {
        videoId = getIntent().getLongExtra("video_id", 0);
      }
      if (videoId > 0 && this.videoId != videoId) {
        this.videoId = videoId;
      }
    }

    //拉取video
    Tools.logWarn("VideoActivity", "onResume videoId=" + videoId);
    // Runs on every resume that has an id, so coming back to the screen refetches the video and
    // restarts it.
    if (videoId > 0) {
      // getIntent() still returns the launching intent after onNewIntent, since setIntent is not
      // called, so these extras always come from the first launch.
      String from = getIntent().getStringExtra("from");
      String type = getIntent().getStringExtra("type");
      if (!TextUtils.isEmpty(from)) {
        this.from = from;
      }
      // Tests the local extra, not the field, so the "url" value set above plays no part. A "push"
      // or "message_center" launch with one of the three comment types opens comments once the
      // video loads.
      if ((TextUtils.equals(from, "push") || TextUtils.equals(from, "message_center"))
          && (TextUtils.equals(type, "video_commented")
          || TextUtils.equals(type, "comment_mention")
          || TextUtils.equals(type, "reply_comment"))) {
        openCommentOnLoad = true;
      }
      // In the doOnNext handler, result 205 exits the screen. Any other result replaces video,
      // feeds it to the player, starts playback and opens comments if requested.
      JoyoApp.getApiService()
          .getVideo(videoId)
          .doOnNext(new Consumer<JsonObject>() {
            @Override
            public void accept(@NonNull JsonObject resp) throws Exception {

              Tools.logWarn("TTT", resp.toString());
              long result = resp.getLongOrZero("result");
              // 205: the requested video is not available
              if (result == 205L) {
                Toast.makeText(VideoActivity.this, R.string.KS_SHARE_VIDEO_NONE, Toast.LENGTH_SHORT)
                    .show();
                exit();
                return;
              }
              video = resp.getJsonObject("video");
              mVideoView.setData(video);
              mVideoView.startVideo();
              if (openCommentOnLoad) {
                mVideoView.onComment();
              }
            }
          })
          .subscribe();
    }

    // The key listener and the input limit are installed again on every resume, each time
    // replacing the previous listener.
    mEdit.setOnKeyListener(new View.OnKeyListener() {
      @Override
      public boolean onKey(View v, int keyCode, KeyEvent event) {
        Tools.logWarn("VideoActivity", "edit onkey " + keyCode);
        // Only the key-up of Enter is handled. Every other event returns false and goes on to the
        // edit box.
        if (event.getAction() == KeyEvent.ACTION_UP) {
          switch (keyCode) {
            case KeyEvent.KEYCODE_ENTER:
              Tools.logWarn("VideoActivity", "on enter " + v);
              if (TextUtils.isEmpty(mEdit.getText()
                  .toString()
                  .trim())) {
                Toast.makeText(v.getContext(), R.string.KS_COMMENTS_INPUT_TIP, Toast.LENGTH_LONG)
                    .show();
                // Blank or whitespace-only text is consumed with a tip, so an empty comment is
                // never sent.
                return true;
              }
              Tools.hideKeyboard(v.getContext(), v);
              // Without a loaded video that has a positive video_id, the keyboard closes but the
              // text stays and nothing is sent.
              if (video != null && video.getLongOrZero("video_id") > 0) {
                addComment(mEdit.getText()
                    .toString()
                    .trim());
              }
              return true;
            default:
              break;
          }
        }
        return false;
      }
    });
    Tools.limitCommentInput(mEdit);

    paused = false;
  }

  @Override
  protected void onStop() {
    // Playback pauses whenever the screen stops being visible, and the fetch in the next onResume
    // starts it again.
    if (mVideoView != null) {
      mVideoView.pausePlayback();
    }
    super.onStop();
  }

  @Override
  public void onBackPressed() {
    exit();
  }

  /**
   * finish() runs first. For a "url" launch, Home is then started with CLEAR_TOP, which reuses an
   * existing Home in the task and drops the activities above it, and "splash" is set to false.
   */
  public void exit() {
    finish();
    if (TextUtils.equals(from, "url")) {
      Intent intent = new Intent(VideoActivity.this, Home.class);
      intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      intent.putExtra("splash", false);
      startActivity(intent);
    }
  }

  /**
   * Only records the new id; the fetch happens in the onResume that follows. A non-numeric segment
   * or a missing id keeps the current video.
   */
  @Override
  public void onNewIntent(Intent intent) {
    Uri uri = intent.getData();
    long videoId;
    if (uri != null) {
      try {
        videoId = Long.valueOf(uri.getLastPathSegment());
      } catch (NumberFormatException e) {
        videoId = 0;
      }
    } else {
      videoId = intent.getLongExtra("video_id", 0);
    }
    if (videoId > 0) {
      this.videoId = videoId;
    }
    Tools.logWarn("VideoActivity", "onNewIntent new mVideoId =" + this.videoId);
  }

  /**
   * Requires video to be non-null, as the Enter handler checks. The box is cleared and the local
   * comment_count raised by one, for example from 4 to 5, and then broadcast as a VideoItem on
   * EventBus before the request is sent. The server reply is only logged.
   */
  public void addComment(String content) {
    Tools.logWarn("VideoActivity", "add comment " + content);
    // Moves focus onto the bar, away from the edit box, before the keyboard is hidden and the text
    // cleared.
    mInputBar.requestFocus();
    Tools.hideKeyboard(this, mEdit);
    mEdit.setText("");
    Toast.makeText(this, R.string.KS_COMMENT_POST_TIP, Toast.LENGTH_SHORT).show();

    video.put("comment_count", video.getLongOrZero("comment_count") + 1);
    VideoItem item = new VideoItem(100 * 1 + 2, video);
    EventBus.getDefault()
        .post(item);

    Consumer<JsonObject> resp = new Consumer<JsonObject>() {
      @Override
      public void accept(@NonNull JsonObject resp) throws Exception {
        Tools.logWarn("VideoActivity", "resp: " + resp.toString());
      }
    };
    JoyoApp.getApiService()
        .addVideoComment(video.getLongOrZero("video_id"), content, 0)
        .doOnNext(resp)
        .subscribe();

    Analytics.trackComments(video.getLongOrZero("video_id"));
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Every result is passed to ShareManager as well as to the default handling.
    ShareManager.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Returns early when nothing changed, so repeated layout passes do not rebuild the input bar's
   * layout params.
   */
  private void onSoftKeyboardChanged(boolean open) {
    Tools.logWarn("VideoActivity",
        "onSoftKeyboard() called with: open = [" + open + "]");
    if (keyboardOpen == open) {
      keyboardOpen = open;
      return;
    }

    keyboardOpen = open;

    int paddingV = (int) this.getResources()
        .getDimension(R.dimen.input_bar_padding);
    int paddingH = (int) this.getResources()
        .getDimension(R.dimen.input_bar_padding2);
    // When open, the bar turns white, the text dark and the edit background is removed. The bar
    // also grows by paddingV and the edit's bottom padding doubles. When closed, the bar is
    // transparent with white text and the input_bg drawable.
    if (open) {

      mEdit.setTextColor(this.getResources()
          .getColor(R.color.black));
      mEdit.setHintTextColor(this.getResources()
          .getColor(R.color.black2));
      mEdit.setBackgroundDrawable(null);
      mInputBar.setBackgroundColor(this.getResources()
          .getColor(R.color.white));

      //layout resize
      int inputHeight =
          (int) getResources().getDimension(R.dimen.input_bar_height) + paddingV;
      // New params are built on each change, always anchored to the bottom of the root box.
      RelativeLayout.LayoutParams layoutParams =
          new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, inputHeight);
      layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
      mInputBar.setLayoutParams(layoutParams);
      mEdit.setPadding(paddingH, paddingV, paddingH, paddingV * 2);
    } else {

      mEdit.setTextColor(this.getResources()
          .getColor(R.color.white));
      mEdit.setHintTextColor(this.getResources()
          .getColor(R.color.dark_white));
      mEdit.setBackgroundResource(R.drawable.input_bg);
      mInputBar.setBackgroundColor(this.getResources()
          .getColor(R.color.transparent));

      //layout resize
      int inputHeight =
          (int) getResources().getDimension(R.dimen.input_bar_height);
      RelativeLayout.LayoutParams layoutParams =
          new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, inputHeight);
      layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
      mInputBar.setLayoutParams(layoutParams);
      mEdit.setPadding(paddingH, paddingV, paddingH, paddingV);
    }
  }
}
