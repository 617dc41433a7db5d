/*
 * Shows one image full screen, taking its address from the "img_url" intent extra. onCreate
 * requests the no-title feature before setContentView, then reads the extra, finds the zoomable
 * view and configures it. A tap on the photo or around it closes the screen, and a long press asks
 * whether to save the image. On confirmation, savePhoto hands an image request to ImageSaver,
 * which reports success or failure through a toast.
 */
package sg.zennetra;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.facebook.imagepipeline.request.ImageRequest;
import com.velbeno.image.ImageSaver;

import java.io.File;

import joyo.musicvideo.showcommunity.R;

import me.relex.photodraweeview.OnPhotoTapListener;
import me.relex.photodraweeview.OnViewTapListener;
import me.relex.photodraweeview.PhotoDraweeView;

import sg.zennetra.util.Tools;

public class PhotoActivity extends JoyoActivity {
    private PhotoDraweeView photoView;
    private String imageUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestFeature has to run before setContentView, because the framework throws if a
        // window feature is requested after content has been set.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.act_photo);
        readImageUrl();
        bindViews();
        setupPhotoView();
    }

    /**
     * Returns false when the intent has no extras, leaving imageUrl null; the caller ignores the
     * result, and the view then gets Uri.EMPTY.
     */
    boolean readImageUrl() {
        Bundle extras = getIntent().getExtras();
        if(extras == null) return false;
        imageUrl = extras.getString("img_url");
        return true;
    }

    void bindViews() {
        photoView = (PhotoDraweeView) this.findViewById(R.id.photo_drawee_view);
    }

    void setupPhotoView() {
        // Zoom stays between the fitted size and 1.5 times it, with 1.2 as the middle step; the
        // three values are kept in ascending order.
        photoView.setMinimumScale(1.0f);
        photoView.setMediumScale(1.2f);
        photoView.setMaximumScale(1.5f);
        photoView.setPhotoUri(TextUtils.isEmpty(imageUrl) ? Uri.EMPTY : Uri.parse(imageUrl));
        photoView.setOnPhotoTapListener(new OnPhotoTapListener() {
            @Override
            public void onPhotoTap(View view, float v, float v1) {
                onBackPressed();
            }
        });
        // The view-tap listener covers taps outside the drawn photo, so a tap anywhere on the
        // screen leaves it.
        photoView.setOnViewTapListener(new OnViewTapListener() {
            @Override
            public void onViewTap(View view, float v, float v1) {
                onBackPressed();
            }
        });
        // Long press offers to save the photo to the downloads folder
        photoView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                new AlertDialog.Builder(PhotoActivity.this).setMessage(R.string.KS_SAVE_PHOTO_TITLE).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                savePhoto(imageUrl);
                            }
                        }).setNegativeButton(android.R.string.cancel, null).create().show();
                // Returning true consumes the long press, so no other long-click handling runs.
                return true;
            }
        });
    }

    void savePhoto(@NonNull String url) {
        try {
            ImageRequest request = ImageRequest.fromUri(url);
            // mkdir creates only the final directory level, and its return value is not checked.
            File f = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            if(!f.exists()) {
                f.mkdir();
            }
            // The file name is the current time in milliseconds, so for a clock value of 12345 the
            // file is <downloads>/12345.jpg; two saves in the same millisecond would share a name.
            String s = f.getAbsolutePath() + "/" + System.currentTimeMillis() + ".jpg";
            Tools.logWarn("PhotoActivity", "save path=" + s);
            ImageSaver.saveImage(getApplicationContext(), request, s, new ImageSaver.SaveCallback() {
                        @Override
                        public void onResult(boolean b) {
                            Tools.logWarn("PhotoActivity", "save success ? " + String.valueOf(b));
                            if(b) {
                                Tools.showToast(R.string.KS_SAVE_SUCCESS, Toast.LENGTH_SHORT);
                            } else {
                                Tools.showToast(R.string.KS_UNSUCCESSFUL, Toast.LENGTH_SHORT);
                            }
                        }
                    }
            );
        } catch (Exception e) {
            // Reached for exceptions thrown while building the request or starting the save; only
            // a log line is written, so the user sees no toast.
            Tools.logWarn("PhotoActivity", "save headIcon exception:" + url);
        }
    }

    /**
     * Only delegates to the default behaviour, which finishes the activity; both tap listeners go
     * through here.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
