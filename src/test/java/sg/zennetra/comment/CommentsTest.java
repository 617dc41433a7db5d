package sg.zennetra.comment;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.text.Layout;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lib.json.Json;
import com.lib.json.JsonObject;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

import joyo.musicvideo.showcommunity.R;
import sg.zennetra.Home;
import sg.zennetra.Host;
import sg.zennetra.JoyoApp;
import sg.zennetra.profile.ProfileActivity;
import sg.zennetra.video.VideoActivity;
import sg.zennetra.video.VideoFeedsActivity;
import stubserver.Store;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 30-34: the comments of a playing video (VideoActivity opened by its link). */
@RunWith(RobolectricTestRunner.class)
public class CommentsTest {
    private StubServer server;

    /** Signed in as 1001, whose own profile is cached as ProfilePresenter keeps it. */
    @Before
    public void signIn() throws Exception {
        // Host.server() supplies the stub server whose store holds the videos, users and comments
        // the assertions read.
        server = Host.server();
        Host.signIn();
        // The cached profile carries the signed-in user's id, name and head image URL on the stub
        // server; the third test clears it to check that Home reloads it.
        JoyoApp.userCache = (JsonObject) Json.parse("{\"user_id\":1001,\"user_name\":\"Alice\",\"headurls\":[{\"url\":\""
                + server.baseUrl() + "media/head/1001.png\"}]}");
    }

