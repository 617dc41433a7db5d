package sg.zennetra.video;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import joyo.musicvideo.showcommunity.R;
import sg.zennetra.Home;
import sg.zennetra.Host;
import sg.zennetra.tag.TagActivity;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class VideoScreensTest {

    private static VideoActivity openLink(String link) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link))
                .setClass(RuntimeEnvironment.getApplication(), VideoActivity.class);
        return Robolectric.buildActivity(VideoActivity.class, intent).setup().get();
    }

    @Test
    public void aLinkShowsTheVideoOrSaysItIsGone() throws Exception {
        StubServer server = Host.server();
        Host.signIn();
        VideoActivity shown = openLink("joyo://app/video/103");
        TextView uid = shown.findViewById(R.id.uid);
        Host.await(() -> "@chika".equals(uid.getText().toString()));
        assertEquals(103L, shown.video.getLongOrZero("video_id"));

        synchronized (server.store()) {
            server.store().videos.get(103L).removed = true;
        }
        VideoActivity gone = openLink("joyo://app/video/103");
        Host.await(gone::isFinishing);
        assertEquals(gone.getString(R.string.KS_SHARE_VIDEO_NONE), ShadowToast.getTextOfLatestToast());
        Intent home = shadowOf(gone).getNextStartedActivity();
        assertEquals(Home.class.getName(), home.getComponent().getClassName());
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void theTagGridOpensItsListAtTheTappedVideo() throws Exception {
        Host.server();
        Host.signIn();
        TagActivity tag = Robolectric.buildActivity(TagActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), TagActivity.class).putExtra("name", "dance")).setup().get();
        RecyclerView grid = tag.findViewById(R.id.list);
        Host.await(() -> grid.findViewHolderForAdapterPosition(2) != null);
        List<Long> shown = Host.ids(((sg.zennetra.adapter.JsonArrayRecyclerViewAdapter<?>) grid.getAdapter()).getItems());
        grid.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.image).performClick();
        Intent intent = shadowOf(tag).getNextStartedActivity();
        shadowOf(Looper.getMainLooper()).idle();

        VideoFeedsActivity feeds = Robolectric.buildActivity(VideoFeedsActivity.class, intent).setup().get();
        assertEquals(shown, Host.ids(feeds.feedsFragment.getData()));
        RecyclerView pages = feeds.feedsFragment.getView().findViewById(R.id.swipe_target);
        Host.await(() -> ((LinearLayoutManager) pages.getLayoutManager()).findFirstVisibleItemPosition() == 2);
        assertEquals((long) shown.get(2), feeds.videoInfo.getLongOrZero("video_id"));
        assertTrue(feeds.mEdit.isEnabled());
    }
}
