/*
 * Binds an ItemHolder's fields to the views of one inflated grid cell and routes taps: the cover
 * goes to toVideos and the avatar to toProfile. unbind clears the fields and removes both
 * listeners.
 */
package sg.zennetra.music;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import joyo.musicvideo.showcommunity.R;
import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import sg.zennetra.widget.JoyoDraweeView;
import sg.zennetra.widget.JoyoTextView;

public class MusicImagesAdapter$ItemHolder_ViewBinding implements Unbinder {
	private MusicImagesAdapter.ItemHolder target;

	/**
	 * Both clickable views are kept so unbind can remove their listeners.
	 */
	private View imageView;

	private View userImageView;

	@UiThread
	public MusicImagesAdapter$ItemHolder_ViewBinding(final MusicImagesAdapter.ItemHolder target, View source) {
		this.target = target;

		View view;
		// This view is both a field and a click target, so it is found once and then cast.
		view = Utils.findRequiredView(source, R.id.image, "field 'image' and method 'toVideos'");
		target.image = Utils.castView(view, R.id.image, "field 'image'", JoyoDraweeView.class);
		imageView = view;
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View p0) {
				target.toVideos();
			}
		});
		view = Utils.findRequiredView(source, joyo.musicvideo.showcommunity.R.id.user_image, "field 'userImage' and method 'toProfile'");
		target.userImage = Utils.castView(view, joyo.musicvideo.showcommunity.R.id.user_image, "field 'userImage'", JoyoDraweeView.class);
		userImageView = view;
		// Debounced like the cover, so a double tap opens one profile.
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View p0) {
				target.toProfile();
			}
		});
		// The rank badge and the info views are required too, though they get no listener.
		target.no = Utils.findRequiredViewAsType(source, joyo.musicvideo.showcommunity.R.id.no, "field 'no'", ImageView.class);
		target.infoImage = Utils.findRequiredViewAsType(source, joyo.musicvideo.showcommunity.R.id.info_icon, "field 'infoImage'", ImageView.class);
		target.infoText = Utils.findRequiredViewAsType(source, joyo.musicvideo.showcommunity.R.id.info_text, "field 'infoText'", JoyoTextView.class);
	}

	@Override
	@CallSuper
	public void unbind() {
		MusicImagesAdapter.ItemHolder target = this.target;
		// Throws on a second unbind.
		if (target == null) throw new IllegalStateException("Bindings already cleared.");
		this.target = null;

		target.image = null;
		target.userImage = null;
		target.no = null;
		target.infoImage = null;
		target.infoText = null;

		imageView.setOnClickListener(null);
		imageView = null;
		userImageView.setOnClickListener(null);
		userImageView = null;
	}
}
