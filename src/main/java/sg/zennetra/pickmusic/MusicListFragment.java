/*
 * Shows a paged, scrollable list of music tracks for one channel. The tracks are loaded through an
 * MVP presenter that calls back into showMusicList or appendMusicList with items and a paging
 * cursor. Each row can preview its track through the shared AudioPlayer singleton, open a detail
 * screen from the head image, or prepare the track and then launch the camera screen with the
 * track's data. The fragment shares the preview state between rows through playingMusicId and
 * playingHolder. It also has a single progress bar that is moved into whichever view group is
 * waiting on audio preparation. stopPlayback runs before a new track is prepared, so at most one
 * row shows the stop icon.
 */
package sg.zennetra.pickmusic;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.hannesdorfmann.mosby3.mvp.MvpFragment;

import java.util.LinkedList;
import java.util.List;

import joyo.musicvideo.showcommunity.R;

import sg.zennetra.camera.CameraActivity;
import sg.zennetra.util.EventReporter;
import sg.zennetra.util.Tools;
import sg.zennetra.music.MusicActivity;
import sg.zennetra.widget.JoyoDraweeView;

public class MusicListFragment extends MvpFragment<MusicListView, MusicListPresenter> implements MusicListView {

    private MusicListAdapter adapter;
    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    /**
     * Paging cursor from the latest presenter callback. It is null before the first page and is
     * passed back on each next-page request.
     */
    private String cursor;
    /**
     * Updated on every scroll event so the idle handler can decide whether to fetch more items.
     */
    private int lastVisiblePosition;
    private long channelId;
    /**
     * Page size for later pages, overridden by the "count" argument when arguments are present.
     */
    private int pageSize = 20;
    /**
     * Id of the track being previewed, or 0 when none. bind compares each row's id against it, so
     * recycled rows show the right icon.
     */
    private long playingMusicId;
    /**
     * The row last put into the playing state, kept so stopPlayback can reset its icon without
     * searching the list.
     */
    private MusicItemHolder playingHolder;
    /**
     * Taken from the arguments and forwarded unchanged to the camera screen in openCamera.
     */
    private String tag;


    public MusicListFragment() {
    }

    @Override
    public MusicListPresenter createPresenter() {
        // Mosby calls this to create the presenter; the work is delegated to newPresenter.
        return newPresenter();
    }

