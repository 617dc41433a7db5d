/*
 * Shares a video to chat and social apps, either as a link built from the video and author ids or,
 * for the two video targets, as a downloaded file re-encoded with a watermark and an @name overlay
 * before a send intent is fired. Link shares check the ids and whether the target app is
 * installed, build the URL with buildShareUrl, then open an SDK dialog or start an intent,
 * reporting the start and any early failure through EventReporter. Video shares show a progress
 * dialog and run ShareVideoTask, whose doInBackground fetches the file and prepares both overlay
 * images, and whose onPostExecute exports the file and then launches createShareIntent. The name
 * image's pixel width is kept in the static sWaterMarkNameWidth between generateNameImage and
 * createExportTask, so the image must be generated before the export is built.
 */
package sg.zennetra.share;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.facebook.FacebookException;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.share.widget.MessageDialog;
import com.facebook.share.widget.ShareDialog;
import com.facebook.share.model.ShareLinkContent;
import com.kwai.video.editorsdk2.EditorSdk2InternalErrorException;
import com.kwai.video.editorsdk2.EditorSdk2Utils;
import com.kwai.video.editorsdk2.ExportTask;
import com.kwai.video.editorsdk2.PreviewPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.List;

import joyo.musicvideo.showcommunity.R;

import sg.zennetra.AppConstants;
import sg.zennetra.JoyoApp;
import sg.zennetra.util.Analytics;
import sg.zennetra.util.EventReporter;
import sg.zennetra.util.FileUtils;
import sg.zennetra.util.Tools;

/**
 * Every member of the outer class is static; the nested ShareVideoTask is the only part that holds
 * per-share state.
 */
public class ShareManager {

    private static final String TAG = "ShareManager";
    /**
     * Created once when the class loads and shared by every Facebook dialog, so the callback
     * registered in shareToFacebook only hears results that the hosting activity forwards through
     * onActivityResult.
     */
    private static final CallbackManager callbackManager = CallbackManager.Factory.create();

    /**
     * Hosting activities pass their results here. shareToFacebook registers its callback on this
     * same callbackManager with request code 1000.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Fills AppConstants.shareUrlFormat with videoId, authorId, the short source tag, the app
     * version name and JoyoApp.userId, in that order, so the format's specifiers must consume the
     * arguments in exactly that order. The source tags passed in this class are fb, fbm, ln, tw
     * and wa.
     */
    private static String buildShareUrl(String source, long videoId, long authorId) {
        return String.format(AppConstants.shareUrlFormat
                , videoId, authorId, source, AppConstants.versionName, JoyoApp.userId);
    }

