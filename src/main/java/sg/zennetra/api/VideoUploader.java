/*
 * Queues video posts, exports each one through an editor SDK export task, and then drives a
 * four-step upload for it: a background AsyncTask computes file size and CRC32, prepublish returns
 * a file key and part size, the file is sent part by part, and publish sends the cover and sharing
 * tokens. The task list is written as JSON to preferences as steps advance, and loadTasks reads it
 * back once and restarts each stored task at the step it had reached. Listeners hear of added
 * tasks, progress (posted to the handler), failures and success. When publish returns result 11,
 * the whole file is sent in one request instead. Step errors go through retryOrFail, which resumes
 * the task up to three times and then marks it FAILED.
 */
package sg.zennetra.api;

import android.os.AsyncTask;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.kwai.video.editorsdk2.ExportTask;
import com.lib.json.JsonObject;
import com.velbeno.retrofit.multipart.FileParts;

import java.io.File;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;

import io.reactivex.functions.Consumer;
import okhttp3.MultipartBody;

import sg.zennetra.JoyoApp;
import sg.zennetra.camera.VideoProject;
import sg.zennetra.util.Analytics;
import sg.zennetra.util.EventReporter;
import sg.zennetra.util.FileUtils;
import sg.zennetra.util.SnsItem;
import sg.zennetra.util.SnsManager;
import sg.zennetra.util.Tools;

public class VideoUploader
{


    /**
     * Stored with each task by Gson, so a reloaded task keeps the step it had reached;
     * resumePublish acts only on UPLOADING and FAILED.
     */
    public enum State {

        /**
         * State of a newly constructed Task, until uploadVideo sets EXPORTING.
         */
        IDLE,

        // the task is exporting the video
        EXPORTING,

        // the task is uploading: CRC32, prepublish, part upload and publish
        UPLOADING,

        // the task has been paused
        PAUSE,
        // the task failed
        FAILED,
        // the task finished successfully
        SUCCESS
    }

    /**
     * Created eagerly when the class is initialised; Task methods reach the shared list, listeners
     * and handler through getInstance.
     */
    private static final VideoUploader instance = new VideoUploader();
    /**
     * Makes loadTasks read preferences and resume tasks at most once per process.
     */
    private volatile boolean isLoaded;
    /**
     * Kept in insertion order and written in full by saveTasks; loadTasks replaces the whole list
     * with the deserialized one.
     */
    private LinkedList<Task> tasks = new LinkedList<Task>();
    private LinkedList<TaskListener> listeners = new LinkedList<TaskListener>();
    /**
     * The no-argument Handler binds to the looper of the thread that initialises this class; every
     * export callback body and every progress notification is posted through it so that it runs on
     * that thread.
     */
    private Handler handler = new Handler();

    /**
     * The export attached by the latest uploadVideo call; releaseExportTask and logout act on this
     * reference.
     */
    private ExportTask exportTask;


    private VideoUploader()
    {
    }


    public static VideoUploader getInstance()
    {
        return instance;
    }