    /** Lets ButterKnife's click debouncer re-enable itself before the next test clicks. */
    @After
    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent link(long videoId) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("joyo://app/video/" + videoId));
    }

    private VideoActivity play(Intent intent) throws Exception {
        VideoActivity activity = Robolectric.buildActivity(VideoActivity.class, intent).setup().get();
        TextView uid = activity.findViewById(R.id.uid);
        // The uid text is empty until the video's data has loaded, so a non-empty uid means the
        // activity is ready.
        Host.waitUntil(() -> uid.getText().length() > 0);
        return activity;
    }

    /** The comments window last shown, once its first page (expected rows) has come. */
    private CommentPopWindow comments(int rows) throws Exception {
        CommentPopWindow popup = (CommentPopWindow) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // For an empty video the row count is already 0 before any answer, so the non-empty page
        // cursor is what shows that the first page has actually arrived.
        Host.waitUntil(() -> popup.adapter.getItemCount() == rows && popup.pageCursor.length() > 0);
        return popup;
    }

    /** Taps the comment button and waits for the first page. */
    private CommentPopWindow openComments(VideoActivity activity, int rows) throws Exception {
        activity.findViewById(R.id.btn_comment).performClick();
        return comments(rows);
    }

    private static View row(PopupWindow popup, int position, int id) {
        RecyclerView list = popup.getContentView().findViewById(R.id.list);
        // Only rows already laid out have a view holder; callers wait or scroll before asking for
        // a row.
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    private static String text(PopupWindow popup, int id) {
        return ((TextView) popup.getContentView().findViewById(id)).getText().toString();
    }

    private static void enter(View edit) {
        // Down and up together make one full Enter press, which sends from the edit field just as
        // the send button does.
        edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
    }

    private static void drag(View view, float fromY, float toY) {
        // All three events use x = 100 and differ only in y, so the gesture is a pure vertical
        // drag; the first test drags 10 px and then 180 px.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, fromY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 100, toY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100, toY, 0));
    }

    private List<Store.Comment> serverComments(long videoId) {
        // The copy is taken under the store's lock, so the caller can read it while the server
        // keeps adding comments.
        synchronized (server.store()) {
            return List.copyOf(server.store().videos.get(videoId).comments);
        }
    }

    /** The newest comment on the server as "author content reply_to". */
    private String top(long videoId) {
        Store.Comment c = serverComments(videoId).get(0);
        // E.g. "1001 Great! 0": a plain comment has reply_to 0, a reply carries the replied user's
        // id.
        return c.user() + " " + c.content() + " " + c.replyTo();
    }

    @Test
    public void commentsShowEmptyOrPageOnScrollAndCloseByButtonOrDrag() throws Exception {
        // a comment message opens the video with its comments
        play(link(104).putExtra("from", "message_center").putExtra("type", "video_commented"));
        // Video 104 has no comments, so the window shows the empty title in place of the list.
        CommentPopWindow empty = comments(0);
        assertEquals(View.VISIBLE, empty.getContentView().findViewById(R.id.empty_title).getVisibility());
        assertEquals(View.GONE, empty.getContentView().findViewById(R.id.list).getVisibility());
        empty.getContentView().findViewById(R.id.btn_down).performClick();
        assertFalse(empty.isShowing());

        synchronized (server.store()) {
            // Adds 22 comments by 1003, named c0 to c21; the first page shows 20 of them while the
            // title counts all 22.
            for (int i = 0; i < 22; i++) server.store().videos.get(102L).comments.add(new Store.Comment(1003, "c" + i, 0, i));
        }
        CommentPopWindow popup = openComments(play(link(102)), 20);
        assertEquals("22 comments", text(popup, R.id.comment_title));
        RecyclerView list = popup.getContentView().findViewById(R.id.list);
        // Scrolling to the last row of the first page loads the remaining 2, after which the
        // cursor reads "no_more".
        list.smoothScrollToPosition(19);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Host.waitUntil(() -> popup.adapter.getItemCount() == 22 && popup.pageCursor.equals("no_more"));
        assertEquals("c21", ((TextView) row(popup, 21, R.id.comment_text)).getText().toString());

        // A 10 px drag down leaves the window open, a 180 px drag closes it, and closing
        // unregisters the window from EventBus.
        drag(popup.getContentView(), 20, 30);
        assertTrue(popup.isShowing());
        drag(popup.getContentView(), 20, 200);
        assertFalse(popup.isShowing());
        assertFalse(EventBus.getDefault().isRegistered(popup));
    }

    @Test
    public void emptyIsNotSentACommentIsAndATappedCommentIsRepliedTo() throws Exception {
        VideoActivity activity = play(link(101));
        CommentPopWindow popup = openComments(activity, 3);
        EditText edit = popup.getContentView().findViewById(R.id.edit);
        // Text of spaces only counts as empty: a toast asks for a comment and no row is added.
        edit.setText("   ");
        popup.getContentView().findViewById(R.id.send_button).performClick();
        assertEquals("Add a comment…", ShadowToast.getTextOfLatestToast());
        assertEquals(3, popup.adapter.getItemCount());

        edit.setText("Great!");
        // The looper runs before the next tap, since the click debouncer accepts only one tap per
        // frame.
        shadowOf(Looper.getMainLooper()).idle();
        popup.getContentView().findViewById(R.id.send_button).performClick();
        // The title and the video's comment counter change at once on send, before the server has
        // stored the comment, hence the wait below.
        assertEquals("4 comments", text(popup, R.id.comment_title));
        assertEquals("4", ((TextView) activity.findViewById(R.id.num_comment)).getText().toString());
        Host.waitUntil(() -> serverComments(101).size() == 4);
        assertEquals("1001 Great! 0", top(101));

        Host.waitUntil(() -> row(popup, 1, R.id.comment_text) != null);
        assertEquals("Teach me", ((TextView) row(popup, 1, R.id.comment_text)).getText().toString());
        // Row 1 is by Chika, user 1003; tapping it turns the next comment into a reply, which the
        // server stores as "@1003 Sure" with reply_to 1003 while the row shows "@Chika Sure".
        row(popup, 1, R.id.item_container).performClick();
        assertEquals("Reply to Chika", edit.getHint().toString());
        edit.setText("Sure");
        enter(edit);
        assertEquals("5 comments", text(popup, R.id.comment_title));
        Host.waitUntil(() -> serverComments(101).size() == 5);
        assertEquals("1001 @1003 Sure 1003", top(101));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("@Chika Sure", ((TextView) row(popup, 0, R.id.comment_text)).getText().toString());
    }

    @Test
    public void afterAFreshSignInHomeLoadsTheOwnProfileSoTheFirstCommentIsSent() throws Exception {
        // Without a cached profile, Home has to load the signed-in user's own profile before a
        // comment can carry its author.
        JoyoApp.userCache = null;
        Robolectric.buildActivity(Home.class, new Intent(RuntimeEnvironment.getApplication(), Home.class)).setup();
        Host.waitUntil(() -> JoyoApp.userCache != null);
        CommentPopWindow popup = openComments(play(link(101)), 3);
        ((EditText) popup.getContentView().findViewById(R.id.edit)).setText("Loving the rain vibes");
        shadowOf(Looper.getMainLooper()).idle();
        popup.getContentView().findViewById(R.id.send_button).performClick();
        Host.waitUntil(() -> serverComments(101).size() == 4);
        assertEquals("1001 Loving the rain vibes 0", top(101));
        // Home also keeps the loaded profile in preferences under "user".
        assertEquals("Alice", JoyoApp.getPreferences().getJsonObject("user").getStringOrEmpty("user_name"));
    }

    @Test
    public void aCommenterAndAMentionOpenTheirProfiles() throws Exception {
        VideoActivity activity = play(link(101));
        CommentPopWindow popup = openComments(activity, 3);
        // Tapping the author's name opens ProfileActivity for 1003, tagged "comment".
        row(popup, 0, R.id.comment_name).performClick();
        Intent profile = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(1003, profile.getLongExtra("user_id", 0));
        assertEquals("comment", profile.getStringExtra("from"));

        TextView mention = (TextView) row(popup, 1, R.id.comment_text);
        assertEquals("@Bob thanks!", mention.getText().toString());
        Layout layout = mention.getLayout();
        // x is the left edge of character 2 inside "@Bob", and y lies one pixel above the first
        // line's baseline, so the touch lands on the mention, which opens 1002 tagged
        // "comment_mention".
        float x = mention.getTotalPaddingLeft() + layout.getPrimaryHorizontal(2);
        float y = mention.getTotalPaddingTop() + layout.getLineBaseline(0) - 1;
        mention.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        mention.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        profile = shadowOf(activity).getNextStartedActivity();
        assertEquals(1002, profile.getLongExtra("user_id", 0));
        assertEquals("comment_mention", profile.getStringExtra("from"));
    }

    @Test
    public void theQuickCommentBarPostsToThePlayingVideo() throws Exception {
        VideoActivity activity = play(link(102));
        EditText edit = activity.findViewById(R.id.edit);
        // An empty quick bar only shows the toast; nothing is posted.
        enter(edit);
        assertEquals("Add a comment…", ShadowToast.getTextOfLatestToast());
        edit.setText("Nice");
        enter(edit);
        // A post from the quick bar clears the field, raises the counter from 0 to 1 and shows a
        // toast.
        assertEquals("Comment posted", ShadowToast.getTextOfLatestToast());
        assertEquals("", edit.getText().toString());
        assertEquals("1", ((TextView) activity.findViewById(R.id.num_comment)).getText().toString());
        Host.waitUntil(() -> serverComments(102).size() == 1);
        assertEquals("1001 Nice 0", top(102));

        // The quick bar of a VideoFeedsActivity opened with these extras posts to the video it is
        // playing, here 117.
        VideoFeedsActivity feeds = Robolectric.buildActivity(VideoFeedsActivity.class, new Intent(RuntimeEnvironment
                .getApplication(), VideoFeedsActivity.class).putExtra("type", 5).putExtra("user_id", 1002L)).setup().get();
        Host.waitUntil(() -> feeds.findViewById(R.id.uid) != null
                && ((TextView) feeds.findViewById(R.id.uid)).getText().length() > 0);
        EditText bar = feeds.findViewById(R.id.edit);
        bar.setText("Cute");
        enter(bar);
        assertEquals("", bar.getText().toString());
        Host.waitUntil(() -> serverComments(117).size() == 1);
        assertEquals("1001 Cute 0", top(117));
    }
}
