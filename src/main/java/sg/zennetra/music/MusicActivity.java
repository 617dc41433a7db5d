/*
 * Shows one music track: a header with its name, artist and cover, and two tabs of image grids,
 * popular and recent. onResume works out the track id and type from a link's Uri or the "music_id"
 * extra. It then takes the track JSON from the "data" extra or fetches it by id, and bindMusic
 * fills the header from that JSON. The shoot button turns the same JSON into a MusicDetailModel,
 * prepares its audio through AudioPlayer and hands it a Runnable that opens CameraActivity. When
 * the screen was opened from a link, leaving it starts Home.
 */
package sg.zennetra.music;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.lib.json.Json;
import com.lib.json.JsonObject;

import io.reactivex.functions.Consumer;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import joyo.musicvideo.showcommunity.R;

import sg.zennetra.Home;
import sg.zennetra.JoyoActivity;
import sg.zennetra.JoyoApp;
import sg.zennetra.camera.CameraActivity;
import sg.zennetra.pickmusic.AudioPlayer;
import sg.zennetra.pickmusic.MusicDetailModel;
import sg.zennetra.util.EventReporter;
import sg.zennetra.util.Tools;
import sg.zennetra.widget.AppBarStateListener;
import sg.zennetra.widget.JoyoDraweeView;
import sg.zennetra.widget.JoyoTextView;

public class MusicActivity extends JoyoActivity {

	@BindView(R.id.appbar)
	AppBarLayout mAppBarLayout;
	@BindView(R.id.name)
	JoyoTextView mNameText;
	@BindView(R.id.artist)
	JoyoTextView mArtistText;
	@BindView(R.id.collapsing)
	CollapsingToolbarLayout mCollapsing;
	@BindView(R.id.toolbar)
	Toolbar mToolbar;
	@BindView(R.id.pager)
	ViewPager mViewPager;
	@BindView(R.id.tabs)
	TabLayout mTabLayout;
	@BindView(R.id.image)
	JoyoDraweeView mMusicImage;
	@BindView(R.id.progress_bar)
	ProgressBar mProgressBar;

	/**
	 * Created in onCreate; the two fields below cache its fragments, so the pager reuses them
	 * instead of building new ones.
	 */
	MusicPagerAdapter pagerAdapter;

	MusicImagesFragment popularFragment;
	MusicImagesFragment recentFragment;

	/**
	 * Tab titles in pager order. The array's length sets the page count, so index 0 is the popular
	 * tab and 1 the recent tab.
	 */
	int[] tabTitles = {
			R.string.KS_POPULAR,
			R.string.KS_RECENT
	};

	/**
	 * Track JSON from the "data" extra or the getMusicInfo response; while it is null, toShot does
	 * nothing.
	 */
	JsonObject music;
	/**
	 * 0 means no track id yet; onResume and onNewIntent fill it only while it is still 0, so the
	 * first valid id sticks.
	 */
	long musicId;
	long musicType;
	/**
	 * Set while audio for the camera is being prepared, so repeated taps do nothing; onResume and
	 * onPause clear it.
	 */
	private boolean loading;
	/**
	 * "url" when opened from a link Uri, replaced by a non-empty "from" extra; exitActivity checks
	 * it.
	 */
	private String source;