    /**
     * Reads the stored JSON once. A string without "filePath" in it is deleted instead of parsed;
     * otherwise the list is replaced and every task goes through resumePublish, which may start a
     * network call or the CRC task right away.
     */
    public void loadTasks() {
        if (!isLoaded) {
            Tools.logWarn("VideoUploader", "load() called");
            // The flag is set before parsing, so if Gson throws, the load is not tried again in
            // this process.
            isLoaded = true;

            String jsonStr = JoyoApp.getPreferences().getStringOrNull("video_uploader_taskes");
            if (!TextUtils.isEmpty(jsonStr)) {
                Tools.logWarn("VideoUploader", "load() " + jsonStr);
                // This is a plain substring test on the raw text. For example, the "[]" that
                // logout stores has no "filePath", so the next load removes the key and leaves the
                // in-memory list as it was.
                if (!jsonStr.contains("filePath")) {
                    Log.e("VideoUploader", "load: old version json ");
                    JoyoApp.getPreferences().remove("video_uploader_taskes");
                } else {
                    final Gson gson = new Gson();
                    // The anonymous TypeToken subclass keeps the generic type LinkedList<Task>, so
                    // Gson builds Task objects and not maps; the transient retry counter is not
                    // stored and comes back as 0.
                    tasks = gson.fromJson(jsonStr, new TypeToken<LinkedList<Task>>() {
                    }.getType());

                    // resume pending tasks and drop those left in the exporting state
                    if (tasks != null) {
                        Iterator<Task> it = tasks.iterator();
                        while (it.hasNext()) {
                            Task task = it.next();
                            if (!task.resumePublish()) {
                                it.remove();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Writes every task on each call, so each step that saves (start of CRC, each part, publish
     * result) leaves the stored resume point current.
     */
    public void saveTasks()
    {
        final Gson gson = new Gson();
        String json = gson.toJson(tasks);
        Log.w("VideoUploader", "save() " + json);
        JoyoApp.getPreferences().putString("video_uploader_taskes", json);
    }

    /**
     * The clone is shallow: callers cannot change the list, but they share the live Task objects,
     * whose state and progress keep changing.
     */
    public LinkedList<Task> getTasks() {
        return (LinkedList<Task>) tasks.clone();
    }


    /**
     * Any task that is not SUCCESS counts, including EXPORTING and FAILED ones; null entries are
     * skipped.
     */
    public boolean hasUnfinishedTask() {
        if (tasks == null || tasks.isEmpty()) {
            return false;
        }

        for (Task t : tasks) {
            if (t != null && t.state != State.SUCCESS) {
                Log.d("VideoUploader", "has unfinished task  t=" + t);
                return true;
            }
        }
        return false;
    }


    // Uploads the whole file in a single request, used as a fallback when publishing reports a wrong CRC32

    private void startUpload(final Task task, long fileKey) {


        Tools.logWarn("VideoUploader", "startUploadTask() called with: t = [" + task + "]");


        // If the export file is gone, the task is removed together with its thumbnail and no
        // request is sent.
        final File file = new File(task.filePath);
        if (!file.exists()) {

            Log.e("VideoUploader", "task file is not exist " + task + " maybe has been delete by user");
            removeTask(task);

        } else {
            // A task already in UPLOADING returns here without sending; callers must put the task
            // in another state first.
            if (task.state == State.UPLOADING) {
                Tools.logWarn("VideoUploader", "startUploadTask task already started " + task.filePath);
                return;
            }

            task.state = State.UPLOADING;

            // Because resetUploadState zeroed the part size before this path, updateProgress finds
            // a part count of 0 and returns without changing mProgress. The notifyProgress call
            // still posts the unchanged value. Each progress call returns false.
            MultipartBody.Part part = FileParts.create(
                    "__video",
                    file,
                    new com.velbeno.retrofit.multipart.ProgressListener() {
                        @Override
                        public boolean onProgress(int current, int total, Object file) {
                            Tools.logWarnIfDebug("VideoUploader", "onProgress current=" + current + " total=" + total
                                    + " thread id=" + Thread.currentThread().getId());
                            task.updateProgress(current * 100 / total);
                            notifyProgress(task);
                            return false;
                        }
                    });

            // Saved as UPLOADING without a file key, so after a restart resumePublish goes to
            // prePublish and the multi-part path, not to this one.
            saveTasks();
            // The fourth argument is the text "retry " followed by the old key, for example "retry
            // 12345"; the filter and effect JSON comes from buildParams.
            JoyoApp.getApiService().uploadVideo(task.title, task.musicId, task.buildParams(), "retry " + fileKey, part)
                    .doOnNext(new Consumer<JsonObject>() {
                        @Override
                        public void accept(@NonNull JsonObject resp) throws Exception {
                            // The value is turned into text with String.valueOf, and only the
                            // exact text "1" counts as success.
                            String result = String.valueOf((Object) resp.get("result"));
                            long videoId = resp.getLongOrZero("video_id");
                            Tools.logWarn("VideoUploader", "video upload over resp = " + resp);

                            if ("1".equals(result)) {
                                // The state and video id are set before saving, so the stored task
                                // is SUCCESS with the id that removeTaskByVideoId later matches.
                                task.state = State.SUCCESS;
                                task.videoId = videoId;
                                saveTasks();
                                notifyUploadFinished(task, resp);
                            } else {
                                Log.e("VideoUploader", "upload failed ");
                                // Any other result fails the task at once; this path does not use
                                // the retry counter.
                                task.markFailed();
                            }
                        }
                    })
                    .doOnError(new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            Log.e("VideoUploader", "upload error : " + task.filePath, throwable);
                            task.markFailed();
                        }
                    })
                    .subscribe();
        }
    }

    /**
     * Runs the listeners on the calling thread, not through the handler; markFailed is the only
     * caller.
     */
    private void notifyTaskStateChanged(Task t) {
        for (final TaskListener listener : listeners) {
            listener.onTaskStateChanged(t);
        }
    }


    /**
     * The task is removed from the list and saved before its files are deleted; for a task not in
     * the list, the list stays the same but its files are still deleted.
     */
    private void removeTask(final Task t) {
        Tools.logWarn("VideoUploader", "removeTask() called with: t = [" + t + "]");
        tasks.remove(t);
        saveTasks();
        t.deleteFiles();
    }


    /**
     * Linear search that returns the first match or null; id must not be null because equals is
     * called on it.
     */
    private Task findTaskById(String id) {
        for (Task t : tasks) {
            if (id.equals(t.taskId)) {
                return t;
            }
        }

        return null;
    }

    /**
     * Removes the task whose published video has the given id.
     */

    public void removeTaskByVideoId(long videoId) {
        Tools.logWarn("VideoUploader", "removeTaskByVideoId " + videoId);
        // Only the first match is removed. Tasks that never published keep videoId 0, so a call
        // with 0 removes the first such task.
        Task findTask = null;
        for (Task t : tasks) {
            if (videoId == t.videoId) {
                findTask = t;
                break;
            }
        }

        if (findTask == null) {
            Log.e("VideoUploader", "removeTask() cant find videoId = [" + videoId + "]");
        } else {
            removeTask(findTask);
        }
    }

    /**
     * Duplicates are found with equals, so a listener equal to one already held is only logged.
     */
    public void addListener(final TaskListener listener) {
        if (listeners.contains(listener)) {
            Tools.logWarn("VideoUploader", "addListener duplicate add " + listener);
        } else {
            listeners.add(listener);
        }
    }


    /**
     * Clearing the counter gives the task a fresh set of three automatic retries. An unknown id
     * does nothing, and a task that is neither UPLOADING nor FAILED is left as it is.
     */
    public void retryTask(String taskId) {
        Task task = findTaskById(taskId);
        if (task != null) {
            task.mFailedTimes = 0;
            task.resumePublish();

        }
    }


    public void clearListeners() {
    // called when user logout
        listeners.clear();
    }

    /**
     * Returns whether the listener was held; a miss is logged with the current listener count.
     */
    public boolean removeListener(TaskListener listener) {
        boolean removed = listeners.remove(listener);
        if (!removed) {
            Log.e("VideoUploader", "remove listener failed listener size =" + listeners.size());
        }
        return removed;
    }

    /**
     * Calls c() on the held export, if any, and drops the reference, so a later logout finds no
     * export to act on.
     */
    private void releaseExportTask() {
        if (exportTask != null) {
            exportTask.c();
        }

        exportTask = null;
    }

    /**
     * Checks the inputs, builds an EXPORTING task, calls a() on the export with an anonymous
     * callback object, then adds the task and tells listeners. A null exportTask throws, while
     * null thumbnail, cover, artist and music name become "".
     */
    public void uploadVideo(final ExportTask exportTask, final String exportFile,
                             String title, final long musicId, String thumbnail,
                             String coverUrl, String artist, String musicName,
                             String filterName, String effectName, boolean prettyFace) {
        Tools.logWarn("VideoUploader", "uploadVideo() called with: exportTask = [" + exportTask + "], title = [" + title
                + "], musicId = [" + musicId + "], thumbnail = [" + thumbnail + "], coverUrl = [" + coverUrl + "], artist = [" + artist + "], musicName = ["
                + musicName + "] exportFile=" + exportFile);


        if (exportTask == null) {
            throw new IllegalArgumentException("exportTask is empty");
        }

        if (TextUtils.isEmpty(exportFile)) {
            Log.e("VideoUploader", "uploadVideo: exportFile is empty exportFile=" + exportFile);
            // No task is created for an empty export path or a negative music id. The export is
            // stopped through b(), as logout does.
            exportTask.b();
            return;
        }

        // An empty thumbnail path is skipped by deleteFiles, and publish then sends a File("")
        // that is not a file.
        if (thumbnail == null) {
            thumbnail = "";
        }

        // Zero is accepted as a music id; only negative values are rejected.
        if (musicId < 0) {
            Log.e("VideoUploader", "uploadVideo: musicId is wrong " + musicId);
            exportTask.b();
            return;
        }

        if (coverUrl == null) {
            Log.e("VideoUploader", "coverUrl is empty musicId = " + musicId);
            coverUrl = "";
        }

        if (artist == null) {
            Log.e("VideoUploader", "artist is empty musicId = " + musicId);
            artist = "";
        }

        if (musicName == null) {
            Log.e("VideoUploader", "musicName is empty musicId = " + musicId);
            musicName = "";
        }

        // The Task constructor turns a null title into "".
        final Task task = new Task(exportFile, title, musicId, thumbnail, coverUrl, artist, musicName);
        task.filterName = filterName;
        task.effectName = effectName;
        task.mPrettyFace = prettyFace;
        // Set before the task becomes visible, so hasExportingTask reports it, and a copy saved in
        // this state is dropped by loadTasks.
        task.state = State.EXPORTING;

        // Start time for the reported export duration, in whole seconds: for example, 12 500 ms
        // gives 12.
        final long exportStartTime = System.currentTimeMillis();
        exportTask.a(new com.kwai.video.editorsdk2.a_2() {
            @Override
            public void a(com.kwai.video.editorsdk2.ExportTask exportTask, com.kwai.video.editorsdk2.a.a.a_2.q[] ranges) {
                Tools.logWarn("VideoUploader", "onFinished() called with: renderRanges = [" + ranges.length + "]");
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Tools.logWarn("VideoUploader", "onExportFinish() called = [" + task + "]");
                        final VideoProject p = VideoProject.getCurrentProject();

                        if (p != null) {
                            EventReporter.getInstance().reportSyntheticVideo(p.getTotalTime()/1000, (int)((System.currentTimeMillis() - exportStartTime)/1000));
                        }

                        VideoProject.deleteCurrentProject();

                        // startCrc32 switches the task to UPLOADING and saves it, so from here a
                        // restart resumes the task instead of dropping it.
                        task.startCrc32();
                        releaseExportTask();
                    }
                });
            }

            @Override
            public void a(com.kwai.video.editorsdk2.ExportTask exportTask, final double v) {
                Tools.logWarnIfDebug("VideoUploader", "onProgress() called with: v = [" + v + "]");
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        task.updateProgress((int)(100*v));
                        notifyProgress(task);
                    }
                });
            }

            @Override
            public void a(com.kwai.video.editorsdk2.ExportTask exportTask) {
                Log.e("VideoUploader", "onError() called with: exportTask = [" + exportTask + "]");
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Tools.logWarn("VideoUploader", "onExportFailed() called [" + task + "]");
                        VideoUploader.getInstance().removeTask(task);
                        releaseExportTask();
                    }
                });
            }

            @Override
            public void b(com.kwai.video.editorsdk2.ExportTask exportTask) {
                Tools.logWarn("VideoUploader", "onCancelled() called with: task = [" + exportTask + "]");
                // The task is removed with its files and the exporter is released.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        VideoUploader.getInstance().removeTask(task);
                        releaseExportTask();
                    }
                });
            }
        });

        // The new task is not saved here; its first save comes from startCrc32 or from any other
        // saveTasks call.
        tasks.add(task);
        this.exportTask = exportTask;

        // onTaskAdded runs on the calling thread, after the callback object has been handed to the
        // export.
        for (final TaskListener listener : listeners) {
            listener.onTaskAdded(task);
        }
    }


    /**
     * Each call posts one runnable, so listeners run on the handler's thread even when progress
     * comes from a network thread. The task is passed by reference, so listeners read mProgress as
     * it is when the runnable runs.
     */
    private void notifyProgress(final Task task) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (final TaskListener listener : listeners) {
                    listener.onTaskProgress(task);
                }
            }
        });

    }


 //Step 2 Pre-release, requires file key

    private void onCrc32Computed(Task task) {
        // Saving first stores the size and CRC32, so after a restart hasCrc32 is true and the file
        // is not read again.
        Log.d("VideoUploader", "onCRC32Get() called with: t = [" + task + "]");
        saveTasks();
        task.prePublish();
    }


    /**
     * Listeners run on the calling thread before analytics; both success paths set videoId before
     * calling this.
     */
    private void notifyUploadFinished(Task task, JsonObject resp) {
        for (final TaskListener listener : listeners) {
            listener.onTaskUploaded(task, resp);
        }

        Analytics.trackUploadVideoSuccess(task.videoId);
    }


    public boolean hasExportingTask() {
        if (tasks == null) {
            return false;
        }

        for (final Task t : tasks) {
            if (t.state == State.EXPORTING) {
                return true;
            }
        }
        return false;
    }

    /**
     * Listeners are cleared first, then the export is detached and stopped, then every task's
     * files are deleted and the list is emptied and saved.
     */
    public void logout() {
        Log.d("VideoUploader", "logout() called");
        clearListeners();

        //Cancel synthesis task
        if (exportTask != null) {
            // Passes null in place of the listener set in uploadVideo before stopping the export,
            // so export callbacks do not act on the tasks deleted below.
            exportTask.a(null);
            exportTask.b();
        }

        //delete task
        for (final Task t : tasks) {
            t.deleteFiles();
        }
        tasks.clear();
        // Gson writes the empty list as "[]", which the next loadTasks removes from preferences
        // because it has no "filePath".
        saveTasks();
    }

    /**
     * onTaskAdded comes from uploadVideo, onTaskUploaded from notifyUploadFinished,
     * onTaskStateChanged only from markFailed, and onTaskProgress through the handler.
     */
    public interface TaskListener {
        void onTaskAdded(Task task);

        void onTaskUploaded(Task task, JsonObject resp);

        void onTaskStateChanged(Task task);

        void onTaskProgress(Task task);
    }


    /**
     * All fields except the retry counter are stored by Gson, including the upload cursor (size,
     * CRC32, file key, part size, next part index), which resumePublish uses to pick the step to
     * run.
     */
    public static class Task {
        private long videoId;
        private long musicId;
        /**
         * Built from the current milliseconds; two tasks created in the same millisecond share an
         * id, and findTaskById returns the earlier one.
         */
        private String taskId = "video_upload_" + String.valueOf(System.currentTimeMillis());
        private String filePath;
        private String title;
        private String thumbnail;
        private String mMusicName;
        private String mCoverUrl;
        private String mArtist;
        private String filterName;
        private String effectName;
        private boolean mPrettyFace;

        /**
         * Overall percentage from 0 to 100 across all steps, computed by updateProgress.
         */
        private int mProgress;
        /**
         * A value of 0 means not yet computed; startCrc32 and hasCrc32 test for it.
         */
        private long mCRC32;
        /**
         * Set from the file length by an int cast in onFileInfoReady; it is used for part offsets
         * and for the part count.
         */
        private int mFileSize;
        /**
         * Filled from the prepublish reply and cleared by resetUploadState; hasFileKey needs both
         * this and mPartSize to be nonzero.
         */
        private long mFileKey;
        private int mPartSize;
        /**
         * Index of the next part to send; it advances only after the server confirms a part.
         */
        private int mCurrentUploadPartIdx;
        private State state = State.IDLE;
        /**
         * Transient, so it is not stored and starts at 0 after a reload.
         */
        private transient int mFailedTimes;


        Task(String filePath, String title, long musicId, String thumbnail, String newCoverUrl, String newArtist, String newMusicName) {
            this.filePath = filePath;
            if (title == null) {
                title = "";
            }
            this.title = title;
            this.musicId = musicId;

            this.thumbnail = thumbnail;
            this.mMusicName = newMusicName;
            this.mCoverUrl = newCoverUrl;
            this.mArtist = newArtist;
        }


        public State getState() {
            return state;
        }


        /**
         * Empty filter and effect names are written back as "None", so later saves store "None".
         * The result is JSON with the keys filter_name, effect_name and beauty.
         */
        String buildParams() {

            if (TextUtils.isEmpty(filterName)) {
                filterName = "None";
            }

            if (TextUtils.isEmpty(effectName)) {
                effectName = "None";
            }

            JsonObject params = new JsonObject();
            params.put("filter_name", filterName);
            params.put("effect_name", effectName);
            params.put("beauty", mPrettyFace);
            return params.toJsonString();
        }




        @Override
        public String toString() {
            return taskId + " " + musicId + " " + mProgress + " " + state + " " + filePath;
        }

        public String getTaskId() {
            return taskId;
        }

        public String getTitle() {
            return title;
        }

        public String getThumbnailUrl() {
            return "file://" + thumbnail;
        }

        public int getProgress() {
            return mProgress;
        }

        /**
         * Maps a step's 0–100 value into the overall percentage according to state and upload
         * cursor; other states leave mProgress unchanged.
         */
        private void updateProgress(int progress) {
            //  EXPORTING    0 - 15
            //  CRC32       15 - 17
            //  PARTS       18 - 98
            //  PUBLISH     97 - 100
            if (state == State.EXPORTING) {
                mProgress = (int) (progress * 0.15f);
            } else if (state == State.UPLOADING) {
                if (!hasCrc32()) {
                    // CRC band: 50 gives (int)(50 × 0.02) + 15 = 16.
                    mProgress = (int) (progress * 0.02f) + 15;
                } else if (!allPartsUploaded()) {
                    int partCount = getPartCount();
                    if (partCount == 0) {
                        return;
                    }
                    // With 4 parts, at index 2 and 50% through the part: (int)(0.2 × 50) = 10,
                    // plus 2 × 80 / 4 + 18 = 58, so 68 in total.
                    mProgress = (int) (0.8f / partCount * progress) +
                            (mCurrentUploadPartIdx * 80 / partCount + 18);
                } else if (allPartsUploaded()) {
                    // Publish band: 50 gives (int)(1.5) + 97 = 98.
                    mProgress = (int) (progress * 0.03f) + 97;
                }
            }

            // Runs on every call, even when no branch changed mProgress.
            VideoUploader.getInstance().notifyProgress(this);
        }

        /**
         * Ceiling division: a size of 10 000 000 with parts of 3 000 000 gives 3 with a remainder
         * of 1 000 000, so 4 parts; it is 0 while either value is unknown.
         */
        private int getPartCount() {
            if (mFileSize == 0  || mPartSize == 0) {
                return 0;
            }

            int partCount = mFileSize/mPartSize;
            if (mFileSize % mPartSize != 0) {
                partCount++;
            }
            return partCount;
        }

        public long getVideoId() {
            return videoId;
        }

        public String getFileUri() {
            return "file://" + filePath;
        }

        public String getCoverUrl() {
            return mCoverUrl;
        }

        public String getArtist() {
            return mArtist;
        }

        public String getMusicName() {
            return mMusicName;
        }

        /**
         * Does not clear the upload cursor, so retryTask or a reload resumes from the same step;
         * listeners run on the calling thread.
         */
        void markFailed() {
            state = State.FAILED;
            VideoUploader.getInstance().saveTasks();
            VideoUploader.getInstance().notifyTaskStateChanged(this);
        }


        /**
         * Both deletes ignore their result, so a missing file causes no error.
         */
        private void deleteFiles() {
            Log.d("VideoUploader", "deleteFiles() called");

            if (!TextUtils.isEmpty(thumbnail)) {
                File thumb = new File(thumbnail);
                Log.d("VideoUploader", "deleteFiles() thumb=" + thumb);
                thumb.delete();
            }

            if (!TextUtils.isEmpty(filePath)) {
                File file = new File(filePath);  // delete video file
                Log.d("VideoUploader", "deleteFiles() filePath=" + filePath);
                file.delete();
            }
        }

        /**
         * A key whose part size is 0 counts as missing, so prePublish requests a key again.
         */
        boolean hasFileKey() {
            return mFileKey != 0 && mPartSize != 0;
        }


  // Continues the task from the stage it stopped at, e.g. after the app was restarted:
  // CRC32, PrePublish, UPLOADING or PUBLISH

        boolean resumePublish() {
            Log.d("VideoUploader", "continuePublish() mFailedTimes = " + mFailedTimes + " state=" + state);

            //Synthesizing tasks should not be included in tasks
            if (state == State.EXPORTING) {
                Tools.logWarn("VideoUploader", "load: found one exporting task " + this);
                return false;
            }

            // The branches follow the order of the steps. For example, a reloaded task with CRC,
            // key and 2 of 4 parts sent resumes at part index 2; IDLE and SUCCESS tasks are kept
            // but nothing is started.
            if (state == State.UPLOADING || state == State.FAILED) {
                if (!hasCrc32()) {
                    startCrc32();
                } else if (!hasFileKey()) {
                    prePublish();
                } else if (!allPartsUploaded()) {
                    uploadParts();
                } else {
                    publish();
                }
            }

            return true;
        }



        /**
         * With a CRC32 already present, the file read is skipped and the task goes to prePublish.
         * Otherwise the task becomes UPLOADING, is saved, and a new CrcComputeTask runs on
         * AsyncTask's default executor.
         */
        private void startCrc32() {
            Log.d("VideoUploader", "startCRC32() called with: = [" + this + "]");
            if (mCRC32 != 0) {
                Log.w("VideoUploader", "startCRC32Task: already has CRC32 =" + mCRC32);
                prePublish();
                return;
            }

            state = State.UPLOADING;
            VideoUploader.getInstance().saveTasks();
            new CrcComputeTask().execute(this);
        }

   //Step 2: pre-publish to get the file key and part size

        private void prePublish() {

            Log.d("VideoUploader", "prePublishPost() called with: = [" + this + "]");
            // A key from an earlier prepublish is reused, and no request is sent.
            if (hasFileKey()) {
                Log.w("VideoUploader", "prePublish() already has file key go to upload");
                uploadParts();
                return;
            }

            Consumer<JsonObject> onSuccess = new Consumer<JsonObject>() {
                @Override
                public void accept(@NonNull JsonObject resp) throws Exception {
                    Tools.logWarn("VideoUploader", "resp: " + resp.toString());
                    // Only the exact text "1" counts as success; any other result fails at once
                    // without the retry counter.
                    if (!"1".equals(resp.getStringOrEmpty("result"))) {
                        Log.e("VideoUploader", "loadData get a failed result " + resp);
                        markFailed(); // 1 is returned on success
                    } else {
                        // A missing file_key gives 0, so uploadParts' first check then marks the
                        // task FAILED.
                        mFileKey = resp.getLongOrZero("file_key");
                        mPartSize = resp.getInt("part_size");

                        uploadParts();
                    }

                }
            };

            Consumer<Throwable> onError = new Consumer<Throwable>() {
                @Override
                public void accept(Throwable throwable) throws Exception {
                    Log.e("VideoUploader", "accept: prePublishPost failed ", throwable);
                    // Network errors here use up one of the retries, and resumePublish then
                    // requests the key again.
                    retryOrFail();
                }
            };

            // Needs mFileSize and mCRC32 from the CRC step.
            JoyoApp.getApiService().prepublish(mFileSize, mCRC32)
                    .doOnNext(onSuccess)
                    .doOnError(onError)
                    .subscribe();
        }


   // Step 3 Upload the file part by part, continuing from the current part.

        private void uploadParts() {
            Log.d("VideoUploader", "startUpload() called");
            // The task is marked FAILED with its cursor untouched.
            if (mFileKey == 0 || mFileSize == 0 || mPartSize == 0) {
                Log.e("VideoUploader", "startUpload: wrong state mFileKey=" + mFileKey
                        + " mFileSize=" + mFileSize
                        + " mPartSize=" + mPartSize);
                markFailed();
                return;
            }

            // Returns with no state change or notification, so the task keeps whatever state it
            // had.
            if (TextUtils.isEmpty(filePath)) {
                Log.e("VideoUploader", "startUpload: there is no video file " + filePath);
                return;
            }

            final File file = new File(filePath);
            if (!file.isFile()) {
                Log.e("VideoUploader", "startUpload: there is no video file " + filePath);
                VideoUploader.getInstance().removeTask(this); // the video file is gone, drop the task
                return;
            }

            // For example, index 4 with 4 parts goes straight to publish.
            if (allPartsUploaded()) {
                Log.e("VideoUploader", "startUpload: all parts has been uploaded go to publish.");
                publish();
                return;
            }


            // Saved before sending, so a restart sends this part index again instead of skipping
            // it.
            state = State.UPLOADING;
            VideoUploader.getInstance().saveTasks();

            // For a 10 000 000-byte file with parts of 3 000 000 at index 3, begin is 9 000 000,
            // and since 12 000 000 exceeds the size, the last part is cut to 1 000 000.
            int begin = mPartSize * mCurrentUploadPartIdx;
            int partSize = mPartSize;
            if (begin + mPartSize > mFileSize) {
                partSize = mFileSize - begin;
            }


            Log.d("VideoUploader", "startUpload() mCurrentUploadPartIdx=" + mCurrentUploadPartIdx
                    + " begin=" + begin
                    + " partSize=" + partSize
                    + " fileSize=" + mFileSize);


            // The same key, offset, length, size and index are sent as a JSON string next to the
            // part.
            JsonObject params = new JsonObject();
            params.put("mFileKey", mFileKey);
            params.put("begin", begin);
            params.put("partSize", partSize);
            params.put("mFileSize", mFileSize);
            params.put("part", mCurrentUploadPartIdx);

            MultipartBody.Part part = FileParts.create(
                    "__part_file",
                    file, begin, partSize, new com.velbeno.retrofit.multipart.ProgressListener() {
                        @Override
                        public boolean onProgress(int current, int total, Object extra) {
                            Tools.logWarnIfDebug("VideoUploader", "onProgress current=" + current + " total=" + total
                                    + " thread id=" + Thread.currentThread().getId() + " " + extra);
                            // The percentage within this part goes to updateProgress, which places
                            // it in the 18–98 band.
                            updateProgress(current * 100 / total);
                            return false;
                        }
                    },
                    FileParts.NO_EXTRA);

            // Each confirmed part calls uploadParts again from the reply handler, so parts go
            // strictly one after another in index order.
            JoyoApp.getApiService().partUploadVideo(mFileKey, mCurrentUploadPartIdx,
                    params.toJsonString(),
                    part)
                    .doOnNext(new Consumer<JsonObject>() {
                        @Override
                        public void accept(@NonNull JsonObject resp) throws Exception {
                            String result = String.valueOf((Object) resp.get("result"));
                            Tools.logWarn("VideoUploader", "video upload over resp = " + resp);

                            if ("1".equals(result)) {
                                // If this was the last part, the new index is saved before
                                // publish; otherwise the next uploadParts call saves it.
                                mCurrentUploadPartIdx++;
                                if (allPartsUploaded()) {
                                    VideoUploader.getInstance().saveTasks();
                                    publish();
                                } else {
                                    Log.d("VideoUploader", "start next part mCurrentUploadPartIdx=" + mCurrentUploadPartIdx);
                                    uploadParts();
                                }
                            } else {
                                Log.e("VideoUploader", "upload file key is invalid retry prepublish error " + result);
                                // Clearing the key and cursor sends the retry back to prePublish,
                                // and parts restart at index 0; the size and CRC32 are kept.
                                resetUploadState();
                                retryOrFail();
                            }
                        }
                    })
                    .doOnError(new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            Log.e("VideoUploader", "upload error : " + filePath, throwable);
                            // Transport errors keep the cursor, so a retry sends the same part
                            // index again.
                            retryOrFail();
                        }
                    })
                    .subscribe();
        }


    //Step 4: Publish video
        private void publish() {
            Log.d("VideoUploader", "publish() mCurrentUploadPartIdx=" + mCurrentUploadPartIdx);

            SnsItem facebook = SnsManager.getInstance().getItem(SnsManager.SnsType.Facebook);
            SnsItem twitter = SnsManager.getInstance().getItem(SnsManager.SnsType.Twitter);
            // A missing cover is only logged; the publish request is still sent with that file.
            File thumbnailFile = new File(thumbnail);
            if (!thumbnailFile.isFile()) {
                Log.e("VideoUploader", "publish: there is no cover file for video " + thumbnailFile);
            }



            MultipartBody.Part part = FileParts.create("__cover", thumbnailFile, null);

            // The two sharing items' tokens and secret are passed as they are; a missing key or
            // part size here only shows up in the server's reply.
            JoyoApp.getApiService().publish(mFileKey, title, musicId, buildParams(), 0L,
                    facebook.getToken(), twitter.getToken(), twitter.getTokenSecret(),
                    part)
                    .doOnNext(new Consumer<JsonObject>() {
                        @Override
                        public void accept(JsonObject resp) throws Exception {
                            // Read here as a number, not as text: 1 means success, 11 leads to the
                            // whole-file fallback, and anything else resets the cursor and
                            // retries.
                            long result = resp.getLongOrZero("result");
                            Tools.logWarn("VideoUploader", "video publish over resp = " + resp);
                            if (1L == result) {
                                videoId =  resp.getLongOrZero("video_id");
                                state = State.SUCCESS;
                                VideoUploader.getInstance().saveTasks();
                                VideoUploader.getInstance().notifyUploadFinished(Task.this, resp);
                            } else if (11L == result) {
                                Log.e("VideoUploader", "publish failed crc32 is wrong, old upload method retry");
                                long fileKey = mFileKey;
                                resetUploadState();
                                // markFailed runs before startUpload so the state is FAILED and
                                // not UPLOADING, because startUpload returns at once when it
                                // finds UPLOADING. The file key is copied first because
                                // resetUploadState zeroes it.
                                markFailed();
                                // fall back to uploading the whole file at once
                                VideoUploader.getInstance().startUpload(Task.this, fileKey);
                            } else {
                                // Within the retry limit, resumePublish finds a CRC but no key and
                                // starts again from prepublish.
                                Log.e("VideoUploader", "publish failed retry prepublish result=" + result);
                                resetUploadState();
                                retryOrFail();
                            }
                            // Reported once per reply: true only for result 1, false for 11 and
                            // every other code.
                            EventReporter.getInstance().reportPostVideoStatus(1L == result);
                        }
                    })
                    .doOnError(new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            Log.e("VideoUploader", "accept: publish failed", throwable);
                            // The key and cursor are kept, so resumePublish finds all parts sent
                            // and calls publish again.
                            retryOrFail();
                            EventReporter.getInstance().reportPostVideoStatus(false);
                        }
                    })
                    .subscribe();
        }



        //Reset upload data after some error occurs (fail, retry upload from scratch)
        private void resetUploadState() {
            // The file size and CRC32 are kept, so resuming skips the file read and goes to
            // prepublish.
            mCurrentUploadPartIdx = 0;
            mFileKey = 0;
            mPartSize = 0;
        }


        //If failed, try again.
        private void retryOrFail() {
            // The counter covers failures across all steps of a task. Failures 1 to 3 resume; the
            // 4th clears it and marks the task FAILED.
            Log.d("VideoUploader", "failedAndRetryIfCould() mFailedTimes=" + mFailedTimes);
            mFailedTimes++;
            if (mFailedTimes <= 3) {
                resumePublish();
            } else {
                mFailedTimes = 0;
                markFailed();
            }
        }


        private boolean allPartsUploaded() {
            // For 10 000 000 bytes with parts of 3 000 000: index 4 gives 12 000 000 ≥ size, so
            // true; index 3 gives 9 000 000, so false.
            return mFileSize > 0 && mPartSize > 0 && mCurrentUploadPartIdx * mPartSize >= mFileSize;
        }

        private boolean hasCrc32() {
            // Both values are needed; a task with a CRC32 but no size is treated as lacking a CRC.
            return mFileSize > 0 && mCRC32 != 0;
        }
    }


    /**
     * doInBackground runs on a worker thread and onPostExecute on the main thread; the task is
     * stored in a field during the background step and read again when the result arrives.
     */
    private static class CrcComputeTask extends AsyncTask<Task, Integer, long[]> {

        private Task task;

        @Override
        protected long[] doInBackground(Task... task) {
            return computeFileInfo(task);
        }

        @Override
        protected void onPostExecute(long[] result) {
            onFileInfoReady(result);
        }

        /**
         * @return fileSize and crc32, both 0 if the file does not exist
         */

        protected long[] computeFileInfo(Task... task) {
            // Only the first argument is used.
            this.task = task[0];

            long[] result = null;
            File file = new File(this.task.filePath);
            if (!file.exists()) {
                Log.e("VideoUploader", "doInBackground: cant find file " + this.task.filePath);

                // A missing file gives {0, 0}, which onFileInfoReady treats as failure.
                result = new long[]{ 0, 0};
            } else {
                long fileSize = file.length();
                long crc32 = FileUtils.computeCrc32(this.task.filePath);
                result = new long[] {fileSize, crc32};
            }


            return result;
        }

        protected void onFileInfoReady(long[] result) {
            Log.d("VideoUploader", "crc32 result = [" + Arrays.toString(result) + "]");

            // The length is narrowed to int when it is stored.
            task.mFileSize = (int) result[0];
            task.mCRC32 = result[1];

            // On failure, listeners first receive the FAILED state, then the task is removed and
            // its files deleted; a file whose CRC32 is exactly 0 also takes this path.
            if (task.mCRC32 == 0 || task.mFileSize == 0) {
                Log.e("VideoUploader", "onPostExecute: get crc32 failed " + task);
                task.markFailed();
                VideoUploader.getInstance().removeTask(task);   // File read error, it may be that the file does not exist
            } else {
                // The CRC32 is already stored, so the end of its 15-17 band is set directly.
                task.mProgress = 17;
                VideoUploader.getInstance().notifyProgress(task);
                // Continues with saving and prePublish on the main thread.
                VideoUploader.getInstance().onCrc32Computed(task);
            }
        }
    }

}