    /**
     * Opens the SDK share dialog for the video's link and returns true once the dialog is shown.
     * It returns false on a zero id, when ShareDialog.canShow rejects link content, or on any
     * exception.
     */
    public static boolean shareToFacebook(Context context, long videoId, long authorId) {
        EventReporter.getInstance().reportVideoShare("facebook");
        // Zero ids are rejected before any URL is built; negative ids are not checked.
        if (videoId == 0 || authorId == 0) {
            Log.e(TAG, "shareToFacebook() wrong arg"
                    + " context = [" + context + "], videoId = [" + videoId
                    + "], userId = [" + authorId + "]");
            EventReporter.getInstance().reportVideoShareFail("facebook");
            return false;
        }
        try {
            if (ShareDialog.canShow(ShareLinkContent.class)) {
                String url = buildShareUrl("fb", videoId, authorId);
                ShareLinkContent content = new ShareLinkContent.Builder().
                        setContentUrl(Uri.parse(url)).
                        build();
                // A Context that is not an Activity throws ClassCastException on this cast, which
                // lands in the catch below and makes the method return false.
                ShareDialog dialog = new ShareDialog((Activity) context);
                // These callbacks run later, only after the activity's result passes through
                // onActivityResult, and each reports the final outcome under the facebook tag.
                dialog.registerCallback(callbackManager, new FacebookCallback<com.facebook.share.Sharer.Result>() {
                    @Override
                    public void onSuccess(com.facebook.share.Sharer.Result shareResult) {
                        Tools.logWarn("xxx", "share to fb success");
                        EventReporter.getInstance().reportVideoShareSuccess("facebook");
                    }

                    @Override
                    public void onCancel() {
                        Tools.logWarn("xxx", "share to fb onCancel");
                        EventReporter.getInstance().reportVideoShareCancel("facebook");
                    }

                    @Override
                    public void onError(FacebookException e) {
                        Tools.logWarn("xxx", "share to fb onError");
                        EventReporter.getInstance().reportVideoShareFail("facebook");
                    }
                }, 1000);
                dialog.show(content);
                Analytics.trackShare();
                EventReporter.getInstance().reportVideoShareSuccess("facebook");
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Sends the link through the Messenger message dialog; it returns true as soon as show() has
     * been called, not when a message is actually sent.
     */
    public static boolean shareToMessenger(Context context, long videoId, long authorId) {
        EventReporter.getInstance().reportVideoShare("messager");
        if (videoId == 0 || authorId == 0) {
            Log.e(TAG, "shareToMessager() wrong arg"
                    + " context = [" + context + "], videoId = [" + videoId
                    + "], userId = [" + authorId + "]");
            EventReporter.getInstance().reportVideoShareFail("messager");
            return false;
        }
        // The not-installed toast is built from the application instance rather than the passed
        // context.
        if (!Tools.isPackageInstalled("com." + "facebook.orca")) {
            Toast.makeText(JoyoApp.getInstance(), R.string.KS_MESSENGER_NOT_INSTALLED_TIP, Toast.LENGTH_SHORT).show();
            EventReporter.getInstance().reportVideoShareFail("messager");
            return false;
        }

        try {
            String url = buildShareUrl("fbm", videoId, authorId);
            ShareLinkContent.Builder builder = new ShareLinkContent.Builder();
            ShareLinkContent content = builder.
                    setContentUrl(Uri.parse(url)).
                    build();

            // As in shareToFacebook, context must be an Activity or the share returns false.
            MessageDialog sendDialog = new MessageDialog((Activity) context);
            sendDialog.show(content);
            Analytics.trackShare();
            EventReporter.getInstance().reportVideoShareSuccess("messager");
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Hands the link to the Line app with an explicit package, so no chooser is shown; the app
     * must be installed.
     */
    public static boolean shareToLine(Context context, long videoId, long authorId) {
        EventReporter.getInstance().reportVideoShare("line");
        if (videoId == 0 || authorId == 0) {
            Log.e(TAG, "shareToLine() wrong arg"
                    + " context = [" + context + "], videoId = [" + videoId
                    + "], userId = [" + authorId + "]");
            EventReporter.getInstance().reportVideoShareFail("line");
            return false;
        }
        if (!Tools.isPackageInstalled("jp.naver.line.android")) {
            Toast.makeText(JoyoApp.getInstance(), R.string.KS_SHARE_NOTINSTALL_LINE, Toast.LENGTH_SHORT).show();
            EventReporter.getInstance().reportVideoShareFail("line");
            return false;
        }

        try {
            String url = buildShareUrl("ln", videoId, authorId);
            // Intent.setType clears the data URI passed to this constructor, so the link reaches
            // the app only through EXTRA_TEXT.
            Intent intent = new Intent(Intent.ACTION_SEND, Uri.parse(url));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setPackage("jp.naver.line.android");
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_SUBJECT, "JoYo");
            intent.putExtra(Intent.EXTRA_TEXT, url);
            intent.putExtras(new Bundle());
            context.startActivity(intent);
            Analytics.trackShare();
            EventReporter.getInstance().reportVideoShareSuccess("line");
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Posts a localized title line followed by the link, attaching the cached thumbnail as an
     * image when Fresco already holds it on disk; otherwise the post carries text only.
     */
    public static boolean shareToTwitter(Context context, String videoUrl, String thumbUrl, long videoId, long authorId) {
        EventReporter.getInstance().reportVideoShare("tw");
        if (videoId == 0 || authorId == 0) {
            Log.e(TAG, "shareToTwitter() wrong arg"
                    + " context = [" + context + "], videoId = [" + videoId
                    + "], userId = [" + authorId + "]");
            EventReporter.getInstance().reportVideoShareFail("tw");
            return false;
        }
        if (!Tools.isPackageInstalled("com.twitter.android")) {
            Toast.makeText(JoyoApp.getInstance(), R.string.KS_TWITTER_NOT_INSTALLED_TIP, Toast.LENGTH_SHORT).show();
            EventReporter.getInstance().reportVideoShareFail("tw");
            return false;
        }


        try {
            // The title depends on whether authorId equals the current JoyoApp.userId.
            String description = (authorId == JoyoApp.userId) ?
                    JoyoApp.getInstance().getString(R.string.KS_SHARE_SELF_TITLE) :
                    JoyoApp.getInstance().getString(R.string.KS_SHARE_OTHER_TITLE);

            String url = buildShareUrl("tw", videoId, authorId);
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_TEXT, description + "\n" + url);
            // getCachedFile returns null when the thumbnail is not in the disk cache, which skips
            // the attachment.
            File file = getCachedFile(thumbUrl);
            if (file != null && file.exists()) {
                // Copies the cache entry into the external cache directory with .cnt replaced by
                // .jpg, for example abc.cnt becomes abc.jpg, so the attached file carries an image
                // extension and is then exposed through getUriForFile.
                File tmp = new File(context.getExternalCacheDir(), file.getName().replace(".cnt", ".jpg"));
                FileUtils.copyFile(file, tmp);
                Tools.logWarn(TAG, url + "-->" + thumbUrl + "-->" + tmp.getAbsolutePath());
                if (tmp != null && tmp.exists()) intent.putExtra(Intent.EXTRA_STREAM, getUriForFile(tmp));
            }
            intent.setType("image/*");
            // Loop through all your resolved activities. to get package name
            List<ResolveInfo> resInfos = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            // Pins the first resolved activity whose package starts with com.twitter.android; if
            // none matches, the intent keeps no explicit component and the system resolves it.
            for (ResolveInfo resInfo : resInfos) {
                if (resInfo.activityInfo.packageName.startsWith("com.twitter.android")) {
                    intent.setClassName(resInfo.activityInfo.packageName, resInfo.activityInfo.name);
                    break;
                }
            }
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The launcher category is added after the query, so it played no part in choosing the
            // component above.
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            context.startActivity(intent);
            Analytics.trackShare();
            EventReporter.getInstance().reportVideoShareSuccess("tw");
            return true;
        } catch (Exception e) {
            Tools.logWarn(TAG, "shareToTwitter exception:" + e.getMessage());
        }
        return false;
    }

    /**
     * Looks up the main disk cache of Fresco's image pipeline with a SimpleCacheKey built from the
     * raw URL and returns the backing file, or null when there is no entry. The cast assumes the
     * cache returns file-backed resources.
     */
    public static File getCachedFile(String url) {
        com.facebook.binaryresource.FileBinaryResource resource = (com.facebook.binaryresource.FileBinaryResource) Fresco.getImagePipelineFactory().getMainFileCache().getResource(new com.facebook.cache.common.SimpleCacheKey(url));
        return resource == null ? null : resource.getFile();
    }

    /**
     * Opens WhatsApp through its send deep link with the share URL as the prefilled text.
     */
    public static boolean shareToWhatsApp(Context context, long videoId, long authorId) {
        EventReporter.getInstance().reportVideoShare("whatsapp");
        if (videoId == 0 || authorId == 0) {
            Log.e(TAG, "shareToWhatspp() wrong arg"
                    + " context = [" + context + "], videoId = [" + videoId
                    + "], userId = [" + authorId + "]");
            EventReporter.getInstance().reportVideoShareFail("whatsapp");
            return false;
        }
        if (!Tools.isPackageInstalled("com.whatsapp")) {
            Toast.makeText(JoyoApp.getInstance(), R.string.KS_SHARE_NOTINSTALL_WHATSAPP, Toast.LENGTH_SHORT).show();
            EventReporter.getInstance().reportVideoShareFail("whatsapp");
            return false;
        }

        try {
            String url = buildShareUrl("wa", videoId, authorId);

            // URL-encoding the link keeps it a single text parameter: for example, ':' becomes %3A
            // and '&' becomes %26, so the link's own query cannot split the deep link.
            String info = String.format("whatsapp://send?text=%s", URLEncoder.encode(url, "UTF-8"));
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(info));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            Analytics.trackShare();
            EventReporter.getInstance().reportVideoShareSuccess("whatsapp");
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static boolean shareToInstagram(Context context, String videoUrl, String author, int duration, long authorId){
        Log.d(TAG, "sharetoInstagram() called with: context = [" + context + "], videoUrl = [" + videoUrl + "], author = [" + author + "], duration = [" + duration + "]");
        EventReporter.getInstance().reportVideoShare("instagram");
        if (TextUtils.isEmpty(videoUrl)) {
            Log.e(TAG, "sharetoInstagram: videoUrl is emtpy");
            EventReporter.getInstance().reportVideoShareFail("instagram");
            return false;
        }
        if (!Tools.isPackageInstalled("com.instagram.android")) {
            Toast.makeText(JoyoApp.getInstance(), R.string.KS_SHARE_NOTINSTALL_INS, Toast.LENGTH_SHORT).show();
            EventReporter.getInstance().reportVideoShareFail("instagram");
            return false;
        }
        if (TextUtils.isEmpty(videoUrl)) {
            Log.e(TAG, "sharetoInstagram: videoUrl is emtpy");
            return false;
        }
        // The bar runs from 0 to 100: the download fills the first half and the export the second.
        // Back cancels the share, while touches outside the dialog are ignored.
        ProgressDialog pd = new ProgressDialog(context);
        pd.setIndeterminate(false);
        pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        pd.setMax(100);
        pd.setMessage(context.getResources().getString(R.string.KS_SAVEING));
        pd.setCancelable(true);
        pd.setCanceledOnTouchOutside(false);
        // Passes the author name for the overlay, a 960 by 960 export size, the instagram target
        // used by createShareIntent, exportVideo true and an empty share text.
        final ShareVideoTask task = new ShareVideoTask(context, pd, author, 960, 960, duration, "instagram", true, authorId, "");
        // Cancelling the dialog stops the download and any export through cancelTask.
        pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                task.cancelTask();
            }
        });
        pd.show();
        // The task's parameters are the source URL followed by a fresh timestamped destination
        // path from getExportPath.
        task.execute(videoUrl, getExportPath(context));
        return true;
    }

    /**
     * Same flow as shareToInstagram, but it exports at 960 by 540 and forwards shareText into the
     * YouTube intent's subject.
     */
    public static boolean shareToYoutube(Context context, String videoUrl, String shareText, String author, int duration, long authorId) {
        Log.d(TAG, "shareToYoutube() called with: context = [" + context + "], videoUrl = [" + videoUrl + "], author = [" + author + "], duration = [" + duration + "]");
        EventReporter.getInstance().reportVideoShare("yt");
        if (TextUtils.isEmpty(videoUrl)) {
            Log.e(TAG, "shareToYoutube: videoUrl is emtpy");
            EventReporter.getInstance().reportVideoShareFail("yt");
            return false;
        }
        if (!Tools.isPackageInstalled("com.google.android.youtube")) {
            Toast.makeText(JoyoApp.getInstance(), R.string.KS_SHARE_NOTINSTALL_YT, Toast.LENGTH_SHORT).show();
            EventReporter.getInstance().reportVideoShareFail("yt");
            return false;
        }
        if (TextUtils.isEmpty(videoUrl)) {
            Log.e(TAG, "shareToYoutube: videoUrl is emtpy");
            return false;
        }
        ProgressDialog pd = new ProgressDialog(context);
        pd.setIndeterminate(false);
        pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        pd.setMax(100);
        pd.setMessage(context.getResources().getString(R.string.KS_SAVEING));
        pd.setCancelable(true);
        pd.setCanceledOnTouchOutside(false);
        // The yt target selects buildYoutubeIntent in createShareIntent.
        final ShareVideoTask task = new ShareVideoTask(context, pd, author, 960, 540, duration, "yt", true, authorId, shareText);
        pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                task.cancelTask();
            }
        });
        pd.show();
        task.execute(videoUrl, getExportPath(context));
        return true;
    }


