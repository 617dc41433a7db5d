/*
 * Holds the state of one music video recording: the chosen music, the edit settings and the
 * recorded segments. One current project is kept in a static field, backed by a JSON copy in
 * preferences. Segments are tracked in four lists indexed by segment (file path, progress in
 * milliseconds at the segment's end, delay and frame count), and addVideoSegment,
 * removeLastVideoSegment and deleteAllRecordFiles change them together. updateProcess writes
 * progress into the newest segment and into mTotalTime, which getTotalTime rebuilds from the list
 * when it is 0. getCurrentProject loads or creates the project, saveAsCurrentProject stores it,
 * and showDraftDialog offers to resume or delete it.
 */
package sg.zennetra.camera;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import joyo.musicvideo.showcommunity.R;

import sg.zennetra.JoyoApp;
import sg.zennetra.util.EventReporter;
import sg.zennetra.util.Tools;

public class VideoProject {

    private static final String TAG = "VideoProject";

    /**
     * In milliseconds, and compared with getTotalTime in isLongEnough.
     */
    private static final int MINIMUM_VIDEO_LENGTH = 3000;

    long mMusicId;

    /**
     * Cached result of getCurrentProject, cleared by deleteCurrentProject. Gson skips static
     * fields, so it is not part of the saved JSON.
     */
    private static VideoProject sCurrentProject;

    String mProjectId;

    String mMusicUrl = "";
    int mDuration;
    int mMusicType;

    String mTitle;
    String mArtist;

    boolean mPrettyFace = true;

    int mVideoEffect = 0;
    String mVideoFilter = "";

    int mMusicVolume = 60;
    int mVideoWidth;
    int mVideoHeight;
    String mCoverUrl;
    /**
     * Cover position in seconds. It is reset to 0 when removing a segment leaves it past the
     * recorded length.
     */
    public double mCoverSec;
    double[] mBeats;

    // video resources
    /**
     * 所有的视频片段
     */
    List<String> mVideoFiles = new ArrayList<>();
    // 每段视频结束时的录制进度
    List<Integer> mSegmentProcess = new ArrayList<>();
    /**
     * Frame count per segment. addOneFrame increments it for the newest segment, and
     * getTotalFrameNum sums it.
     */
    List<Integer> mSegmentFrameNum = new ArrayList<>();

    /**
     * One delay value per segment, as passed to addVideoSegment. Projects saved without this list
     * get zeros on load.
     */
    List<Integer> mVideoDelayDurations = new ArrayList<>();
    String mTag;
    String mMusicName;
    boolean mUsedCountDown;

    public boolean mUsedFlash;
    public boolean mInVideoPlayerActivity;
    public String mCamera = "front";

    /**
     * Cached recorded length in milliseconds. A value of 0 means unknown and makes getTotalTime
     * recompute it.
     */
    int mTotalTime;

    public void setRearCamera(boolean backCamea) {
        // Stored as the string "rear" or "front", which is the form saved in the project JSON.
        this.mCamera = backCamea ? "rear" : "front";
    }

    @Override
    public String toString() {
        return new StringBuilder()
                .append("VideoProject ").append("mMusicId = [")
                .append(mMusicId).append("]")
                .append("mMusicType = [").append(mMusicType).append("] ")
                .append("mDuration=").append(mDuration)
                .append(" url=").append(mMusicUrl)
                .append(" mBeats=").append(Arrays.toString(mBeats))
                .append(" tag=").append(mTitle)
                .append(" mSegmentProcess=").append(mSegmentProcess)
                .toString();
    }

    public boolean isLongEnough() {
        return mVideoFiles != null && !mVideoFiles.isEmpty()
                && (getTotalTime() >= MINIMUM_VIDEO_LENGTH);
    }

    public boolean hasVideoFiles() {
        return !mVideoFiles.isEmpty();
    }

