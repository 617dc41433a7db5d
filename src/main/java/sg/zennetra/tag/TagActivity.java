/*
 * Shows one hashtag's page: a title, an optional description, and two tabs of TagImagesFragment
 * lists, popular (type 102) and recent (type 103). A button starts music picking for a new video
 * carrying the tag. The tag name comes from the launch intent, either as the last path segment of
 * a URI or as a name extra with '#' stripped. onNewIntent swaps in a new name and refreshes both
 * tabs. Pages opened from a URL relaunch Home on close. The source and tag name also feed the
 * enter and leave parameter lists.
 */
package sg.zennetra.tag;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.lib.json.JsonObject;

import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.List;

import joyo.musicvideo.showcommunity.R;

import sg.zennetra.Home;
import sg.zennetra.JoyoActivity;
import sg.zennetra.JoyoApp;
import sg.zennetra.api.VideoUploader;
import sg.zennetra.pickmusic.PickMusicActivity;
import sg.zennetra.util.EventReporter;
import sg.zennetra.util.Tools;
import sg.zennetra.widget.JoyoTextView;

public class TagActivity extends JoyoActivity {
    @BindView(R.id.toolbar)
    Toolbar mToolbar;
    @BindView(R.id.pager)
    ViewPager mViewPager;
    @BindView(R.id.tabs)
    TabLayout mTabLayout;
    @BindView(R.id.title)
    JoyoTextView mTitleText;
    @BindView(R.id.desc)
    JoyoTextView mDescText;
    /**
     * source is the entry origin reported in getEnterParams and getLeaveParams. It is url for a
     * link, is replaced by a non-empty from extra, and is otherwise null.
     */
    String tagName, description, source;
    /**
     * The last tag object returned by getTag, kept after its description has been read.
     */
    JsonObject tagInfo;

