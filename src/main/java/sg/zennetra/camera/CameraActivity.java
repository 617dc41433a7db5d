/*
 * Runs a camera screen that records a music video as a series of short segments against one music
 * track, keeping segments and settings in the shared current VideoProject. onCreate either starts
 * a new project from intent extras or resumes the saved one, and onResume checks permissions and
 * opens the camera. The preview starts only once both the GL surface texture and the open camera
 * are ready. A held record button or a five-second countdown starts a segment; the first encoded
 * frame then starts the music and a 25 ms progress timer, whose updates move the progress bar and
 * stop recording when the project reports it is finished. The RecordState field decides which
 * controls show and which actions run, and a long enough project moves on to VideoPlayerActivity.
 */
package sg.zennetra.camera;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.Log;
import android.util.Size;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

import joyo.musicvideo.showcommunity.R;

import sg.zennetra.JoyoActivity;
import sg.zennetra.JoyoApp;
import sg.zennetra.pickmusic.AudioPlayer;
import sg.zennetra.util.Analytics;
import sg.zennetra.util.EventReporter;
import sg.zennetra.util.Tools;

/**
 * Implements FrameCallback so the recorder's onFrameEncoded can start the music, the segment
 * bookkeeping and the progress timer for each new segment.
 */
public class CameraActivity extends JoyoActivity implements CameraRecorder.FrameCallback {
    private static String TAG = "CameraActivity";

    /**
     * Checked together in onResume and requested as one batch; onRequestPermissionsResult picks
     * its dialog text from the first denied entry.
     */
    private static final String[] CAMERA_PERMISSIONS = {
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
    };
    private ImageButton switcherButton;
    private ImageButton flashButton;
    private ImageButton playButton;
    private ImageButton deleteButton;
    private ImageButton recordButton;
    private ImageButton backButton;
    private ImageButton prettyFaceButton;

    private VideoProject videoProject;
    /**
     * True from the preview view's surface texture callback until the next onPause;
     * startPreviewIfReady needs it together with an open camera.
     */
    private boolean previewReady;
    /**
     * Countdown ticker for hand-free recording, separate from recorderTimer; it is non-null only
     * between scheduleCountDown and its cancel, and scheduleCountDown throws if it is already set.
     */
    private Timer countDownTimer;

    /**
     * Progress ticker for the segment being recorded; created on the segment's first encoded frame
     * and cleared by stopProgressTimer.
     */
    private CountDownTimer recorderTimer;
    /**
     * Wall-clock start of the current segment, used by stopProgressTimer to measure how long the
     * segment really ran.
     */
    private long recordStartTime;

    /**
     * Project total time in milliseconds captured when the current segment began; each progress
     * value is this plus the time recorded since.
     */
    private int segmentBaseTime;
    private AudioPlayer musicPlayer;
    private SegmentProgressBar progressBar;

    private ViewGroup filterPanel;
    private ImageButton filterButton;
    private ImageButton timerButton;
    /**
     * Time of the last accepted camera switch, for the one-second debounce in switchCamera.
     */
    private long lastSwitchTime;
    /**
     * Set once a permission is denied; it stops onResume from opening the camera or asking again
     * while the denial dialog leads to finish.
     */
    private boolean systemForbidden;

    /**
     * Selection frame of the chosen filter item, hidden when another item is picked.
     */
    private View selectedFilterFrame;
    private CameraRecorder recorder;
    private PreviewGLSurfaceView previewView;
    /**
     * Set in onPause and cleared in onResume; openVideoPlayer ignores calls while it is set.
     */
    private boolean paused;
    private TextView countDownText;
    private ImageButton focusFrame;

    /**
     * The file, icon and name arrays are parallel and indexed together in openFilterPanel, so all
     * three must keep the same length and order; each file string becomes a filter item's tag and
     * the value saved as mVideoFilter.
     */
    private final String[] FILTER_FILES = {
            "",
            "Summer.jpg",
            "Yummy.png",
            "Adore.png",
            "Tender.png",
            "BW.png",
            "1943.png",
            "Daylight.png",
            "LOMO.png",
            "Fresh.png",
    };

    private final int[] FILTER_ICONS = {
            R.drawable.filter_normal,
            R.drawable.filter_summer,
            R.drawable.filter_yummy,
            R.drawable.filter_adore,
            R.drawable.filter_tender,
            R.drawable.filter_black_white,
            R.drawable.filter_1943,
            R.drawable.filter_daylight,
            R.drawable.filter_lomo,
            R.drawable.filter_fresh,
    };

    private final int[] FILTER_NAMES = {
            R.string.KS_FILTER_NONE,
            R.string.KS_FILTER_SUMMER,
            R.string.KS_FILTER_YUMMY,
            R.string.KS_FILTER_ADORE,
            R.string.KS_FILTER_TENDER,
            R.string.KS_FILTER_BW,
            R.string.KS_FILTER_1943,
            R.string.KS_FILTER_DAYLIGHT,
            R.string.KS_FILTER_LOMO,
            R.string.KS_FILTER_FRESH,
    };

