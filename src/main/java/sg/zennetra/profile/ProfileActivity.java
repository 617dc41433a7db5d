/*
 * Hosts a ProfileFragment for one user, taking the user id either from the last path segment of a
 * link or from the user_id extra. onCreate builds the fragment with the id and the action flag.
 * onResume fills in a still-missing id and refreshes the fragment when the base class's created
 * flag is set, and onNewIntent updates the id for the next resume. source records whether the
 * screen was opened from a link, so leaving it can start Home.
 */
package sg.zennetra.profile;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Window;

import java.util.ArrayList;
import java.util.List;

import joyo.musicvideo.showcommunity.R;

import sg.zennetra.Home;
import sg.zennetra.JoyoActivity;
import sg.zennetra.util.Tools;

public class ProfileActivity extends JoyoActivity {
    ProfileFragment fragment;
    long userId;
    boolean hasAction;
    /**
     * "url" when opened from a link, null for an extra, or whatever the from extra carries;
     * checked on leaving.
     */
    String source;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.act_frag);

        if (userId == 0) {
            long newUserId = 0;
            Uri data = getIntent().getData();
            if (data != null) {
                newUserId = parseUserId(data.getLastPathSegment());
                source  = "url";
            } else {
                newUserId = getIntent().getLongExtra("user_id", 0);
                source = null;
            }
            // Only positive ids are kept, so a malformed link leaves userId at 0.
            if (newUserId > 0) {
                userId = newUserId;
            }
        }
        Tools.logWarn("ProfileActivity", "user id=" + userId);

        try {
            // A missing extra defaults to true, and any failure reading it also falls back to
            // true.
            hasAction = getIntent().getBooleanExtra("action", true);
        } catch (Exception e) {
            hasAction = true;
            e.printStackTrace();
        }
        fragment = new ProfileFragment();
        Bundle args = new Bundle();
        args.putBoolean("action", hasAction);
        args.putLong("user_id", userId);
        fragment.setArguments(args);

        getSupportFragmentManager().beginTransaction().replace(R.id.box, fragment).commit();
    }

    @Override
    public void onResume() {
        super.onResume();
        Tools.logWarn("ProfileActivity", "onResume " + this);
        long newUserId = 0;
        if (userId == 0) {
            Uri data = getIntent().getData();
            if (data != null) {
                newUserId = parseUserId(data.getLastPathSegment());
                source  = "url";
            } else {
                newUserId = getIntent().getLongExtra("user_id", 0);
                source = null;
            }
            if (newUserId > 0) {
                userId = newUserId;
            }
        }

        // A non-empty from extra overrides the source set above; only the value "url" there keeps
        // the start of Home on leaving.
        String from = getIntent().getStringExtra("from");
        if (!TextUtils.isEmpty(from)) {
            source = from;
        }

        // The fragment gets the current id before refreshing; clearing created afterwards makes
        // later resumes skip the refresh unless the flag is set again.
        if (created) {
            fragment.setUserId(userId);
            fragment.onRefresh();
        }
        created  = false;
    }

    @Override
    public void onNewIntent(Intent intent) {
        long newUserId = 0;
        Uri data = intent.getData();
        if (data != null) {
            newUserId = parseUserId(data.getLastPathSegment());
            source = "url";
        } else {
            newUserId = intent.getLongExtra("user_id", 0);
            source = null;
        }
        if (newUserId > 0) {
            userId = newUserId;
        }
        hasAction = intent.getBooleanExtra("action", true);
        Tools.logWarn("ProfileActivity", "onNewIntent new userId=" + userId);
    }

    /**
     * Returns 0 for anything that is not a plain decimal long, e.g. "abc" or a null segment; "-5"
     * parses to -5 and is then rejected by the callers' > 0 check.
     */
    private static long parseUserId(String segment) {
        try {
            return Long.parseLong(segment);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    @Override
    public List<String> getLeaveParams() {
        List<String> params = new ArrayList<String>();
        params.add("userid");
        params.add(String.valueOf(userId));
        return params;
    }

    @Override
    public void onBackPressed() {
        finishAndGoHome();
    }

    void finishAndGoHome() {
        finish();
        // Home is started, with CLEAR_TOP and splash off, only when source is "url"; any other
        // source just finishes.
        if (TextUtils.equals(source, "url")) {
            Intent intent = new Intent(this, Home.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("splash", false);
            startActivity(intent);
        }
    }
}