    /**
     * Runs one video share. doInBackground fetches the file and writes the overlay images on a
     * worker thread; onProgressUpdate and onPostExecute run on the main thread, where the latter
     * builds the export and, when it finishes, fires the share intent. With exportVideo set, the
     * download drives the dialog from 0 to 50 and the export from 50 to 100.
     */
    private static class ShareVideoTask extends AsyncTask<String, Integer, String> {

        private Context context;
        private ProgressDialog progressDialog;
        private String userName;
        private int videoWidth, videoHeight;
        /**
         * Passed together with 0 to EditorSdk2Utils.a for both overlay entries in
         * createExportTask.
         */
        private double maxPercent = 100;
        private String shareTarget;
        private boolean exportVideo;
        /**
         * Stays null until onPostExecute creates it; cancelTask reads it.
         */
        private ExportTask exportTask;

        private long userId;
        private String shareText;

        /**
         * videoWidth and videoHeight set the export size and also drive where both overlays are
         * placed.
         */
        public ShareVideoTask(Context context, ProgressDialog progressDialog, String userName,
                              int videoWidth, int videoHeight, int duration, String shareTarget, boolean exportVideo
                              , long userId, String shareText) {
            this.context = context;
            this.progressDialog = progressDialog;
            this.userName = userName;
            this.videoWidth = videoWidth;
            this.videoHeight = videoHeight;
            this.shareTarget = shareTarget;
            this.exportVideo = exportVideo;
            this.userId = userId;
            this.shareText = shareText;
        }

