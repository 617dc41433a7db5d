/*
 * Shows music channels as swipeable pages of up to eight tiles and opens a channel's list when a
 * tile is tapped. onViewCreated connects the ViewPager to ChannelPagerAdapter and to the circle
 * indicator, then asks the presenter for channels. The presenter answers through showChannels,
 * which splits the list into pages and sizes the pager. The optional tag argument is read once and
 * passed on with every channel that is opened.
 */
package sg.zennetra.pickmusic;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.hannesdorfmann.mosby3.mvp.MvpFragment;

import java.util.ArrayList;
import java.util.List;

import joyo.musicvideo.showcommunity.R;

import me.relex.circleindicator.CircleIndicator;

import sg.zennetra.util.Analytics;
import sg.zennetra.util.Tools;
import sg.zennetra.widget.JoyoDraweeView;

public class MusicChannelFragment extends MvpFragment<MusicChannelView, MusicChannelPresenter>
        implements MusicChannelView {
    ViewPager pager;
    CircleIndicator indicator;
    ChannelPagerAdapter adapter;
    private String tag;

    @Override
    public MusicChannelPresenter createPresenter() {
        return newPresenter();
    }

    public MusicChannelPresenter newPresenter() {
        return new MusicChannelPresenter();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Tools.logWarn("MusicChannelFragment", "onCreateView " + this);
        return inflater.inflate(R.layout.music_channel_pager, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Tools.logWarn("MusicChannelFragment", "onViewCreated " + this);
        Bundle args = getArguments();
        if (args != null) tag = args.getString("tag");
        pager = (ViewPager) view.findViewById(R.id.music_channel_pager);
        adapter = new ChannelPagerAdapter();
        pager.setAdapter(adapter);

        indicator = (CircleIndicator) view.findViewById(R.id.indicator);
        indicator.setViewPager(pager);
        // Dimensions come back as float pixels and are truncated to int for the indicator.
        int dotSize = (int) getResources().getDimension(R.dimen.channel_pager_indicator_w);
        int margin = (int) getResources().getDimension(R.dimen.channel_pager_indicator_margin);
        indicator.configureIndicator(dotSize,
                dotSize,
                margin,
                0,
                0,
                R.drawable.music_channel_indicator_circle, 0);
        // Lets the indicator redraw its dots whenever setChannels calls notifyDataSetChanged.
        adapter.registerDataSetObserver(indicator.getDataSetObserver());

        getPresenter().loadChannels();
    }

    @Override
    public void showChannels(List<MusicChannelModel> data) {
        adapter.setChannels(data);
        // With one page or none, no dots are needed; INVISIBLE hides the indicator but keeps its
        // space.
        if (adapter.getCount() < 2) {
            indicator.setVisibility(View.INVISIBLE);
        } else {
            indicator.setVisibility(View.VISIBLE);
        }
        ViewGroup.LayoutParams lp = pager.getLayoutParams();
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        // The pager gets two row heights when there are more than four channels and one otherwise:
        // 6 channels give two rows on a single page, and 3 channels give one row.
        lp.height = (int) getResources().getDimension(R.dimen.channel_pager_unit_height) * (data.size() > 4 ? 2 : 1);
        pager.setLayoutParams(lp);
    }

    /**
     * Starts MusicListActivity with the channelId, channelName and tag extras; the activity passes
     * them on to its list fragment and shows the name as its title.
     */
    private void openChannel(long channelId, String name) {
        Tools.logWarn("MusicChannelFragment", "one music channel clicked channelId="+channelId);
        Analytics.trackOpenChannel(channelId);
        Intent intent = new Intent(getActivity(), MusicListActivity.class);
        Bundle bundle = new Bundle();
        bundle.putLong("channelId", channelId);
        bundle.putString("channelName", name);
        bundle.putString("tag", tag);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * One pager page: the channels it shows and the view inflated for it. The adapter also uses
     * that view to match views to pages.
     */
    static class ChannelPage {
        private ViewGroup pageView;

        private List<MusicChannelModel> channels = new ArrayList<>(16);
    }

    /**
     * Pages the channels, eight per page
     */
    @SuppressWarnings("deprecation")
    class ChannelPagerAdapter extends PagerAdapter {
        private List<ChannelPage> pages = new ArrayList<>(2);

        void setChannels(List<MusicChannelModel> channels) {
            // Old pages are dropped first, so null or empty input leaves zero pages and the pager
            // shows nothing.
            pages.clear();
            if (channels == null || channels.size() == 0) {
                Log.e("MusicChannelFragment", "set a empty data!");
                notifyDataSetChanged();
                return;
            }

            int channel_index = 0;
            ChannelPage page = null;
            while (channel_index < channels.size()) {
                // A new page starts at every multiple of eight, so 20 channels give pages of 8, 8
                // and 4.
                if (channel_index % 8 == 0) {
                    page = new ChannelPage();
                    pages.add(page);
                }
                page.channels.add(channels.get(channel_index));
                channel_index++;
            }
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the ChannelPage itself, so a view belongs to that page when
            // it is the page's inflated view.
            return view == ((ChannelPage) object).pageView;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            final ChannelPage page = pages.get(position);
            Tools.logWarn("MusicChannelFragment", "instantiateItem() called with: " + "data size " + page.channels.size());
            // Each call inflates a fresh panel and replaces the page's previous view.
            page.pageView = (ViewGroup) getLayoutInflater()
                    .inflate(R.layout.music_channel_pannel, container, false);

            for(int i = 0; i < page.channels.size(); ++i) {
                final MusicChannelModel channel = page.channels.get(i);
                Tools.logWarn("MusicChannelFragment", "add one item " + channel);
                String imgUrl = channel.getDefaultCoverUrl();
                // A channel with no cover URL is skipped, and its slot stays as the layout defines
                // it.
                if (TextUtils.isEmpty(imgUrl)) {
                    Log.e("MusicChannelFragment", "instantiateItem: cant get cover urls" + channel);
                    continue;
                }

                // Slots are found by the resource names item_0, item_1 and so on, so the panel
                // layout must hold such an id for each position used, up to item_7.
                int id = getResources().getIdentifier("item_" + i, "id", getContext().getPackageName());
                View itemView = page.pageView.findViewById(id);
                itemView.setVisibility(View.VISIBLE);

                JoyoDraweeView vImage = (JoyoDraweeView) itemView.findViewById(R.id.music_channel_image);
                vImage.setImageURI(imgUrl);

                TextView tvTitle = (TextView) itemView.findViewById(R.id.music_channel_name);
                tvTitle.setText(channel.getName());

                // The final channel is captured separately for each tile, so each click opens its
                // own channel.
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openChannel(channel.getId(), channel.getName());
                    }
                });

            }

            container.addView(page.pageView);
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the view stored on the page at that position, which is the view
            // instantiateItem added.
            container.removeView(pages.get(position).pageView);
        }
    }
}
