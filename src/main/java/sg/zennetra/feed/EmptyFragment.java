/*
 * A fragment that plays one video, taken from its "url" argument, and offers a button that opens a
 * web page for finding people. ButterKnife binds the player and button in onViewCreated. onResume
 * and onPause drive playback through the PullCallback methods onRefresh2 and onLoadMore, and the
 * player's onStarted callback leads to doPlay. The player field is null before binding and after
 * onDestroyView, so these handlers test it before use.
 */
package sg.zennetra.feed;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import joyo.musicvideo.showcommunity.R;

import sg.zennetra.AppConstants;
import sg.zennetra.WebActivity;
import sg.zennetra.player.PlayerCallback;
import sg.zennetra.player.VideoPlayerView;
import sg.zennetra.util.EventReporter;
import sg.zennetra.util.Tools;

public class EmptyFragment extends Fragment implements PullCallback, PlayerCallback {
	/**
	 * Assigned by the binding in onViewCreated and set back to null by unbind.
	 */
	@BindView(R.id.player) VideoPlayerView mPlayerView;

	/**
	 * Returned by ButterKnife.bind; onDestroyView calls unbind on it, so it is set for as long as
	 * the view exists.
	 */
	Unbinder unbinder;

	@OnClick(R.id.btn_find)
	void onFindFriends() {
		EventReporter.getInstance().reportClickFriendRecommend();
		Intent intent = new Intent(getActivity(), WebActivity.class);
		intent.putExtra("url", AppConstants.findPeopleUrl);
		intent.putExtra("title", getActivity().getString(R.string.KS_FIND_PEOPLE));
		// Started through the activity, so the result goes to the activity's onActivityResult with
		// request code 1001, not to this fragment.
		getActivity().startActivityForResult(intent, 1001);
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
	                         @Nullable Bundle savedInstanceState) {
		Tools.logWarn("EmptyFragment", "onCreateView " + this);

		return inflater.inflate(R.layout.frag_empty, container, false);
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		Tools.logWarn("EmptyFragment", "onViewCreated " + this);

		unbinder = ButterKnife.bind(this, view);

		// The arguments Bundle must be present and carry "url"; with no arguments set,
		// getArguments returns null and this line throws.
		String videoUrl = getArguments().getString("url");
		Tools.logWarn("EmptyFragment", "url=" + videoUrl);

		mPlayerView.setVideoAllCallBack(this);
		mPlayerView.setUp(videoUrl, 0L);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Resuming restarts playback through onRefresh2; onPause mirrors it by pausing through
		// onLoadMore.
		onRefresh2();
	}

	@Override
	public void onPause() {
		super.onPause();
		onLoadMore();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		unbinder.unbind();
	}

	@Override
	public void onRefresh2() {
		Tools.logWarn("EmptyFragment", "startVideo");
		if (mPlayerView!=null){
			mPlayerView.start();
		}
	}

	@Override
	public void onLoadMore() {
		if (mPlayerView!=null){
			mPlayerView.pauseVideo();
		}
	}

	@Override
	public void onStarted(String url) {
		if (mPlayerView!=null){
			// doPlay is issued only in response to the player's own onStarted callback, after
			// start was requested in onRefresh2.
			mPlayerView.doPlay();
		}
	}

	/**
	 * The ready, failure and timeout callbacks do nothing here.
	 */
	@Override
	public void onReady() {
	}

	@Override
	public void onFailed(String failedReason) {
	}

	@Override
	public void onTimeout() {
	}
}
