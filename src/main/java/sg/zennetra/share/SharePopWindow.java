/*
 * Popup sheet of actions for one video, built from its JSON data. The constructor inflates
 * popup_share and passes it to the overridden setContentView, which binds the ButterKnife fields
 * and a back-key handler; only after that can it pad the root, fill the share row and choose
 * between owner actions (save, remove) and report. Copy builds a share link, remove confirms and
 * then posts a local event, drops the upload task and calls the API, save hands the first logo
 * video URL to DownloadManager, and report sends the chosen reason. Choosing any share button also
 * closes the popup through onShare.
 */
package sg.zennetra.share;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.lib.json.JsonObject;

import io.reactivex.functions.Consumer;

import java.io.File;

import joyo.musicvideo.showcommunity.R;

import org.greenrobot.eventbus.EventBus;

import sg.zennetra.AppConstants;
import sg.zennetra.JoyoApp;
import sg.zennetra.api.VideoUploader;
import sg.zennetra.event.MusicItem;
import sg.zennetra.util.Tools;

public class SharePopWindow extends PopupWindow implements ShareLineView.ShareClickListener{
    /**
     * Transparent drawable created once and reused whenever the popup becomes outside-touchable.
     */
    Drawable backgroundDrawable;
    /**
     * Owner of the video, compared with the logged-in user to pick which actions show.
     */
    long userId;

    @BindView(R.id.share_box)
    ShareLineView mShareLine;

    @BindView(R.id.root_box)
    RelativeLayout mRootBox;

    @BindView(R.id.to_save)
    LinearLayout mSaveBtn;
    @BindView(R.id.to_remove)
    LinearLayout mRemoveBtn;
    @BindView(R.id.to_report)
    LinearLayout mReportBtn;

    /**
     * Video JSON given to the constructor and read by every action handler.
     */
    JsonObject videoData;

    /**
     * Argument order must match shareUrlFormat: video id, owner id, channel, app version and
     * current user id; missing ids come out as 0 through getLongOrZero. toCopy passes channel
     * "cp".
     */
    String buildShareUrl(String channel) {
       return String.format(AppConstants.shareUrlFormat, videoData.getLongOrZero("video_id"),
                videoData.getLongOrZero("user_id"), channel, AppConstants.versionName,
                JoyoApp.userId);
    }

    @OnClick(R.id.to_copy)
    void toCopy() {
        //创建一个ClipboardManager实例，并获取粘贴板句柄
        String url = buildShareUrl("cp");
        Tools.logWarn("SharePopWindow", "toCopy " + url);

        ClipboardManager cm = (ClipboardManager) JoyoApp.getInstance().getSystemService(Context
                .CLIPBOARD_SERVICE);
        //创建一个ClipData实例，存放到粘贴板中
        ClipData cp = ClipData.newPlainText("label", url);
        cm.setPrimaryClip(cp);//下面的是显示

        Toast.makeText((Activity) getContentView().getContext(), R.string.KS_SHARE_COPY_TIP,
                Toast.LENGTH_SHORT).show();
        dismiss();
    }

    @OnClick(R.id.cancel)
    void onCancel() {
        dismiss();
    }

