/*
 * Drives the screen shown after recording: it previews the current VideoProject in an editor-SDK
 * player, lets the user tune music volume, pick a beat-synced visual effect or a new cover, and
 * write a caption with hashtag chips, then exports and uploads the video. onCreate binds the views
 * and loads the shared project, and onResume schedules openVideos, which builds the player once.
 * Each edit is written into both the project (followed by saveAsCurrentProject) and the player's a
 * structure, followed by updatePlayer. Caption edits run through TagInputWatcher, which stores the
 * tag start in postText's view tag and drives the recommendation and debounced search requests
 * that fill the chip list. Posting runs exportVideo, which saves a thumbnail, starts an
 * ExportTask, hands it to VideoUploader and then opens Home.
 */
package sg.zennetra.camera;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.kwai.video.editorsdk2.EditorSdk2InternalErrorException;
import com.kwai.video.editorsdk2.EditorSdk2Utils;
import com.kwai.video.editorsdk2.ExportTask;
import com.kwai.video.editorsdk2.PreviewPlayer;
import com.kwai.video.editorsdk2.ThumbnailGenerator;
import com.kwai.video.editorsdk2.a.a.a_2.b_2;
import com.kwai.video.editorsdk2.a.a.a_2.z;

import com.lib.json.JsonArray;
import com.lib.json.JsonObject;

import io.reactivex.functions.Consumer;

import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import joyo.musicvideo.showcommunity.R;

import org.byteam.superadapter.SuperAdapter;
import org.byteam.superadapter.SuperViewHolder;

import sg.zennetra.AppConstants;
import sg.zennetra.Home;
import sg.zennetra.JoyoActivity;
import sg.zennetra.JoyoApp;
import sg.zennetra.api.VideoUploader;
import sg.zennetra.model.Channel;
import sg.zennetra.util.EventReporter;
import sg.zennetra.util.SnsItem;
import sg.zennetra.util.SnsManager;
import sg.zennetra.util.SnsManager.SnsType;
import sg.zennetra.util.Tools;
import sg.zennetra.widget.DividerItemDecoration;
import sg.zennetra.widget.JoyoDraweeView;

public class VideoPlayerActivity extends JoyoActivity {

    private static final String TAG = "VideoPlayerActivity";


    /**
     * Both paths are derived from the project id in onCreate; exportVideo writes the export to
     * videoPath, and saveThumbnail overwrites coverPath as a JPEG.
     */
    private String videoPath;
    private String coverPath;
    private String musicPath;
    /**
     * Copied from the project's video size and checked to be positive in onCreate, because
     * computePlayerRect divides by both and ThumbnailGenerator is sized from them.
     */
    private int previewWidth;
    private int previewHeight;
    /**
     * Its visibility doubles as the paused state: openVideos restarts the player on resume only
     * when this button is not visible, so a pause chosen by the user survives a pause and resume
     * of the activity.
     */
    ImageView playButton;


    /**
     * filterIds, filterTextIds and effectNames are parallel arrays indexed by effect type 0 to 5,
     * the same range createVisualEffect accepts and project.mVideoEffect stores.
     */
    private static final int[] filterIds = {R.id.none_filter, R.id.effect_dazzled, R.id.effect_heartbeat,
            R.id.effect_speaker, R.id.effect_ktv, R.id.effect_flint};
    private static final int[] filterTextIds = {R.id.none_filter_tv, R.id.dazzled_filter_tv, R.id.heartbeat_filter_tv,
            R.id.speaker_filter_tv, R.id.ktv_filter_tv, R.id.flint_filter_tv};

    /**
     * The name at index project.mVideoEffect is sent with the upload in exportVideo.
     */
    private static final String[] effectNames = { "None", "Dazzled", "Expand", "Speaker",  "Carnival", "ElectricFlint" };


    private ImageButton closeOptionButton;
    private ImageButton changeCoverButton;
    private ImageButton soundTuningButton;
    private ImageButton addEffectButton;

    private SeekBar musicSeekBar;

    private EditText postText;
    private View postButton;
    /**
     * Set by the global layout listener on every layout pass; the asynchronous tag responses read
     * it so they only reveal the chip list while the keyboard is up.
     */
    private boolean keyboardOpen;
    /**
     * Remembers which effect thumbnail carries the selection frame, so highlightEffect can clear
     * it before marking another one.
     */
    private ImageView selectedEffectView;

    /**
     * Stays null until initEffectPanel inflates the stub, so it also serves as the flag that the
     * effect panel has already been built.
     */
    private ViewStub effectViewStub;


    /**
     * Blocks a second export while one is being set up; exportVideo clears it only on its failure
     * paths, since success finishes the activity.
     */
    private boolean exporting;

