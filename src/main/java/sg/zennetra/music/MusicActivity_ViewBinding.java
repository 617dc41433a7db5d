/*
 * Binds MusicActivity's view fields to the views with matching ids in the inflated layout, and
 * wires the shoot button to toShot; unbind undoes both. Every lookup is required. A layout without
 * one of these ids, or with a view of another type, fails at bind time instead of leaving a null
 * field.
 */
package sg.zennetra.music;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ProgressBar;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import joyo.musicvideo.showcommunity.R;

import sg.zennetra.widget.JoyoDraweeView;
import sg.zennetra.widget.JoyoTextView;

public class MusicActivity_ViewBinding implements Unbinder {
	private MusicActivity target;

	/**
	 * Kept only so unbind can remove the click listener.
	 */
	private View shootView;

	@UiThread
	public MusicActivity_ViewBinding(final MusicActivity target, View source) {
		this.target = target;

		View view;
		target.mAppBarLayout = Utils.findRequiredViewAsType(source, R.id.appbar, "field 'mAppBarLayout'", AppBarLayout.class);
		target.mCollapsing = Utils.findRequiredViewAsType(source, R.id.collapsing, "field 'mCollapsing'", CollapsingToolbarLayout.class);
		target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
		target.mViewPager = Utils.findRequiredViewAsType(source, R.id.pager, "field 'mViewPager'", ViewPager.class);
		target.mTabLayout = Utils.findRequiredViewAsType(source, R.id.tabs, "field 'mTabLayout'", TabLayout.class);
		target.mNameText = Utils.findRequiredViewAsType(source, R.id.name, "field 'mNameText'", JoyoTextView.class);
		target.mArtistText = Utils.findRequiredViewAsType(source, R.id.artist, "field 'mArtistText'", JoyoTextView.class);
		target.mMusicImage = Utils.findRequiredViewAsType(source, R.id.image, "field 'mMusicImage'", JoyoDraweeView.class);
		target.mProgressBar = Utils.findRequiredViewAsType(source, R.id.progress_bar, "field 'mProgressBar'", ProgressBar.class);
		view = Utils.findRequiredView(source, R.id.btn_shoot, "method 'toShot'");
		shootView = view;
		// A debouncing listener, so a quick second tap is dropped before it reaches toShot.
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View p0) {
				target.toShot();
			}
		});
	}

	@Override
	@CallSuper
	public void unbind() {
		// A second call throws, because the first call nulls target here.
		MusicActivity target = this.target;
		if (target == null) throw new IllegalStateException("Bindings already cleared.");
		this.target = null;

		// Clearing the fields lets the views be freed with the layout while the activity object
		// lives on; after this, the activity must not touch them.
		target.mAppBarLayout = null;
		target.mCollapsing = null;
		target.mToolbar = null;
		target.mViewPager = null;
		target.mTabLayout = null;
		target.mNameText = null;
		target.mArtistText = null;
		target.mMusicImage = null;
		target.mProgressBar = null;

		shootView.setOnClickListener(null);
		shootView = null;
	}
}
