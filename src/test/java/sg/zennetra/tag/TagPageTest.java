package sg.zennetra.tag;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.kwai.video.editorsdk2.EditorSdk2Utils;
import com.kwai.video.editorsdk2.ExportTask;
import com.kwai.video.editorsdk2.a.a.a_2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

import joyo.musicvideo.showcommunity.R;
import sg.zennetra.Host;
import sg.zennetra.api.VideoUploader;
import sg.zennetra.pickmusic.PickMusicActivity;
import sg.zennetra.profile.ProfileActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Every test starts its own server and signs in, then opens TagActivity and waits on its
 * fragments.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class TagPageTest {

    /**
     * setClass keeps the intent's action, data and extras, so a link and an extras-only intent can
     * share one helper.
     */
    private static TagActivity open(Intent intent) {
        return Robolectric.buildActivity(TagActivity.class,
                intent.setClass(RuntimeEnvironment.getApplication(), TagActivity.class)).setup().get();
    }

    private static String text(TagActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void theDescriptionComesFromTheExtraOrTheServer() throws Exception {
        Host.server();
        Host.signIn();
        // The leading '#' is dropped for the title. No "desc" extra is given, so the description
        // is fetched from the server.
        TagActivity fetched = open(new Intent().putExtra("name", "#dance"));
        assertEquals("dance", text(fetched, R.id.title));
        Host.await(() -> text(fetched, R.id.desc).equals("Show your best moves"));
        assertEquals(View.VISIBLE, fetched.mDescText.getVisibility());

        // When a "desc" extra is given it is shown as it is.
        TagActivity given = open(new Intent().putExtra("name", "cat").putExtra("desc", "Given here"));
        assertEquals("Given here", text(given, R.id.desc));

        // a linked tag without description nor videos: no description, the empty picture
        TagActivity linked = open(new Intent(Intent.ACTION_VIEW, Uri.parse("joyo://app/tag/nothing")));
        assertEquals("nothing", text(linked, R.id.title));
        // The fragment and its view are created later, so each reference is checked for null
        // before the empty image is read.
        Host.await(() -> linked.popularFragment != null && linked.popularFragment.mEmptyImage != null
                && linked.popularFragment.mEmptyImage.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, linked.mDescText.getVisibility());
    }

    @Test
    public void popularAndRecentGridsListTheTagsVideos() throws Exception {
        Host.server();
        Host.signIn();
        TagActivity page = open(new Intent().putExtra("name", "dance"));
        // The popular fragment is created when the pager lays out, so the test waits for it to
        // exist and have items.
        Host.await(() -> page.popularFragment != null && page.popularFragment.adapter != null
                && page.popularFragment.adapter.getItemCount() > 0);
        TagImagesFragment popular = page.popularFragment;
        // Popular order, which differs from the recent order checked below.
        assertEquals(Arrays.asList(109L, 119L, 101L, 114L, 104L, 116L), Host.ids(popular.adapter.getItems()));
        RecyclerView grid = popular.mRecyclerView;
        // Holders are bound only after layout, so the test waits until position 5, the sixth item,
        // has one.
        Host.await(() -> grid.findViewHolderForAdapterPosition(5) != null);
        for (int i = 0; i < 6; i++) {
            int badge = grid.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.no).getVisibility();
            // The first three items, positions 0 to 2, show their badge, and the rest hide it.
            assertEquals(i < 3 ? View.VISIBLE : View.GONE, badge);
        }

        // Moving to page 1 creates the recent fragment, which lists the same six videos newest
        // first.
        page.mViewPager.setCurrentItem(1);
        Host.await(() -> page.recentFragment != null && page.recentFragment.adapter != null
                && page.recentFragment.adapter.getItemCount() > 0);
        assertEquals(Arrays.asList(119L, 116L, 114L, 109L, 104L, 101L), Host.ids(page.recentFragment.adapter.getItems()));

        // Position 5 of the popular grid is video 116; its avatar opens the profile of user 1004.
        grid.findViewHolderForAdapterPosition(5).itemView.findViewById(R.id.user_image).performClick();
        Intent profile = shadowOf(page).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(1004L, profile.getLongExtra("user_id", 0));
        shadowOf(Looper.getMainLooper()).idle(); // ButterKnife's click debouncer re-enables clicks
    }

    @Test
    public void shootWithThisTagPicksMusicButNotWhileAVideoExports() throws Exception {
        Host.server();
        Host.signIn();
        TagActivity page = open(new Intent().putExtra("name", "dance"));
        page.findViewById(R.id.btn_shoot).performClick();
        // With no upload in progress, shooting opens the music picker, passing the tag without
        // '#'.
        Intent pick = shadowOf(page).getNextStartedActivity();
        assertEquals(PickMusicActivity.class.getName(), pick.getComponent().getClassName());
        assertEquals("dance", pick.getStringExtra("tag"));
        // Idling lets the click debouncer turn clicks back on before the second tap below.
        shadowOf(Looper.getMainLooper()).idle();

        // a post being exported (as VideoPlayerActivity hands it to the uploader)
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        a_2.v clip = new a_2.v();
        clip.c = new File(dir, "clip.mp4").getPath();
        a_2.x project = new a_2.x();
        project.c = new a_2.v[]{clip};
        String out = new File(dir, "out.mp4").getPath();
        ExportTask export = new ExportTask(RuntimeEnvironment.getApplication(), project, out, EditorSdk2Utils.b());
        // The uploader now has a post whose export has not finished, so the tag page is expected
        // to refuse a new shoot.
        VideoUploader.getInstance().uploadVideo(export, out, "#dance", 1, "", "", "", "", "None", "None", false);
        try {
            page.findViewById(R.id.btn_shoot).performClick();
            assertNull(shadowOf(page).getNextStartedActivity());
            // The refusal starts no activity and shows the unfinished-upload toast.
            assertEquals(page.getString(R.string.KS_UPLOAD_UNFINISHED_TIP), ShadowToast.getTextOfLatestToast());
        } finally {
            // getInstance() hands out a shared uploader, so the pending post is cleared in
            // finally, even when an assertion fails.
            VideoUploader.getInstance().logout();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