        /**
         * Deletes any previous copy and writes the bundled watermark.png asset to getWatermarkPath
         * on every run.
         */
        private void prepareWatermark() {
            File waterMarkFile = new File(getWatermarkPath());
            if (waterMarkFile.isFile()) {
                waterMarkFile.delete();
            }
            Log.d(TAG, "prepareWaterMark() copy file to " + getWatermarkPath());
            Tools.copyAssetsToFile(JoyoApp.getInstance(), "watermark.png", getWatermarkPath());
        }

        /**
         * Both prepareWatermark and createExportTask resolve the watermark through this method, so
         * they always agree on the file.
         */
        private String getWatermarkPath() {
            return context.getCacheDir() + File.separator + "/watermaker.png";
        }

        /**
         * sUrl[0] is the source, either a file: path or an HTTP URL, and sUrl[1] is the
         * destination path. It returns the destination path on success and null on a non-200
         * response, when the file cannot be created, on cancel, or on any exception; onPostExecute
         * treats null as failure.
         */
        @Override
        protected String doInBackground(String... sUrl) {
            String ret = sUrl[1];
            InputStream input = null;
            OutputStream output = null;
            HttpURLConnection connection = null;
            // Both overlay images are prepared before the download; an empty userName skips the
            // name image, leaving whatever file and width a previous generation produced.
            prepareWatermark();
            if (!TextUtils.isEmpty(userName)) {
                generateNameImage(context, userName);
            }
            Log.d(TAG, "doInBackground() called with: sUrl = [" + Arrays.toString(sUrl) + "]");
            try {
                String downloadUrl = sUrl[0];
                if (downloadUrl.startsWith("file:")) {
                    Log.d(TAG, "doInBackground: just need copy a file downurl="+downloadUrl);
                    File src = new File(downloadUrl.replace("file://", ""));
                    FileUtils.copyFile(src, new File(ret));
                    publishProgress(100);
                    return ret;
                }
                URL url = new URL(downloadUrl);
                connection = (HttpURLConnection) url.openConnection();
                // Five seconds to connect and ten seconds per blocking read.
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(10000);
                connection.connect();

                // expect HTTP 200 OK, so we don't mistakenly save error report
                // instead of the file
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    Log.e(TAG, "doInBackground: response code =" + connection.getResponseCode());
                    return null;
                }

                // this will be useful to display download percentage
                // might be -1: server did not report the length
                int fileLength = connection.getContentLength();
                // An unknown length becomes Integer.MAX_VALUE so the percentage formula still
                // works. The bar then barely moves: after 1048576 bytes, 104857600 / 2147483647
                // gives 0.
                if (fileLength == -1) {
                    Log.d(TAG, "doInBackground() cant get file length");
                    fileLength = Integer.MAX_VALUE;
                }

                Log.d(TAG, "doInBackground() start downloading fileLength=" + fileLength);
                // download the file
                input = connection.getInputStream();
                File targetFile = new File(sUrl[1]);
                // Reuses an existing file or creates a new one; FileOutputStream then truncates
                // any old content.
                if (targetFile.exists() || targetFile.createNewFile()) {
                    output = new FileOutputStream(sUrl[1]);
                } else {
                    return null;
                }

                byte data[] = new byte[4096];
                long total = 0;
                int count;
                // Reads in 4096-byte chunks and checks for cancellation once per chunk, so a
                // cancel takes effect at the next chunk boundary.
                while ((count = input.read(data)) != -1) {
                    // allow canceling with back button
                    if (isCancelled()) {
                        input.close();
                        return null;
                    }
                    total += count;
                    // publishing the progress....
                    if (fileLength > 0) // only if total length is known
                        publishProgress((int) (total * 100 / fileLength));
                    output.write(data, 0, count);
                }
            } catch (Exception e) {
                Log.e(TAG, "doInBackground: ", e);
                ret = null;
            } finally {
                try {
                    if (output != null)
                        output.close();
                    if (input != null)
                        input.close();
                } catch (IOException ignored) {
                    Log.e(TAG, "doInBackground: ", ignored);
                }

                if (connection != null)
                    connection.disconnect();
            }
            return ret;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            Tools.logWarnIfDebug(TAG, "onProgressUpdate() called with: values = [" + progress[0] / 2 + "]");

