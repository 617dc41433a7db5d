/*
 * Shows one user's profile: a header with name, gender icon, avatar, counts and follow buttons,
 * above a two-tab pager of posted and liked items, inside a collapsing app bar with
 * pull-to-refresh. onViewCreated reads the user id, an optional cached user JSON and a
 * back-navigation flag from the arguments, wires the views and renders any cached JSON. The
 * presenter's loadProfile result returns through showProfile, which stores user, userProfile and
 * profile; doFollow and onBusEvent later read and change these. refreshIfVisible gates reloads on
 * the visible hint and the isLoaded/needsReload flags, and setUserId switches users by clearing
 * data and marking a reload.
 */
package sg.zennetra.profile;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.hannesdorfmann.mosby3.mvp.MvpFragment;
import com.lib.json.Json;
import com.lib.json.JsonArray;
import com.lib.json.JsonObject;
import com.lib.json.parser.ParseException;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import joyo.musicvideo.showcommunity.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import sg.zennetra.Home;
import sg.zennetra.JoyoActivity;
import sg.zennetra.JoyoApp;
import sg.zennetra.PhotoActivity;
import sg.zennetra.SettingActivity;
import sg.zennetra.WebActivity;
import sg.zennetra.api.VideoUploader;
import sg.zennetra.event.FeedItem;
import sg.zennetra.event.MusicItem;
import sg.zennetra.event.UserItem;
import sg.zennetra.event.VideoItem;
import sg.zennetra.AppConstants;
import sg.zennetra.util.EventReporter;
import sg.zennetra.util.LogEvent;
import sg.zennetra.util.PageName;
import sg.zennetra.util.SnsManager;
import sg.zennetra.util.Tools;
import sg.zennetra.feed.PullCallback;
import sg.zennetra.share.ShareItems;
import sg.zennetra.share.ShareLineView;
import sg.zennetra.widget.AppBarStateListener;
import sg.zennetra.widget.JoyoDraweeView;
import sg.zennetra.widget.JoyoTextView;

/**
 * Mosby's MvpFragment builds the presenter through createPresenter. Of the PullCallback methods,
 * only onRefresh does any work.
 */