    @NonNull
    public MusicListPresenter newPresenter() {
        return new MusicListPresenter();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Tools.logWarn("MusicChannelFragment", "onCreateView " + this);
        return inflater.inflate(R.layout.music_list,container,false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Tools.logWarn("MusicChannelFragment", "onViewCreated " + this);

        recyclerView = (RecyclerView) view.findViewById(R.id.list_recycler);
        progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        // Detaches the progress bar from its layout position, so it is hidden until
        // moveProgressBar gives it a parent while audio is being prepared.
        moveProgressBar(null);
        LinearLayoutManager ll = new LinearLayoutManager
                (getContext());
        recyclerView.setLayoutManager(ll);

        // Arguments are read before the first load so that channelId and pageSize are set. Without
        // arguments, channelId stays 0 and pageSize stays 20.
        Bundle param = getArguments();
        if (param != null) {
            channelId = param.getLong("channelId", 0);
            EventReporter.getInstance().reportSwitchChannel(channelId);
            pageSize = param.getInt("count", 20);
            tag = param.getString("tag");
        }

        adapter = new MusicListAdapter(getActivity());
        recyclerView.setAdapter(adapter);
        setupScrollListener();

        MusicListPresenter presenter = getPresenter();
        // Requests the first page with a still-null cursor; the result arrives through
        // showMusicList.
        presenter.loadMusicList(channelId, 20, cursor);
    }

    /**
     * Reparents the one shared progress bar. It is first removed from any current parent, because
     * a view may have only one parent. A null target just leaves it detached, which hides it.
     */
    private void moveProgressBar(@Nullable ViewGroup target) {
        if (progressBar != null) {
            ViewGroup pgParent = (ViewGroup) progressBar.getParent();
            if (pgParent != null) {
                pgParent.removeView(progressBar);
            }
            if (target != null) {
                target.addView(progressBar);
            }
        }
    }

    private void setupScrollListener() {
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                //当停止滑动时，若最后可见元素位置加预加载个数不小于总元素个数，则自动加载下一页的元素
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // Example: with 40 items, stopping at lastVisiblePosition 35 gives 35 + 5 =
                    // 40, which is at least 40, so the next page is requested with the stored
                    // cursor.
                    if ((lastVisiblePosition + 5) >= adapter.getItemCount()) {
                        MusicListPresenter presenter = getPresenter();
                        presenter.loadMusicList(channelId, pageSize, cursor);
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                //拿到当前屏幕可见的最后一个元素的位置
                LinearLayoutManager manager = ((LinearLayoutManager) recyclerView.getLayoutManager());
                lastVisiblePosition = manager.findLastVisibleItemPosition();
            }
        });
    }

    @Override
    public void showRecommendations() {

    }

    @Override
    public void showMusicList(List<MusicDetailModel> projectModels, String cursor) {
        // Stores the new cursor and replaces the whole list, so the next scroll-triggered load
        // continues from this page.
        this.cursor = cursor;
        adapter.setData(projectModels);
    }

    @Override
    public void appendMusicList(List<MusicDetailModel> projectModels, String cursor) {
        // Stores the new cursor and appends to the list, so the following request asks for the
        // page after this one.
        this.cursor = cursor;
        adapter.addData(projectModels);
    }

    @Override
    public void showSearchError() {

    }

    /**
     * Keeps items in arrival order and uses a single view type, so every holder it creates and
     * binds is a MusicItemHolder.
     */
    class MusicListAdapter extends RecyclerView.Adapter {
        List<MusicDetailModel> items = new LinkedList<>();
        private Context context;

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItemHolder((MusicItemHolder) holder, position);

        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createItemHolder(parent, viewType);
        }

        MusicListAdapter(Context context) {
            this.context = context;
        }

        public void setData(List<MusicDetailModel> l) {
            // Clearing and then reusing addData makes a replace equal to an empty list plus one
            // append, with one notifyDataSetChanged.
            items.clear();
            Tools.logWarn("MusicChannelFragment", "MusicListAdapter.setData() called with: l = [" + l.size() + "]");
            addData(l);
        }

        public void addData(List<MusicDetailModel> l) {
            Tools.logWarn("MusicChannelFragment", "addData() called with: l = [" + l.size() + "]");
            items.addAll(l);
            // A full refresh rebinds every visible row, which is also how the completion callback
            // redraws play icons.
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        public MusicItemHolder createItemHolder(ViewGroup parent, int viewType) {
            return new MusicItemHolder(LayoutInflater.from(context).inflate(R.layout.music_item, parent, false));
        }

        public void bindItemHolder(MusicItemHolder holder, int position) {
            holder.bind(items.get(position));
        }
    }

    class MusicItemHolder extends RecyclerView.ViewHolder {
        private String logTag = MusicItemHolder.class.getName();
        private TextView nameView, authorView, durationView;
        private JoyoDraweeView coverView;
        private ImageView playButton;
        private MusicDetailModel music;
        private JoyoDraweeView headView;

        public MusicItemHolder(final View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.name);
            authorView = (TextView) itemView.findViewById(R.id.author);
            durationView = (TextView) itemView.findViewById(R.id.duration);
            coverView = (JoyoDraweeView) itemView.findViewById(R.id.music_cover_image);
            playButton = (ImageView) itemView.findViewById(R.id.pre_play);
            headView = (JoyoDraweeView) itemView.findViewById(R.id.head_img);
            // Reports the view, starts the music detail screen with the track id and its JSON,
            // then calls resetPlayer on the audio player.
            headView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // goto music detail
                    EventReporter.getInstance().reportViewMusic(getAdapterPosition(), music.id, music.type, channelId, "other", "");
                    Intent intent=new Intent(MusicListFragment.this.getContext(), MusicActivity.class);
                    intent.putExtra("music_id",music.id);
                    intent.putExtra("data", music.toJson());
                    intent.putExtra("from", "pick_music");
                    MusicListFragment.this.getContext().startActivity(intent);
                    AudioPlayer.getInstance().resetPlayer();
                }
            });
            coverView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // Tapping the cover of the track already previewing turns it off. Tapping
                    // another cover stops the current preview, marks this row as playing, and then
                    // prepares the new url.
                    if (playingMusicId == music.id) {
                        stopPlayback();
                        AudioPlayer.getInstance().resetPlayer();
                    } else {
                        EventReporter.getInstance().reportPlayMusic(getAdapterPosition(), music.id, music.type, channelId, "other", "");
                        stopPlayback();
                        AudioPlayer.getInstance().resetPlayer();
                        showPlayingState();
                        // The cover's parent is the container where the progress bar appears while
                        // this track is being prepared.
                        final ViewGroup target = (ViewGroup) v.getParent();
                        // A false result places the progress bar in the cover's parent. The ready
                        // callback later starts playback, registers a completion handler that
                        // clears playingMusicId, and removes the bar.
                        if (!AudioPlayer.getInstance().prepareToPlayUrl(music.getFileUrl(), new Runnable() {
                            @Override
                            public void run() {
                                AudioPlayer.getInstance().play();
                                AudioPlayer.getInstance().setCompletionCallback(new Runnable() {
                                    @Override
                                    public void run() {
                                        // When the track finishes, the playing id goes back to 0
                                        // so the rebind shows the play icon again.
                                        playingMusicId = 0;
                                        adapter.notifyDataSetChanged();
                                    }
                                });
                                moveProgressBar(null);
                            }
                        })) {
                            moveProgressBar(target);
                        }
                    }
                }
            });
            // Tapping the row body stops any preview and prepares this track; the ready callback
            // then removes the bar and opens the camera with the track. While waiting, the bar
            // sits in the list's root view.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    Tools.logWarn(logTag, "onClick: " + nameView.getText());
                    stopPlayback();
                    EventReporter.getInstance().reportRecVideo(getAdapterPosition(), music.id, music.type, channelId, "other", "");
                    if (!AudioPlayer.getInstance().prepareToPlayUrl(music.getFileUrl(), new Runnable() {
                        @Override
                        public void run() {
                            moveProgressBar(null);
                            openCamera(music);
                        }
                    })) {
                        moveProgressBar((ViewGroup) recyclerView.getRootView());
                    }
                }
            });
        }

        /**
         * Sets playingMusicId and playingHolder together so stopPlayback and later rebinds agree
         * on which row is playing.
         */
        void showPlayingState() {
            Tools.logWarn(logTag, "setPlayStateUI() music.id=" + music.id);
            playingMusicId = music.id;
            playButton.setImageResource(R.drawable.music_btn_stop_normal);
            playingHolder = this;
        }

        void showNormalState() {
            Tools.logWarn(logTag, "setNormalStateUI() music.id=" + music.id);
            playButton.setImageResource(R.drawable.music_btn_play_normal);
        }

        /**
         * Holders are recycled, so every view is set on each bind. The head image falls back to a
         * placeholder background when no head url exists, and the icon follows playingMusicId
         * rather than this holder's earlier state.
         */
        void bind(MusicDetailModel mi) {
            Tools.logWarn(logTag, "setMusic() called with: mi = [" + mi + "]");
            this.music = mi;
            nameView.setText(mi.name);
            authorView.setText(mi.artist);
            durationView.setText(mi.getDurationStr());
            coverView.setImageURI(mi.getCoverImageUrl());
            if (!TextUtils.isEmpty(mi.getHeadUrl())) {
                headView.setImageURI(mi.getHeadUrl());
            }else {
                headView.setImageURI("");
                headView.setBackgroundResource(R.drawable.btn_music_detail);
            }
            // Rebinding the playing track calls showPlayingState again, which moves playingHolder
            // to whichever holder now shows it.
            if (playingMusicId == music.id) {
                showPlayingState();
            } else {
                // A recycled holder that now shows a different track drops the progress bar if it
                // sits in this row's cover container, so the spinner doesn't appear on an
                // unrelated track.
                if (progressBar != null && progressBar.getParent() == coverView.getParent()) {
                    Tools.logWarn(logTag, "setMusic: remove progress bar ");
                    moveProgressBar(null);
                }
                showNormalState();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the screen stops the preview and removes any pending progress bar and ready
        // callback.
        stopPlayback();
        moveProgressBar(null);
        AudioPlayer.getInstance().clearCallbacks();
    }

    /**
     * Does the same cleanup as onPause, exposed so other code can stop the preview without a
     * lifecycle change.
     */
    public void releasePlayer() {
        stopPlayback();
        moveProgressBar(null);
        AudioPlayer.getInstance().clearCallbacks();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears player callbacks again at destroy, so no ready or completion callback reaches
        // this fragment afterwards.
        AudioPlayer.getInstance().clearCallbacks();
    }

    /**
     * Pauses and clears the id only when a preview is active, then resets the icon of the last
     * playing row. A second call in a row does nothing more.
     */
    private void stopPlayback() {
        if (playingMusicId != 0) {
            AudioPlayer.getInstance().pause();
            playingMusicId = 0;
            moveProgressBar(null);
        }
        if (playingHolder != null) {
            playingHolder.showNormalState();
            playingHolder = null;
        }
    }

    /**
     * Packs the track's type, url, duration, cover, artist, name, id and beats into one bundle
     * together with the fragment's tag, and starts the camera screen with it.
     */
    void openCamera(MusicDetailModel music) {
        Intent intent = new Intent(getActivity(), CameraActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("musicType", music.type);
        bundle.putString("musicUrl", music.getFileUrl());
        bundle.putInt("duration", music.getDuration());
        bundle.putString("coverUrl", music.getCoverImageUrl());
        bundle.putString("artist", music.getArtist());
        bundle.putString("musicName", music.getName());
        bundle.putLong("musicId", music.id);
        bundle.putDoubleArray("beats", music.getBeats());
        bundle.putString("tag", tag);
        intent.putExtras(bundle);
        getContext().startActivity(intent);
    }
}