            if (exportVideo) {
                progressDialog.setProgress(progress[0] / 2);
            } else {
                progressDialog.setProgress(progress[0]);
            }
        }

        @Override
        protected void onPostExecute(final String result) {
            Log.d(TAG, "onPostExecute() called with: result = [" + result + "]");
            if (TextUtils.isEmpty(result)) {
                progressDialog.dismiss();
                Toast toast = Toast.makeText(context, R.string.KS_UNSUCCESSFUL, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            } else {
                final String exportPath = result + "_export.mp4";
                Log.d(TAG, "onPostExecute() exportVideo = [" + exportPath + "]");
                if (exportVideo) {
                    exportTask = createExportTask(result, exportPath,
                            videoWidth, videoHeight);
                    // createExportTask returns null on any setup failure; this shows the same
                    // failure toast without reporting to EventReporter.
                    if (exportTask == null) {
                        progressDialog.dismiss();
                        Toast.makeText(context, R.string.KS_UNSUCCESSFUL, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    exportTask.a(new com.kwai.video.editorsdk2.a_2() {
                        @Override
                        public void a(ExportTask task, com.kwai.video.editorsdk2.a.a.a_2.q[] exportStatus) {
                            try {
                                Log.d(TAG, "share video export onFinished: " + exportPath);
                                if (progressDialog != null && progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                }
                                Intent intent = createShareIntent(shareTarget, exportPath, shareText, userId);
                                context.startActivity(intent);
                                Analytics.trackShare();
                                EventReporter.getInstance().reportVideoShareSuccess(shareTarget);
                                if (task != null) {
                                    task.c();
                                }
                            } catch (Exception e) {
                                Log.e(TAG, "onFinished: ", e);
                                EventReporter.getInstance().reportVideoShareFail(shareTarget);
                            }

                        }

                        @Override
                        public void a(ExportTask task, double v) {
                            // Maps v into the second half of the bar: with v of 0.4 the dialog
                            // shows (int) 20.0 + 50 = 70.
                            progressDialog.setProgress((int) (v * 50) + 50);
                        }

                        @Override
                        public void a(ExportTask task) {
                            Log.e(TAG, "onError: export share instagram video failed");
                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                            if (task != null) {
                                task.c();
                            }
                        }

                        @Override
                        public void b(ExportTask task) {
                            Log.d(TAG, "onCancelled: " + exportPath);
                            if (task != null) {
                                task.c();
                            }
                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                        }
                    });
                    exportTask.a();

                } else {
                    // Without an export, the downloaded file itself is shared.
                    if (progressDialog.isShowing())
                        progressDialog.dismiss();
                    Intent intent = createShareIntent(shareTarget, result, shareText, userId);
                    context.startActivity(intent);
                }
            }

        }

        /**
         * Percentage of the width at which the watermark entry is placed, leaving the logo width
         * and right margin. For 960: (960 - 24 - 113) / 960 * 100 = 85.73.
         */
        public float computeOffsetPercentX(int offset) {
            int WATER_MARK_W = 113; //logo watermark width
            int PADDING = 24; //marginRight
            return (float) (offset - PADDING - WATER_MARK_W) / offset * 100;
        }

        /**
         * Same idea for the vertical position: 960 gives (960 - 50 - 45) / 960 * 100 = 90.10, and
         * 540 gives 445 / 540 * 100 = 82.41.
         */
        public float computeOffsetPercentY(int offset) {
            int WATER_MARK_R = 45; //logo watermark height/2
            int PADDING = 50; //marginBottom
            return (float) (offset - PADDING - WATER_MARK_R) / offset * 100;
        }

        /**
         * Ignores offset and returns the same value for every height, so the name's vertical
         * percentage is identical for both export sizes.
         */
        public float computeFixedPercent(int offset) {
            return 95.260414F;
        }

        /**
         * Builds the export project on a PreviewPlayer: the downloaded file as the only asset,
         * plus the watermark and name images as two entries placed by percentage. It returns null
         * if any step throws, and otherwise the new ExportTask, which is also null if its
         * constructor threw IOException.
         */
        private ExportTask createExportTask(String videoFile, String exportFile, int videoW, int videoH) {
            Log.d(TAG, "exportingVideo() videoFile = [" + videoFile + "], exportFile = [" + exportFile + "], videoW = [" + videoW + "], videoH = [" + videoH + "] watermark=" + getWatermarkPath());
            ExportTask ret = null;
            com.kwai.video.editorsdk2.a.a.a_2.v videoAsset;
            com.kwai.video.editorsdk2.a.a.a_2.r video1, video2;
            com.kwai.video.editorsdk2.a.a.a_2.x payloadData;
            // Every return path after this line calls f() on the player, including the success
            // path; any new exit should keep that.
            PreviewPlayer previewPlayer = new PreviewPlayer(context);
            previewPlayer.a = new com.kwai.video.editorsdk2.a.a.a_2.x();
            payloadData = previewPlayer.a;
            payloadData.s = videoH;
            payloadData.r_2 = videoW;
            payloadData.u = true;
            payloadData.c = new com.kwai.video.editorsdk2.a.a.a_2.v[1];
            videoAsset = new com.kwai.video.editorsdk2.a.a.a_2.v();
            videoAsset.b = EditorSdk2Utils.d();
            videoAsset.c = videoFile;
            videoAsset.g = 0.8;
            payloadData.c[0] = videoAsset;
            // Index 0 receives the entry built from the watermark file and index 1 the entry built
            // from the name image.
            payloadData.d = new com.kwai.video.editorsdk2.a.a.a_2.r[2];
            try {
                video1 = EditorSdk2Utils.a(getWatermarkPath());
            } catch (Exception e) {
                Log.e(TAG, "exportingVideo: ", e);
                previewPlayer.f();
                return null;
            }
            video1.g = EditorSdk2Utils.a(0, maxPercent);
            video1.e.d = computeOffsetPercentX(videoW);
            video1.e.e = computeOffsetPercentY(videoH);
            payloadData.d[0] = video1;

            //name mark
            double xportion = 0;

            try {
                // Reads the file written by generateNameImage in doInBackground.
                video2 = EditorSdk2Utils.a(getNameImageFile(context).toString());
            } catch (Exception e) {
                Log.e(TAG, "exportingVideo sub1: ", e);
                previewPlayer.f();
                return null;
            }

            video2.g = EditorSdk2Utils.a(0, maxPercent);

            int WATER_MARK_W = 37;
            // Uses the width stored by generateNameImage; width / 2 is integer division. For a 960
            // export and a 201-pixel name: (960 - 37 - 100) / 960.0 * 100 = 85.73.
            xportion = (videoW - WATER_MARK_W - sWaterMarkNameWidth / 2) / (double) videoW * 100;
            video2.e.d = xportion;
            Log.d(TAG, "exportingVideo: sWaterMarkNameWidth=" + sWaterMarkNameWidth + " WATER_MARK_W=226 xportion=" + xportion);
            video2.e.e = computeFixedPercent(videoH);
            payloadData.d[1] = video2;
            try {
                previewPlayer.d();
            } catch (Exception e) {
                Log.e(TAG, "onPostExecute: ", e);
                previewPlayer.f();
                return null;
            }
            com.kwai.video.editorsdk2.a.a.a_2.g exportParams = null;
            try {
                // An EditorSdk2InternalErrorException thrown here skips the constructor and
                // returns null. An IOException from the constructor is only logged, so ret stays
                // null and the caller shows the failure toast.
                exportParams = EditorSdk2Utils.b();
                ExportTask exportTask = null;
                try {
                    exportTask = new ExportTask(context, payloadData, exportFile, exportParams);
                } catch (IOException e) {
                    Log.e(TAG, "exportingVideo: ", e);
                }
                ret = exportTask;
            } catch (EditorSdk2InternalErrorException e) {
                Log.e(TAG, "exportingVideo: ", e);
                previewPlayer.f();
                return null;
            }
            previewPlayer.f();
            return ret;
        }

        /**
         * cancel(false) does not interrupt the worker thread; the download loop notices the cancel
         * at its next chunk. AsyncTask then skips onPostExecute, so no export is created, and an
         * export already running gets b() here.
         */
        public void cancelTask() {
            cancel(false);
            if (exportTask != null) {
                exportTask.b();
            }
        }
    }


    /**
     * A single fixed file in internal storage, overwritten on every share and read back by
     * createExportTask.
     */
    private static File getNameImageFile(Context context) {
        File path = context.getFilesDir();
        return new File(path, "share_video_username.png");
    }

    /**
     * Written by generateNameImage and read by createExportTask. It keeps the last generated width
     * until the next generation.
     */
    private static int sWaterMarkNameWidth = 0;

    /**
     * Renders "@" + userName in white at text size 30 with the app typeface, or the default one,
     * into a bitmap sized exactly to the text. It writes the bitmap as PNG and returns false if
     * any step throws.
     */
    private static boolean generateNameImage(Context context, String userName) {
        Log.d(TAG, "generatorNameImage() called with: context = [" + context + "], text = [" + userName + "]");
        boolean ret = true;
        String userNameStr = "@" + userName;
        File imageFile = getNameImageFile(context);
        // Removes the previous image so the new rendering replaces it.
        if (imageFile.exists()) imageFile.delete();
        try {
            FileOutputStream fos = new FileOutputStream(imageFile);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            Typeface typeface = JoyoApp.getTypeface();
            paint.setTypeface(typeface == null ? Typeface.DEFAULT : typeface);
            paint.setTextSize(30);
            paint.setColor(0xffffffff);
            paint.setTextAlign(Paint.Align.LEFT);
            // Drawing at y = -ascent puts the top of the tallest glyphs at the bitmap's top edge.
            // The height adds descent and rounds: an ascent of -28 and a descent of 7 give (int)
            // 35.5 = 35.
            float baseline = -paint.ascent(); // ascent() is negative
            Rect bounds = new Rect();
            paint.getTextBounds(userNameStr, 0, userNameStr.length(), bounds);
            // The bitmap width is the measured text bounds, and createExportTask uses the same
            // value to offset the name horizontally.
            sWaterMarkNameWidth = bounds.width();
            int height = (int) (baseline + paint.descent() + 0.5f);
            Bitmap image = Bitmap.createBitmap(sWaterMarkNameWidth, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(image);
            canvas.drawText(userNameStr, 0, baseline, paint);
            // PNG is lossless, so the quality argument of 70 has no effect.
            image.compress(Bitmap.CompressFormat.PNG, 70, fos);
            fos.flush();
            fos.close();
            Log.d(TAG, "generatorNameImage: write file " + imageFile);
        } catch (Exception e) {
            Log.e(TAG, "generatorNameImage: ", e);
            ret = false;
        }
        return ret;
    }

    /**
     * setType clears the data set just before it, so the video reaches YouTube through
     * EXTRA_STREAM. The title and subject use the self or other strings depending on authorId,
     * with a non-empty shareText placed on its own line ahead of the subject.
     */
    private static Intent buildYoutubeIntent(String path, String shareText, long authorId) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        Uri uri = getUriForPath(path);
        shareIntent.setData(uri);
        shareIntent.setType("video/*");
        shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Lets the receiving app read the content URI that getUriForFile returns on API 23 and
        // later.
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (authorId == JoyoApp.userId){
            shareIntent.putExtra(Intent.EXTRA_TITLE, JoyoApp.getInstance().getString(R.string.KS_SHARE_SELF_TITLE));
            if (!TextUtils.isEmpty(shareText)) {
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, shareText + "\n" + JoyoApp.getInstance().getString(R.string.KS_SHARE_SELF_CONTENT));
            }else {
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, JoyoApp.getInstance().getString(R.string.KS_SHARE_SELF_CONTENT));
            }
        }else {
            shareIntent.putExtra(Intent.EXTRA_TITLE, JoyoApp.getInstance().getString(R.string.KS_SHARE_OTHER_TITLE));
            if (!TextUtils.isEmpty(shareText)) {
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, shareText + "\n" +JoyoApp.getInstance().getString(R.string.KS_SHARE_OTHER_CONTENT));
            }else {
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, JoyoApp.getInstance().getString(R.string.KS_SHARE_OTHER_CONTENT));
            }
        }
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        shareIntent.setPackage("com.google.android.youtube");
        return shareIntent;
    }

    private static Intent buildInstagramIntent(String path, long authorId) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        Uri uri = getUriForPath(path);
        shareIntent.setData(uri);
        shareIntent.setType("video/*");
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        shareIntent.setPackage("com.instagram.android");
        return shareIntent;
    }

    public static Uri getUriForPath(@NonNull String path) {
        return getUriForFile(new File(path));
    }

    /**
     * From API 23 (M) it returns a content URI from FileProvider with this authority, which needs
     * a matching provider whose paths cover the file; older versions get a plain file URI.
     */
    public static Uri getUriForFile(@NonNull File file) {
        Uri ret;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ret = FileProvider.getUriForFile(JoyoApp.getInstance(), "sg.zennetra.fileprovider", file);
        } else {
            ret = Uri.fromFile(file);
        }
        Tools.logWarn(TAG, "uri:" + ret);
        return ret;
    }

    /**
     * Used for any target other than yt or instagram; with no package set, the system picks the
     * receiving app.
     */
    private static Intent buildGenericIntent(String path, long authorId) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        Uri uri = getUriForPath(path);
        shareIntent.setData(uri);
        if (authorId == JoyoApp.userId){
            shareIntent.putExtra(Intent.EXTRA_TITLE, JoyoApp.getInstance().getString(R.string.KS_SHARE_SELF_TITLE));
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, JoyoApp.getInstance().getString(R.string.KS_SHARE_SELF_CONTENT));
        }else {
            shareIntent.putExtra(Intent.EXTRA_TITLE, JoyoApp.getInstance().getString(R.string.KS_SHARE_OTHER_TITLE));
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, JoyoApp.getInstance().getString(R.string.KS_SHARE_OTHER_CONTENT));
        }
        shareIntent.setType("video/*");
        shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        return shareIntent;
    }

    /**
     * ShareVideoTask passes its shareTarget here, so "yt" and "instagram" select the dedicated
     * builders and any other value falls to buildGenericIntent.
     */
    public static Intent createShareIntent(String target, String path, String shareText, long authorId) {
        Intent shareIntent = null;
        switch (target) {
            case "yt":
                shareIntent = buildYoutubeIntent(path, shareText, authorId);
                break;
            case "instagram":
                shareIntent = buildInstagramIntent(path, authorId);
                break;
            default:
                shareIntent = buildGenericIntent(path, authorId);
        }
        Tools.logWarn(TAG, "createShareIntent: " + shareIntent.toString());
        return shareIntent;
    }

    /**
     * Prefers the app's external cache directory and falls back to the public Movies directory,
     * creating it when absent. Each call yields a new name such as share_<millis>.mp4.
     */
    private static String getExportPath(Context context) {
        File cacheDir = context.getExternalCacheDir();
        if (cacheDir == null) {
            cacheDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
            if (cacheDir != null && !cacheDir.exists()) {
                cacheDir.mkdirs();
            }
        }
        return cacheDir.getAbsolutePath() + "/share_" + System.currentTimeMillis() + ".mp4";
    }
}
