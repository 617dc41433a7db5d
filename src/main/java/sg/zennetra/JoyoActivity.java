/*
 * Base activity that reports page enter and leave events: onResume stamps the resume time and
 * reports entry, and onPause stamps the pause time and reports leaving with the stay length.
 * getEventPage maps the concrete activity class to a page name, and an activity it does not map
 * reports nothing. Subclasses can add parameters by overriding getEnterParams and getLeaveParams,
 * which return empty lists here. Parameters are flat lists of alternating key and value strings.
 */
package sg.zennetra;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import sg.zennetra.camera.CameraActivity;
import sg.zennetra.camera.VideoPlayerActivity;
import sg.zennetra.util.EventReporter;
import sg.zennetra.util.LogEvent;
import sg.zennetra.util.PageName;
import sg.zennetra.util.Tools;
import sg.zennetra.message.MsgActivity;
import sg.zennetra.music.MusicActivity;
import sg.zennetra.pickmusic.MusicListActivity;
import sg.zennetra.pickmusic.PickMusicActivity;
import sg.zennetra.tag.TagActivity;
import sg.zennetra.video.VideoActivity;

public abstract class JoyoActivity extends AppCompatActivity {
    protected boolean created;
    protected long pauseTime;
    protected long resumeTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // created is set before the login redirect check, so it is true even if the check leaves
        // this screen.
        created = true;

        Tools.redirectToLoginIfNeeded(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumeTime = System.currentTimeMillis();
        reportEnter(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        pauseTime = System.currentTimeMillis();
        reportLeave(this);
    }

    public List<String> getEnterParams() {
        return new ArrayList<>(2);
    }

    public void reportEnter(Activity activity) {
        PageName page = getEventPage(activity);
        if (page == null) {
            return;
        }

        // For MusicListActivity, the channelId extra is added as type_id, and nothing is added
        // when there are no extras. PickMusicActivity always gets type_id 1.
        List<String> commonEnterParams = getEnterParams();
        if (activity instanceof MusicListActivity) {
            Bundle pramas = this.getIntent().getExtras();
            if (pramas == null) {
                Log.e("EventReporter", "activityStart:cant find extra for MusicListActivity");
            } else {
                commonEnterParams.add("type_id");
                commonEnterParams.add(String.valueOf(pramas.getLong("channelId")));
            }
        } else if (activity instanceof PickMusicActivity) {
            commonEnterParams.add("type_id");
            commonEnterParams.add(String.valueOf(1));
        }

        // A null or empty list is sent as an empty parameter array.
        if (commonEnterParams == null || commonEnterParams.size() == 0) {
            EventReporter.getInstance().report(page, LogEvent.ENTER, new String[0]);
        } else {
            EventReporter.getInstance().report(page, LogEvent.ENTER, commonEnterParams.toArray(new String[0]));
        }
    }

    public void reportLeave(Activity activity) {
        PageName page = getEventPage(activity);
        if (page == null) {
            return;
        }

        List<String> commonLeaveParams = new LinkedList<String>();
        commonLeaveParams.add("stay_length");
        // Stay length is in whole seconds, truncated. For example, resume at 10000 and pause at
        // 13700 gives 3700 / 1000 = 3.
        commonLeaveParams.add(String.valueOf((pauseTime - resumeTime) / 1000));

        if (activity instanceof PickMusicActivity) {
            commonLeaveParams.add("type_id");
            commonLeaveParams.add(String.valueOf(1));
        }
        // Subclass leave parameters are added only when the intent has extras. MusicListActivity
        // uses its channelId instead of them.
        Bundle pramas = this.getIntent().getExtras();
        if (pramas != null) {
            if (activity instanceof MusicListActivity) {
                commonLeaveParams.add("type_id");
                commonLeaveParams.add(String.valueOf(pramas.getLong("channelId")));
            } else if (activity instanceof JoyoActivity) {
                commonLeaveParams.addAll(((JoyoActivity) activity).getLeaveParams());
            }
        }
        EventReporter.getInstance().report(page, LogEvent.LEAVE, commonLeaveParams.toArray
                (new String[0]));
    }

    public List<String> getLeaveParams() {
        return new ArrayList<String>(2);
    }

    private PageName getEventPage(Activity activity) {
        if (activity instanceof VideoPlayerActivity) {
            return PageName.VIDEO_EDIT;
        } else if (activity instanceof TagActivity) {
            return PageName.TAG;
        } else if (activity instanceof MusicActivity) {
            return PageName.MUSIC;
        } else if (activity instanceof PickMusicActivity || activity instanceof
                MusicListActivity) {
            return PageName.MUSIC_LIST;
        } else if (activity instanceof CameraActivity) {
            return PageName.VIDEO_RECORD;
        } else if (activity instanceof WebActivity) {
            // WebActivity supplies its own page name; if that is null, no event is reported.
            return ((WebActivity) activity).getListType();
        } else if (activity instanceof VideoActivity) {
            return PageName.VIDEO_PLAY_PAGE;
        } else if (activity instanceof MsgActivity) {
            return PageName.MESSAGE_CENTER;
        }
        return null;
    }
}