    public int getTotalTime() {
        // Walks back from the newest segment to the first nonzero end progress, since a just-added
        // segment holds 0 until updateProcess fills it. For [1200, 2500, 0] the result is 2500. If
        // every entry is 0, the cache stays 0 and the scan repeats on the next call.
        if (mTotalTime == 0 && !mSegmentProcess.isEmpty()) {
            for (int i = mSegmentProcess.size() - 1; i >= 0; i--) {
                mTotalTime = mSegmentProcess.get(i);
                if (mTotalTime != 0) {
                    break;
                }
            }
        }
        return mTotalTime;
    }

    int getTotalFrameNum() {
        int total = 0;
        for (Integer num : mSegmentFrameNum) {
            total += num;
        }
        Tools.logWarn("VideoProject", "getTotalFrameNum() mSegmentFrameNum="
                + mSegmentFrameNum);
        return total;
    }

    void addOneFrame() {

        if (mSegmentFrameNum.isEmpty()) {
            Log.e("VideoProject", "addOneFrame: now segment now");
            return;
        }
        int index = mSegmentFrameNum.size() - 1;
        int num = mSegmentFrameNum.get(index);
        mSegmentFrameNum.set(index, num + 1);
    }

    boolean isFinished() {
        // The > 0 test keeps a project with no recorded time from counting as finished when
        // mDuration is 0.
        return getTotalTime() > 0 && getTotalTime() >= mDuration;
    }

    void addVideoSegment(int vdelay) {
        // The new segment's index is the current count, so with two segments the file is
        // music_<projectId>_2. getNextVideoFile returns the same path before this call.
        String segFile = getSegmentPath(mVideoFiles.size());
        Tools.logWarn("VideoProject", "addVideoSegment() called segFile="
                        + segFile + " vdelay=" + vdelay);
        mVideoFiles.add(segFile);
        // The end progress starts at 0 and stays there until updateProcess records time for this
        // segment.
        mSegmentProcess.add(mSegmentProcess.size(), 0);
        mVideoDelayDurations.add(vdelay);
        mSegmentFrameNum.add(0);

        Tools.logWarn("VideoProject", "now total frame num=" + getTotalFrameNum());
    }

    void removeLastVideoSegment() {
        if (mVideoFiles.isEmpty()) {
            return;
        }

        Tools.logWarn("VideoProject", "removeLastVideoSegment() called");

        String last = mVideoFiles.remove(mVideoFiles.size() - 1);

        File file = new File(last);
        if (file.exists()) {
            file.delete();
        }
        // mTotalTime falls back to the end of the previous segment. For example, ends [1200, 2500]
        // become [1200], and the total becomes 1200 ms.
        mSegmentProcess.remove(mSegmentProcess.size() - 1);
        if (mSegmentProcess.isEmpty()) {
            mTotalTime = 0;
        } else {
            mTotalTime = mSegmentProcess.get(mSegmentProcess.size() - 1);
        }

        if (!mVideoDelayDurations.isEmpty()) {
            mVideoDelayDurations.remove(mVideoDelayDurations.size() - 1);
        }

        final double total = mTotalTime / 1000D;
        Log.d("VideoProject", "removeLastVideoSegment: total=" + total +
                " mCoverSec=" + mCoverSec);
        // Continuing the example, a cover at 2.0 s lies past 1.2 s and is reset to 0.
        if (mCoverSec > total) {
            mCoverSec = 0;
        }
        if (!mSegmentFrameNum.isEmpty()) {
            mSegmentFrameNum.remove(mSegmentFrameNum.size() - 1);
        }

    }

    void updateProcess(int process) {
        Tools.logWarn("VideoProject", "updateProcess process="+process+" size=" +
                mSegmentProcess.size());
        // Progress is capped at the music duration: 15230 with mDuration 15000 stores 15000.
        if (process >= mDuration) {
            process = mDuration;
        }
        this.mTotalTime = process;
        if (!mSegmentProcess.isEmpty()) {
            mSegmentProcess.set(mSegmentProcess.size() - 1, process);
        }

    }

    private void removeInvalidSegment() {
        if (!hasVideoFiles()) {
            return;
        }
        Tools.logWarn("VideoProject", "removeInvalid() size " + mVideoFiles.size());
        // A newest segment whose end progress is still 0 recorded no time, so it is dropped along
        // with its file.
        if (mSegmentProcess.get(mSegmentProcess.size() - 1) == 0) {
            Tools.logWarn("VideoProject", "removeInvalid() find a invalid segment");
            removeLastVideoSegment();
        }
    }

