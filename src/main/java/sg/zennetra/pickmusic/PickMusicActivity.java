/*
 * Hosts the music picker: a channel fragment and a list fragment get the same arguments bundle,
 * which holds channelId 1 and the "tag" extra from the launching intent. On ACTION_UP, touching
 * the search tips area releases the list fragment's player, reports the event and shows a new
 * MusicSearchFragment in the search container; that fragment hides the container again when it
 * closes. Back finishes the activity with a slide-out-to-bottom animation.
 */
package sg.zennetra.pickmusic;

import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import joyo.musicvideo.showcommunity.R;

import sg.zennetra.JoyoActivity;
import sg.zennetra.util.EventReporter;

public class PickMusicActivity extends JoyoActivity {
    MusicSearchFragment searchFragment;
    FrameLayout searchTipsLayout, searchLayout;
    TextView titleView;
    AppBarLayout appBar;
    Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pick_music);
        appBar = (AppBarLayout) findViewById(R.id.appbar);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        titleView = (TextView) findViewById(R.id.activity_title);

        Bundle activityBundle = getIntent().getExtras();
        Bundle fragmentBundle = new Bundle();
        // Every fragment here gets channel 1. The tag is copied only when the launching intent
        // carries extras, and it stays null otherwise.
        fragmentBundle.putLong("channelId", 1);
        if (activityBundle != null) {
            fragmentBundle.putString("tag", activityBundle.getString("tag"));
        }

        MusicChannelFragment musicChannelFragment = new MusicChannelFragment();
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.music_channel, musicChannelFragment)
                .commit();
        musicChannelFragment.setArguments(fragmentBundle);

        final MusicListFragment musicListFragment = new MusicListFragment();
        musicListFragment.setArguments(fragmentBundle);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.top_music_list, musicListFragment)
                .commit();

        findViewById(R.id.go_back).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onBackPressed();
                    }
                });
        searchTipsLayout = (FrameLayout) findViewById(R.id.fl_search_music_tips);
        searchLayout = (FrameLayout) findViewById(R.id.fl_search_music);
        // Returns true for every event so the tips area consumes the whole gesture. Only ACTION_UP
        // opens the search, so one tap creates one fragment, and each later tap replaces the
        // previous search fragment in the container.
        View.OnTouchListener onTouchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    musicListFragment.releasePlayer();
                    EventReporter.getInstance().reportActivateSearchBox();
                    searchFragment = new MusicSearchFragment();
                    searchFragment.setArguments(fragmentBundle);
                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.fl_search_music, searchFragment)
                            .commit();
                    searchLayout.setVisibility(View.VISIBLE);
                }
                return true;
            }
        };
        searchTipsLayout.setOnTouchListener(onTouchListener);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Finishes the activity directly instead of popping fragments, so back also leaves the picker
     * while the search page is open.
     */
    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(0, R.anim.slide_out_to_bottom);
    }
}