    /**
     * The shared current project; every setting changed here is written back with
     * saveAsCurrentProject so the stored project matches the screen.
     */
    private VideoProject project;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, which is why this comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_video_player);

        handler = new Handler();

        project = VideoProject.getCurrentProject();
        // With no recorded segments there is nothing to preview or export, so the activity closes
        // before any view is bound.
        if (!project.hasVideoFiles()){
            Log.e(TAG, "onCreate: cant find video project file ");
            finish();
            return;
        }

        postPanel = (LinearLayout) findViewById(R.id.post_panel);

        // The flag is set and then persisted together with the music path lookup by the following
        // saveAsCurrentProject call.
        project.mInVideoPlayerActivity = true;

        musicPath = project.getMusicFilePath();

        project.saveAsCurrentProject();

        previewWidth = project.mVideoWidth;
        previewHeight = project.mVideoHeight;

        tagChipsView = (RecyclerView) findViewById(R.id.rv_tag_chips);

        tagChipsView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        tagChipsView.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.HORIZONTAL, 10, 0));


        if (searchTags == null) {
            searchTags = new ArrayList<>();
        }

        // Requested right away so the recommendation list is usually ready by the time the user
        // types a '#'.
        loadRecommendTags(project.mMusicId, project.mMusicType);

        // Each chip shows the channel name prefixed with '#'; for "music" the '#' at index 0 gets
        // the first colour and indices 1 to 5 the second.
        tagAdapter = new SuperAdapter<Channel>(this, searchTags, R.layout.item_tag_chips) {
            @Override
            public void onBind(SuperViewHolder holder, int viewType, int layoutPosition, Channel item) {
                String tag = "#" + item.name;
                SpannableString sp = new SpannableString(tag);
                sp.setSpan(new ForegroundColorSpan(Color.parseColor("#FFCE2A")), 0, 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                sp.setSpan(new ForegroundColorSpan(Color.parseColor("#030303")), 1, tag
                        .length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                holder.setText(R.id.tv_chips, sp);
            }
        };
        tagAdapter.setOnItemClickListener(new org.byteam.superadapter.OnItemClickListener() {
            @Override
            public void onItemClick(View itemView, int viewType, int layoutPosition) {
                // The view tag holds the index just after the active '#', as stored by
                // TagInputWatcher; it is null whenever no tag is being typed.
                String edtString = postText.getText().toString();
                Integer tagStart = (Integer) postText.getTag();
                Channel channel = tagAdapter.getItem(layoutPosition);

                Tools.logWarn(TAG, "onItemClick:" + channel + ", tagStart:" + tagStart);

                if (tagStart == null || channel == null) return;

                // Keeps the text up to and including the '#', dropping the partial word; for "hi
                // #mu" with tagStart 4 and channel "music" this gives "hi #music".
                String newEdt = edtString.substring(0, tagStart) + channel.name;

                if (newEdt.length() <= 250) { // this is enforced in input filter
                    // A trailing space is appended below 250 characters; the resulting
                    // afterTextChanged then sees the space, or the exact 250 length, and closes
                    // the tag, hiding the chips.
                    if (newEdt.length() < 250)
                        newEdt += " ";
                    postText.setText(newEdt);
                    postText.setSelection(newEdt.length());

                } else {
                    Toast.makeText(JoyoApp.getInstance(), JoyoApp.getInstance().getText(R.string.KS_EXCEED_MAX_LENGTH_LIMIT), Toast.LENGTH_SHORT).show();
                }

                // The choice is reported even when the text was too long to insert it.
                report(channel);
            }

            // Channels built by searchTags carry the source "search". Anything else came from the
            // recommendation list and is reported with its own source.
            private void report(@NonNull Channel channel) {
                if ("search".equals(channel.from)) {
                    EventReporter.getInstance().reportSelectAssociationTag(channel.name);
                } else {
                    EventReporter.getInstance().reportSelectTagRecommend(channel.from, channel.name);
                }
            }
        });

        tagChipsView.setAdapter(tagAdapter);


        playButton = ((ImageView)findViewById(R.id.btn_play));

        musicSeekBar =(SeekBar) findViewById(R.id.music_seek_bar);

        // Restores the saved volume; listeners are attached after this call, so setting it here
        // does not write to the project.
        musicSeekBar.setProgress(project.mMusicVolume);

        musicSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Before the player exists, moving the bar changes nothing, not even the project
                // value.
                if (previewPlayer !=null ){
                    project.mMusicVolume = i;
                    project.saveAsCurrentProject();
                    double newVolume = getMusicVolume();
                    Tools.logWarn(TAG, "onProgressChanged() called with: i = [" + i + "], b = [" + b + "]" +" newVolume=" + newVolume);
                    // Writes the new value into g of each entry in the player's a.e array, the
                    // array initPreviewPlayer fills with the music file, and then pushes the
                    // change with updatePlayer.
                    for (b_2 track : previewPlayer.a.e) {
                        track.g = newVolume;
                    }
                    updatePlayer();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        postText = (EditText)findViewById(R.id.post_text);
        // Attached before the default text is set below, so that setText call already runs the tag
        // logic and writes the text back to project.mTitle.
        postText.addTextChangedListener(tagWatcher);

        Tools.limitInputLength(postText, 250);
        changeCoverButton = (ImageButton)findViewById(R.id.change_cover_button);
        changeCoverButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openChangeCover();
            }
        });
        postButton =  findViewById(R.id.post_button);
        postButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exportVideo();
            }
        });

        soundTuningButton = (ImageButton)findViewById(R.id.sound_tuning_button);
        soundTuningButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSoundTuning();
            }
        });
        addEffectButton = (ImageButton)findViewById(R.id.add_effect_button);
        addEffectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showEffectPanel();
            }
        });
        closeOptionButton =(ImageButton)findViewById(R.id.close_option);
        closeOptionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMainPanel();
            }
        });

        // Checked here, after views are bound but before the paths and player are prepared,
        // because computePlayerRect and the thumbnail code divide by or size from these values.
        if (previewWidth <= 0 || previewHeight <=0)
            throw new IllegalArgumentException("previewWidth previewHeight is wrong " + previewWidth +
                    previewHeight);

        videoPath = VideoFileUtils.getVideoPath(project.mProjectId);
        coverPath = VideoFileUtils.getThumbnailPath(project.mProjectId);

        // prepare music name
        if (!TextUtils.isEmpty(project.mMusicName)){
            TextView musicName = (TextView)findViewById(R.id.music_name);
            musicName.setText(project.mMusicName);
        }

        //prepare default text
        if (!TextUtils.isEmpty(project.mTitle)) {
            postText.setText(project.mTitle);
            postText.setSelection(project.mTitle.length());
        }else if (!TextUtils.isEmpty(project.mTag)){
            postText.setText(project.mTag);
            postText.setSelection(project.mTag.length());
        }

        bindShareButtons();

        ImageButton backBtn = (ImageButton) findViewById(R.id.go_back);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Only starts when the project has a cover URL; otherwise the cover view is left
        // untouched.
        startCoverRotation();


        final View
                contentView = findViewById(android.R.id.content);

        // Detects the soft keyboard by comparing the visible window frame with the full screen
        // height, since no direct keyboard callback is used.
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            int lastKeypadHeight = -1;
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                contentView.getWindowVisibleDisplayFrame(r);

                int VisibleScreenHeight = AppConstants.getScreenHeight(getApplicationContext());

                // For a 1920 px screen and a visible frame ending at 1100, keypadHeight is 820,
                // above 1920 * 0.15 = 288, so the keyboard counts as open.
                int keypadHeight = VisibleScreenHeight - r.bottom;

                Log.d(TAG, "keypadHeight = " + keypadHeight + "; VisibleScreenHeight= "+ VisibleScreenHeight +"; r.bottom= "+r.bottom+"; screenHeight= "+ AppConstants.getScreenHeight(getApplication()));

                boolean open = keypadHeight > VisibleScreenHeight * 0.15;
                keyboardOpen =open;

                // Only a change in height scrolls the content and calls onKeyboardToggled; layout
                // passes that keep the same height are ignored, which also prevents the scroll
                // from retriggering itself.
                if (lastKeypadHeight != keypadHeight) {
                    // handle keyboard state toggling
                    lastKeypadHeight = keypadHeight;
                    if (open) {
                        // Shifts the whole content up by the keyboard height so the caption box
                        // stays visible.
                        contentView.scrollTo(0, keypadHeight);
                    } else {
                        contentView.scrollTo(0, 0);
                    }
                    onKeyboardToggled(open, keypadHeight);
                }
            }
        });

        // The tip layer is shown on the first visit only; the preference is cleared immediately,
        // not when the tip is dismissed.
        if (JoyoApp.getPreferences().getBoolean("show_video_edit_tip", true)) {
            final View tipsLayer = findViewById(R.id.tips_layer);
            tipsLayer.setVisibility(View.VISIBLE);
            tipsLayer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    tipsLayer.setVisibility(View.INVISIBLE);
                }
            });
            JoyoApp.getPreferences().putBoolean("show_video_edit_tip", false);
        }
    }

    // tag hash chip begin ----

    private RecyclerView tagChipsView;
    /**
     * Filled by loadRecommendTags and shown when the user has typed a bare '#'.
     */
    private List<Channel> recommendTags = new ArrayList<>();

    /**
     * Rebuilt from each accepted search response; every entry is tagged with the source "search".
     */
    private List<Channel> searchTags = new ArrayList<>();
    private SuperAdapter<Channel> tagAdapter;
    /**
     * Runs the delayed openVideos task; onPause clears everything posted to it.
     */
    private Handler handler = new Handler();

    /**
     * Message 1000 carries a search keyword; filterTagChips replaces any pending one so only the
     * last keyword in a burst is searched.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Tools.logWarn(TAG, "handleMessage " + msg.what + "--" + msg.obj);
            switch (msg.what) {
                case 1000: {
                    searchTags((String) msg.obj);
                    break;
                }
            }
        }
    };

    /**
     * Hides the share tip; showSnsTip reposts it so the tip disappears three seconds after the
     * latest toggle.
     */
    private Runnable hideTipRunnable = new Runnable() {
        @Override
        public void run() {
            View v = findViewById(R.id.yellow_tip);
            if (v != null) {
               v.setVisibility(View.INVISIBLE);
            }
        }
    };

    /**
     * Fetches recommended tags for the current music and stores them; the chip list is only
     * switched to them when a bare '#' is active at the moment the response arrives.
     */
    private void loadRecommendTags(long musicId, int musicType) {
        Consumer<JsonObject> resultConsumer = new Consumer<JsonObject>() {
            @Override
            public void accept(@NonNull JsonObject resp) throws Exception {

                Log.w(TAG, "resp: " + resp.toString());
                // Any result other than "1" leaves the previous recommendations in place.
                if (!"1".equals(resp.getStringOrEmpty("result"))) {
                    Log.e(TAG, "loadData get a failed result " + resp);
                    return;
                }

                // The response can arrive after the screen has closed, so views are not touched
                // then.
                if (isDestroyed()) {
                    Log.e(TAG, "loadData return after activity destroyed:" + resp);
                    return;
                }

                Type channelList = new TypeToken<List<Channel>>() {
                }.getType();

                JsonArray recommend = resp.getJsonArray("recommend");
                if (recommend == null) {
                    recommend = new JsonArray();
                }

                // A missing "recommend" array was replaced with an empty one, so an empty response
                // yields an empty list.
                recommendTags = ((List<Channel>) new Gson().fromJson(recommend.toJsonString(), channelList));

                Log.w(TAG, "mRecommendTags: " + tagWatcher.isTagActive() +recommend.toJsonString()+"---"+Arrays.deepToString(recommendTags.toArray()));

                // If the user is not on a bare '#', the list is only stored; afterTextChanged
                // shows it once a bare '#' is typed.
                if (tagWatcher.isTagActive()) {
                    if (recommendTags != null && recommendTags.size() > 0) {
                        tagAdapter.setData(recommendTags);
                        tagAdapter.notifyDataSetChanged();

                        if (tagChipsView.getVisibility() == View.GONE && keyboardOpen) {
                            tagChipsView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (tagChipsView.getVisibility() == View.VISIBLE) {
                            tagChipsView.setVisibility(View.GONE);
                        }
                    }
                }
            }

        };

        // Fire-and-forget request; the consumer does all the work and no error handler is
        // attached.
        JoyoApp.getApiService()
                .getRecommendTags(musicId, musicType)
                .doOnNext(resultConsumer)
                .subscribe();
    }

    /**
     * Looks up up to six tag words for the partial tag; responses are matched against the current
     * text so late answers for an older keyword are dropped.
     */
    private void searchTags(@NonNull final String keyword) {
        Tools.logWarn(TAG, "search tags for :" + keyword);

        Consumer<JsonObject> resultConsumer = new Consumer<JsonObject>() {
            @Override
            public void accept(@NonNull JsonObject resp) throws Exception {

                Log.w(TAG, keyword + " resp: " + resp.toString());
                if (!"1".equals(resp.getStringOrEmpty("result"))) {
                    Log.e(TAG, keyword + " loadData get a failed result: " + resp);
                    return;
                }

                if (isDestroyed()) {
                    Log.e(TAG, keyword + " loadData return after activity destroyed; " + resp);
                    return;
                }

                // Compares the text after the '#' with the keyword; if the user typed "mus" while
                // the request for "mu" was in flight, the "mu" response is discarded.
                Integer tagStart = ((Integer) VideoPlayerActivity.this.postText.getTag());

                if (tagStart != null) {
                    String tmp = postText.getText().toString().substring(tagStart);
                    if (!keyword.equals(tmp)) {
                        Log.e(TAG, keyword + ": loadData return after changed to" + tmp);
                        return;
                    }
                } else {
                    // A null tag means the tag was closed or removed meanwhile, so the response is
                    // ignored.
                    return;
                }

                Type channelList = new TypeToken<List<String>>() {
                }.getType();

                JsonArray searchTag = resp.getJsonArray("words");
                JsonArray tag = searchTag == null ? new JsonArray() : searchTag;


                List<String> tags = new Gson().fromJson(tag.toJsonString(), channelList);


                // The results are applied only while a partial tag is still being searched; after
                // switching to a bare '#' or closing the tag they are dropped.
                if (tagWatcher.isSearchActive()) {
                    if (tags != null && tags.size() > 0) {
                        searchTags = new ArrayList<>();

                        for (String s : tags) {
                            searchTags.add(new Channel(s, "search"));
                        }

                        tagAdapter.setData(searchTags);
                        tagAdapter.notifyDataSetChanged();

                        if (tagChipsView.getVisibility() == View.GONE && keyboardOpen) {
                            tagChipsView.setVisibility(View.VISIBLE);
                        }

                    } else {
                        if (tagChipsView.getVisibility() == View.VISIBLE) {
                            tagChipsView.setVisibility(View.GONE);
                        }
                    }
                }

            }

        };

        JoyoApp.getApiService()
                .searchTags(keyword, 6)
                .doOnNext(resultConsumer)
                .subscribe();
    }

    /**
     * Debounces searches by 300 ms: typing "m", "u", "s" less than 300 ms apart leaves only the
     * message for "mus", so one request is sent.
     */
    private void filterTagChips(String keyword) {
        Tools.logWarn(TAG, "filterTagChips:" + keyword);

        messageHandler.removeMessages(1000);

        Message msg = messageHandler.obtainMessage(1000);
        msg.obj = keyword;
        messageHandler.sendMessageDelayed(msg, 300);
    }

    private LinearLayout postPanel;

    /**
     * Called only when the keyboard height changes, and rearranges the screen between its typing
     * and editing layouts.
     */
    private void onKeyboardToggled(boolean open, int keypadHeight) {
        Log.d(TAG, "onSoftKeyboard() called with: open = [" + open + "]; keypadHeight=" + keypadHeight);

        if (open) {
            this.addEffectButton.setVisibility(View.INVISIBLE);
            this.soundTuningButton.setVisibility(View.INVISIBLE);
            this.changeCoverButton.setVisibility(View.INVISIBLE);
            findViewById(R.id.title_bar).setVisibility(View.INVISIBLE);

            // Chips are shown only if the active mode has entries; a bare '#' with no
            // recommendations keeps the list hidden.
            boolean tagActive = tagWatcher.isTagActive() && recommendTags != null && recommendTags.size() > 0;
            boolean showSearchTags = tagWatcher.isSearchActive() && searchTags != null && searchTags.size()>0;

            this.tagChipsView.setVisibility( tagActive || showSearchTags ? View.VISIBLE : View.GONE);

            FrameLayout.LayoutParams params =(FrameLayout.LayoutParams)postPanel.getLayoutParams();
            // Raises the post panel by swapping its bottom margin for the keyboard-open dimension.
            params.bottomMargin = getResources().getDimensionPixelSize(R.dimen.post_pannel_margin_bottom_open_keyboard);
            postPanel.setLayoutParams(params);

        } else {
            this.tagChipsView.setVisibility(View.GONE);

            FrameLayout.LayoutParams tagViewLayoutParams = (FrameLayout.LayoutParams) tagChipsView.getLayoutParams();
            tagViewLayoutParams.bottomMargin = 0;
            tagChipsView.setLayoutParams(tagViewLayoutParams);


            FrameLayout.LayoutParams params =(FrameLayout.LayoutParams)postPanel.getLayoutParams();
            params.bottomMargin = getResources().getDimensionPixelSize(R.dimen.post_pannel_margin_bottom);
            postPanel.setLayoutParams(params);

            // Controls are restored only if they were hidden by an earlier open, so an initial
            // close does not force them visible.
            if (this.addEffectButton.getVisibility() == View.INVISIBLE) {
                this.addEffectButton.setVisibility(View.VISIBLE);
                this.soundTuningButton.setVisibility(View.VISIBLE);
                this.changeCoverButton.setVisibility(View.VISIBLE);
                findViewById(R.id.title_bar).setVisibility(View.VISIBLE);

                // this will trigger contentView requestLayout
                addEffectButton.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        View title_bar = findViewById(R.id.title_bar);
                        if (title_bar != null)
                            title_bar.requestLayout();
                    }
                }, 100);
            }
        }

    }

    /**
     * The cover screen gets the player's project through a static weak reference; on return,
     * onActivityResult with code 11101 regenerates the thumbnail from it.
     */
    private void openChangeCover() {
        EventReporter.getInstance().reportChooseImageAsCover();
        // Reported before the check, so the tap is logged even when the player is not ready.
        if (previewPlayer == null) {
            return;
        }
        ChangeCoverActivity.editorProjectRef = new WeakReference<>(previewPlayer.a);
        Log.d(TAG, "changeCover: set sdk project =" +ChangeCoverActivity.editorProjectRef);

        startActivityForResult(new Intent(this, ChangeCoverActivity.class), 11101 );
    }

    /**
     * Wires three share buttons from parallel arrays of ids, on and off icons and SnsType values;
     * the button's icon reflects whether its SnsItem is both permitted and on.
     */
    private void bindShareButtons() {

        final int [] buttonIds = {R.id.btn_facebook, R.id.btn_twitter, R.id.btn_youtube };
        final int [] onIds = {R.drawable.binding_facebook, R.drawable.binding_twitter, R.drawable.binding_youtube};
        int [] offIds = {R.drawable.binding_facebook_no, R.drawable.binding_twitter_no, R.drawable.binding_youtube_no};
        final SnsType [] types = { SnsType.Facebook, SnsType.Twitter, SnsType.Youtube };
        SnsManager manager = SnsManager.getInstance();
        for (int i = 0; i < buttonIds.length; i++) {


            final ImageButton button = (ImageButton) findViewById(buttonIds[i]);
            final SnsType snsType = types[i];
            final  int offIcon = offIds[i];
            final int onIcon = onIds[i];
            final SnsItem snsItem = manager.getItem(snsType);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Three cases: off without publish permission asks to connect the account; off
                    // with permission turns on; on turns off. Each change swaps the icon and shows
                    // the tip.
                    if (!snsItem.isOn()) {
                        if (!snsItem.hasPublishPermission()) {
                            connectAccount(snsType);
                        } else {
                            snsItem.turnOn();
                            button.setBackgroundResource(onIcon);
                            showSnsTip(button, true, snsItem.getName());

                        }
                    } else {
                        showSnsTip(button, false, snsItem.getName());

                        snsItem.turnOff();
                        button.setBackgroundResource(offIcon);
                    }
                }
            });

            // Buttons start with their layout icon and only switch to the on icon here when the
            // item is permitted and on.
            if (snsItem.hasPublishPermission() && snsItem.isOn()) {
                button.setBackgroundResource(onIds[i]);
            }

            if (!snsItem.isVisible()) {
                button.setVisibility(View.GONE);
            }
        }

        // Receives the login result started by connectAccount; on success it turns the item on and
        // updates the matching button.
        manager.setListener(new SnsManager.SnsListener() {
            @Override
            public void onSuccess(SnsType type) {

                SnsItem item = SnsManager.getInstance().getItem(type);
                item.turnOn();

                // Indexes the id arrays by the enum ordinal, so each SnsType's ordinal has to
                // equal its position in the types array above.
                ImageButton btn = (ImageButton) findViewById(buttonIds[type.ordinal()]);

                btn.setBackgroundResource(onIds[type.ordinal()]);
                showSnsTip(btn, true, item.getName());

            }

         @Override
         public void onCancel(SnsType type) {

         }

         @Override
         public void onError(SnsType type) {

         }

        });

    }

    /**
     * Shows a yellow tip centred over the tapped share button, then hides it after three seconds.
     */
    private void showSnsTip(final View btn, final boolean on, final String name) {

        Log.d(TAG, "setTipsShow() called with: btn = [" + btn + "], on = [" + on + "], name = [" + name + "]");

        final View v = findViewById(R.id.yellow_tip);
        TextView yellowTipText =(TextView) findViewById(R.id.yellow_tip_text);
        final String msg = String.format( getResources().getString(on?R.string.KS_POST_SNS_ON:R.string.KS_POST_SNS_OFF),name);
        // The tip is hidden and repositioned after 100 ms, giving the new text a layout pass so
        // getWidth returns the width for the new message.
        v.setVisibility(View.INVISIBLE);
        yellowTipText.setText(msg);

        v.postDelayed(new Runnable() {
            @Override
            public void run() {
                v.setVisibility(View.VISIBLE);

                int marginLeft = 0;
                int marginTop = 0;
                // The tip's grandparent margin is subtracted because setX is relative to the tip's
                // parent while the button position is taken on screen.
                ViewGroup.LayoutParams layoutParams = ((ViewGroup)v.getParent().getParent()).getLayoutParams();

                if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
                    marginLeft = ((ViewGroup.MarginLayoutParams) layoutParams).leftMargin;
                    marginTop = ((ViewGroup.MarginLayoutParams) layoutParams).topMargin;
                }

                int[] btnx = new int[2];
                btn.getLocationOnScreen(btnx);

                float vx = v.getX();
                float vy =v.getY();

                // Centres the tip on the button; for a button at x 300 and width 100, tip width
                // 200 and left margin 20, the tip's x is 300 + 50 - 100 - 20 = 230.
                v.setX(btnx[0] + btn.getWidth()/2 - v.getWidth()/2 -marginLeft);

                Log.d(TAG, "setTipsShow() called with: btnx = [" + btnx[0] + "], v.getWidth() = [" + v.getWidth() + "]," +
                        " vx = [" + vx + "->"+v.getX()+"]; btny = [" + btnx[1] +
                        "], v.height() = [" + v.getHeight() + "], vy = [" + vy +"->"+v.getY()+"] "+marginTop);


                // Removing first restarts the three-second timer when buttons are tapped in quick
                // succession.
                v.removeCallbacks(hideTipRunnable);
                v.postDelayed(hideTipRunnable, 3000);
            }
        }, 100);

    }



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.d(TAG, "onActivityResult() called with: requestCode = [" + requestCode + "], resultCode = [" + resultCode + "], data = [" + data + "]");

        // 11101 is the change-cover request; every other result is passed to SnsManager, which
        // completes account logins.
        if (requestCode == 11101){
            saveThumbnail();
        }else{
            SnsManager.getInstance().onActivityResult(requestCode, resultCode, data);
        }

    }

    /**
     * Asks before starting a login; only the positive button calls login, and the result arrives
     * through onActivityResult and the SnsManager listener.
     */
    private void connectAccount(final SnsType type) {
        String msg = getResources().getString(R.string.KS_CONNECT_ACCOUNT_TIP,type.name());
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(msg)
                .setPositiveButton(R.string.KS_CONNECT_ACCOUNT_SURE, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        SnsManager.getInstance().getItem(type).login(VideoPlayerActivity.this);
                    }
                })
                .setNegativeButton(R.string.KS_CANCEL, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });
        builder.create().show();
    }


    /**
     * Loads the music cover and spins it about its centre once every six seconds, repeating until
     * stopCoverRotation clears it.
     */
    private void startCoverRotation() {
        if (!TextUtils.isEmpty(project.mCoverUrl)){
            JoyoDraweeView coverView = (JoyoDraweeView)findViewById(R.id.music_cover_image);
            coverView.setImageURI(project.mCoverUrl);

            RotateAnimation ra = new RotateAnimation(0,360, Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);
            ra.setDuration(6000);
            ra.setInterpolator(new LinearInterpolator());
            ra.setRepeatCount(Animation.INFINITE);

            coverView.startAnimation(ra);

        }

    }

    private void stopCoverRotation(){
        JoyoDraweeView coverView = (JoyoDraweeView)findViewById(R.id.music_cover_image);

        coverView.clearAnimation();
    }



    /**
     * Inflates the effect stub on the first call only, attaching a click per effect and starting
     * the frame animations of every effect except "none".
     */
    private void initEffectPanel(){

        if (effectViewStub == null){
            effectViewStub  = (ViewStub)findViewById(R.id.effect_view_stub);
            effectViewStub.inflate();

            for (int i = 0 ; i <= 5 ; i++ ){
                ImageView effectView = (ImageView) findViewById(filterIds[i]);
                final int index = i;
                effectView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        selectEffect(index);
                    }
                });

                // Index 0 is the "none" effect; the others are cast to AnimationDrawable, so their
                // backgrounds have to be frame animations.
                if (i != 0) {
                    Drawable d = effectView.getBackground();
                    AnimationDrawable frameAnimation = (AnimationDrawable)d;
                    frameAnimation.start();
                }
            }
            // Passes the current effect, so selectEffect takes its equal-type branch and only
            // draws the highlight.
            selectEffect(project.mVideoEffect);

            effectViewStub.requestLayout();
        }

    }

    /**
     * Reapplying the current effect only redraws the highlight; a new one is applied only if the
     * first beat leaves room before the end and applyEffectBeats succeeds.
     */
    private void selectEffect(int type) {

        if (project.mVideoEffect == type) {
            highlightEffect(filterIds[type], filterTextIds[type]);
        } else {
            double fistBeat = (project.mBeats == null || project.mBeats.length == 0) ? 0 : project.mBeats[0];

            double totalTimeInS = (double)project.getTotalTime()/1000;

            Log.d(TAG, "selectEffect() called with: type = [" + type + "] fistbeat="+fistBeat+" getTotalTime="+totalTimeInS);

            // With a total of 5000 ms (5.0 s) and a first beat at 4.95 s, 4.95 >= 4.9 so the
            // effect is refused with a toast.
            if (fistBeat >= totalTimeInS - 0.1) {
                Toast.makeText(this, R.string.KS_EFFECTS_TOO_SHORT_TIME, Toast.LENGTH_SHORT).show();
            } else {
                if (applyEffectBeats(type)) {
                    project.mVideoEffect = type;
                    project.saveAsCurrentProject();
                    updatePlayer();
                    highlightEffect(filterIds[type], filterTextIds[type]);
                } else {
                    Log.e(TAG, "selectEffect: apply failed type=" + type);
                }

            }
        }

    }

    /**
     * Clears the old frame first; for "none" no new frame is drawn, leaving no effect marked.
     */
    private void highlightEffect(int imageViewId, int textViewId) {
        Log.d(TAG, "selectEffect() called with: imageViewId = [" + imageViewId + "], textViewId = [" + textViewId + "]");

        if (selectedEffectView !=null){
            selectedEffectView.setImageResource(0);
        }

        if (imageViewId !=R.id.none_filter) {
            selectedEffectView = (ImageView) findViewById(imageViewId);
            selectedEffectView.setImageResource(R.drawable.filter_selected_frame);
        }

    }


    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(postText.getWindowToken(), 0);

    }

    /**
     * Returns x, y, width and height for the preview so the video fills the screen at its own
     * aspect ratio, centred and cropped on the overflowing side.
     */
    private int[] computePlayerRect() {

        DisplayMetrics dm2 = new DisplayMetrics();
        WindowManager wm = getWindowManager();
        Display display = wm.getDefaultDisplay();
        display.getMetrics(dm2);
        int actualHeight = dm2.heightPixels;
        int actualWidth = dm2.widthPixels;

        Tools.logWarn(TAG, "onMeasure width=" + actualWidth + " height=" + actualHeight + " mVideoWidth=" + previewWidth + " mVideoHeight=" + previewHeight);

        // Integer math: on a 1080x1920 screen a 720x1440 video scales to 2160 high, so y is (1920
        // - 2160) / 2 = -120; a 720x960 video scales to 1440 high, so the second branch gives
        // width 1440 and x = (1080 - 1440) / 2 = -180.
        int previewScaledHeight = previewHeight * actualWidth / previewWidth;
        int x = 0;
        int y = 0;

        if (previewScaledHeight >= actualHeight) {
            Tools.logWarn(TAG, "1 onMeasure: change " + actualWidth + " " + previewScaledHeight);
            y = (actualHeight - previewScaledHeight) / 2;
            actualHeight = previewScaledHeight;
        } else {
            Tools.logWarn(TAG, "2 onMeasure: change " + previewWidth * actualHeight / previewHeight + " " + actualHeight);
            x = (actualWidth - previewWidth * actualHeight / previewHeight) / 2;
            actualWidth = previewWidth * actualHeight / previewHeight;
        }
        return new int[]{x, y, actualWidth, actualHeight };
    }


    /**
     * Builds the preview view and player once, guarded by previewView; later calls from openVideos
     * do nothing here.
     */
    private void initPreviewPlayer(){

        if (previewView == null) {
            previewView = new com.kwai.video.editorsdk2.e(this );

            // The background tap closes an open option panel; otherwise it branches on the
            // player's c(): true stops the cover spin, calls b() and shows the play button, false
            // calls a(), restarts the spin and hides it.
            findViewById(R.id.background_for_video_click).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isViewVisible(R.id.option_pannel)) {
                        showMainPanel();
                    } else if (previewPlayer != null) {
                        if (previewPlayer.c()) {
                            stopCoverRotation();
                            previewPlayer.b();
                            playButton.setVisibility(View.VISIBLE);
                        } else {
                            previewPlayer.a();
                            startCoverRotation();
                            playButton.setVisibility(View.GONE);
                        }
                    }
                    hideKeyboard();
                }
            });

            FrameLayout videoPreviewContainer = (FrameLayout) findViewById(R.id.video_preview_container);

            // The view is placed with setX and setY rather than margins, so the negative offsets
            // from computePlayerRect centre it.
            final int[] xyWH = computePlayerRect();


            Log.d(TAG, "getVideoPlayPositionSize  " + Arrays.toString(xyWH));

            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(xyWH[2], xyWH[3]);

            previewView.setX(xyWH[0]);
            previewView.setY(xyWH[1]);

            previewView.setLayoutParams(layoutParams);
            videoPreviewContainer.addView(previewView);

            previewPlayer = new PreviewPlayer(this);

            // A fresh a is built here; the music tracks, video segments and effect list are later
            // written into its e, c and g fields.
            previewPlayer.a = new com.kwai.video.editorsdk2.a.a.a_2.x();

            com.kwai.video.editorsdk2.a.a.a_2.v[] videoFiles =
                    new com.kwai.video.editorsdk2.a.a.a_2.v[project.mVideoFiles.size()];

            // Each recorded segment becomes one entry, using the project's cumulative progress
            // list to derive its start offset and length in seconds.
            for (int i = 0; i < project.mVideoFiles.size(); i++) {

                com.kwai.video.editorsdk2.a.a.a_2.v videoFile = new com.kwai.video.editorsdk2.a.a.a_2.v();

                videoFile.c = project.mVideoFiles.get(i);
                int progress = project.mSegmentProcess.get(i).intValue();

                // With progress [3000, 7500] ms and a first delay of 200 ms, segment 0 starts at
                // 0.2 s and lasts 2.8 s, and segment 1 lasts (7500 - 3000) / 1000 = 4.5 s; only
                // the first length subtracts the offset.
                double startOffsetInS =(double) project.mVideoDelayDurations.get(i).intValue() / 1000;
                double durationInS = ((double)progress / 1000) - startOffsetInS;
                if (i != 0){
                    durationInS = (double)(progress -project.mSegmentProcess.get(i - 1))/1000;
                }
                Tools.logWarn(TAG, "sync time initPreviewPlayer: i=" + i + " start offset=" + startOffsetInS + " duration=" + durationInS);

                videoFile.e= EditorSdk2Utils.a(startOffsetInS, durationInS);

                videoFile.f_3 = 1.0;

                videoFile.g = 1.0;
                videoFile.b = EditorSdk2Utils.d();
                videoFiles[i] = videoFile;
            }

            b_2 [] musicFiles ;
            // Without a music path the e field is left unset, so only the video segments are
            // loaded.
            if (!TextUtils.isEmpty(musicPath) ){
                b_2 musicFile = new b_2();

                musicFile.c = musicPath;
                musicFile.g = getMusicVolume();
                musicFile.b= EditorSdk2Utils.d();

                musicFiles = new b_2[]{musicFile};
                previewPlayer.a.e =   musicFiles;
            }

            previewPlayer.a.c =   videoFiles;

            // Runs after the segments are set, so the beat effects of the saved type are added to
            // the same a before the player calls d().
            applyEffectBeats(project.mVideoEffect);

            try {
                previewPlayer.d();
            } catch (Exception e) {
                Log.e(TAG, "initPreviewPlayer: ", e );
            }

            previewPlayer.a(true);

            previewView.setPreviewPlayer(previewPlayer);

            // Of these callbacks only the first acts, invalidating the preview view.
            previewPlayer.a(new com.kwai.video.editorsdk2.d() {
                @Override
                public void a(PreviewPlayer player) {
                    Log.d(TAG, "onLoadedData() called with: thread = [" + Thread.currentThread() + "]");
                    previewView.invalidate();
                }

                @Override
                public void a(final PreviewPlayer player, double timeInS, long[] timestampsNs) {

                }

                @Override
                public void b(PreviewPlayer player) {
                }
                @Override
                public void c(PreviewPlayer player) {
                }
                @Override
                public void d(PreviewPlayer player) {

                }
                @Override
                public void e(PreviewPlayer player) {

                }
                @Override
                public void f(PreviewPlayer player) {
                }

                @Override
                public void g(PreviewPlayer player) {
                }

                @Override
                public void h(PreviewPlayer player) {
                }

                @Override
                public void a(PreviewPlayer previewPlayer, double currentTime) {

                }

                @Override
                public void i(PreviewPlayer previewPlayer) {

                }
            });

            previewPlayer.a();
            // The main panel is shown once the player exists, since the sound and effect panels
            // refuse to open before then.
            showMainPanel();
        }

    }


    private boolean isViewVisible(int viewId) {
        View viewById = findViewById(viewId);
        return viewById !=null && viewById.getVisibility() ==View.VISIBLE;
    }

    /**
     * Needs the player; switches the option area to the sound panel and hides the caption, the
     * effect panel and the control buttons.
     */
    private void showSoundTuning(){
        if (previewPlayer ==null || previewView==null){
            return;
        }

        hideKeyboard();

        hideViews(R.id.post_panel, R.id.effect_selector_panel, R.id.control_buttons_panel);
        showViews(R.id.sound_tuning_panel, R.id.close_option, R.id.option_pannel);
    }

    /**
     * Needs the player, because building the effect panel calls selectEffect, which touches it.
     */
    private void showEffectPanel() {
        if (previewPlayer ==null || previewView==null){
            return;
        }

        initEffectPanel();
        hideKeyboard();
        hideViews( R.id.post_panel, R.id.sound_tuning_panel, R.id.control_buttons_panel);
        showViews(R.id.effect_selector_panel, R.id.close_option, R.id.option_pannel);
    }

    private void showMainPanel() {
        hideViews( R.id.option_pannel);

        showViews( R.id.post_panel, R.id.control_buttons_panel);
    }


    /**
     * INVISIBLE rather than GONE, so the hidden panels keep their space and the layout does not
     * shift; missing ids are skipped.
     */
    private void hideViews(int ...viewIds){
        for (int id : viewIds) {
            View view = findViewById(id);
            if (view !=null) {
                view.setVisibility(View.INVISIBLE);
            }
        }
    }

    private void showViews(int ...viewIds){
        for (int id : viewIds) {
            View view = findViewById(id);
            if (view != null) {
                view.setVisibility(View.VISIBLE);
                view.requestLayout();
            }
        }
    }



    /**
     * Validates the effect arguments and throws IllegalStateException for a type outside 0 to 5, a
     * negative start or a non-positive duration.
     */
    private z createVisualEffect(int type, double startInS, float durationInS) {

        Tools.logWarn(TAG, "getVisualEffect() called with: type = [" + type + "], start = [" + startInS + "], duration = [" + durationInS + "]");

        if (type<0 || type > 5) {
            throw new IllegalStateException("type must in [0 - 5]");
        }

        if (startInS <0) {
            throw new IllegalStateException("start should >= 0");
        }

        if (durationInS <= 0) {
            throw new IllegalStateException("duration should > 0");
        }

        return EditorSdk2Utils.a(type, EditorSdk2Utils.a(startInS, durationInS));
    }

    /**
     * Resets the player's g array to null and the project's effect to 0; callers set the new type
     * afterwards.
     */
    private void clearEffects() {
        if (previewPlayer != null) {
            previewPlayer.a.g = null;
        }

        project.mVideoEffect = 0;
    }

    /**
     * Rebuilds the effect list with one one-second effect per beat; without beats it returns false
     * before clearing, so the previous effects stay in place.
     */
    private  boolean applyEffectBeats(int type) {
        boolean effectOk = false;

        if (project.mBeats== null || project.mBeats.length == 0) {
            Log.e(TAG, "applyBeats: mBeats is empty " + project.mBeats);
            return effectOk;
        }

        clearEffects();

        // Set on the project before the loop, so later exceptions from createVisualEffect still
        // leave the new type recorded.
        project.mVideoEffect = type;

        if (type == 0) {
            effectOk = true;
            return effectOk;
        }

        // For beats [0.5, 1.0, 1.5] and type 2 this adds three effects starting at 0.5, 1.0 and
        // 1.5 s, each 1 s long, so neighbours overlap.
        for (int i = 0; i < project.mBeats.length; i++) {
            z effect = createVisualEffect(type, project.mBeats[i], 1);
            addVisualEffect(effect);
        }

        effectOk = true;

        Tools.logWarn(TAG, "applyBeats() new size=" + previewPlayer.a.g.length);

        previewPlayer.a(0.0);

        return effectOk;
    }


    /**
     * Exceptions are only logged, so a failed update leaves the player as it was and callers carry
     * on.
     */
    private  void updatePlayer() {
        try {
            previewPlayer.e();
        } catch (Exception e) {
            Log.e(TAG, "updatePlayerProject: ", e);
        }
    }

    /**
     * Grows the array by one on each call; two effects in a row give a length of 1 then 2, the new
     * effect at the end.
     */
    private void addVisualEffect(@NonNull z newEffect) {

        if (previewPlayer.a.g == null) {
            previewPlayer.a.g = new z[] {newEffect };
        } else {
            z[] oldEffects = previewPlayer.a.g;

            previewPlayer.a.g = Arrays.copyOf(oldEffects, oldEffects.length + 1);
            previewPlayer.a.g[previewPlayer.a.g.length -1] = newEffect;
        }
    }


    /**
     * effectNames is indexed directly with the project's effect type.
     */
    String getEffectName(int effect) {
        Tools.logWarn(TAG, "getEffectName() called with: effect = [" + effect + "]");
        if (effect <0 || effect > effectNames.length) {
            Log.e(TAG, "getEffectName: wrong arg " + effect);
        }

        return effectNames[effect];
    }


    /**
     * Posting: guarded by the player's existence and the exporting flag, then reports the post,
     * saves the thumbnail, builds and starts the export task, and hands it to the uploader.
     */
    private void exportVideo(){

        if (previewPlayer == null){
            Log.e(TAG, "export: mPlayer is null");
            return;
        }

        if (exporting) {
            Log.e(TAG, "export:  its exporting now!");
            return;
        }

        exporting = true;

        Tools.logWarn(TAG, "export() called");

        // Indices 0 and 1 are the share targets passed to the report as its first two flags.
        boolean fb = SnsManager.getInstance().isActive(0);
        boolean twitter = SnsManager.getInstance().isActive(1);
        EventReporter.getInstance().reportPostVideo(fb, twitter, project.mUsedCountDown, project.mCamera, project.mUsedFlash);

        // Regenerates the cover from the current project before export, so coverPath reflects the
        // chosen cover second.
        saveThumbnail();

        com.kwai.video.editorsdk2.a.a.a_2.g videoEncodingConfig;
        try {
            // Both failure paths below reset exporting so the user can tap post again.
            videoEncodingConfig = EditorSdk2Utils.b();
        } catch (EditorSdk2InternalErrorException e) {
            e.printStackTrace();
            exporting = false;
            return;
        }

        ExportTask task = null;
        try {
            task = new ExportTask(getApplicationContext(), previewPlayer.a, videoPath, videoEncodingConfig);
        } catch (IOException e) {
            Log.e(TAG, "export: ", e );
            exporting = false;
            return;
        }


        task.a();


        // Hides the caption, the post button and the controls, so nothing else can be edited while
        // the screen hands over.
        hideViews(R.id.post_text, R.id.post_button, R.id.control_buttons_panel);

        String description = postText.getText().toString();

        // The caption text and effect name are captured now; the effect-name argument is the
        // project's current effect.
        VideoUploader.getInstance().uploadVideo(task, videoPath, description, project.mMusicId, coverPath, project.mCoverUrl,
                project.mArtist, project.mMusicName, "None",getEffectName(project.mVideoEffect),project.mPrettyFace);

        // Leaves for Home, which also finishes this activity; exporting is not reset on this path.
        openHome();
    }

    /**
     * Renders the frame at the project's cover time into coverPath as a JPEG of quality 70; the
     * generator is released in the finally block whether writing succeeds or fails.
     */
    private void saveThumbnail() {
        // Cover times below 0.1 s are raised to 0.1, so a saved 0 renders the frame at 0.1 s.
        double coverSeconds = ( project.mCoverSec < 0.1 ? 0.1 : project.mCoverSec);
        final ThumbnailGenerator thumbnailGenerator = new ThumbnailGenerator(
                getApplicationContext(), 0.1, previewWidth, previewHeight);
        // Uses the player's project, so the player has to exist before this runs.
        thumbnailGenerator.a(previewPlayer.a);
        thumbnailGenerator.a(coverSeconds, new ThumbnailGenerator.a_2() {
            @Override
            public void a(ThumbnailGenerator generator, Bitmap bitmap) {
                FileOutputStream out = null;
                try {
                    Tools.logWarn(TAG, "saveThumbnail to "+coverPath);
                    out = new FileOutputStream(coverPath);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 70, out);
                    bitmap.recycle();
                } catch (Exception e) {
                    Log.e(TAG, "onFinish: ", e);
                } finally {
                    try {
                        thumbnailGenerator.a();
                        if (out != null) {
                            out.close();
                        }
                    } catch (IOException e) {
                        Log.e(TAG, "onFinish: in finally ", e);
                    }
                }
                Tools.logWarn(TAG, "saveThumbnail success ");


            }

        });
    }


    /**
     * Opens the profile tab of Home for the current user, with the splash skipped.
     */
    private void openHome(){

        Intent home = new Intent(this, Home.class);

        home.putExtra("user_id", JoyoApp.userId);
        home.putExtra("jump","profile");
        home.putExtra("splash",false);

        // CLEAR_TOP removes activities above an existing Home instead of stacking a new one.
        home.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        VideoPlayerActivity.this.startActivity(home);
        finish();
    }

    private Runnable task = new Runnable(){

        @Override
        public void run() {
            openVideos();
        }
    };

    /**
     * The player is opened 150 ms after resume; a pause in that window cancels it through
     * removeCallbacksAndMessages.
     */
    @Override
    public void onResume() {
        super.onResume();
        handler.postDelayed(task, 150);
    }

    /**
     * Builds the player on first use, then resumes the view, reattaches the player if the view
     * dropped it, and restarts playback unless the user had paused.
     */
    private void openVideos() {
        Log.d(TAG, "openVideos() called");
        initPreviewPlayer();

        if (previewView != null) {
            previewView.onResume();

            if (previewView.getPlayer() == null) {
                previewView.setPreviewPlayer(previewPlayer);
            }

            if (playButton.getVisibility() != View.VISIBLE) {
                previewPlayer.a();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancels a still-pending openVideos; the player is then handled directly, and previewView
        // is only set together with previewPlayer, so it is non-null here too.
        handler.removeCallbacksAndMessages(null);
        if (previewView != null) {
            previewView.onPause();
            previewPlayer.b();
        }
    }

    @Override
    public void onDestroy() {
        if (previewPlayer != null) {
            previewPlayer.f();
        }

        // Drops a pending debounced search so it cannot run after destruction.
        if (messageHandler != null){
            messageHandler.removeCallbacksAndMessages(null);
        }

        // SnsManager is a singleton, so the listener that captures this activity's views is
        // detached on destroy.
        SnsManager.getInstance().setListener(null);

        if (previewView !=null){
            previewView.onPause();
        }

        super.onDestroy();
    }


    /**
     * Maps seek bar progress to a volume factor; progress 25 gives 0.5 and 50 gives 1.0.
     */
    private double getMusicVolume() {
        return (double)project.mMusicVolume / 50;
    }

    private PreviewPlayer previewPlayer;
    private com.kwai.video.editorsdk2.e previewView;




    /**
     * One watcher instance is shared by the text field and the network callbacks, which read its
     * modes to decide which chip list may be shown.
     */
    private TagInputWatcher tagWatcher = new TagInputWatcher();

    /**
     * Classifies the caption after each edit into three modes: a bare '#' shows recommendations,
     * '#' plus text starts a debounced search, and anything else hides the chips.
     */
    private class TagInputWatcher implements TextWatcher {

        private int tagStart=-1, tagEnd = -1; // mark the range of the input tag

        private boolean tagActive = false; // indicate if a recommended tag chips is on its way

        /**
         * True while a partial tag is being searched; searchTags applies results only then.
         */
        private  boolean searchActive = false;

        private boolean chipsShown = false;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        /**
         * Also keeps project.mTitle in sync with every edit, saving it each time, so the caption
         * survives leaving the screen.
         */
        @Override
        public void afterTextChanged(Editable editable) {
            Log.d(TAG, "afterTextChanged() called with: editable = [" + editable + "]");
            if (editable != null) {

                // Spans are added on every edit without removing earlier ones, and each '#' in the
                // text is coloured again.
                highlightHashtags(editable);

                final String edtString = editable.toString();

                VideoPlayerActivity.this.project.mTitle = edtString;
                VideoPlayerActivity.this.project.saveAsCurrentProject();

                tagStart = edtString.lastIndexOf("#");

                // A trailing space or the 250-character limit closes any tag: tagEnd becomes the
                // last index and the stored tag start is cleared.
                if (!TextUtils.isEmpty(edtString) && (edtString.endsWith(" ")  || edtString.length() == 250)) {
                    tagEnd = edtString.length() - 1;

                    tagChipsView.setVisibility(View.GONE);
                    VideoPlayerActivity.this.postText.setTag(null);

                } else {
                    tagEnd = edtString.lastIndexOf(" ");
                }

                // A tag is being typed only when the last '#' comes after the last terminator.
                // Example: "hi #mu" gives tagStart 3 and tagEnd 2, so the tag text is "mu". "hi
                // #mu " gives tagEnd 6, so the tag is closed. With no '#' at all, tagStart is -1
                // and nothing is active.
                if (tagStart > tagEnd) {
                    String tmp = edtString.substring(tagStart + 1);

                    // Stores the index of the first character after the '#'. The chip click
                    // handler and searchTags read it back to splice a chosen tag in and to check
                    // whether a response is stale.
                    VideoPlayerActivity.this.postText.setTag(tagStart + 1);

                    // An empty remainder means the user has just typed '#', so the stored
                    // recommendations are shown if there are any.
                    if (TextUtils.isEmpty(tmp)) {
                        setTagActive(true);
                        setSearchActive(false);
                        setChipsShown(false);

                        if (recommendTags !=null && !recommendTags.isEmpty()) {

                            VideoPlayerActivity.this.tagAdapter.setData(recommendTags);
                            tagAdapter.notifyDataSetChanged();

                            if (tagChipsView.getVisibility() == View.GONE) {
                                tagChipsView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (tagChipsView.getVisibility() == View.VISIBLE) {
                                tagChipsView.setVisibility(View.GONE);
                            }
                        }

                    } else {
                        // The search runs through the 300 ms debounce; the response is checked
                        // against the text again before it is shown.
                        filterTagChips(tmp);
                        setTagActive(false);
                        setSearchActive(true);
                        setChipsShown(false);
                    }
                } else {
                    // No open tag: both modes end, so late recommendation or search responses
                    // leave the chips alone.
                    setChipsShown(true);
                    setTagActive(false);
                    setSearchActive(false);

                    if (tagChipsView.getVisibility() == View.VISIBLE) {
                        tagChipsView.setVisibility(View.GONE);
                    }
                }

                Tools.logWarn(TAG, "editable = [" + editable + "]; mStartOfInputTag=" + tagStart + "; mEndOfInputTag=" + tagEnd);
            }
        }

        public boolean isSearchActive() {
            return searchActive;
        }

        public boolean isTagActive() {
            return tagActive;
        }

        public void setTagActive(boolean tagActive) {
            this.tagActive = tagActive;
        }

        public void setSearchActive(boolean searchActive) {
            this.searchActive = searchActive;
        }

        public void setChipsShown(boolean chipsShown) {
            this.chipsShown = chipsShown;
        }


        /**
         * Colours every '#' in the text; the search resumes one past each match, so "##" gets two
         * spans and the loop ends when no further '#' is found.
         */
        public void highlightHashtags(Editable editable) {
            if (editable != null && !TextUtils.isEmpty(editable.toString())) {
                final String edtString = editable.toString();
                final int length = edtString.length();
                int index = 0;
                while (index < length) {
                    index = edtString.indexOf("#", index);
                    if (index == -1) break;
                    editable.setSpan(new ForegroundColorSpan(Color.parseColor("#FFCE2A")), index, index + 1, Spanned
                            .SPAN_INCLUSIVE_EXCLUSIVE);
                    index += 1;
                }
            }
        }

    }
}
