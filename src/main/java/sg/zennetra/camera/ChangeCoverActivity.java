/*
 * Lets the user choose a cover frame for the current video project by dragging a marker over a
 * strip of thumbnails. Setup that depends on layout runs after videoContainer is laid out: it
 * sizes eight thumbnails from the seek-bar container width and generates them one after another,
 * each request issued from the previous one's callback. The marker's position maps to a time in
 * seconds, which is clamped and handed to the preview player. A seeking flag allows only one
 * request in flight, and the player's callback sends a follow-up if the stored time moved
 * meanwhile. Done saves the time into the project; back discards it.
 */
package sg.zennetra.camera;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.kwai.video.editorsdk2.PreviewPlayer;
import com.kwai.video.editorsdk2.ThumbnailGenerator;
import com.velbeno.c.ScreenUtils;

import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.List;

import joyo.musicvideo.showcommunity.R;

import sg.zennetra.JoyoActivity;
import sg.zennetra.util.EventReporter;
import sg.zennetra.util.Tools;

public class ChangeCoverActivity extends JoyoActivity {

    private com.kwai.video.editorsdk2.e previewView;
    private PreviewPlayer player;
    /**
     * Stays false until the player callback sets it. Touches on the seek bar are ignored until
     * then.
     */
    private boolean playerReady;
    private ThumbnailGenerator thumbnailGenerator;
    private List<Bitmap> thumbnails;
    private VideoProject project;
    private float totalTime;

    private FrameLayout videoContainer;
    private View frameSeekBar;
    private LinearLayout thumbnailsContainer;
    private FrameLayout seekbarContainer;

    private View seekBarMask1;
    private View seekBarMask2;

    private int thumbnailWidth;
    /**
     * The latest requested cover time in seconds, kept within 0 and totalTime by setCoverSec.
     */
    private double currentCoverSec;
    /**
     * True while a request to the player is outstanding. It is cleared only in the player callback
     * that re-checks needSeek.
     */
    private boolean seeking;
    private float videoAspectRatio;

    private int thumbnailHeight;
    private boolean seekScheduled;
    private Handler handler;