    @OnClick(R.id.to_remove)
    void onRemove() {
        // Nothing is removed until the delete button is confirmed; the cancel button has a null
        // listener and only closes the dialog.
        new AlertDialog.Builder(getContentView().getContext(), R.style.JoyoAlert)
                .setMessage(getContentView().getContext().getString(R.string.KS_REMOVE_VIDEO_TIP))
                .setNegativeButton(getContentView().getContext().getString(R.string
                        .KS_LOG_OUT_ACTION_CANCEL), null).setPositiveButton(getContentView()
                .getContext().getString(R.string.KS_DELETE), new DialogInterface
                .OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The local event with code 201 and the upload-queue removal happen at once,
                // without waiting for the server, whose reply is only logged.
                MusicItem event = new MusicItem(201, videoData);
                EventBus.getDefault().post(event);
                long videoId = videoData.getLongOrZero("video_id");
                //从队列中删除任务
                VideoUploader.getInstance().removeTaskByVideoId(videoId);
                JoyoApp.getApiService().removeVideo(videoId).doOnNext(new Consumer<JsonObject>() {
                    @Override
                    public void accept(@NonNull JsonObject jsonObject) throws Exception {
                        //视频删除结果
                        Tools.logWarn("SharePopWindow", "resp: " + jsonObject.toString());
                    }
                }).subscribe();
                dismiss();
            }
        }).create().show();
    }


    @OnClick(R.id.to_save)
    void onDownloadVideo() {
        Tools.logWarn("SharePopWindow", "onClick() called with: save data " + videoData);
        if (videoData == null) {
            return;
        }

        // Uses the first URL of mv_urls_logo; when that is empty, downloadVideo shows the
        // can't-download toast instead.
        String url = Tools.getFirstUrl(videoData.getJsonArray("mv_urls_logo"));
        downloadVideo(url);
    }

    private void downloadVideo(String downloadUrl) {
        Tools.logWarn("SharePopWindow", "downloadVideo() called with: downloadUrl = [" +
                downloadUrl + "]");
        if (TextUtils.isEmpty(downloadUrl)) {
            Log.e("SharePopWindow", "downloadVideo: get emtpy url" + downloadUrl);
            Toast.makeText(getContentView().getContext(), R.string.KS_CANT_DOWNLOAD_FOR_NOW,
                    Toast.LENGTH_SHORT).show();
            return;
        }

        // Any failure while building or enqueuing the request is only logged, and the popup stays
        // open because dismiss is skipped.
        try {
            Tools.logWarn("SharePopWindow", " get cacheUrl " + downloadUrl);
            Uri targetUrl = Uri.parse(downloadUrl);
            DownloadManager.Request request = new DownloadManager.Request(targetUrl);
            request.setNotificationVisibility(DownloadManager.Request
                    .VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setTitle(JoyoApp.getInstance().getResources().getString(R.string
                    .KS_DOWNLOAD_TITLE));
            // The file is named from video_id, so video_id 42 gives JoYo_42.mp4 in the public
            // Downloads folder.
            String fname = "JoYo_" + videoData.getStringOrEmpty("video_id") + ".mp4";
            request.allowScanningByMediaScanner();
            request.setDescription(fname);
            File directory = Environment.getExternalStoragePublicDirectory(Environment
                    .DIRECTORY_DOWNLOADS);
            // mkdir creates only the last folder level.
            if (!directory.exists()) {
                directory.mkdir();
            }
            request.setDestinationUri(Uri.fromFile(new File(directory, fname)));
            DownloadManager downloadManager = (DownloadManager) JoyoApp.getInstance()
                    .getSystemService(Context.DOWNLOAD_SERVICE);
            downloadManager.enqueue(request);

            Toast.makeText(JoyoApp.getInstance(), R.string.KS_DOWNLOAD_START, Toast.LENGTH_SHORT)
                    .show();
            dismiss();
        } catch (Exception e) {
            Log.e("SharePopWindow", "downloadVideo: ", e);
        }

    }

    @OnClick(R.id.to_report)
    void toReportAbuse() {

        Resources resources = getContentView().getContext().getResources();
        // Array position defines the reported type: the chosen index plus 1 is sent, so bullying
        // is 1, sex 2, spam 3 and others 4.
        final String[] reports = {
                resources.getString(R.string.KS_REPORT_TYPE_BULLYING),
                resources.getString(R.string.KS_REPORT_TYPE_SEX),
                resources.getString(R.string.KS_REPORT_TYPE_SPAM),
                resources.getString(R.string.KS_REPORT_TYPE_OTHERS)
        };

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Tools.logWarn("SharePopWindow", "onClick() select a reason for abuse with" +
                        ":i = [" + which + "]");
                String str = reports[which];
                //上报视频ID
                long videoId = videoData.getLongOrZero("video_id");
                Log.w("SharePopWindow", "onClick() report videoId=" + videoId + " type=" + which);
                // The report request is fire-and-forget, and the thanks toast shows without
                // waiting for it.
                JoyoApp.getApiService().reportAbuse(videoId, (which + 1)).subscribe();
                Toast.makeText(JoyoApp.getInstance(), R.string.KS_THANKS_FOR_REPORT, Toast
                        .LENGTH_SHORT).show();
                dialog.dismiss();
            }
        };

        new AlertDialog.Builder(getContentView().getContext()).setTitle(R.string
                .KS_SHARE_REPORT_ABUSE_TITLE).setItems(reports, listener).setNegativeButton(R
                .string.KS_REPORT_CANCEL, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dismiss();
            }
        }).create().show();
        // The popup closes right after the report dialog is shown; the dialog lives on its own,
        // and its cancel button calls dismiss on the already closed popup.
        dismiss();
    }


    public SharePopWindow(final Context context, JsonObject data) {

        super(context);

        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Inflated with no parent; setContentView then binds the fields, which must happen before
        // mRootBox and mShareLine are used below.
        View root = LayoutInflater.from(context).inflate(R.layout.popup_share, null);
        setContentView(root);

        setAnimationStyle(R.style.JoyoPopWindowAnim);
        // setOutsideTouchable(false) runs after this and, through the override, sets the
        // background to null, so the transparent drawable set here does not stay.
        setBackgroundDrawable(new ColorDrawable(0));
        setOutsideTouchable(false);
        setFocusable(true);

        videoData = data;
        userId = videoData.getLongOrZero("user_id");
        // Clipping off lets the popup reach past the screen edges, such as over the navigation
        // bar; when a bar exists the root is padded by bar_height so the buttons sit above it.
        setClippingEnabled(false);

        //根据底部安全距离调整
        if (Tools.hasNavigationBar(context)) {
            int d = (int) context.getResources().getDimension(R.dimen.bar_height);
            mRootBox.setPadding(0, 0, 0, d);
        }

        Log.d("SharePopWindow", "SharePopWindow: data=" + videoData);
        // Cover URL and caption, together with ShareItems.shareIndexes, feed the share row; no
        // hidden list is set on it here, so every listed button appears.
        String coverUrl = Tools.getFirstUrl(data.getJsonArray("cover_urls"));
        String url = videoData.getStringOrEmpty("video_caption");
        //绑定数据
        mShareLine.bind(
                videoData.getStringOrEmpty("user_name"),
                videoData.getInt("duration"),
                Tools.getFirstUrl(videoData.getJsonArray("main_mv_urls")),
                coverUrl,
                url,
                videoData.getLongOrZero("video_id"),
                userId,
                ShareItems.shareIndexes);
        mShareLine.setOnShareClickListener(this);
        // The owner sees save and remove, everyone else sees report. A video without user_id gives
        // 0, which matches when JoyoApp.userId is also 0.
        if (JoyoApp.userId == userId) {
            mSaveBtn.setVisibility(View.VISIBLE);
            mRemoveBtn.setVisibility(View.VISIBLE);
            mReportBtn.setVisibility(View.GONE);
        } else {
            mSaveBtn.setVisibility(View.GONE);
            mRemoveBtn.setVisibility(View.GONE);
            mReportBtn.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void setContentView(View contentView) {
        // A null view is ignored entirely, so no fields are bound and no key handler is set.
        if (contentView != null) {
            super.setContentView(contentView);
            // Binding here means each content view set on the popup gets its fields and click
            // handlers bound, including the one from the constructor.
            ButterKnife.bind(this, contentView);

            contentView.setFocusable(true);
            contentView.setFocusableInTouchMode(true);
            // The view is made focusable so it receives keys; the back keycode dismisses and is
            // consumed whatever the key action, while other keys return false and pass on.
            contentView.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                    Tools.logWarn("SharePopWindow", "onkey " + keyCode);
                    boolean ret = false;
                    switch(keyCode) {
                        case KeyEvent.KEYCODE_BACK:
                            dismiss();
                            ret = true;
                            break;
                    }
                    return ret;
                }
            });
        }
    }

    @Override
    public void setOutsideTouchable(boolean touchable) {
        super.setOutsideTouchable(touchable);
        // Outside-touchable uses the transparent drawable as background; otherwise the background
        // is removed.
        if (touchable) {
            if (backgroundDrawable == null) {
                backgroundDrawable = new ColorDrawable(0);
            }

            super.setBackgroundDrawable(backgroundDrawable);
        } else {
            super.setBackgroundDrawable(null);
        }
    }
    /**
     * ShareLineView calls this after starting the share, so every share button closes the popup;
     * the share type is not used.
     */
    @Override
    public void onShare(int i) {
        dismiss();
    }
}