public class ProfileFragment extends MvpFragment<ProfileView, ProfilePresenter>
		implements ViewPager.OnPageChangeListener,
		SwipeRefreshLayout.OnRefreshListener, PullCallback, ProfileView, ShareLineView.ShareClickListener {
	@BindView(R.id.toolbar)   Toolbar mToolbar;
	@BindView(R.id.tabs)   TabLayout mTabLayout;
	@BindView(R.id.icon)   JoyoDraweeView mIconImage;
	@BindView(R.id.name)   JoyoTextView mNameText;
	@BindView(R.id.btn_follow)   JoyoTextView mBtnFollow;
	@BindView(R.id.desc)   JoyoTextView mDescText;
	@BindView(R.id.user_id)   JoyoTextView mIdText;
	@BindView(R.id.uid)   JoyoTextView mUidText;
	/**
	 * The "1" variants of the follow box, follow button and settings button sit in the collapsed
	 * toolbar. The app-bar state listener shows them only in COLLAPSED state, and setFollowState
	 * styles both follow buttons together.
	 */
	@BindView(R.id.box_follow1)   LinearLayout mBoxFollow1;
	@BindView(R.id.btn_follow1)   JoyoTextView mBtnFollow1;
	@BindView(R.id.box_follow)   LinearLayout mBoxFollow;
	@BindView(R.id.following_num)   JoyoTextView mFollowText;
	@BindView(R.id.fans_num)   JoyoTextView mFanText;
	@BindView(R.id.likes_num)   JoyoTextView mLikeText;
	@BindView(R.id.fans_num_tips)   JoyoTextView mFanTipsText;
	@BindView(R.id.likes_num_tips)   JoyoTextView mLikeTipsText;
	@BindView(R.id.pager)   ViewPager mViewPager;
	@BindView(R.id.head)	LinearLayout mHeadView;
	@BindView(R.id.appbar)	AppBarLayout mAppBarLayout;
	@BindView(R.id.box)	CoordinatorLayout mCoordinatorLayout;

	@BindView(R.id.btn_setting)
	ImageView mBtnSetting;
	@BindView(R.id.btn_setting1)
	ImageView mBtnSetting1;
	@BindView(R.id.swipe_layout)   SwipeRefreshLayout mSwipeRefreshLayout;
	@BindView(R.id.collapsing)	CollapsingToolbarLayout mCollapsing;
	@BindView(R.id.share_panel)
	ViewGroup mSharePanel;
	@BindView(R.id.share_box)
	ShareLineView mShareLine;

	/**
	 * Created in onViewCreated over the child fragment manager. Its getItem and instantiateItem
	 * assign postsFragment and likesFragment.
	 */
	ProfilePagerAdapter pagerAdapter;
	JoyoActivity activity;

	// tab
	int tabTitles[] = new int[]{R.string.KS_PROFILE_POSTS, R.string.KS_PROFILE_LIKE};
	/**
	 * Full user JSON, parsed from the "data" argument or handed to showProfile. It is null before
	 * the first load and after setUserId switches to another id. doFollow and the upload listener
	 * read it.
	 */
	JsonObject user;
	/**
	 * Set only in showProfile: userProfile is user's "user_profile" object, and profile is that
	 * object's "profile" object.
	 */
	JsonObject userProfile, profile;
	ImagesFragment postsFragment, likesFragment;
	/**
	 * needsReload forces the next visible refresh to reload both the header and the tabs. isLoaded
	 * records that a request has already been made.
	 */
	boolean needsReload;
	boolean isLoaded;
	/**
	 * Start time in milliseconds set by reportEnter. Zero means no enter event is waiting for a
	 * matching leave event.
	 */
	long enterTime;
	/**
	 * From the "action" argument. When true, the back arrow is shown and the header gets the
	 * profile_head_top padding instead of profile_head_top2.
	 */
	boolean fromAction;
	long userId;
	/**
	 * Starts empty so the collapsed-title code can call length() before any profile arrives.
	 */
	String userName = "";
	/**
	 * Set to null in onDestroyView; the app-bar state listener checks it so it does not touch
	 * views after they are unbound.
	 */
	Unbinder unbinder;

	public ProfileFragment() {
		// Required empty public constructor
	}

	/**
	 * Delegates to the public newPresenter method, which a subclass can override.
	 */
	@Override
	public ProfilePresenter createPresenter() {
		return newPresenter();
	}

	/**
	 * Both settings buttons, the header one and the collapsed-toolbar one, open the same screen.
	 */
	@OnClick({R.id.btn_setting, R.id.btn_setting1})
	void toSetting(){
		Intent i = new Intent(getActivity(), SettingActivity.class);
		startActivity(i);
	}

	/**
	 * Opens the following list in WebActivity. The viewed user id is passed as a string inside a
	 * JSON "args" extra.
	 */
	@OnClick(R.id.following)
	void toFollowing(){
		EventReporter.getInstance().reportClickFollowingList(userId);
		Intent i = new Intent(getActivity(), WebActivity.class);
		i.putExtra("url", AppConstants.followingUrl);
		i.putExtra("title", getActivity().getString(R.string.KS_PROFILE_FOLLOWING));
		JsonObject json = new JsonObject();
		json.put("user_id", String.valueOf(userId));
		i.putExtra("args", json.toString());
		startActivity(i);
	}

	/**
	 * Same pattern as toFollowing, but with the fans URL and title.
	 */
	@OnClick(R.id.fans)
	void toFans(){
		EventReporter.getInstance().reportClickFansList(userId);
		Intent i = new Intent(getActivity(), WebActivity.class);
		i.putExtra("url",  AppConstants.fansUrl);
		i.putExtra("title", getActivity().getString(R.string.KS_PROFILE_FANS));
		JsonObject json = new JsonObject();
		json.put("user_id", String.valueOf(userId));
		i.putExtra("args", json.toString());
		startActivity(i);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Tools.logWarn("ProfileFragment", "onCreateView " + this);
		// Registration is tied to view creation and undone in onDestroyView, so onBusEvent only
		// runs while the views exist.
		EventBus.getDefault().register(this);
		return inflater.inflate(R.layout.frag_profile, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		Tools.logWarn("ProfileFragment", "onViewCreated " + this);
		unbinder = ButterKnife.bind(this, view);
		mSwipeRefreshLayout.setOnRefreshListener(this);
		mSwipeRefreshLayout.setProgressViewOffset(true, -20, 100);
		mSwipeRefreshLayout.setColorSchemeResources(R.color.refresh1, R.color.refresh2, R.color.refresh3);
		// The fragment must be created with an arguments bundle; getArguments() is dereferenced
		// without a check.
		fromAction = getArguments().getBoolean("action", false);
		userId = getArguments().getLong("user_id", 0);
		String data = getArguments().getString("data");
		user = null;
		if(data != null){
			try {
				// A parse failure leaves user null. The header then stays empty until the
				// presenter's load calls showProfile.
				user = (JsonObject)Json.parse(data);
			}catch (ParseException e){
				e.printStackTrace();
			}
		}

		// Reset on every view creation, so a recreated view loads again on the next visible
		// refresh.
		needsReload = false;
		isLoaded = false;
		mBtnSetting.setVisibility(View.GONE);
		mBtnSetting1.setVisibility(View.GONE);
		mBoxFollow.setVisibility(View.VISIBLE);
		// On the signed-in user's own profile the follow controls are hidden. Settings and the
		// bottom padding of bar_height apply only when the host is Home.
		if(JoyoApp.userId == userId){
			mBoxFollow.setVisibility(View.GONE);
			mBoxFollow1.setVisibility(View.GONE);
			if(getActivity() instanceof Home) {
				mBtnSetting.setVisibility(View.VISIBLE);
				view.setPadding(0, 0, 0, (int) getResources().getDimension(R.dimen.bar_height));
			}
		}

		Tools.logWarn("ProfileFragment", "show " + fromAction);
		ButterKnife.bind(this, view);

		pagerAdapter = new ProfilePagerAdapter(getChildFragmentManager());
		mViewPager.setAdapter(pagerAdapter);
		mViewPager.addOnPageChangeListener(this);
		mTabLayout.setupWithViewPager(mViewPager);
		// The host activity must be a JoyoActivity, or this cast throws.
		activity = (JoyoActivity) getActivity();
		mToolbar.setTitle("");
		mToolbar.setBackgroundColor(getResources().getColor(R.color.transparent));
		mToolbar.setNavigationIcon(R.drawable.btn_back);
		// Must run before the getSupportActionBar() calls below and in the state listener, which
		// rely on this toolbar being the action bar.
		activity.setSupportActionBar(mToolbar);
		mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goBack();
			}
		});

		if(fromAction) {
			activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			mHeadView.setPadding(0, (int) getResources().getDimension(R.dimen.profile_head_top), 0, 0);
		} else {
			activity.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
			mHeadView.setPadding(0, (int) getResources().getDimension(R.dimen.profile_head_top2), 0, 0);

		}
		// Pull-to-refresh is allowed only while the app bar is fully expanded (offset 0). At an
		// offset of -40, for example, the bar is partly collapsed and refresh is disabled, so a
		// downward drag scrolls the bar rather than refreshing.
		mAppBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
			@Override
			public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
				if(mSwipeRefreshLayout != null) {
					if (verticalOffset >= 0) {
						mSwipeRefreshLayout.setEnabled(true);
					} else {
						mSwipeRefreshLayout.setEnabled(false);
					}
				}
			}
		});
		mAppBarLayout.addOnOffsetChangedListener(new AppBarStateListener() {
			@Override
			public void onStateChanged(AppBarLayout appBarLayout, State state) {
				Tools.logWarn("STATE",state.name());
				// State changes can arrive after onDestroyView; without this guard the unbound
				// view fields would be null.
				if(unbinder != null && getActivity() != null) {
					if (state == State.EXPANDED) {
						mCollapsing.setTitle("");
						mToolbar.setTitle("");
						mBtnSetting1.setVisibility(View.GONE);
						mBoxFollow1.setVisibility(View.GONE);
						// Home-as-up is cleared first and then turned back on only for fromAction,
						// so the expanded header shows a back arrow only when the profile was
						// opened from an action.
						activity.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
						if(fromAction)
							activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
					} else if (state == State.COLLAPSED) {
						// Long names are cut for the toolbar title. A 20-character name exceeds
						// 18, so the title becomes its first 15 characters plus "...", which is 18
						// characters in all. A name of exactly 18 characters is shown whole.
						if(userName.length() > (18)){
							mToolbar.setTitle(userName.substring(0, 15) + "...");
						}else {
							mToolbar.setTitle(userName);
						}
						mCollapsing.setTitle("");
						if(fromAction)
							activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
						// The collapsed settings button shows only on one's own profile inside
						// Home, matching the header rule in onViewCreated.
						if(JoyoApp.userId == userId && activity instanceof Home)
							mBtnSetting1.setVisibility(View.VISIBLE);
						else
							mBtnSetting1.setVisibility(View.GONE);

						// The collapsed follow button shows only when viewing someone else.
						if(JoyoApp.userId != userId)
							mBoxFollow1.setVisibility(View.VISIBLE);
						else
							mBoxFollow1.setVisibility(View.GONE);

					} else  {
						// Any intermediate state hides the collapsed-only controls and titles.
						mCollapsing.setTitle("");
						mToolbar.setTitle("");
						mBtnSetting1.setVisibility(View.GONE);
						mBoxFollow1.setVisibility(View.GONE);
					}
				}
			}
		});

		// Cached data is rendered at once. The network load still happens later through
		// refreshIfVisible in onResume.
		if(user != null)
			showProfile(user);
		// Removed again in onDestroyView.
		VideoUploader.getInstance().addListener(uploadListener);

	}

	/**
	 * Reacts to the shared VideoUploader only when this fragment shows the signed-in user. It is a
	 * field, so the same instance can be added and removed.
	 */
	private VideoUploader.TaskListener uploadListener = new VideoUploader.TaskListener() {
		@Override
		public void onTaskAdded(VideoUploader.Task t) {
			// setUserId with the same id only refreshes the id view. onRefresh then forces a
			// reload if the fragment is visible, so the new upload is fetched.
			if(userId == JoyoApp.userId) {
				setUserId(JoyoApp.userId);
				onRefresh();
			}
		}

		@Override
		public void onTaskUploaded(VideoUploader.Task t, JsonObject ret) {
			Tools.logWarn("ProfileFragment", "profileFragment onTaskSuccess() called with: t = [" + t + "], ret = [" + ret + "]");
			// Needs a result and already-loaded user data. The post count is raised locally rather
			// than reloaded; for example, a user_post of 12 becomes 13 and the first tab reads
			// "<posts label> 13".
			if(userId == JoyoApp.userId && ret != null && user != null) {
				uploadedVideoId = ret.getLongOrZero("video_id");
				showSharePanel(t.getFileUri(), ret);
				user.put("user_post", user.getLongOrZero("user_post") + 1);
				TabLayout.Tab tab = mTabLayout.getTabAt(0);
				tab.setText(String.format("%s %d", getString(R.string.KS_PROFILE_POSTS), user.getLongOrZero("user_post")));

			}
		}

		@Override
		public void onTaskStateChanged(VideoUploader.Task t) {

		}

		@Override
		public void onTaskProgress(VideoUploader.Task t) {

		}
	};

	/**
	 * Video id of the latest upload, passed to the share line. onShare resets it to 0 after a
	 * share click.
	 */
	private long uploadedVideoId;

	/**
	 * Maps the clicked share view id to a target name for reporting. Ids not listed in the switch
	 * are reported as "unknown".
	 */
	@Override
	public void onShare(int view) {

		Tools.logWarn("SSS", "onShareClick " + view);
		String type = "unknown";
		switch (view) {
			case R.id.share_to_messenger:
				type = "messenger";
				break;
			case R.id.share_to_facebook:
				type = "facebook";
				break;
			case R.id.share_to_twitter:
				type = "twitter";
				break;
			case R.id.share_to_line:
				type = "line";
				break;
			case R.id.share_to_instagram:
				type = "instagram";
				break;
			case R.id.share_to_whatsapp:
				type = "whatsapp";
				break;
		}
		EventReporter.getInstance().reportPostCompletedShare(type);
		uploadedVideoId = 0;
	}


	public ProfilePresenter newPresenter() {
		return new ProfilePresenter();
	}

	/**
	 * The view is unbound first and unbinder is then nulled, which the app-bar and share-panel
	 * callbacks rely on. The upload listener and bus registration added at view creation are
	 * released here.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		unbinder.unbind();
		unbinder = null;
		VideoUploader.getInstance().removeListener(uploadListener);
		EventBus.getDefault().unregister(this);
	}

	/**
	 * Returns null until a profile is loaded, and again after setUserId switches users.
	 */
	public JsonObject getUser() {
		return user;
	}

	/**
	 * The whole body sits in one try block. A missing "user_profile", a missing "profile" or an
	 * empty "headurls" array throws, and the views after the failing step keep their old content.
	 * Clearing isLoaded means the next refreshIfVisible call requests the profile again, even when
	 * not forced.
	 */
	@Override
	public void showProfile(JsonObject json) {

		Tools.logWarn("ProfileFragment", "setUser " + json.toString());
		try {
			mSwipeRefreshLayout.setRefreshing(false);
			isLoaded = false;
			user = json;
			userProfile = user.getJsonObject("user_profile");
			profile = userProfile.getJsonObject("profile");
			userName = profile.getStringOrEmpty("user_name");
			SpannableStringBuilder sp = new SpannableStringBuilder(userName);
			String sex = profile.getStringOrEmpty("user_sex");
			int res = 0;
			// Only "M" and "F" add the " #" suffix. Any other value leaves res at 0 and the name
			// without an icon.
			if (TextUtils.equals(sex, "M")) {
				sp.append(" #");
				res = R.drawable.profile_icon_male_normal;
			} else if (TextUtils.equals(sex, "F")) {
				sp.append(" #");
				res = R.drawable.profile_icon_female_normal;
			}

			if (res > 0) {
				// the "#" placeholder after the name is replaced by the gender icon
				ImageSpan span = new ImageSpan(getActivity(), res);
				// For the name "Ann" (length 3) the text is "Ann #", and the span covers index 4
				// to 5, which is exactly the '#'.
				sp.setSpan(span, userName.length() + 1, userName.length() + 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			mNameText.setText(sp);

			// The follow button is hidden with INVISIBLE rather than GONE, so it keeps its layout
			// space. The check uses the id inside user_profile, not the fragment's userId.
			mBtnFollow.setVisibility(userProfile.getLongOrZero("user_id") ==
					JoyoApp.userId ? View.INVISIBLE : View.VISIBLE);

			// Only the first head URL is used; the avatar click below opens that same URL.
			JsonArray urls = profile.getJsonArray("headurls");
			String headUrl = urls.getJsonObjectAt(0).getStringOrEmpty("url");

			mIconImage.setImageURI(headUrl);
			mIconImage.setEnabled(true);
			mIconImage.setFocusable(true);
			mIconImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v)
				{
					Intent intent = new Intent(getActivity(), PhotoActivity.class);

					intent.putExtra("img_url", headUrl);
					startActivity(intent);
				}
			});

			mUidText.setText("@" + profile.getStringOrEmpty("user_sid"));
			mDescText.setText(profile.getStringOrEmpty("user_text"));

			Tools.logWarn("ProfileFragment", "user following: " + userProfile.getBoolean("following"));
			setFollowState(userProfile.getBoolean("following"));

			// Visibility is set again because setUserId may have changed userId since
			// onViewCreated set it.
			if(JoyoApp.userId == userId) {
				if (activity instanceof Home) {
					mBtnSetting.setVisibility(View.VISIBLE);
				}
				mBoxFollow.setVisibility(View.GONE);
				mBoxFollow1.setVisibility(View.GONE);
			} else {
				mBtnSetting.setVisibility(View.GONE);
				mBoxFollow.setVisibility(View.VISIBLE);
			}

			mFollowText.setText(Tools.formatBytesDecimal(user.getLongOrZero("user_following_count")));

			// Fan and like counts go through updateCounts; the tabs then gain count suffixes that
			// resetViews later strips.
			updateCounts(json);
			TabLayout.Tab tab = mTabLayout.getTabAt(0);
			tab.setText(getString(R.string.KS_PROFILE_POSTS) + " " + Tools.formatBytesDecimal(user.getLongOrZero("user_post")));
			tab = mTabLayout.getTabAt(1);
			tab.setText(getString(R.string.KS_PROFILE_LIKE) + " " +  Tools.formatBytesDecimal(user.getLongOrZero("user_liked")));

		}catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Shows the fan and received-like counts, then, on one's own profile only, compares them with
	 * values stored in preferences. A delta is animated only if its preference key exists, so a
	 * first load with nothing stored shows no change. For example, 100 stored fans and 103 now
	 * gives "+3". The stored values are not written here.
	 */
	private void updateCounts(JsonObject json) {
		mFanText.setText(Tools.formatBytesDecimal(user.getLongOrZero("user_fans_count")));
		mLikeText.setText(Tools.formatBytesDecimal(user.getLongOrZero("user_received_like_count")));
		if(JoyoApp.userId == userId) {
			long oldFanCount = JoyoApp.getPreferences().getLongOrZero("user_fans_count");
			long oldLikeCount = JoyoApp.getPreferences().getLongOrZero("user_received_like_count");

			long newFanCount = json.getLongOrZero("user_fans_count");
			long newLikeCount = json.getLongOrZero("user_received_like_count");

			long fansCountDelta = newFanCount - oldFanCount;
			long likesCountDelta = newLikeCount - oldLikeCount;
			Tools.logWarn("ProfileFragment", "fansCountDelta=" + fansCountDelta + "  ; likesCountDelta=" + likesCountDelta);
			if (fansCountDelta != 0) {
				if (JoyoApp.getPreferences().contains("user_fans_count")) {
					animateCountDelta(mFanTipsText, fansCountDelta);
				}
			}

			if (likesCountDelta != 0) {
				if (likesCountDelta != 0) {
					if (JoyoApp.getPreferences().contains("user_received_like_count")) {
						animateCountDelta(mLikeTipsText, likesCountDelta);
					}
				}
			}
		}
	}

	/**
	 * Flashes a signed change on a tip text view, using one color for a gain and another for a
	 * loss, and clears the text when the animation ends. v = -5 shows "-" followed by the rounded
	 * form of 5. The animation resource must have a set as its root for the cast to succeed.
	 */
	private void animateCountDelta(final TextView tv, long v) {
		AnimationSet anim = (AnimationSet) AnimationUtils.loadAnimation(getActivity(), R.anim.profile_count_change);
		anim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				tv.setText("");
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}
		});

		if(v > 0) {
			tv.setText("+" + Tools.formatBytesRounded(v));
			tv.setTextColor(Color.parseColor("#FF4384"));
		} else {
			tv.setText("-" + Tools.formatBytesRounded(Math.abs(v)));
			tv.setTextColor(Color.parseColor("#33AEFF"));
		}
		tv.startAnimation(anim);
	}

	/**
	 * Blanks the header and strips the counts from the tab titles. The try block also absorbs the
	 * null fields seen when this runs while views are unbound.
	 */
	void resetViews(){
		try {
			mNameText.setText("");
			mIconImage.setImageResource(R.drawable.ic_user2);
			mUidText.setText("");
			mFollowText.setText("");
			mFanText.setText("");
			mLikeText.setText("");

			TabLayout.Tab tab = mTabLayout.getTabAt(0);
			tab.setText(getString(R.string.KS_PROFILE_POSTS));
			tab = mTabLayout.getTabAt(1);
			tab.setText(getString(R.string.KS_PROFILE_LIKE));
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Only a real change of id clears the data and marks a reload. Nothing is fetched here; the
	 * fetch waits for onRefresh or refreshIfVisible.
	 */
	public void setUserId(long uid) {
		Tools.logWarn("ProfileFragment", "setUserId " + uid);
		if(uid != userId){
			userId = uid;
			needsReload = true;
			user = null;
			resetViews();
		}
        updateUidView();
	}

	/**
	 * A pull always forces a reload of the header and both tabs.
	 */
	@Override
	public void onRefresh() {
		refreshIfVisible(true);
	}

	/**
	 * Part of PullCallback; no work is needed here.
	 */
	@Override
	public void onRefresh2() {

	}

	/**
	 * Part of PullCallback; this fragment pages nothing itself.
	 */
	@Override
	public void onLoadMore() {

	}
	/**
	 * Does nothing unless the fragment is marked visible. A request goes out when forced, never
	 * loaded, or a reload is pending. For example, after setUserId(42), onResume sees needsReload,
	 * loads 42, blanks the header, expands the bar and refreshes both tabs with 42. needsReload is
	 * cleared at the end, so the next unforced call skips the load.
	 */
	public void refreshIfVisible(boolean forceReload){

		Tools.logWarn("ProfileFragment", "onRefresh " + userId + "--- isVisibleToUser:" + getUserVisibleHint());

		if(getUserVisibleHint()){

			if(forceReload){

				needsReload = true;
			}
			if(!isLoaded || needsReload) {
				Tools.logWarn("ProfileFragment", "onRefresh " + userId + " reload " + needsReload);
				// Set before the request, so a second call while the request is in flight does not
				// send another one.
				isLoaded = true;
				if(getPresenter() !=null)
					getPresenter().loadProfile(userId);
				if(needsReload && user == null){
					resetViews();
				}
				try {
					if(needsReload)
						mAppBarLayout.setExpanded(true, true);
				}catch (Exception e){e.printStackTrace();}

				if(postsFragment != null && needsReload)
					postsFragment.refresh(userId);
				if(likesFragment != null && needsReload)
					likesFragment.refresh(userId);
				needsReload = false;
			}

		}

	}

	/**
	 * Unlike refreshIfVisible, this ignores visibility and does not reload the header; it only
	 * expands the bar and refreshes the tabs that already exist.
	 */
	public void expandAndReloadTabs(){
		if(mAppBarLayout != null)
			mAppBarLayout.setExpanded(true, true);

		if(postsFragment != null)
			postsFragment.refresh(userId);
		if(likesFragment != null)
			likesFragment.refresh(userId);
	}

	@Override
	public void onPageScrolled(int i, float v, int i1) {

	}

	/**
	 * Expands the app bar when the newly selected tab's list is at scroll position 0, or when that
	 * tab's fragment does not exist yet. Page 0 is posts and every other page is likes.
	 */
	@Override
	public void onPageSelected(int i) {

		boolean isTop = true;
		if(i == 0) {
			if(postsFragment != null)
				isTop = postsFragment.getScrollPosition() == 0;
		} else {
			if(likesFragment != null)
				isTop = likesFragment.getScrollPosition() == 0;
		}

		if(isTop)
			mAppBarLayout.setExpanded(true, true);
	}

	@Override
	public void onPageScrollStateChanged(int i) {

	}
	@Override
	public void onResume() {
		super.onResume();
		Tools.logWarn("ProfileFragment", "onResume");
        // The enter report, the unforced refresh and the id view update all run on every resume.
        // The enter report is paired with reportLeave in onPause.
        reportEnter();
        refreshIfVisible(false);
        updateUidView();
    }

    /**
     * In debug mode, shows the numeric user id; a long press copies the text of mUidText (the "@"
     * handle) to the clipboard. Returning false leaves the long click unconsumed.
     */
    private void updateUidView() {
        if (AppConstants.debugMode) {
            mIdText.setText(String.valueOf(userId));
            mIdText.setVisibility(View.VISIBLE);
            mIdText.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    ClipboardManager cm = (ClipboardManager) JoyoApp.getInstance().getSystemService(Context.CLIPBOARD_SERVICE);
                    cm.setPrimaryClip(ClipData.newPlainText("label", mUidText.getText().toString()));
                    Toast.makeText(getActivity(), R.string.KS_SHARE_COPY_TIP, Toast.LENGTH_SHORT).show();
                    return false;
                }
            });
        } else {
            mIdText.setText("");
            mIdText.setVisibility(View.INVISIBLE);
        }
    }

    @Override
	public void onPause() {
		super.onPause();
		reportLeave();
	}

	/**
	 * Styles the header follow button and the collapsed one together. Following shows plain text
	 * with no icon or padding; not following shows an icon with padding 10 and the follow
	 * backgrounds.
	 */
	void setFollowState(boolean isFollowing){
		if(isFollowing){
			mBtnFollow.setText(R.string.KS_FOLLOWING);
			mBtnFollow.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
			mBtnFollow.setTextColor(getResources().getColor(R.color.black2));
			mBtnFollow.setCompoundDrawablePadding(0);
			mBoxFollow.setBackgroundResource(R.drawable.btn_followed_bg);

			mBtnFollow1.setText(R.string.KS_FOLLOWING);
			mBtnFollow1.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
			mBtnFollow1.setTextColor(getResources().getColor(R.color.black2));
			mBtnFollow1.setCompoundDrawablePadding(0);
			mBoxFollow1.setBackgroundResource(R.drawable.btn_small_followed_bg);


		} else {
			mBtnFollow.setText(R.string.KS_BTN_TXT_FOLLOW);
			mBtnFollow.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btn_follow,0,0,0);
			mBtnFollow.setTextColor(getResources().getColor(R.color.white));
			mBtnFollow.setCompoundDrawablePadding(10);
			mBoxFollow.setBackgroundResource(R.drawable.btn_follow_bg);

			mBtnFollow1.setText(R.string.KS_BTN_TXT_FOLLOW);
			mBtnFollow1.setCompoundDrawablesWithIntrinsicBounds(R.drawable.profile_icon_sure_small_normal,0,0,0);
			mBtnFollow1.setTextColor(getResources().getColor(R.color.white));
			mBtnFollow1.setCompoundDrawablePadding(10);
			mBoxFollow1.setBackgroundResource(R.drawable.btn_small_follow_bg);

		}
	}

	/**
	 * Updates the local state before the presenter's request, with no rollback. Unfollowing with 0
	 * fans stays at 0, and following with 7 fans shows 8. The changed userProfile is then posted
	 * as type 103 in three event classes. Errors such as user being null before a load are caught
	 * and logged.
	 */
	@OnClick({R.id.box_follow, R.id.box_follow1})
	void doFollow(){
		try {
            long fansCount = user.getLongOrZero("user_fans_count");

            if (userProfile.getBoolean("following")) {
                getPresenter().setFollow(profile.getLongOrZero("user_id"), false);
                userProfile.put("following", false);
                if (fansCount > 0)
                    fansCount--;

                EventReporter.getInstance().cancelFollowFromProfile(profile.getLongOrZero("user_id"));
            } else {
                getPresenter().setFollow(profile.getLongOrZero("user_id"), true);
                userProfile.put("following", true);
                fansCount++;
                EventReporter.getInstance().followUserFromProfile(profile.getLongOrZero("user_id"));
            }
            setFollowState(userProfile.getBoolean("following"));
            user.put("user_fans_count", fansCount);
            mFanText.setText(Tools.formatBytesDecimal(user.getLongOrZero("user_fans_count")));

			VideoItem videoItem = new VideoItem(103, userProfile);
			EventBus.getDefault().post(videoItem);

			MusicItem musicItem = new MusicItem(103, userProfile);
			EventBus.getDefault().post(musicItem);


			FeedItem feedItem = new FeedItem(103, userProfile);
			EventBus.getDefault().post(feedItem);

        }catch (Exception e){e.printStackTrace();}
	}

	/**
	 * Handles only type 105: the follow flag is copied when the event is for this userId. The
	 * follow buttons are restyled either way.
	 */
	@Subscribe(threadMode =  ThreadMode.MAIN)
	public void onBusEvent(UserItem item) {
		Tools.logWarn("ProfileFragment", "onBusEvent");
		switch (item.type) {
			case 105:
				if(item.data.getLongOrZero("user_id") == userId)
					userProfile.put("following", item.data.getBoolean("following"));

				setFollowState(userProfile.getBoolean("following"));
				break;
		}
	}
	/**
	 * Only logs; the views are not rebuilt here.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Tools.logWarn("ProfileFragment", "onConfigurationChanged");
	}

	@OnClick(R.id.close_option)
	void hideSharePanel() {
		mSharePanel.setVisibility(View.INVISIBLE);

	}

	/**
	 * Posted with a delay, so it can run after the view is unbound; the null check covers that
	 * case.
	 */
	private Runnable hideSharePanelTask = new Runnable() {
		@Override
		public void run() {
			if (mSharePanel != null) {
				mSharePanel.setVisibility(View.INVISIBLE);
			}
		}
	};
	/**
	 * Shows the panel, schedules it to hide after 5000 ms, and places it bar_height above the
	 * screen bottom, using the panel's current height. With a screen of 1920, a bar of 150 and a
	 * panel of 300, y is 1470. The hidden share indexes are set only around the bind call.
	 */
	private void showSharePanel(String fileName, JsonObject ret) {

		if (mSharePanel != null) {
			mSharePanel.setVisibility(View.VISIBLE);
			mSharePanel.postDelayed(hideSharePanelTask, 5000);
			int actionHeight = (int)getResources().getDimension(R.dimen.bar_height);
			mSharePanel.setY(AppConstants.getScreenHeight(getActivity()) - actionHeight - mSharePanel.getHeight());

			View view = mSharePanel.findViewById(R.id.upload_tip);
			view.setVisibility(View.VISIBLE);

			LinkedList<Integer> hiddens = new LinkedList<>();
			SnsManager snsManager = SnsManager.getInstance();

			if (snsManager.getItem(SnsManager.SnsType.Facebook).shouldHideShare()) {
				hiddens.add(0);
			}

			if (snsManager.getItem(SnsManager.SnsType.Twitter).shouldHideShare()) {
				hiddens.add(3);
			}
			mShareLine.setHideShares(hiddens);

			String coverUrl = Tools.getFirstUrl(ret.getJsonArray("cover_urls"));
			String videoCaption = ret.getStringOrEmpty("video_caption");
			mShareLine.bind(userName, ret.getInt("duration"), fileName, coverUrl, videoCaption, uploadedVideoId, userId, ShareItems.shareIndexes);
			mShareLine.setHideShares(null);
			mShareLine.setOnShareClickListener(this);
		}
	}

	/**
	 * Inside Home, back switches to the feeds tab instead of finishing the activity.
	 */
	void goBack(){
		FragmentActivity activity = getActivity();
		if(activity instanceof Home){
			((Home) activity).selectFeedsTab();
		}else {
			getActivity().finish();
		}
	}

	/**
	 * Skipped when not visible, so enterTime stays 0 and reportLeave sends nothing for that pause.
	 */
	protected void reportEnter() {
		if (!getUserVisibleHint()) {
			Log.d("ProfileFragment", "reportEnter() is not visible return");
			return;
		}

		enterTime = System.currentTimeMillis();
		EventReporter.getInstance().report(PageName.PROFILE, LogEvent.ENTER, new String[]{"visited_uid", String.valueOf(userId)});
	}

	/**
	 * Stay length is reported in whole seconds; 65,400 ms becomes "65". enterTime is reset so a
	 * later pause without a new enter sends no second leave report.
	 */
	protected void reportLeave() {

		if (enterTime != 0) {
			List<String> extras = new ArrayList<>(2);
			extras.add("stay_length");
			long len = System.currentTimeMillis() - enterTime;
			extras.add(String.valueOf(len / 1000));
			extras.add("visited_uid");
			extras.add(String.valueOf(userId));
			EventReporter.getInstance().report(PageName.PROFILE, LogEvent.LEAVE, extras.toArray(new String[]{}));
			enterTime = 0;
		}
	}

	/**
	 * This is an inner class, so it reads userId and tabTitles from the fragment and stores the
	 * tab fragments in the fragment's fields.
	 */
	public	class ProfilePagerAdapter extends FragmentPagerAdapter {

		public ProfilePagerAdapter(FragmentManager fm) {
			super(fm);
		}

		/**
		 * Creates each tab fragment once, with "type" 5 for page 0 and 8 otherwise, and the userId
		 * at creation time. Later user changes reach them through refresh(userId), not through
		 * these arguments.
		 */
		@Override
		public Fragment getItem(int position) {
			Fragment frag;
			if (position == 0) {
				if (postsFragment == null) {
					postsFragment = new ImagesFragment();
					Bundle args = new Bundle();
					args.putInt("type", 5);
					args.putLong("user_id", userId);
					postsFragment.setArguments(args);
				}
				frag = postsFragment;
			} else {
				if(likesFragment == null) {
					likesFragment = new ImagesFragment();
					Bundle args = new Bundle();
					args.putInt("type", 8);
					args.putLong("user_id", userId);
					likesFragment.setArguments(args);
				}
				frag = likesFragment;

			}
			return frag;
		}

		// Fragments restored by the fragment manager are reused without getItem, so the fields
		// must point at them.
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			Object frag = super.instantiateItem(container, position);
			if (position == 0) {
				postsFragment = (ImagesFragment) frag;
			} else {
				likesFragment = (ImagesFragment) frag;
			}
			return frag;
		}

		/**
		 * One page per entry in tabTitles, which is two.
		 */
		@Override
		public int getCount() {
			return tabTitles.length;
		}

		/**
		 * Plain titles only; showProfile later overwrites the tab text with counts.
		 */
		@Override
		public CharSequence getPageTitle(int position) {
			return getString(tabTitles[position]);
		}
	}

}