	@OnClick(R.id.btn_shoot)
	void toShot() {
		// Ignore taps while a previous tap is still waiting for its audio.
		if (loading) {
			return;
		}

		if (music == null || musicId == 0) {
			// music info not loaded yet
			Log.e("MusicActivity", "toShot: music is not ready mMusic=" + music + " mMusicId=" + musicId);
			return;
		}

		// The tip flag and the report happen before the model is checked, so a tap that aborts on
		// zero duration is still recorded.
		JoyoApp.getPreferences().putBoolean("shot_tip_clicked", true);
		//report shoot
		EventReporter.getInstance().reportRecVideoMusic();

		Intent intent = new Intent(this, CameraActivity.class);
		Bundle bundle = new Bundle();

		// Gson fills the model by matching the JSON text's keys to the model's fields.
		Type type = new com.google.gson.reflect.TypeToken<MusicDetailModel>() {
		}.getType();
		MusicDetailModel musicModel = (new com.google.gson.Gson()).fromJson(music.toJsonString(), type);
		// A zero duration counts as not loaded, and the camera is not started.
		if (musicModel.getDuration() == 0) {
			Log.e("MusicActivity", "toShot: music is not ready mMusic=" + music);
			return;
		}

		bundle.putLong("musicId", musicModel.id);
		bundle.putInt("musicType", musicModel.type);
		bundle.putInt("duration", musicModel.getDuration());
		bundle.putString("musicUrl", musicModel.getFileUrl());
		bundle.putString("coverUrl", musicModel.getCoverImageUrl());
		bundle.putString("artist", musicModel.getArtist());
		bundle.putString("musicName", musicModel.getName());
		bundle.putDoubleArray("beats", musicModel.getBeats());
		intent.putExtras(bundle);

		// The Runnable starts CameraActivity with the bundle above. When prepareToPlayUrl returns
		// false, the spinner shows and loading blocks further taps until onPause or the next
		// onResume clears it.
		if (!AudioPlayer.getInstance().prepareToPlayUrl(musicModel.getFileUrl(), new Runnable() {
			@Override
			public void run() {
				startActivity(intent);
			}
		}
		)) {
			loading = true;
			mProgressBar.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_music);
		ButterKnife.bind(this);
		mToolbar.setNavigationIcon(R.drawable.btn_back);
		mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mToolbar.setBackgroundColor(getResources().getColor(R.color.transparent));
		mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				 exitActivity();
			}
		});
		// Each fragment's arguments are fixed when the pager first asks for that page.
		pagerAdapter = new MusicPagerAdapter(getSupportFragmentManager());
		mViewPager.setAdapter(pagerAdapter);
		mTabLayout.setupWithViewPager(mViewPager);

		// Reset so that onResume reads the launching intent.
		musicId = 0;
	}

	@Override
	public List<String> getEnterParams() {
		// Both this list and the leave list are flat key/value pairs: "music", id, "type", type.
		List<String> params = new ArrayList<String>(2);
		params.add("music");
		params.add(String.valueOf(musicId));
		params.add("type");
		params.add(String.valueOf(musicType));
		return params;
	}

	@Override
	public List<String> getLeaveParams() {
		List<String> params = new ArrayList<String>(2);
		params.add("music");
		params.add(String.valueOf(musicId));
		params.add("type");
		params.add(String.valueOf(musicType));
		return params;
	}

	@Override
	public void onBackPressed() {
		exitActivity();
	}

	/**
	 * Finishes first. When opened from a link, it then starts Home with FLAG_ACTIVITY_CLEAR_TOP
	 * and "splash" false, so Home is shown after this screen closes.
	 */
	public void exitActivity(){
		finish();
		if (TextUtils.equals(source, "url")) {
			Intent intent = new Intent(MusicActivity.this, Home.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("splash", false);
			startActivity(intent);
		}
	}

	@Override
	public void onResume() {
		// Cleared on every resume so a tap left pending before onPause does not keep blocking the
		// button.
		loading = false;
		source = null;

		// Parses the launching intent only while no id is known. An id of 0 or below is not
		// stored, so musicId stays 0 and the next resume tries again.
		if (musicId == 0) {
			// new music
			Uri data = getIntent().getData();
			long musicIdValue = 0;
			long musicTypeValue = 0;
			if (data != null) {
				source = "url";
				// A last path segment that is not numeric gives id 0. For example,
				// ".../123?music_type=2" gives id 123 and type 2. "type" is read only when
				// "music_type" is absent or 0.
				try {
					musicIdValue = Long.valueOf(data.getLastPathSegment());
				} catch (NumberFormatException e) {
					musicIdValue = 0;
				}
				musicTypeValue = Tools.getLongQueryParam(data.toString(), "music_type", 0);
				if (musicTypeValue == 0) {
					musicTypeValue = Tools.getLongQueryParam(data.toString(), "type", 0);
				}
			} else {
				// Without a Uri only "music_id" is read; musicTypeValue stays 0 and becomes 4
				// further down.
				musicIdValue = getIntent().getLongExtra("music_id", 0);
			}
			if (musicIdValue > 0) {
				musicId = musicIdValue;
				musicType = musicTypeValue;
			}
		}

		// from
		String fromValue = getIntent().getStringExtra("from");
		// A non-empty "from" extra replaces "url" as the source, so exitActivity then does not
		// open Home.
		if (!TextUtils.isEmpty(fromValue)) {
			source = fromValue;
		}

		String musicText = getIntent().getStringExtra("data");
		Tools.logWarn("MusicActivity", "onResume music: " + musicText);
		// A missing or malformed "data" extra leaves music as it was. If it is still null, the
		// track is fetched by id below.
		try {
			music = (JsonObject) Json.parse(musicText);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		if (music != null) {
			bindMusic();
		} else if (musicId > 0) {
			// The response's "music" object replaces music, and the header is bound inside the
			// callback.
			JoyoApp.getApiService().getMusicInfo(musicId, musicType).doOnNext(new Consumer<JsonObject>() {
				@Override
				public void accept(@NonNull JsonObject json) throws Exception {
					Tools.logWarn("MusicActivity", json.toString());
					music = json.getJsonObject("music");
					bindMusic();
				}
			}).subscribe();
		}

		// A missing or non-positive type defaults to 4. bindMusic, which can run after this,
		// overwrites it with the JSON "type", or 0 when that key is absent.
		if (musicType <= 0) {
			musicType = 4;
		}

		super.onResume();

	}

	/**
	 * An error from a missing field or view is caught and printed, so a partly filled header stays
	 * as it is.
	 */
	void bindMusic() {
		try {
			musicType = music.getLongOrZero("type");
			mNameText.setText(music.getStringOrEmpty("name"));
			mArtistText.setText(music.getStringOrEmpty("artist"));
			// The cover is the first url of the "image" array.
			mMusicImage.setImageURI(Uri.parse(Tools.getFirstUrl(music.getJsonArray("image"))));
			mCollapsing.setTitle("");
			// The track name appears in the toolbar only when the bar is fully collapsed; in the
			// expanded and middle states both titles are empty.
			mAppBarLayout.addOnOffsetChangedListener(new AppBarStateListener() {
				@Override
				public void onStateChanged(AppBarLayout appBarLayout, State state) {
					Tools.logWarn("STATE", state.name());
					if (state == State.EXPANDED) {
						//展开状态
						mToolbar.setTitle("");
						mCollapsing.setTitle("");
					} else if (state == State.COLLAPSED) {
						//折叠状态
						mToolbar.setTitle(music.getStringOrEmpty("name"));
						mCollapsing.setTitle("");
					} else {
						//中间状态
						mToolbar.setTitle("");
						mCollapsing.setTitle("");
					}
				}
			});
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}

	@Override
	public void onPause() {
		// Undoes the waiting state toShot may have set, and resets the shared AudioPlayer.
		super.onPause();
		loading = false;
		mProgressBar.setVisibility(View.INVISIBLE);
		AudioPlayer.getInstance().reset();
	}


	@Override
	public void onNewIntent(Intent intent) {
		Tools.logWarn("MusicActivity", "onNewIntent");
		// Like onResume, this acts only while no id is known, and the values it stores make
		// onResume skip its own parsing. Here "type" is read before "music_type", and a type that
		// is not positive becomes 4 right away.
		if (musicId == 0) {
			// new music
			Uri data = intent.getData();
			long musicIdValue = 0;
			long musicTypeValue = 0;
			if (data != null) {
				try {
					musicIdValue = Long.valueOf(data.getLastPathSegment());
				} catch (NumberFormatException e) {
					musicIdValue = 0;
				}
				String typeStr = Tools.getQueryParam(data.toString(), "type");
				if (TextUtils.isEmpty(typeStr)) {
					typeStr = Tools.getQueryParam(data.toString(), "music_type");
				}
				musicTypeValue = Long.valueOf(typeStr);
			} else {
				musicIdValue = intent.getLongExtra("music_id", 0);
			}
			if (musicIdValue > 0) {
				musicId = musicIdValue;
				if (musicTypeValue > 0){
					musicType = musicTypeValue;
				}else{
					musicType = 4;
				}

			}
		}
	}

	/**
	 * Builds each tab's MusicImagesFragment once and keeps it in the activity's fields.
	 */
	public class MusicPagerAdapter extends FragmentPagerAdapter {

		public MusicPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {

			// Position 0 is the popular list with type 100; every other position is the recent
			// list with 101. The arguments copy musicId and musicType when the fragment is
			// created, so later changes to them do not reach an existing fragment.
			if (position == 0) {
				if (popularFragment == null) {
					popularFragment = new MusicImagesFragment();

					Bundle args = new Bundle();
					args.putInt("type", 100);
					args.putLong("music_id", musicId);
					args.putLong("music_type", musicType);
					popularFragment.setArguments(args);
				}
				return popularFragment;
			} else {
				if (recentFragment == null) {
					recentFragment = new MusicImagesFragment();

					Bundle args = new Bundle();
					args.putInt("type", 101);
					args.putLong("music_id", musicId);
					args.putLong("music_type", musicType);
					recentFragment.setArguments(args);
				}
				return recentFragment;
			}
		}

		@Override
		public int getCount() {
			return tabTitles.length;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return getString(tabTitles[position]);
		}
	}
}
