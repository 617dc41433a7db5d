/*
 * Exercises the profile screen under Robolectric against the stub server, both as ProfileActivity
 * opened for a user id and as the fragment that Home hosts. Tests start the server and sign in
 * through Host, wait until the profile has loaded, then check its text, its tile grids and the
 * intents its buttons start. Clicks go through click(), which runs the main looper afterward.
 * clickAndGetStarted first drains older started intents, so the intent it returns comes from that
 * click. Global state that a test changes, such as AppConstants.debugMode or preferences, can leak
 * into later tests; debug mode is reset in a finally block.
 */
package sg.zennetra.profile;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.lib.json.JsonArray;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import joyo.musicvideo.showcommunity.R;
import sg.zennetra.AppConstants;
import sg.zennetra.Home;
import sg.zennetra.Host;
import sg.zennetra.JoyoApp;
import sg.zennetra.PhotoActivity;
import sg.zennetra.SettingActivity;
import sg.zennetra.WebActivity;
import sg.zennetra.feed.FeedsContainerFragment;
import sg.zennetra.video.VideoFeedsActivity;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Scans only the fragments this manager holds directly, not their children, and returns the
     * first one of the class, or null if there is none.
     */
    private static <T extends Fragment> T find(FragmentManager fm, Class<T> type) {
        for (Fragment f : fm.getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        return null;
    }

    private static boolean follows(StubServer server, long uid) {
        synchronized (server.store()) {
            // Reads user 1001's following set under the store lock, because the server's threads
            // change it when a follow request arrives.
            return server.store().users.get(1001L).following.contains(uid);
        }
    }

    private static String tileText(ImagesFragment grid, int position) {
        // The position must already be laid out, or the holder is null and reading its text
        // throws.
        ImagesAdapter.ItemHolder h = (ImagesAdapter.ItemHolder) grid.mRecyclerView.findViewHolderForAdapterPosition(position);
        return h.infoText.getText().toString();
    }

    /** Clicks as a user does: ButterKnife's click debounce is lifted on the next loop, so it runs. */
    private static void click(View v) {
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent clickAndGetStarted(Activity act, View v) {
        while (shadowOf(act).getNextStartedActivity() != null) ;
        click(v);
        return shadowOf(act).getNextStartedActivity();
    }

    private static ProfileActivity openProfile(long userId) throws Exception {
        ProfileActivity act = Robolectric.buildActivity(ProfileActivity.class,
                new Intent().putExtra("user_id", userId)).setup().get();
        // A non-empty name shows that the user's data has arrived and been bound.
        Host.waitUntil(() -> text(act.fragment.getView(), R.id.name).length() > 0);
        return act;
    }

    private static void pressToolbarBack(ProfileFragment pf) {
        Toolbar bar = pf.getView().findViewById(R.id.toolbar);
        // The toolbar's navigation button is one of its ImageButton children, and every such child
        // is clicked.
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (bar.getChildAt(i) instanceof ImageButton) bar.getChildAt(i).performClick();
        }
    }

    @Test
    public void anotherUsersProfileShowsTheUserAndTheirVideosAndOpensTheHeaderLinks() throws Exception {
        StubServer server = Host.server();
        Host.signIn();
        // Debug mode enables the long-press copy checked below. The flag is static, so it is reset
        // in finally to keep it from leaking into other tests.
        AppConstants.debugMode = true;
        try {
            ProfileActivity act = openProfile(1002);
            ProfileFragment pf = act.fragment;
            View root = pf.getView();
            assertTrue(text(root, R.id.name).startsWith("Bob"));
            assertEquals("@bob", text(root, R.id.uid));
            assertEquals("Cats and coffee", text(root, R.id.desc));
            assertEquals("2", text(root, R.id.fans_num));
            assertEquals(act.getString(R.string.KS_FOLLOWING), text(root, R.id.btn_follow));

            // posts (117, 112, 107, 102) show like counts to a visitor; likes list the liked videos
            Host.waitUntil(() -> pf.postsFragment.getAdapterItemCount() == 4 && pf.likesFragment.getAdapterItemCount() == 5);
            assertEquals("4", tileText(pf.postsFragment, 2));

            Intent photo = clickAndGetStarted(act, root.findViewById(R.id.icon));
            assertEquals(PhotoActivity.class.getName(), photo.getComponent().getClassName());
            assertEquals(server.baseUrl() + "media/head/1002.png", photo.getStringExtra("img_url"));
            Intent following = clickAndGetStarted(act, root.findViewById(R.id.following));
            assertEquals(WebActivity.class.getName(), following.getComponent().getClassName());
            assertEquals(AppConstants.followingUrl, following.getStringExtra("url"));
            // The follow lists receive the viewed user's id as a JSON string argument.
            assertEquals("{\"user_id\":\"1002\"}", following.getStringExtra("args"));
            Intent fans = clickAndGetStarted(act, root.findViewById(R.id.fans));
            assertEquals(AppConstants.fansUrl, fans.getStringExtra("url"));
            assertEquals("{\"user_id\":\"1002\"}", fans.getStringExtra("args"));

            // debug mode: a long press on the id copies the handle
            root.findViewById(R.id.user_id).performLongClick();
            ClipboardManager cm = (ClipboardManager) act.getSystemService(Context.CLIPBOARD_SERVICE);
            assertEquals("@bob", cm.getPrimaryClip().getItemAt(0).getText().toString());

            pressToolbarBack(pf);
            // The toolbar back button finishes a stand-alone profile activity.
            assertTrue(act.isFinishing());
        } finally {
            AppConstants.debugMode = false;
        }
    }

    @Test
    public void aProfileLinkWithoutANumericIdStillOpens() throws Exception {
        Host.server();
        Host.signIn();
        // The link's last segment, "bob", is not a number, yet the fragment is still added.
        ProfileActivity act = Robolectric.buildActivity(ProfileActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("joyo://app/profile/bob"))).setup().get();
        assertTrue(act.fragment.isAdded());
    }

    @Test
    public void followAndUnfollowFromAProfileReachTheServer() throws Exception {
        StubServer server = Host.server();
        Host.signIn();
        ProfileActivity act = openProfile(1002);
        View root = act.fragment.getView();
        // User 1002 starts out followed, with 2 fans. The first click unfollows, so the count
        // drops to 1 and the label reads follow. The second click follows again and restores 2.
        click(root.findViewById(R.id.box_follow));
        Host.waitUntil(() -> !follows(server, 1002));
        assertEquals("1", text(root, R.id.fans_num));
        assertEquals(act.getString(R.string.KS_BTN_TXT_FOLLOW), text(root, R.id.btn_follow));
        click(root.findViewById(R.id.box_follow));
        Host.waitUntil(() -> follows(server, 1002));
        assertEquals("2", text(root, R.id.fans_num));
        assertEquals(act.getString(R.string.KS_FOLLOWING), text(root, R.id.btn_follow));
    }

    @Test
    public void inHomeTheNextPageShowsThePlayingVideosAuthorAndBackReturns() throws Exception {
        Host.server();
        Host.signIn();
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        ProfileFragment pf = find(home.getSupportFragmentManager(), ProfileFragment.class);
        // the featured feed starts with video 120 by Emi (1005)
        Host.waitUntil(() -> pf.userId == 1005);
        ViewPager pager = home.findViewById(R.id.pager);
        pager.setCurrentItem(1);
        Host.waitUntil(() -> text(pf.getView(), R.id.name).startsWith("Emi"));
        assertEquals("@emi", text(pf.getView(), R.id.uid));

        // Inside Home, back returns the pager to page 0 instead of finishing the activity.
        pressToolbarBack(pf);
        assertEquals(0, pager.getCurrentItem());
    }

    @Test
    public void ownProfileInHomeIsCachedPlaysFromTheGridAndOpensSettings() throws Exception {
        Host.server();
        Host.signIn();
        // the shot tip (shown until it is tapped) bounces without end, which would keep the looper busy
        JoyoApp.getPreferences().putBoolean("shot_tip_clicked", true);
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        FeedsContainerFragment feeds = find(home.getSupportFragmentManager(), FeedsContainerFragment.class);
        click(feeds.getView().findViewById(R.id.tab_personal));
        // The personal tab adds the profile as a child fragment of the feeds container, and this
        // happens after the click, so the test waits for it.
        Host.waitUntil(() -> find(feeds.getChildFragmentManager(), ProfileFragment.class) != null);
        ProfileFragment pf = find(feeds.getChildFragmentManager(), ProfileFragment.class);
        Host.waitUntil(() -> pf.getView() != null && text(pf.getView(), R.id.name).startsWith("Alice"));
        // inside Home the own profile leaves room for the bottom bar
        assertEquals((int) home.getResources().getDimension(R.dimen.bar_height), pf.getView().getPaddingBottom());
        // Loading the own profile also caches the name, the post count and the fan count in app
        // storage.
        assertEquals("Alice", JoyoApp.userCache.getStringOrEmpty("user_name"));
        assertEquals(5, JoyoApp.getPreferences().getLongOrZero("user_post"));
        assertEquals(3, JoyoApp.getPreferences().getLongOrZero("user_fans_count"));

        // own posts (119, 114, 109, 104, 101) show view counts
        Host.waitUntil(() -> pf.postsFragment.getAdapterItemCount() == 5 && pf.likesFragment.getAdapterItemCount() == 6);
        // Own tiles show view counts; tile 0 reads 210.
        assertEquals("210", tileText(pf.postsFragment, 0));

        View tile = pf.postsFragment.mRecyclerView.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.image);
        Intent play = clickAndGetStarted(home, tile);
        assertEquals(VideoFeedsActivity.class.getName(), play.getComponent().getClassName());
        // The tapped tile's index, 2, is passed as the start position. The data_key extra names
        // the preference entry that holds the grid's video list, where item 2 is video 109.
        assertEquals(5, play.getIntExtra("type", 0));
        assertEquals(2, play.getIntExtra("position", -1));
        JsonArray list = JoyoApp.getPreferences().getJsonArray(play.getStringExtra("data_key"));
        assertEquals(109, list.getJsonObjectAt(2).getLongOrZero("video_id"));

        View setting = pf.getView().findViewById(R.id.btn_setting);
        // The settings button is visible on the own profile.
        assertEquals(View.VISIBLE, setting.getVisibility());
        assertEquals(SettingActivity.class.getName(), clickAndGetStarted(home, setting).getComponent().getClassName());
    }
}