    private CameraInterface cameraController = new CameraController();
    /**
     * Overwritten in onCreate from the stored preference, which defaults to false, so the first
     * launch uses the front camera.
     */
    private boolean backCamera = true;
    /**
     * Seconds left in the countdown; scheduleCountDown resets it to 5 and each tick takes one off.
     */
    private int countDownSeconds = 5;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 隐藏 TitleBar
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // 隐藏 StatusBar，设置全屏，保持屏幕常亮
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_camera);
        // Extras mark a fresh start from a music pick; without them the activity can only resume
        // an existing project.
        final Bundle bundle = getIntent().getExtras();
        //加载音乐的时候按音量键调整的是音乐的声音
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        videoProject = VideoProject.getCurrentProject();
        if (bundle != null) {
            // A new music choice discards any segments already recorded in the shared project
            // before its fields are replaced.
            if (videoProject.hasVideoFiles()) {
                Log.e(TAG, "onCreate: exist a video project " + videoProject);
                videoProject.deleteAllRecordFiles();
            }
            videoProject.mMusicId = bundle.getLong("musicId");
            videoProject.mMusicType = bundle.getInt("musicType");
            videoProject.mDuration = bundle.getInt("duration");
            videoProject.mMusicUrl = bundle.getString("musicUrl");
            videoProject.mCoverUrl = bundle.getString("coverUrl");

            videoProject.mArtist = bundle.getString("artist");
            videoProject.mMusicName = bundle.getString("musicName");
            videoProject.mBeats = bundle.getDoubleArray("beats");

            String tag = bundle.getString("tag");
            if (!TextUtils.isEmpty(tag)) {
                // The tag is stored with a leading hash and a trailing space.
                videoProject.mTag = "#" + tag + " ";
            }

            // The id joins the current millis, an underscore and the music id, so for music id 42
            // it ends in "_42".
            videoProject.mProjectId = System.currentTimeMillis() + "_" + videoProject.mMusicId;
        } else if (videoProject == null || !videoProject.hasVideoFiles()) {
            // Without extras there must be a saved project with recorded files, otherwise there is
            // nothing to resume and the activity closes before any view is set up.
            Log.w(TAG, "onCreate: cant find a video project");
            finish();
            return;
        }

        Tools.logWarn(TAG, "CameraActivity onCreate() called with: " + videoProject);

        initViews();

        musicPlayer = AudioPlayer.getInstance();
        // A prepared player is moved to the end of the recorded segments so the next segment's
        // music carries on where the last stopped; an unprepared one loads the project URL and
        // seeks only once ready and only if files exist.
        if (musicPlayer.isPrepared()) {
            if (videoProject.getTotalTime() > 0) {
                musicPlayer.seekTo(videoProject.getTotalTime());
            }
        } else {
            musicPlayer.prepareToPlayUrl(videoProject.mMusicUrl, new Runnable() {
                @Override
                public void run() {
                    if (videoProject.hasVideoFiles()) {
                        musicPlayer.seekTo(videoProject.getTotalTime());
                    }
                }
            });
        }

        // switchCamera stores each later choice under the same key, so the facing persists between
        // launches.
        this.backCamera = JoyoApp.getPreferences().getBoolean("current_camera_back_key", false);
        // The controller reports an open camera through cameraCallback, which is the second path
        // into startPreviewIfReady.
        cameraController.setPreviewListener(cameraCallback);

        showTapTip();
    }

    protected void initViews() {
        previewView = (PreviewGLSurfaceView) findViewById(R.id.camera_preview);

        previewView.setListener(new SurfaceListener() {
            @Override
            public void onSurfaceTextureUpdated(final SurfaceTexture forPreview) {
                Log.d(TAG, "onPreviewCreated() called with: forPreview = [" + forPreview + "]");
                // Marks the preview half of the readiness pair, applies the project's beauty and
                // filter settings, shares the GL context with the recorder and hands the texture
                // to the camera; onCameraOpened makes the same startPreviewIfReady call, so
                // whichever arrives second starts the preview.
                previewReady = true;
                previewView.setMakeup(videoProject.mPrettyFace);
                previewView.setLookup(videoProject.mVideoFilter);
                recorder.setEglContext(previewView.getGLSurfaceViewContext());
                cameraController.setSurfaceTexture(forPreview);
                startPreviewIfReady();
            }

            @Override
            public void onCameraSwitched(boolean open) {
                Log.d(TAG, "onPrettyFaceChange() called with: open = [" + open + "]");

                // The preview view reports the beauty state here; this is where the project flag
                // and the beauty icon change, as the beauty button only asks the view to toggle.
                videoProject.mPrettyFace = open;
                if (videoProject.mPrettyFace) {
                    prettyFaceButton.setBackgroundResource(R.drawable.shoot_btn_pretty_open);
                } else {
                    prettyFaceButton.setBackgroundResource(R.drawable.shoot_btn_pretty_closed);
                }
            }
        });

        previewView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent e) {
                boolean ret = false;
                int x = (int) e.getX();
                int y = (int) e.getY();

                // Consuming DOWN is needed to get the matching UP, where the tap is handled.
                if (e.getAction() == MotionEvent.ACTION_DOWN) {
                    return true;
                }

                if (e.getAction() == MotionEvent.ACTION_UP) {
                    //滤镜面板打开时，点击预览关闭面板
                    if (filterPanel != null && filterPanel.getVisibility() == View.VISIBLE) {
                        closeFilterPanel();
                        return true;
                    }
                    // Otherwise the tap focuses: the frame shows, hideFocusFrameTask hides it 1100
                    // ms later, and the controller gets the event with the view size.
                    focusFrame.setVisibility(View.VISIBLE);
                    previewView.postDelayed(hideFocusFrameTask, 1100);
                    if (cameraController == null) {
                        return false;
                    }
                    return cameraController.onTouchFocus(e, v.getWidth(), v.getHeight());
                }
                return ret;
            }
        });

        previewView.requestRender();

        // The surface listener above calls recorder.setEglContext, so the recorder must exist
        // before the preview surface is ready.
        recorder = new CameraRecorder(this);
        previewView.setRecorder(recorder);

        backButton = (ImageButton) findViewById(R.id.go_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleGoBack();
            }
        });

        recordButton = (ImageButton) findViewById(R.id.camera);
        // Hold to record. DOWN starts only from IDLE. UP calls stopRecord, which also ends a
        // hand-free recording when the stop icon is tapped.
        recordButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (state == RecordState.IDLE) {
                        hideTapTip();
                        startRecordByHand();
                    }
                    // DOWN is consumed even when not IDLE, so the matching UP still reaches
                    // stopRecord.
                    return true;
                }

                if (event.getAction() == MotionEvent.ACTION_UP) {
                    stopRecord();
                    return true;
                }
                return false;
            }
        });

        switcherButton = (ImageButton) findViewById(R.id.camera_switcher);
        switcherButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchCamera();
            }
        });

        flashButton = (ImageButton) findViewById(R.id.flash);
        flashButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleFlash();
            }
        });


        playButton = (ImageButton) findViewById(R.id.play);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openVideoPlayer();
            }
        });

        // Needs playButton, so it runs only after that button is found.
        updateConfirmButton();

        deleteButton = (ImageButton) findViewById(R.id.delete);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDeleteLastSegment();
            }
        });
        updateDeleteButton();

        prettyFaceButton = (ImageButton) findViewById(R.id.pretty_face);
        prettyFaceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toast names the state being switched to, so it says off while beauty is on.
                Toast toast = Toast.makeText(CameraActivity.this, videoProject.mPrettyFace ? R.string.KS_BEAUTY_OFF : R.string.KS_BEAUTY_ON, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                previewView.setMakeup(!videoProject.mPrettyFace);
            }
        });

        filterButton = (ImageButton) findViewById(R.id.filter);
        filterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tools.logWarn(TAG, "mFilterBtn called with:");
                openFilterPanel();
                // Tapping the filter button also turns off the one-time filter tip shown after a
                // segment.
                JoyoApp.getPreferences().putBoolean("show_filter_tip", false);
            }
        });

        timerButton = (ImageButton) findViewById(R.id.timer);
        timerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tools.logWarn(TAG, "mTimerBtn called with:");
                startCountDown();
            }
        });

        focusFrame = (ImageButton) findViewById(R.id.focus_frame);
        countDownText = (TextView) findViewById(R.id.count_down);

        progressBar = (SegmentProgressBar) findViewById(R.id.progressBar);
        // The bar's max is the project duration in milliseconds; on resume the saved segment
        // boundaries are redrawn before the total is shown.
        progressBar.setMax(videoProject.mDuration);

        if (videoProject.hasVideoFiles()) {
            for (int segmentMillis : videoProject.mSegmentProcess) {
                progressBar.markSegment(segmentMillis);
            }
            progressBar.setProgress(videoProject.getTotalTime());
        }

        ImageButton closeOption = (ImageButton) findViewById(R.id.close_option);
        closeOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeFilterPanel();
            }
        });
    }

    /**
     * The tip stays on each visit until a recording or countdown starts, since hideTapTip clears
     * the preference; closeFilterPanel calls this again.
     */
    private void showTapTip() {
        if (JoyoApp.getPreferences().getBoolean("tips_first_in_camera_activity", true)) {
            TextView textView = (TextView) findViewById(R.id.yellow_tip_text);
            textView.setText(R.string.KS_VIDEO_RECORD_TAP_TIP);
            findViewById(R.id.yellow_tip).setVisibility(View.VISIBLE);
        }
    }

    private void hideTapTip() {
        if (findViewById(R.id.yellow_tip).getVisibility() == View.VISIBLE) {
            findViewById(R.id.yellow_tip).setVisibility(View.GONE);
            JoyoApp.getPreferences().putBoolean("tips_first_in_camera_activity", false);
        }
    }

    /**
     * Each state handles back here: a countdown is cancelled, a held recording ignores it,
     * hand-free recording stops, and idle asks before discarding recorded segments or simply
     * finishes. Every RecordState value ends with true, so onBackPressed does not fall through to
     * the default.
     */
    private boolean handleGoBack() {
        boolean ret = false;
        if (state == RecordState.COUNTDOWN) {
            cancelCountDown();
            ret = true;
        } else if (state == RecordState.HAND_RECORDING) {
            ret = true;
        } else if (state == RecordState.HAND_FREE_RECORDING) {
            stopRecord();
            ret = true;
        } else if (state == RecordState.IDLE) {
            if (videoProject.hasVideoFiles()) {
                new AlertDialog.Builder(this).setTitle(R.string.KS_GO_BACK_TITLE)
                        .setMessage(R.string.KS_GO_BACK_CONTENT)
                        .setPositiveButton(R.string.KS_GO_BACK_ACTION_DISCARD, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Discarding deletes the shared project before the activity ends.
                                VideoProject.deleteCurrentProject();
                                finish();
                            }
                        }).setNegativeButton(R.string.KS_GO_BACK_ACTION_CANCEL, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).create().show();
            } else {
                finish();
            }
            ret = true;
        }

        return ret;
    }

    private boolean isRecordOver() {
        return videoProject.isFinished();
    }

    private void startRecord(boolean handFree) {
        // A finished project goes to the player instead of recording more.
        if (isRecordOver()) {
            Tools.logWarn(TAG, "startRecord()  already recorded over.");
            openVideoPlayer();
            return;
        }

        Tools.logWarn(TAG, "sync time startRecord call");
        // Music must be ready because onFrameEncoded starts it with the first frame.
        if (musicPlayer == null || !musicPlayer.isPrepared()) {
            Toast toast = Toast.makeText(this, R.string.KS_DRAFT_MUSIC_IS_NOT_READY, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            return;
        }

        if (recorder == null) {
            Log.e(TAG, "startRecord: mMediaRecorder is null, is not ready!!");
            return;
        }

        if (recorder.isRecording()) {
            Log.e(TAG, "startRecord: is recording now");
            return;
        }

        Tools.logWarn(TAG, "startRecord() called with: handFree = [" + handFree + "]");
        EventReporter.getInstance().reportStartCamera();

        videoProject.mUsedCountDown = handFree;
        // Hand-free calls skip the IDLE check because onCountDownFinished resets state just before
        // calling; hand recording needs IDLE.
        if (handFree) {
            state = RecordState.HAND_FREE_RECORDING;
        } else {
            if (state != RecordState.IDLE) {
                EventReporter.getInstance().reportError("now_is_not_IDLE", "mState=" + state);
                return;
            }

            state = RecordState.HAND_RECORDING;
        }

        // Each segment goes to its own file from the project.
        recorder.startRecording(videoProject.getNextVideoFile());

        // While recording, every control except the record button is hidden; the button shows the
        // stop icon for hand-free and the shooting icon while held.
        backButton.setVisibility(View.INVISIBLE);

        flashButton.setVisibility(View.INVISIBLE);
        switcherButton.setVisibility(View.INVISIBLE);
        timerButton.setVisibility(View.INVISIBLE);
        prettyFaceButton.setVisibility(View.INVISIBLE);
        filterButton.setVisibility(View.INVISIBLE);
        deleteButton.setVisibility(View.INVISIBLE);

        recordButton.setVisibility(View.VISIBLE);

        if (handFree) {
            recordButton.setBackgroundResource(R.drawable.shoot_btn_stop_normal);
        } else {
            recordButton.setBackgroundResource(R.drawable.shoot_btn_shooting_normal);
        }

        Analytics.trackClickShoot();
    }

    private void startRecordByHand() {
        startRecord(false);
    }

    private void stopRecord() {
        Tools.logWarn(TAG, "stopRecord() called mState=" + state);
        if (!isRecording()) {
            Log.e(TAG, "stopRecord: is not recording ");
            return;
        }

        // Stopping the progress timer pushes a final update that can end recording through
        // finishIfRecordOver when the duration is reached; the nested stopRecord then does all of
        // the steps below and sets IDLE, so this second check returns.
        stopProgressTimer();
        if (!isRecording()) {
            return;
        }

        // The segment is closed and music paused before the project is saved and the bar marks a
        // boundary at the current progress.
        recorder.stopRecording();
        musicPlayer.pause();

        videoProject.saveAsCurrentProject();
        progressBar.markCurrentProgress();

        // The flash control is shown only for the rear camera.
        flashButton.setVisibility(backCamera ? View.VISIBLE : View.INVISIBLE);

        switcherButton.setVisibility(View.VISIBLE);

        updateDeleteButton();

        setIdleState();
        showFilterTipIfNeeded();
    }

    private void startCountDown() {
        Tools.logWarn(TAG, "startCountDown() called");
        if (state != RecordState.IDLE) {
            return;
        }

        if (isRecordOver()) {
            Tools.logWarn(TAG, "startCountDown() is ignored, because recorder time is over limit");
            return;
        }
        // Starting the countdown counts as the first recording for the tap tip.
        hideTapTip();
        //hide  all operate button ,
        backButton.setVisibility(View.INVISIBLE);

        prettyFaceButton.setVisibility(View.INVISIBLE);
        filterButton.setVisibility(View.INVISIBLE);
        flashButton.setVisibility(View.INVISIBLE);
        switcherButton.setVisibility(View.INVISIBLE);
        timerButton.setVisibility(View.INVISIBLE);
        deleteButton.setVisibility(View.INVISIBLE);

        recordButton.setVisibility(View.INVISIBLE);
        countDownText.setVisibility(View.VISIBLE);

        // The first tick comes one second after scheduling and runs on the UI thread, so setting
        // COUNTDOWN after scheduling still comes before any tick.
        scheduleCountDown();
        state = RecordState.COUNTDOWN;
    }

    /**
     * Used for back and onPause; no segment has started yet, so only the timer and controls need
     * restoring.
     */
    private void cancelCountDown() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        setIdleState();
    }

    private void setIdleState() {
        // Because of this return, callers wanting the controls back from IDLE must first set
        // another state, as onCountDownFinished does.
        if (state == RecordState.IDLE) {
            return;
        }

        state = RecordState.IDLE;
        Tools.logWarn(TAG, "setIdleState() called");

        countDownText.setVisibility(View.INVISIBLE);

        //allow back
        backButton.setVisibility(View.VISIBLE);
        updateDeleteButton();

        timerButton.setVisibility(View.VISIBLE);
        switcherButton.setVisibility(View.VISIBLE);

        prettyFaceButton.setVisibility(View.VISIBLE);
        filterButton.setVisibility(View.VISIBLE);
        flashButton.setVisibility(backCamera ? View.VISIBLE : View.INVISIBLE);

        recordButton.setBackgroundResource(R.drawable.shoot_btn_shoot_normal);
        recordButton.setVisibility(View.VISIBLE);

        recordButton.getRootView().requestLayout();
    }

    private void onCountDownFinished() {
        Tools.logWarn(TAG, "countDownOver() called");
        // Ticks run only in COUNTDOWN, so any other state here breaks the state rules and fails
        // loudly.
        if (state != RecordState.COUNTDOWN) {
            throw new IllegalStateException("current state must be COUNTDOWN, now is " + state);
        }
        // State is set directly instead of through setIdleState, so the controls hidden for the
        // countdown stay hidden going into hand-free recording.
        state = RecordState.IDLE;

        // The ticker is stopped here, since the countdown has ended.
        countDownTimer.cancel();
        countDownTimer = null;

        countDownText.setVisibility(View.INVISIBLE);
        startRecord(true);
        // If startRecord bailed out (project finished, music not ready, recorder missing or busy),
        // state is still IDLE with the controls hidden, so it is set to COUNTDOWN only to let
        // setIdleState restore them.
        if (state == RecordState.IDLE) {
            state = RecordState.COUNTDOWN;
            setIdleState();
        }
    }

    private void scheduleCountDown() {
        if (countDownTimer != null) {
            throw new IllegalStateException("mCountDownTimer is not null");
        }

        countDownTimer = new Timer();
        countDownSeconds = 5;
        countDownText.setText(Integer.toString(countDownSeconds));
        // The first tick fires after 1000 ms and then every 1000 ms: 5 becomes 4, 3, 2, 1 and then
        // 0 on the fifth tick, about five seconds after the tap, which ends the countdown.
        countDownTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // The Timer runs on its own thread, so each tick is posted to the UI thread; the
                // state check drops ticks already queued when the countdown was cancelled or had
                // finished.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (state == RecordState.COUNTDOWN) {
                            countDownSeconds--;
                            if (countDownSeconds <= 0) {
                                onCountDownFinished();
                            }
                            // After finishing, the text is set to 0 on a view that is already
                            // hidden.
                            countDownText.setText(Integer.toString(countDownSeconds));
                        }
                    }
                });
            }
        }, 1000, 1000);
    }

    private void confirmDeleteLastSegment() {
        Tools.logWarn(TAG, "deleteLastSegmentWithConfirm() called");
        // Only the positive button deletes; the negative one just closes the dialog.
        new AlertDialog.Builder(this).setTitle(R.string.KS_DELTE_ONE_MOVIE_TIP_TITLE)
                .setMessage(R.string.KS_DELTE_ONE_MOVIE_TIP_CONTENT)
                .setPositiveButton(R.string.KS_DELETE, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteLastSegment();
                    }
                }).setNegativeButton(R.string.KS_CANCEL, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        }).create().show();
    }

    private void toggleFlash() {
        Tools.logWarn(TAG, "flashToggle() called");
        if (cameraController != null) {
            cameraController.toggleFlash();
            if (videoProject != null)
                videoProject.mUsedFlash = cameraController.isFlashOn();

            // Flash on shows the normal light icon and flash off the pressed one.
            if (cameraController.isFlashOn()) {
                flashButton.setBackgroundResource(R.drawable.shoot_btn_light_normal);
            } else {
                flashButton.setBackgroundResource(R.drawable.shoot_btn_light_pressed);
            }
        }
    }

    private boolean isRecording() {
        // COUNTDOWN does not count as recording.
        return state == RecordState.HAND_FREE_RECORDING || state == RecordState.HAND_RECORDING;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        Tools.logWarn(TAG, "onRequestPermissionsResult() called with: requestCode = [" + requestCode
                + "], permissions = [" + Arrays.toString(permissions) + "], grantResults = [" + grantResults + "]");

        // i and items advance together because the loop returns at the first denial, so items
        // indexes the same permission as i.
        for (int i = 0, items = 0; i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                String permission = permissions[items];
                int title = R.string.KS_CAMERA_NOT_WORK_TITLE;
                int content = R.string.KS_CAMERA_NOT_WORK_CONTENT;
                // Audio gets the microphone strings, storage keeps the camera title with storage
                // content, and anything else uses the camera strings.
                if (permission.equals(Manifest.permission.RECORD_AUDIO)) {
                    title = R.string.KS_MICROPHONE_NOT_WORK_TITLE;
                    content = R.string.KS_MICROPHONE_NOT_WORK_CONTENT;
                } else if (permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    content = R.string.KS_REQUEST_STORAGE_PERMISSION;
                }

                // Set before the dialog so onResume skips the camera and does not ask again.
                systemForbidden = true;
                new AlertDialog.Builder(this, R.style.JoyoAlert).setTitle(title)
                        .setMessage(content)
                        .setPositiveButton(R.string.KS_CAMERA_NOT_WORK_ACTION_TO_SETTING, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent();
                                // Opens the system details page for this package; both buttons
                                // finish the activity and the dialog cannot be cancelled
                                // otherwise.
                                intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                                intent.setData(Uri.fromParts("package", getPackageName(), null));

                                startActivity(intent);
                                finish();
                            }
                        }).setNegativeButton(R.string.KS_CAMERA_NOT_WORK_ACTION_CANCEL, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                }).setCancelable(false).show();
                return;
            }
            items++;
        }
        // Reached when every result is granted, or when there are none.
        openCamera();
    }

    @Override
    public void onBackPressed() {
        if (!handleGoBack()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        paused = false;
        Tools.logWarn(TAG, "onResume() called mSystemForbidden=" + systemForbidden);
        if (!systemForbidden) {
            // The player state is reset on each resume so openVideoPlayer can start the player
            // again after coming back.
            videoProject.resetVideoPlayerState();
            if (previewView != null)
                previewView.onResume();

            // Without permissions the camera opens later from onRequestPermissionsResult.
            if (!hasPermissions(CAMERA_PERMISSIONS)) {
                requestCameraPermissions();
                return;
            }

            openCamera();
        }
    }

    @Override
    protected void onDestroy() {
        Tools.logWarn(TAG, "onDestroy() called");
        if (musicPlayer != null) {
            // The player is a shared instance; it is reset and dropped here so later frame
            // callbacks see null and return early.
            musicPlayer.resetPlayer();
            musicPlayer = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();

        paused = true;
        Tools.logWarn(TAG, "onPause() called");
        // Pending focus tasks are removed so they don't run against a closed camera.
        previewView.removeCallbacks(hideFocusFrameTask);
        previewView.removeCallbacks(focusTask);
        if (cameraController != null) {
            cameraController.close();
        }
        // A running countdown is cancelled and a running recording stopped, so its segment is
        // saved before the app goes to the background.
        if (state == RecordState.COUNTDOWN) {
            cancelCountDown();
        } else if (isRecording()) {
            stopRecord();
        }

        if (musicPlayer != null) {
            musicPlayer.pause();
        }
        if (previewView != null) {
            previewView.onPause();
            // Cleared so the preview restarts only after the surface texture callback comes again.
            previewReady = false;
        }

        if (recorder != null) {
            recorder.release();
        }
    }

    private void startPreviewIfReady() {
        Tools.logWarn(TAG, "startPreviewIfReady() called");
        // Needs both the surface texture and an open camera; either may come first.
        if (!previewReady) {
            Tools.logWarn(TAG, "startPreviewIfReady()  preview is not ready");
            return;
        }

        if (!cameraController.isOpen()) {
            Tools.logWarn(TAG, "startPreviewIfReady()  camera is not open");
            return;
        }

        // An automatic focus runs two seconds after the preview starts.
        previewView.postDelayed(focusTask, 2000);
        cameraController.startPreview();
    }

    private boolean hasPermissions(String[] permissions) {
        // True only if every listed permission is granted; an empty list gives true.
        for (String permission : permissions) {
            if (ActivityCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    private void requestCameraPermissions() {
        // Runtime requests exist only from API 23, so older versions ask nothing here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(CAMERA_PERMISSIONS, 1);
        }
    }

    private void switchCamera() {
        long currentTime = System.currentTimeMillis();
        // Switches under 1000 ms apart are ignored: after a switch at time t, a tap at t+600 does
        // nothing and one at t+1000 goes through.
        if (currentTime - lastSwitchTime < 1000) {
            return;
        }
        lastSwitchTime = currentTime;

        Tools.logWarn(TAG, "switchCamera() called");

        backCamera = !backCamera;
        JoyoApp.getPreferences().putBoolean("current_camera_back_key", backCamera);
        // Closing first makes the open below take the new facing, since openCamera does nothing
        // when a camera is already open.
        closeCamera();
        openCamera();
    }

    private void closeCamera() {
        cameraController.close();
    }

    private void openCamera() {
        Tools.logWarn(TAG, "openCamera() called");
        // Flash visibility follows the facing even when the camera is already open.
        flashButton.setVisibility(backCamera ? View.VISIBLE : View.INVISIBLE);

        if (!cameraController.isOpen()) {
            if (cameraController.open(backCamera)) {
                // The recorder gets the sensor orientation and the display rotation, and the
                // preview gets the preview size, the facing and the display orientation.
                recorder.setOrientation(cameraController.getCameraOrientation(), getWindowManager().getDefaultDisplay().getRotation());
                Size previewSize = cameraController.getPreviewSize();
                previewView.setPreviewSize(previewSize.getWidth(), previewSize.getHeight());
                previewView.setCamera(backCamera, cameraController.getDisplayOrientation());
                if (videoProject != null) {
                    videoProject.setRearCamera(backCamera);
                }
            } else {
                // A camera that fails to open leaves nothing to do, so the dialog's only button
                // finishes the activity.
                new AlertDialog.Builder(this).setTitle(R.string.KS_CAMERA_NOT_WORK_TITLE)
                        .setMessage(R.string.KS_OPEN_CAMERA_FAILED)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        })
                        .create().show();
            }
        }
    }

    private void openVideoPlayer() {
        Tools.logWarn(TAG, "playVideos() called current state=" + state);

        // Only runs when IDLE, not paused, long enough and not already launched;
        // mInVideoPlayerActivity stops a second launch when both the finish path and a tap call
        // this.
        if (state != RecordState.IDLE) {
            return;
        }

        if (paused) {
            Log.e(TAG, "playVideos: activity is paused ignore playVideos");
            return;
        }

        if (!videoProject.isLongEnough()) {
            return;
        }

        if (videoProject.mInVideoPlayerActivity) {
            Tools.logWarn(TAG, "playVideos() already go to VideoPlayerActivity");
            return;
        }

        EventReporter.getInstance().reportRecordFinish("", videoProject.getTotalFrameNum(), videoProject.getTotalTime() / 1000);
        videoProject.mInVideoPlayerActivity = true;
        Intent videoIntent = new Intent(this, VideoPlayerActivity.class);

        // Width and height are stored crosswise, from the encoder's height and width, then saved
        // for the player.
        videoProject.mVideoWidth = CameraRecorder.getEncodeHeight();
        videoProject.mVideoHeight = CameraRecorder.getEncodeWidth();
        videoProject.saveAsCurrentProject();

        startActivity(videoIntent);
    }

    /**
     * Last drawable put on playButton; updateConfirmButton runs on every 25 ms progress tick and
     * calls setBackgroundResource only when this changes.
     */
    private int confirmIconRes = R.drawable.shoot_btn_confirm_disable_normal;

    private void updateConfirmButton() {
        if (videoProject.isLongEnough()) {
            if (confirmIconRes != R.drawable.shoot_btn_confirm_normal_normal) {
                playButton.setBackgroundResource(R.drawable.shoot_btn_confirm_normal_normal);
                confirmIconRes = R.drawable.shoot_btn_confirm_normal_normal;
            }
        } else {
            if (confirmIconRes != R.drawable.shoot_btn_confirm_disable_normal) {
                playButton.setBackgroundResource(R.drawable.shoot_btn_confirm_disable_normal);
                confirmIconRes = R.drawable.shoot_btn_confirm_disable_normal;
            }
        }
    }

    private void updateDeleteButton() {
        // The delete button shows only while recorded files exist.
        if (videoProject.hasVideoFiles()) {
            deleteButton.setVisibility(View.VISIBLE);
            deleteButton.setBackgroundResource(R.drawable.shoot_btn_delete_normal);
        } else {
            deleteButton.setVisibility(View.INVISIBLE);
            deleteButton.setBackgroundResource(R.drawable.shoot_btn_delete_pressed);
        }
    }

    /**
     * All progress paths end here: timer ticks, the timer's finish, stopProgressTimer and
     * deleteLastSegment. The project is updated first so the confirm icon, the bar and the finish
     * check read the new total.
     */
    private void onProjectProgressUpdated(int process) {
        Log.d(TAG, "projectProcessUpdated() called with: progress = [" + process + "]");
        videoProject.updateProcess(process);
        updateConfirmButton();
        progressBar.setProgress(videoProject.getTotalTime());
        finishIfRecordOver();
    }

    private void finishIfRecordOver() {
        // A finished project stops recording and goes straight to the player.
        if (videoProject.isFinished()) {
            stopRecord();
            openVideoPlayer();
        }
    }

    @Override
    public void onFrameEncoded(boolean firstFrame, long encoderDelayDuration, long videoDuration) {
        // Frames arriving outside a recording, or after onDestroy dropped the player, are ignored.
        if (videoProject == null || musicPlayer == null || !isRecording()) {
            Log.e(TAG, "onRecordFrame: wrong state mVideoProject=" + videoProject + " mMusicPlayer=" + musicPlayer + " isRecording=" + isRecording());
            return;
        }

        Tools.logWarn(TAG, "onRecordFrame() sync time: firstFrame = [" + firstFrame + "], encoderDelayDuration = [" + encoderDelayDuration + "], videoDuration = [" + videoDuration + "]");

        // Only a segment's first frame starts the progress timer, records the segment with the
        // encoder delay and starts the music, so music and progress begin when encoding does, not
        // at the button press.
        if (firstFrame) {
            startProgressTimer();
            videoProject.addVideoSegment((int) encoderDelayDuration);
            musicPlayer.play();
        }
        // Every frame is counted; openVideoPlayer reports the total.
        videoProject.addOneFrame();
    }

    private void deleteLastSegment() {
        Tools.logWarn(TAG, "deleteLastSegment() called");
        // A segment cannot be removed while one is being recorded.
        if (recorder != null && recorder.isRecording()) {
            return;
        }

        videoProject.removeLastVideoSegment();

        videoProject.saveAsCurrentProject();
        progressBar.removeLastSegment();
        // Music is moved back to the new end so the next segment lines up with it.
        musicPlayer.seekTo(videoProject.getTotalTime());
        updateDeleteButton();

        // Re-running the progress path with the shorter total refreshes the confirm icon and the
        // bar.
        onProjectProgressUpdated(videoProject.getTotalTime());

        recordButton.setVisibility(View.VISIBLE);
    }

    //滤镜选择
    private View.OnClickListener filterClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            selectFilter(v);
        }
    };

    private void openFilterPanel() {
        Tools.logWarn(TAG, "openFilterPanel() called");

        // The items are built once, on the first open; later opens only show the panel.
        if (filterPanel == null) {
            filterPanel = (ViewGroup) findViewById(R.id.filter_panel);

            ViewGroup filtersPanel = (ViewGroup) findViewById(R.id.filter_selector_panel);

            boolean currentFilterInList = false;
            for (int i = 0; i < FILTER_NAMES.length; i++) {
                ViewGroup filterGroup = (ViewGroup) getLayoutInflater().inflate(R.layout.gpu_filter_item, /*root=*/filtersPanel, /*attachToRoot=*/false);
                filterGroup.setTag(FILTER_FILES[i]);
                filterGroup.setOnClickListener(filterClickListener);
                TextView textView = (TextView) filterGroup.findViewById(R.id.filter_name);
                textView.setText(FILTER_NAMES[i]);

                // The item matching the project's saved filter is selected as it is built.
                if (FILTER_FILES[i].equals(videoProject.mVideoFilter)) {
                    selectFilter(filterGroup);
                    currentFilterInList = true;
                }

                ImageView filterImage = (ImageView) filterGroup.findViewById(R.id.filter_icon_image);
                filterImage.setBackgroundResource(FILTER_ICONS[i]);
                filtersPanel.addView(filterGroup);
            }

            // A saved filter with no matching item is reset to the first entry and saved.
            if (!currentFilterInList) {
                Log.e(TAG, "openFilterPanel: cant find filter mVideoProject.mVideoFilter=" + videoProject.mVideoFilter);
                videoProject.mVideoFilter = "";
                videoProject.saveAsCurrentProject();
            }
        }

        filterPanel.requestLayout();
        filterPanel.setVisibility(View.VISIBLE);

        // While the panel is open the recording and navigation controls, the tip and the
        // right-side buttons are hidden; closeFilterPanel restores them.
        recordButton.setVisibility(View.INVISIBLE);
        backButton.setVisibility(View.INVISIBLE);
        playButton.setVisibility(View.INVISIBLE);
        deleteButton.setVisibility(View.INVISIBLE);

        findViewById(R.id.yellow_tip).setVisibility(View.INVISIBLE);
        findViewById(R.id.right_side_buttons).setVisibility(View.INVISIBLE);
    }

    private void selectFilter(View filterGroup) {
        // The tag set in openFilterPanel is the filter's file string.
        String filterName = (String) filterGroup.getTag();

        Tools.logWarn(TAG, "setSelectFilterView() filterName = [" + filterName + "]");
        // The filter is applied and saved on each tap, not when the panel closes.
        previewView.setLookup(filterName);
        videoProject.mVideoFilter = filterName;
        videoProject.saveAsCurrentProject();

        View selectFrame = filterGroup.findViewById(R.id.select_frame);
        selectFrame.setVisibility(View.VISIBLE);
        // Only one selection frame is visible at a time.
        if (selectedFilterFrame != null && selectedFilterFrame != selectFrame) {
            selectedFilterFrame.setVisibility(View.INVISIBLE);
        }
        selectedFilterFrame = selectFrame;
    }


    //关闭滤镜选择
    private void closeFilterPanel() {
        Tools.logWarn(TAG, "closeFilterPanel() called");

        filterPanel.setVisibility(View.INVISIBLE);
        recordButton.setVisibility(View.VISIBLE);
        backButton.setVisibility(View.VISIBLE);
        playButton.setVisibility(View.VISIBLE);
        // The delete button follows whether files exist rather than simply being shown.
        updateDeleteButton();
        // The tap tip comes back only if no recording has started yet.
        showTapTip();
        findViewById(R.id.right_side_buttons).setVisibility(View.VISIBLE);
    }


    private void startProgressTimer() {
        Log.d(TAG, "mTimerForRecorder startTimer() called");
        // At most one progress ticker runs at a time.
        if (recorderTimer != null) {
            Log.e(TAG, "startTimer: already has one timer is running");
            return;
        }

        recordStartTime = System.currentTimeMillis();
        segmentBaseTime = videoProject.getTotalTime();

        final int duration = videoProject.mDuration;
        // The ticker length is what is left of the project duration: with duration 15000 and 4000
        // ms recorded, remaining is 11000.
        final long remaining = duration - segmentBaseTime;
        recorderTimer = new CountDownTimer(remaining, 25) {
            @Override
            public void onTick(long millisUntilFinished) {
                Tools.logWarnIfDebug(TAG, "mTimerForRecorder onTick()  [" + millisUntilFinished + "] thread=" + Thread.currentThread().getName());
                // Progress is the base plus elapsed time: at millisUntilFinished 10000 that is
                // 4000 + 11000 - 10000 = 5000.
                onProjectProgressUpdated((int) (segmentBaseTime + remaining - millisUntilFinished));
            }

            @Override
            public void onFinish() {
                Log.d(TAG, "mTimerForRecorder onFinish() called");
                // The finish reports the full duration so the finish check sees the end.
                onProjectProgressUpdated(duration);
            }
        }.start();
    }

    private void stopProgressTimer() {
        if (recorderTimer != null) {
            recorderTimer.cancel();
            // Cleared before the update so a nested stopRecord from finishIfRecordOver finds no
            // ticker and skips this block.
            recorderTimer = null;
            // The final value uses wall-clock time, not the last tick: a segment started at 4000
            // ms that ran 2300 ms reports 6300.
            int segmentDuration = (int) (System.currentTimeMillis() - recordStartTime);
            Log.d(TAG, "mTimerForRecorder stopTimer() this segment record time=" + segmentDuration);
            onProjectProgressUpdated(segmentDuration + segmentBaseTime);
            recordStartTime = 0;
            segmentBaseTime = 0;
        }
    }


    private void showFilterTipIfNeeded() {
        // Runs after each stopped segment but shows the tip once, as the preference is cleared
        // before showing.
        if (!JoyoApp.getPreferences().getBoolean("show_filter_tip", true)) {
            Tools.logWarn(TAG, "no need to show filter tip");
            return;
        }

        if (videoProject.isFinished()) {
            Log.d(TAG, "no need to show filter tip, record over");
            return;
        }

        Tools.logWarn(TAG, "showFilterTipIfNeed() called");
        JoyoApp.getPreferences().putBoolean("show_filter_tip", false);

        final View filterYellowRing = findViewById(R.id.filter_yellow_ring);
        //滤镜的黄色小圈圈，提醒设置滤镜
        filterYellowRing.setVisibility(View.VISIBLE);

        //滤镜那里的提示，滤镜可以调滤镜了。。。
        final View filterTip = findViewById(R.id.filter_tip);
        filterTip.setVisibility(View.VISIBLE);

        Animation anim = AnimationUtils.loadAnimation(this, R.anim.follow_tip_text);
        filterTip.startAnimation(anim);
        // When the tip animation ends, both the tip and the ring around the filter button are
        // hidden.
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                filterTip.setVisibility(View.GONE);
                filterYellowRing.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    private PreviewListener cameraCallback = new PreviewListener() {
        @Override
        public void onCameraOpened(CameraInterface camera) {
            // Second path into the readiness check; the first is the surface texture callback.
            CameraActivity.this.startPreviewIfReady();
        }

        @Override
        public void onPreviewFrame(byte[] data, CameraInterface camera) {
            // Each camera frame requests a render of the GL preview.
            CameraActivity.this.previewView.requestRender();
        }
    };

    private Runnable hideFocusFrameTask = new Runnable() {
        @Override
        public void run() {
            if (focusFrame != null) {
                focusFrame.setVisibility(View.INVISIBLE);
            }
        }
    };

    private Runnable focusTask = new Runnable() {
        @Override
        public void run() {
            Tools.logWarn(TAG, "focus  run() called");
            if (cameraController != null && cameraController.isOpen()) {
                // A null event with zero size asks the controller to focus without a touch point.
                cameraController.onTouchFocus(null, 0, 0);
            }
        }
    };

    /**
     * IDLE goes to HAND_RECORDING on press, or to COUNTDOWN and then HAND_FREE_RECORDING.
     * Recording returns to IDLE through stopRecord, and a countdown returns through
     * cancelCountDown.
     */
    private enum RecordState {
        IDLE,
        HAND_RECORDING,
        COUNTDOWN,
        HAND_FREE_RECORDING
    }

    /**
     * Starts IDLE; the touch handlers, timers and callbacks read it to decide what may run.
     */
    private CameraActivity.RecordState state = RecordState.IDLE;

}