    /**
     * Its length fixes the pager at two pages, with position 0 popular and position 1 recent.
     */
    int[] tabTitles = new int[]{R.string.KS_POPULAR, R.string.KS_RECENT};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_tag);
        ButterKnife.bind(this);
        mToolbar.setNavigationIcon(R.drawable.btn_back);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeTag();
            }
        });
        pagerAdapter = new TagPagerAdapter(getSupportFragmentManager());
        mViewPager.setAdapter(pagerAdapter);
        mTabLayout.setupWithViewPager(mViewPager);
    }

    @Override
    public void onBackPressed() {
        closeTag();
    }

    public void closeTag() {
        // finish only marks the activity as finishing, so the startActivity that follows still
        // runs.
        finish();
        // Opened from a link: bring Home back instead of leaving the app
        if (TextUtils.equals(source, "url")) {
            Intent intent = new Intent(this, Home.class);
            // CLEAR_TOP reuses a Home already in the task and closes the activities above it;
            // splash false is passed along as an extra.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("splash", false);
            startActivity(intent);
        }
    }

    @Override
    public void onResume() {
        Tools.logWarn("TagActivity", "onResume " + this);
        // source is recomputed on each resume: it is reset, set to url when this pass reads a URI,
        // and then replaced by any non-empty from extra.
        source = null;
        if (TextUtils.isEmpty(tagName)) {
            Intent intent = getIntent();
            Uri data = intent.getData();
            String name = null;
            if (data != null) {
                // Example: a URI whose path ends in /dance gives dance as the tag name, with no
                // '#' stripping on this path.
                name = data.getLastPathSegment();
                source = "url";
            } else {
                name = intent.getStringExtra("name");
                name = name.replace("#", "");
            }
            if (!TextUtils.isEmpty(name)) {
                tagName = name;
            }
        }
        String from = getIntent().getStringExtra("from");

        if (!TextUtils.isEmpty(from)) {
            source = from;
        }
        mTitleText.setText(tagName);
        description = getIntent().getStringExtra("desc");
        // A desc extra skips the fetch even when it is empty. Without one, the tag is requested
        // and its description is shown from the doOnNext callback once the object arrives.
        if (description == null) {
            JoyoApp.getApiService().getTag(tagName).doOnNext(new Consumer<JsonObject>() {
                @Override
                public void accept(@NonNull JsonObject jsonObject) throws Exception {
                    Tools.logWarn("TTT", jsonObject.toString());
                    tagInfo = jsonObject.getJsonObject("tag");
                    // An empty description hides the text view through showDescription.
                    description = tagInfo.getStringOrEmpty("description");
                    showDescription(description);
                }
            }).subscribe();
        } else {
            showDescription(description);
        }
        created = false;
        super.onResume();
    }

    @Override
    public List<String> getEnterParams() {
        ArrayList<String> params = new ArrayList<>();
        params.add("from");
        params.add(source);
        params.add("tag");
        params.add(tagName);
        return params;
    }

    @Override
    public List<String> getLeaveParams() {
        ArrayList<String> params = new ArrayList<>();
        params.add("from");
        params.add(source);
        params.add("tag");
        params.add(tagName);
        return params;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * setIntent is not called, so onResume's getIntent() still returns the first intent; only
     * tagName changes here, and both tabs reload for it.
     */
    @Override
    public void onNewIntent(Intent intent) {
        String name = "";
        Uri data = intent.getData();
        if (data != null) {
            // Unlike onResume, a link received here does not set source to url.
            name = data.getLastPathSegment();
        } else {
            // With no name extra, replace throws. The catch leaves name null, so the tag stays
            // unchanged.
            try {
                name = intent.getStringExtra("name");
                name = name.replace("#", "");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (!TextUtils.isEmpty(name)) {
            tagName = name;
            if (popularFragment != null) popularFragment.refresh(tagName);
            if (recentFragment != null) recentFragment.refresh(tagName);
        }
        Tools.logWarn("TagActivity", "onNewIntent new tag=" + tagName);
    }

    void showDescription(String text) {
        // Null or empty text sets the view to GONE so it takes no layout space.
        if (TextUtils.isEmpty(text)) {
            mDescText.setVisibility(View.GONE);
        } else {
            mDescText.setVisibility(View.VISIBLE);
            mDescText.setText(text);
        }
    }

    TagPagerAdapter pagerAdapter;
    TagImagesFragment popularFragment, recentFragment;

    public class TagPagerAdapter extends FragmentPagerAdapter {

        public TagPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            TagImagesFragment fragment;
            // Each position reuses one cached fragment whose tag_name is fixed when created; a later
            // tagName reaches it through refresh in onNewIntent.
            if (position == 0) {
                if (popularFragment == null) {
                    popularFragment = new TagImagesFragment();
                    Bundle args = new Bundle();
                    // Position 0 gets type 102 and every other position gets the recent fragment
                    // with type 103. tag_name is taken from tagName at the moment the fragment is
                    // created.
                    args.putInt("type", 102);
                    args.putString("tag_name", tagName);
                    popularFragment.setArguments(args);
                }
                fragment = popularFragment;
            } else {
                if (recentFragment == null) {
                    recentFragment = new TagImagesFragment();
                    Bundle args = new Bundle();
                    args.putInt("type", 103);
                    args.putString("tag_name", tagName);
                    recentFragment.setArguments(args);
                }
                fragment = recentFragment;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return tabTitles.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // position indexes tabTitles directly, so it must be 0 or 1.
            return getString(tabTitles[position]);
        }
    }

    @OnClick(R.id.btn_shoot)
    void toShot() {
        // A new shot is refused with a toast while VideoUploader reports an export in progress.
        if(VideoUploader.getInstance().hasExportingTask()){
            Toast.makeText(this, R.string.KS_UPLOAD_UNFINISHED_TIP, Toast.LENGTH_SHORT).show();
            return;
        }
        // The shot_tip_clicked preference is set before leaving for PickMusicActivity, which
        // receives the current tag name as the tag extra.
        JoyoApp.getPreferences().putBoolean("shot_tip_clicked", true);
        EventReporter.getInstance().reportTagPickMusic();
        Intent intent = new Intent(this, PickMusicActivity.class);
        intent.putExtra("tag", this.tagName);
        startActivity(intent);
    }
}