    public void deleteAllRecordFiles() {
        if (!hasVideoFiles()) {
            return;
        }
        Tools.logWarn("VideoProject", "deleteAllRecordFiles() called");
        // Only the files and the in-memory lists are cleared. The stored JSON is removed
        // separately by deleteCurrentProject.
        for (String file : mVideoFiles) {
            new File(file).delete();
        }
        mVideoDelayDurations.clear();
        mSegmentProcess.clear();
        mVideoFiles.clear();
        mSegmentFrameNum.clear();
        mTotalTime = 0;
    }

    /**
     * 获取当前video
     */
    public static VideoProject getCurrentProject() {
        Log.d(TAG, "getCurrentProject() called");
        // Loads the saved project once and falls back to a new empty one, so this method does not
        // return null.
        if (sCurrentProject == null) {
            sCurrentProject = loadCurrentProject();
            Log.d(TAG, "getCurrentProject: load from store " + sCurrentProject);
        }
        if (sCurrentProject == null) {
            sCurrentProject = new VideoProject();
            Log.d(TAG, "getCurrentProject: create a new one");
        }
        return sCurrentProject;
    }

    /**
     * 保存当前video
     */
    public void saveAsCurrentProject() {

        // Without recorded segments nothing is written, so any previously stored JSON stays as it
        // was.
        if (!hasVideoFiles()) {
            Tools.logWarn("VideoProject",
                    "saveAsCurrentProject() ignored dont has record");
            return;
        }
        // Gson writes every non-static, non-transient field, including the public flags and the
        // segment lists.
        String json = new Gson().toJson(this);
        Log.w(TAG, "saveAsCurrentProject() called json=" + json);
        JoyoApp.getPreferences().putString("current_video_project", json);
    }

    private static VideoProject loadCurrentProject() {

        String json = JoyoApp.getPreferences()
                .getString("current_video_project", null);
        Tools.logWarn("VideoProject", "loadCurrentProject() called " + json);
        if (!TextUtils.isEmpty(json)) {
            Type type = new TypeToken<VideoProject>() {
            }.getType();
            VideoProject project;
            try {
                // Gson uses the private no-argument constructor, so lists absent from older JSON
                // keep their empty defaults.
                project = new Gson().fromJson(json, type);
            } catch (Exception e) {
                Log.e(TAG, "loadCurrentProject: ", e);
                // Unparseable data is deleted so that later loads start a new project.
                JoyoApp.getPreferences().remove("current_video_project");
                return null;
            }

            // A project whose segment files are gone is discarded, and its stored JSON is removed.
            if (project.segmentFilesExist()) {
                project.removeInvalidSegment();

                // 兼容上一版本的视频
                if(project.mSegmentProcess.size() != project.mVideoDelayDurations.size()) {
                    // Appends one 0 delay for each entry of mSegmentProcess so the delay list can
                    // be read alongside the progress list.
                    for(int i = 0; i < project.mSegmentProcess.size(); i++) {
                        Log.w(TAG, "loadCurrentProject: found a old video project init mVideoDelayDurations");
                        project.mVideoDelayDurations.add(0);
                    }
                }

                return project;
            } else {
                Tools.logWarn("VideoProject",
                        "loadCurrentProject: cant find segments files");
                JoyoApp.getPreferences().remove("current_video_project");
            }
        }
        return null;
    }


    private boolean segmentFilesExist() {
        if (mVideoFiles == null || mVideoFiles.isEmpty()) {
            return false;
        }

        for (String segment : mVideoFiles) {
            File file = new File(segment);
            if (!file.exists()) {
                Tools.logWarn("VideoProject",
                        "segmentsFilesAreExist cant find file " + file);
                return false;
            }
        }
        return true;
    }

