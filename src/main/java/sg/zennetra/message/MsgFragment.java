/*
 * Fragment that shows the message list with pull-to-refresh and load-more. Both gestures go to
 * MessagePresenter, which calls back into showMessages, showMoreMessages or showError. Those
 * callbacks end the loading animation and switch between the list and the empty panel. Tapping a
 * row builds its intent through MessageItem.getIntentByMessage. Bus events update the following
 * flags on loaded rows, and the fragment listens from onViewCreated until onDestroyView.
 */
package sg.zennetra.message;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.hannesdorfmann.mosby3.mvp.MvpFragment;
import com.lib.json.JsonObject;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

import java.util.ArrayList;
import java.util.List;

import joyo.musicvideo.showcommunity.R;

import org.byteam.superadapter.OnItemClickListener;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import sg.zennetra.JoyoApp;
import sg.zennetra.event.FeedItem;
import sg.zennetra.event.MusicItem;
import sg.zennetra.util.EventReporter;
import sg.zennetra.util.Tools;
import sg.zennetra.widget.JoyoTextView;

public class MsgFragment extends MvpFragment<MessageView, MessagePresenter>
        implements OnRefreshListener, com.scwang.smartrefresh.layout.listener.OnLoadmoreListener, MessageView {
    private final static String TAG = "MsgFragment";

    @BindView(R.id.rv_list)
    RecyclerView mRvList;
    @BindView(R.id.swipe_refresh)
    SmartRefreshLayout mRefreshLayout;

    @BindView(R.id.iv_err)
    ImageView mIvErr;
    @BindView(R.id.errorView)
    JoyoTextView mErrorView;
    @BindView(R.id.error)
    LinearLayout mError;

    /**
     * Set in onCreateView and released in onDestroyView.
     */
    Unbinder unbinder;
    /**
     * Created empty in initView. It holds every loaded row, and load-more appends to that list.
     */
    MessageAdapter adapter;

    @Override
    public MessagePresenter createPresenter() {
        return newPresenter();
    }

    public MessagePresenter newPresenter() {
        return new MessagePresenter();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_refresh_list, container, false);
        unbinder = ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Tools.logWarn(TAG, "xxx onViewCreated ...");
        // Must stay paired with the unregister in onDestroyView, or later bus events would reach
        // views that have been cleared.
        EventBus.getDefault().register(this);
        initView();
    }

    public void initView() {
        Tools.logWarn(TAG, "xxx initView ...");
        // The error panel is also the empty-list panel, so it shows the no-messages text and
        // image.
        mIvErr.setImageResource(R.drawable.ic_no_messages);
        mErrorView.setText(getString(R.string.KS_NO_MESSAGES));
        mErrorView.setTextColor(getResources().getColor(R.color.tips_color));

        mRefreshLayout.setOnRefreshListener((OnRefreshListener) this);
        mRefreshLayout.setOnLoadmoreListener((com.scwang.smartrefresh.layout.listener.OnLoadmoreListener) this);
        mRefreshLayout.setRefreshFooter(new com.scwang.smartrefresh.layout.footer.ClassicsFooter(getActivity()));
        mRefreshLayout.setEnableLoadmore(true);

        List<MessageItem> list = new ArrayList<>();
        adapter = new MessageAdapter(getActivity(), list, null);
        adapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View itemView, int viewType, int position) {
                MessageItem item = (MessageItem) adapter.getItem(position);
                Tools.logWarn(TAG, "onItemClick " + viewType + "--" + position);
                EventReporter.getInstance().reportClickMessageList(item.id, item.msgType, item.sysMsgType, item.sysTaskId);
                // A null intent means the tap opens nothing, though the click has already been
                // reported.
                Intent intent = MessageItem.getIntentByMessage(getActivity(), item, "message_center");
                if (intent != null)
                    startActivity(intent);

            }
        });
        mRvList.setLayoutManager(new LinearLayoutManager(getContext()));
        mRvList.setAdapter(adapter);
    }

    @Override
    public void onResume() {
        Tools.logWarn(TAG, "xxx onResume ...");
        super.onResume();
        // An empty list triggers autoRefresh, which ends up in onRefresh. Otherwise the list is
        // redrawn so that following flags changed by bus events while the list was off screen
        // become visible.
        if (mRvList != null && mRvList.getAdapter().getItemCount()==0)
            mRefreshLayout.autoRefresh();
        else
            adapter.notifyDataSetChanged();
    }

    /**
     * Starts a first-page load by calling onRefresh directly, not through the refresh layout.
     */
    public void refresh() {
        onRefresh(mRefreshLayout);
    }

    @Override
    public void onRefresh(RefreshLayout refreshLayout) {
        Tools.logWarn(TAG, "xxx onRefresh ...");
        EventReporter.getInstance().reportPullDownMessage();
        loadMessages(JoyoApp.userId, true);

        JsonObject obj = new JsonObject();
        obj.put("show", false);
        // Posts bus event type 307 with "show" set to false each time a refresh begins.
        EventBus.getDefault().post(new FeedItem(307, obj));
    }

    @Override
    public void onLoadmore(RefreshLayout refreshLayout) {
        Tools.logWarn(TAG, "xxx onLoadMore ...");
        loadMessages(JoyoApp.userId, false);
    }

    public void loadMessages(long userId, boolean isFirstPage) {
        getPresenter().loadMessages(userId, isFirstPage);
    }

    @Override
    public void showMessages(List<MessageItem> messages) {
        // Finishes the refresh animation before the data is replaced. The new first page replaces
        // all old rows.
        mRefreshLayout.finishRefresh(true);
        adapter.replaceAll(messages);

        if (adapter.getCount() > 0)
            showList();
        else
            showErrorView();
    }

    @Override
    public void showMoreMessages(List<MessageItem> messages) {
        // Appends the new page to the current rows, skipping ids that are already shown.
        adapter.replaceAll(mergeMessages(adapter.getData(), messages));
        mRefreshLayout.finishLoadmore();

        if (adapter.getCount() > 0)
            showList();
        else
            showErrorView();
    }

    /**
     * When both lists are non-empty, this changes original in place and returns it. Example: ids
     * [1,2,3] merged with [3,4] gives [1,2,3,4]. If original is null or empty, toMerge itself is
     * returned, and an empty toMerge returns original unchanged.
     */
    public List<MessageItem> mergeMessages(List<MessageItem> original, List<MessageItem> toMerge) {
        if (toMerge == null || toMerge.size() == 0)
            return original;
        if (original == null || original.size() == 0)
            return toMerge;

        for (MessageItem item : toMerge) {
            if (!original.contains(item)) {
                original.add(item);
            }
        }
        return original;
    }

    @Override
    public void showError() {
        // Ends whichever animation is running and marks it failed. Rows that are already loaded
        // stay visible, and only an empty list shows the error panel.
        Tools.logWarn(TAG, "loadError..." + mRefreshLayout.isRefreshing() + "--" + mRefreshLayout.isLoading());
        if (mRefreshLayout.isRefreshing())
            mRefreshLayout.finishRefresh(0, false);
        if (mRefreshLayout.isLoading())
            mRefreshLayout.finishLoadmore(0, false);

        if (adapter.getCount() > 0)
            showList();
        else
            showErrorView();
    }

    /**
     * The visibility checks make only the needed changes, so repeated calls cost nothing.
     */
    public void showErrorView() {
        if (mRvList.getVisibility() == View.VISIBLE)
            mRvList.setVisibility(View.GONE);
        if (mError.getVisibility() == View.GONE)
            mError.setVisibility(View.VISIBLE);
    }

    public void showList() {
        if (mRvList.getVisibility() == View.GONE)
            mRvList.setVisibility(View.VISIBLE);
        if (mError.getVisibility() == View.VISIBLE)
            mError.setVisibility(View.GONE);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Nulls the bound views. The bus is unregistered here so that no later event touches them.
        unbinder.unbind();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onDestroy() {
        // Marks messages as read only if at least one row was loaded during the fragment's life.
        if (adapter != null && adapter.getCount() > 0) {
            Tools.logWarn(TAG, "mark readed");
            getPresenter().markReaded();
        }
        super.onDestroy();
    }

    /**
     * Runs on the main thread, so it can change adapter rows and notify the adapter directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBusEvent(MusicItem item) {
        Tools.logWarn("EVT", "Feed " + this + " onBusEvent type=" + item.type + " data=" + item.data.toString());

        if (adapter == null)
            return;

        int message_size = adapter.getCount();
        switch (item.type) {
            // For type 103 the user id sits inside a nested "profile" object. The new following
            // value is copied to every row from that user.
            case 103:
                for (int position = 0; position < message_size; position++) {
                    MessageItem message = (MessageItem) adapter.getItem(position);
                    if (message.userId == item.data.getJsonObject("profile").getLongOrZero("user_id"))
                        message.following = item.data.getBoolean("following");
                }
                adapter.notifyDataSetChanged();
                break;
            // Type 105 carries the user id at the top level of the data but is handled in the same
            // way.
            case 105:
                for (int position = 0; position < message_size; position++) {
                    MessageItem message = (MessageItem) adapter.getItem(position);
                    if (message.userId == item.data.getLongOrZero("user_id"))
                        message.following = item.data.getBoolean("following");
                }
                adapter.notifyDataSetChanged();
                break;
            default:
                break;
        }
    }
}
