/*
 * Hosts MusicListFragment for one channel under a title bar with a back button. The launching
 * intent's extras become the fragment's arguments unchanged. This way the channelId, channelName
 * and tag set by MusicChannelFragment reach the fragment as they were sent.
 */
package sg.zennetra.pickmusic;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.TextView;

import joyo.musicvideo.showcommunity.R;

import sg.zennetra.JoyoActivity;

/**
 * Lists the music of one channel
 */
public class MusicListActivity extends JoyoActivity {

    private long channelId;
    TextView titleView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_music_list);
        titleView = (TextView) findViewById(R.id.activity_title);

        MusicListFragment listFrg = new MusicListFragment();
        Bundle bundle = getIntent().getExtras();
        // Without extras, the fragment gets no arguments and the title stays as the layout sets
        // it.
        if (bundle != null) {
            listFrg.setArguments(bundle);
            titleView.setText(bundle.getString("channelName"));
            channelId = bundle.getLong("channelId");
        }

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // Uses replace rather than add, so the container holds only this fragment.
        ft.replace(R.id.top_music_list, listFrg).commit();

        findViewById(R.id.go_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