    public static void deleteCurrentProject() {
        Tools.logWarn("VideoProject", "deleteCurrentProject() called");
        // Reads the stored copy, not sCurrentProject, to find the files to delete. If that copy is
        // unreadable or its files are gone, loadCurrentProject has already removed the key and
        // nothing is deleted here.
        VideoProject currentProject = loadCurrentProject();
        if (currentProject != null) {
            currentProject.deleteAllRecordFiles();
        }

        sCurrentProject = null;
        JoyoApp.getPreferences().remove("current_video_project");
    }

    private VideoProject() {
    }

    // ================video relative
    // ===============================================================

    // 获得视频输出地址
    String getNextVideoFile() {
        // Path for the segment that addVideoSegment will add next.
        return getSegmentPath(mVideoFiles.size());
    }

    private String getSegmentPath(int index) {
        return getVideoFilePath("music_" + mProjectId + "_" + index);
    }

    private String getVideoFilePath(String recordId) {

        if (TextUtils.isEmpty(recordId)) {
            // Throws for an empty id. Otherwise the result is <video dir>/<recordId>.mp4.
            throw new IllegalArgumentException("recordId can be empty");
        }
        Tools.logWarn("VideoProject", "getVideoFilePath() recordId = ["
                + recordId + "]");
        String currentFile = VideoFileUtils.getVideoDir().getAbsolutePath()
                + "/" + recordId + ".mp4";
        Tools.logWarn("VideoProject",
                "getVideoFilePath() get currentFile = [" + currentFile + "]");
        return currentFile;
    }

    String getMusicFilePath() {

        // 通过代理缓存获取本地音乐文件路径
        String musicFile = JoyoApp.getProxyCache().getProxyUrl(mMusicUrl, true);
        if (TextUtils.isEmpty(musicFile)) {
            Log.e(TAG, "getMusicFilePath: not have been cached!");
            EventReporter.getInstance().reportError("empty_music",
                    "musicFile=" + musicFile);
        }
        return musicFile;
    }

    void resetVideoPlayerState() {
        Log.d("VideoProject", "removeVideoPlayerActivityValue() mInVideoPlayerActivity="
                        + mInVideoPlayerActivity);// 确定退出videoplayer 后的状态

        // Player settings return to their defaults only when leaving the player. The project is
        // saved either way, and the save itself is skipped for a project without segments.
        if (mInVideoPlayerActivity) {
            mInVideoPlayerActivity = false;
            mTitle = null;
            mMusicVolume = 60; // 恢复默认的音乐音量
            mVideoEffect = 0;
        }

        saveAsCurrentProject();
    }

    public static boolean showDraftDialog(final Context context) {
        final VideoProject project = getCurrentProject();
        // When nothing is recorded, no dialog is shown and the caller gets false.
        if (project == null || !project.hasVideoFiles()) {
            return false;
        }

        // The dialog cannot be dismissed by back or an outside touch, so the user must either
        // continue or delete.
        new AlertDialog.Builder(context)
                .setTitle(R.string.KS_DRAFT_TITLE)
                .setMessage(R.string.KS_DRAFT_CONTENT)
                .setPositiveButton(R.string.KS_DRAFT_CONTINUE,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                EventReporter.getInstance()
                                        .reportConfirmPopupUnfinish();
                                Tools.logWarn("VideoProject",
                                        "onClick() called with: dialog = ["
                                                + dialog + "], which = [" + which
                                                + "]");
                                // Starting the camera and then the player places the player above
                                // the camera, so leaving the player returns to recording.
                                if (project.mInVideoPlayerActivity) {
                                    Intent intent = new Intent(context,
                                            CameraActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                    context.startActivity(intent);
                                    Intent videoplayer_intent = new Intent(
                                            context, VideoPlayerActivity.class);
                                    context.startActivity(videoplayer_intent);

                                } else {
                                    context.startActivity(new Intent(context,
                                            CameraActivity.class));
                                }

                            }
                        })
                .setNegativeButton(R.string.KS_DRAFT_DELETE,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                EventReporter.getInstance()
                                        .reportCancelPopupUnfinish();
                                // Deleting also clears the cached project, so the next
                                // getCurrentProject creates a new one.
                                deleteCurrentProject();
                            }
                        }).setCancelable(false).create().show();
        EventReporter.getInstance().reportShowPopupUnfinish();
        return true;
    }
}
