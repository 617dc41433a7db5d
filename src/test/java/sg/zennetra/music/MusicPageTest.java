package sg.zennetra.music;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.Arrays;

import joyo.musicvideo.showcommunity.R;
import sg.zennetra.Host;
import sg.zennetra.JoyoApp;
import sg.zennetra.camera.CameraActivity;
import sg.zennetra.profile.ProfileActivity;
import sg.zennetra.video.VideoFeedsActivity;
import stubserver.StubServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MusicPageTest {

    private static MusicActivity openLink(String link) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link))
                .setClass(RuntimeEnvironment.getApplication(), MusicActivity.class);
        // setup() runs the activity to resumed, so the page starts loading the music named by the
        // link.
        return Robolectric.buildActivity(MusicActivity.class, intent).setup().get();
    }

    private static String text(MusicActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void aLinkedMusicIsFetchedAndShown() throws Exception {
        Host.server();
        Host.signIn();
        MusicActivity linked = openLink("joyo://app/music/4?music_type=4");
        Host.await(() -> text(linked, R.id.name).equals("Jump Up"));
        assertEquals("Beat Crew", text(linked, R.id.artist));
    }

    @Test
    public void popularAndRecentGridsListTheVideosWithThisMusic() throws Exception {
        Host.server();
        Host.signIn();
        MusicActivity page = openLink("joyo://app/music/4?music_type=4");
        Host.await(() -> page.popularFragment != null && page.popularFragment.adapter != null
                && page.popularFragment.adapter.getItemCount() > 0);
        MusicImagesFragment popular = page.popularFragment;
        // The popular tab orders music 4's videos differently from the recent tab, which lists
        // them newest first.
        assertEquals(Arrays.asList(119L, 104L, 116L, 110L), Host.ids(popular.adapter.getItems()));
        RecyclerView grid = popular.mRecyclerView;
        Host.await(() -> grid.findViewHolderForAdapterPosition(3) != null);
        for (int i = 0; i < 4; i++) {
            int badge = grid.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.no).getVisibility();
            // Only the first three cells show the rank badge; the fourth has it GONE.
            assertEquals(i < 3 ? View.VISIBLE : View.GONE, badge);
        }

        // The recent grid is filled only after its page is selected.
        page.mViewPager.setCurrentItem(1);
        Host.await(() -> page.recentFragment != null && page.recentFragment.adapter != null
                && page.recentFragment.adapter.getItemCount() > 0);
        assertEquals(Arrays.asList(119L, 116L, 110L, 104L), Host.ids(page.recentFragment.adapter.getItems()));

        grid.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.image).performClick();
        Intent feeds = shadowOf(page).getNextStartedActivity();
        assertEquals(VideoFeedsActivity.class.getName(), feeds.getComponent().getClassName());
        // The feeds screen gets the music source type 100, the music id and the tapped position 1.
        assertEquals(100, feeds.getIntExtra("type", 0));
        assertEquals(4L, feeds.getLongExtra("music_id", 0));
        assertEquals(1, feeds.getIntExtra("position", -1));
        assertEquals(Host.ids(popular.adapter.getItems()),
                Host.ids(JoyoApp.getPreferences().getJsonArray(feeds.getStringExtra("data_key"))));

        // The looper runs before the second tap so the earlier click does not block it.
        shadowOf(Looper.getMainLooper()).idle();
        grid.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.user_image).performClick();
        Intent profile = shadowOf(page).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(1004L, profile.getLongExtra("user_id", 0));
        shadowOf(Looper.getMainLooper()).idle(); // ButterKnife's click debouncer re-enables clicks
    }

    @Test
    public void shootWithThisMusicOpensTheCameraWithTheMusic() throws Exception {
                StubServer server = Host.server();
        Host.signIn();
        // Every media source reports 15000 ms, which reaches the camera as the music's duration.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(15000, 0));
        MusicActivity page = openLink("joyo://app/music/4?music_type=4");
        Host.await(() -> text(page, R.id.name).equals("Jump Up"));

        page.findViewById(R.id.btn_shoot).performClick();
        Host.await(() -> shadowOf(page).peekNextStartedActivity() != null);
        Intent camera = shadowOf(page).getNextStartedActivity();
        assertEquals(CameraActivity.class.getName(), camera.getComponent().getClassName());
        assertEquals(4L, camera.getLongExtra("musicId", 0));
        assertEquals(4, camera.getIntExtra("musicType", 0));
        assertEquals(15000, camera.getIntExtra("duration", 0));
        assertEquals(server.baseUrl() + "media/music/4.wav", camera.getStringExtra("musicUrl"));
        assertEquals("Jump Up", camera.getStringExtra("musicName"));
        // The beat times are compared to a tolerance of 1e-9, since they are doubles.
        assertArrayEquals(new double[]{0.4, 1.2, 2.0, 2.8, 3.6}, camera.getDoubleArrayExtra("beats"), 1e-9);
        // Shooting with this music also records the shot tip as seen.
        assertTrue(JoyoApp.getPreferences().getBoolean("shot_tip_clicked", false));
    }
}