    /**
     * Must be set before this activity runs, because both the player and the thumbnail generator
     * read it through get().
     */
    public static WeakReference<com.kwai.video.editorsdk2.a.a.a_2.x> editorProjectRef;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_cover);
        handler = new Handler();
        project = VideoProject.getCurrentProject();
        videoContainer = findViewById(R.id.video_container);

        frameSeekBar = findViewById(R.id.frame_seek_bar);

        seekBarMask1 = findViewById(R.id.seek_bar_mask1);
        seekBarMask2 = findViewById(R.id.seek_bar_mask2);

        seekbarContainer = findViewById(R.id.frames_seeker_container);
        thumbnailsContainer = findViewById(R.id.thumbnails);
        findViewById(R.id.done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventReporter.getInstance().reportFinishChooseCover();
                project.mCoverSec = currentCoverSec;
                project.saveAsCurrentProject();
                finish();
            }
        });
        findViewById(R.id.go_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Posting defers initView until the views are laid out, so seekbarContainer.getWidth()
        // returns its measured width.
        videoContainer.post(new Runnable() {
            @Override
            public void run() {
                initView();
            }
        });
        // Converts the project total into seconds, for example 15000 becomes 15.0.
        totalTime = (float) project.getTotalTime() / 1000;
        Log.d("ChangeCoverActivity", "onCreate: mVideoTotalTime=" + totalTime);

        // Width divided by height. For example, 720x1280 gives 0.5625.
        videoAspectRatio = (float) project.mVideoWidth / project.mVideoHeight;
    }


    /**
     * Thumbnail sizes must be set before generateThumbnails, which passes them to the generator.
     * For example, an 800 px container gives 100 px wide thumbnails, and with aspect 0.5625 they
     * are 177 px high. The container height and the marker width are matched to one thumbnail.
     */
    private void initView() {
        thumbnailWidth = computeThumbnailWidth();
        thumbnailHeight = (int) (thumbnailWidth / videoAspectRatio);

        currentCoverSec =  project.mCoverSec;

        Tools.logWarn("ChangeCoverActivity", "initView() mThumbnailW=" + thumbnailWidth + " mThumbnailH="
                + thumbnailHeight + " mSeekbarContainer.getWidth=" + seekbarContainer.getWidth());

        ViewGroup.LayoutParams containerLp = seekbarContainer.getLayoutParams();
        containerLp.height = thumbnailHeight;

        ViewGroup.LayoutParams seekBarlp = frameSeekBar.getLayoutParams();
        seekBarlp.width = thumbnailWidth;

        generateThumbnails();
        setupTouchListener();
        initPlayer();
    }

    private void initPlayer() {
        previewView = new com.kwai.video.editorsdk2.e(this);
        int surfaceMaxWidth = ScreenUtils.getScreenWidth(this) / 2;
        // The surface height is half the screen width; the width follows the video aspect ratio.
        int w = (int) (surfaceMaxWidth * videoAspectRatio);
        int h = surfaceMaxWidth;
        ViewGroup.LayoutParams surfaceViewLp = new ViewGroup.LayoutParams(w, h);
        previewView.setLayoutParams(surfaceViewLp);
        player = new PreviewPlayer(this);

        previewView.setPreviewPlayer(player);

        player.a = editorProjectRef.get();
        try {
            // Exceptions here are printed and setup continues, so the callback and view are still
            // attached.
            player.d();
        } catch (Exception e) {
            e.printStackTrace();
        }
        player.a(new com.kwai.video.editorsdk2.d() {
            @Override
            public void a(PreviewPlayer player, double currentPos, long[] status) {

            }

            // Positions the marker from the saved cover time. With 3 s of 15 s, an 800 px
            // container and a 100 px marker, x = 3/15 × 700 = 140. setSeekBarX then passes 3 s to
            // setCoverSec. The player is also given the time directly, floored at 0.1 s.
            @Override
            public void a(PreviewPlayer player) {
                Tools.logWarn("ChangeCoverActivity", "onLoadedData() called with: thread = [" + Thread.currentThread() + "]");
                playerReady = true;
                previewView.invalidate();
                float seekbarX = (float) currentCoverSec / totalTime * (seekbarContainer.getWidth() - frameSeekBar.getWidth());
                setSeekBarX(seekbarX);

                ChangeCoverActivity.this.player.a(currentCoverSec < 0.1 ? 0.1: currentCoverSec);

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

            // Clears seeking and, if the stored time differs from the player's by at least 0.1 s,
            // issues the next request. This is how drag positions that arrived during a pending
            // request catch up.
            @Override
            public void g(PreviewPlayer player) {
                Tools.logWarn("ChangeCoverActivity", "onSeeked() called ");
                seeking = false;
                if (needSeek()) {
                    setCoverSec(currentCoverSec);
                }
                previewView.invalidate();
            }

            @Override
            public void h(PreviewPlayer player) {

            }

            @Override
            public void a(PreviewPlayer player, double timeAt) {

            }

            @Override
            public void i(PreviewPlayer player) {

            }
        });

        videoContainer.addView(previewView);
    }

    /**
     * Eight thumbnails fill the container width exactly, apart from integer truncation.
     */
    private int computeThumbnailWidth() {
        int thumbnailCount = 8;
        return (int) ((seekbarContainer.getWidth() * 1.0f) / thumbnailCount);
    }

    /**
     * All four actions move the marker the same way. Returning true on ACTION_DOWN keeps the rest
     * of the gesture coming to this listener; before playerReady it returns false, so the gesture
     * is not tracked.
     */
    private void setupTouchListener() {
        seekbarContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent motionEvent) {
                boolean ret = false;
                if (playerReady) {
                    int action = motionEvent.getAction();
                    Tools.logWarnIfDebug("ChangeCoverActivity", "onTouch() motionEvent = [" + motionEvent + "]");
                    if (action == MotionEvent.ACTION_DOWN) {
                        seekToTouch(motionEvent);
                        ret = true;
                    } else if (action == MotionEvent.ACTION_UP) {
                        seekToTouch(motionEvent);
                        ret = true;
                    } else if (action == MotionEvent.ACTION_MOVE) {
                        seekToTouch(motionEvent);
                        ret = true;
                    } else if (action == MotionEvent.ACTION_CANCEL) {
                        seekToTouch(motionEvent);
                        ret = true;
                    }
                }

                return ret;
            }
        });
    }

    private void seekToTouch(MotionEvent motionEvent) {
        // Centres the marker under the finger. A touch at 300 with a 100 px marker gives 250. A
        // move of less than 0.1 px is ignored.
        float delta = motionEvent.getX() - frameSeekBar.getWidth()/2;

        if (Math.abs(frameSeekBar.getX() - delta) < 0.1) {
            return;
        }

        setSeekBarX(delta);
    }
    /**
     * Clamps x to [0, maxX]. mask1 covers the strip left of the marker, and mask2 starts right
     * after it; at either end one mask is hidden. The time is then x/maxX × totalTime, so with
     * maxX 700, x 350 and 15 s the result is 7.5 s.
     */
    private void setSeekBarX(float delta) {
        Tools.logWarnIfDebug("ChangeCoverActivity", "setSeekBarX() called with: x = [" + delta + "]");
        Log.d("ChangeCoverActivity", "setSeekBarX: www=" + seekbarContainer.getWidth() + " seekbarw=" + frameSeekBar.getWidth());
        float maxX = seekbarContainer.getWidth() - frameSeekBar.getWidth();

        if (delta >= maxX) {
            delta = maxX;

            seekBarMask2.setVisibility(View.INVISIBLE);
            seekBarMask1.setVisibility(View.VISIBLE);
            FrameLayout.LayoutParams lpm = new FrameLayout.LayoutParams((int) delta, thumbnailHeight);
            seekBarMask1.setLayoutParams(lpm);

        } else if (delta <= 0) {
            delta = 0;

            seekBarMask1.setVisibility(View.INVISIBLE);
            seekBarMask2.setVisibility(View.VISIBLE);
            seekBarMask2.setX(0 + frameSeekBar.getWidth());
        } else {
            seekBarMask1.setVisibility(View.VISIBLE);
            FrameLayout.LayoutParams lpm = new FrameLayout.LayoutParams((int) delta, thumbnailHeight);
            seekBarMask1.setLayoutParams(lpm);

            seekBarMask2.setVisibility(View.VISIBLE);
            seekBarMask2.setX(delta + frameSeekBar.getWidth());
        }

        frameSeekBar.setX(delta);

        float percent = frameSeekBar.getX() / maxX ;
        float t = totalTime * percent;
        Tools.logWarn("ChangeCoverActivity", "setSeekBarX set maxX=" + maxX + " percent=" + percent + " t=" + t);
        setCoverSec(t);
    }

    /**
     * Runs only while thumbnails is null. It starts the chain at the container's current child
     * count, which is 0 on a fresh layout. The frame step is 0.1 s.
     */
    private void generateThumbnails() {
        if (thumbnails == null) {
            thumbnails = new LinkedList<>();
            double shortestTime = 0.1;
            thumbnailGenerator = new ThumbnailGenerator(getApplicationContext(), shortestTime, thumbnailWidth, thumbnailHeight);
            Tools.logWarn("ChangeCoverActivity", "generatorThumbnails: sdk project =" + editorProjectRef);
            thumbnailGenerator.a(editorProjectRef.get());
            addThumbnail(thumbnailGenerator, thumbnailsContainer.getChildCount());
        }
    }

    /**
     * The thumbnail time is idx × totalTime/7, and the last one is forced to totalTime; the frame
     * index is that time divided by 0.1. With 14 s, idx 3 gives 6 s (frame 60) and idx 7 gives 14
     * s (frame 140). Each callback appends its image and then requests the next one up to idx 7,
     * so eight bitmaps arrive in order.
     */
    private void addThumbnail(final ThumbnailGenerator thumbnailGenerator, final int idx) {

        double tumbtime = idx * undex(7);
        if (idx == 7) {
            tumbtime = totalTime;
        }

        int frameIndex = (int) (tumbtime / 0.1);
        Tools.logWarn("ChangeCoverActivity", "getThumbnails() called with: tumbtime = [" + tumbtime + "], idx = [" + idx + "]");
        thumbnailGenerator.a(frameIndex, new ThumbnailGenerator.a_2() {
            @Override
            public void a(ThumbnailGenerator generator, Bitmap bmp) {
                // Results that arrive after the activity is destroyed are dropped rather than
                // added to released views and lists.
                if (isDestroyed()) {
                    return;
                }
                Tools.logWarn("ChangeCoverActivity", "onFinish() called with: thumbnailGenerator = [" + generator + "], bitmap = [" + bmp + "]");

                ImageView imageView = new ImageView(ChangeCoverActivity.this);
                FrameLayout.LayoutParams imageLp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT);
                imageLp.setMarginEnd(0);
                imageView.setLayoutParams(imageLp);
                imageView.setImageBitmap(bmp);
                thumbnailsContainer.addView(imageView);

                thumbnails.add(bmp);
                if (idx == 0) {
                    frameSeekBar.setVisibility(View.VISIBLE);
                }
                if (idx < 7) {
                    addThumbnail(thumbnailGenerator, idx + 1);
                }
            }
        });
    }

    /**
     * Differences under 0.1 s, the same as the thumbnail frame step, do not count as a new seek.
     */
    private boolean needSeek() {
        boolean seekNeeded = true;
        double seek = player.j();
        Tools.logWarn("ChangeCoverActivity", "needSeek() " + "player seek=" + seek + " mCurrentCoverSec=" +
                currentCoverSec);
        if (Math.abs(seek - currentCoverSec) < 0.1) {
            seekNeeded = false;
            Tools.logWarn("ChangeCoverActivity", "needSeek: too small ignore this seek delta=" + Math.abs(seek
                    - currentCoverSec));
        }
        return seekNeeded;
    }

    /**
     * Always stores the latest clamped time, but only calls the player when no request is pending.
     * A newer value is picked up by the player callback after the current request completes.
     */
    private void setCoverSec(double sec) {
        if (sec < 0) {
            Log.e("ChangeCoverActivity", "setSeek: give a nagtive value of currentCover=" + sec);
            sec = 0;
        }
        if (sec > totalTime) {
            sec = totalTime;
        }
        currentCoverSec = sec;
        if (!seeking) {
            seeking = true;
            player.a(currentCoverSec);
        }

    }

    //// UTILS
    private double undex(int idx) {
        // Splits the total into idx equal intervals. With 7 this gives the spacing for eight
        // thumbnails that include both ends.
        return totalTime / idx;
    }

    /**
     * Acts only when no request is pending and the time has moved by at least 0.1 s. It clamps
     * negative times to 0 and clears seekScheduled either way.
     */
    private Runnable seekRunnable = new Runnable() {
        @Override
        public void run() {
            if (!seeking && needSeek()) {
                double t = currentCoverSec;
                if (t <= 0) {
                    t = 0.0;
                }
                Tools.logWarn("ChangeCoverActivity", "mPlayer.seek: " + t);
                player.a(t);
            }

            seekScheduled = false;
        }
    };

    /**
     * Reattaches the player that onPause detached from previewView.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (previewView != null) {
            previewView.onResume();
            if (previewView.getPlayer() == null) {
                previewView.setPreviewPlayer(player);
            }
        }
    }

    /**
     * Detaches the player and drops any callbacks pending on handler, so none run while paused.
     */
    @Override
    public void onPause() {
        super.onPause();
        Tools.logWarn("ChangeCoverActivity", "onPause() called");
        if (previewView != null) {
            previewView.setPreviewPlayer(null);
            previewView.onPause();
        }
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Recycles every generated bitmap and nulls the list, which lets generateThumbnails start
     * again.
     */
    private void clearThumbnails() {
        Tools.logWarn("ChangeCoverActivity", "clearThumbnails() called");
        if (thumbnails != null) {
            for (Bitmap bitmap : thumbnails) {
                bitmap.recycle();
            }
        }
        thumbnails = null;
    }

    /**
     * The player and generator are created only by initView, which runs from a posted runnable, so
     * each is checked for null before use.
     */
    @Override
    public void onDestroy() {
        Tools.logWarn("ChangeCoverActivity", "onDestroy() called");
        clearThumbnails();
        if (player != null) {
            player.f();
        }
        if (thumbnailGenerator != null) {
            thumbnailGenerator.a();
        }
        super.onDestroy();
    }
}
