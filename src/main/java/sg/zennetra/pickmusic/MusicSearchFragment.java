/*
 * Runs a music search page: the text typed in the input goes with a paging cursor to the
 * presenter, and the results come back through the MusicListView callbacks, where showMusicList
 * replaces the rows, appendMusicList adds rows, and showRecommendations and showSearchError switch
 * to the empty or error views. The nextCursor field carries the paging state between calls. It is
 * reset to "" for a new search and updated from each response, and the value "no_more" stops
 * further requests. Row holders share playingMusicId and playingHolder with the fragment to track
 * the previewing row. Preview playback and AudioPlayer callbacks are cleared before each request,
 * on pause and on destroy.
 */
package sg.zennetra.pickmusic;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.hannesdorfmann.mosby3.mvp.MvpFragment;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import joyo.musicvideo.showcommunity.R;

import sg.zennetra.camera.CameraActivity;
import sg.zennetra.music.MusicActivity;
import sg.zennetra.util.EventReporter;
import sg.zennetra.util.Tools;
import sg.zennetra.widget.JoyoDraweeView;
import sg.zennetra.widget.JoyoEditText;

public class MusicSearchFragment extends MvpFragment<MusicListView, MusicListPresenter> implements
        MusicListView {
    /**
     * Holds the rows shown in recyclerView; showMusicList and showSearchError replace them through
     * setData, and appendMusicList extends them through addData.
     */
    private MusicListAdapter adapter;
    private JoyoEditText searchInput;
    private ImageView searchIcon, clearButton, loadMoreIcon;
    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private ViewStub noDataView;
    private LinearLayout loadMoreView;
    private LinearLayout errorView,dataView;
    private View headDivider,loadingMask;
    private NestedScrollView scrollView;
    //搜索页分页时候的游标
    private String nextCursor;
    /**
     * Read from the "tag" argument in onViewCreated and forwarded unchanged to CameraActivity by
     * openCamera; it stays null when no arguments were given.
     */
    private String tag;
    /**
     * Id of the music being previewed, or 0 when nothing is playing; stopPlayback pauses the
     * player only when this is non-zero, and bind compares it with each row's id to restore the
     * stop icon on recycled rows.
     */
    private long playingMusicId;
    /**
     * Holder whose button currently shows the stop icon; showPlayingState sets it and stopPlayback
     * reverts its icon and clears it.
     */
    private MusicItemHolder playingHolder;
    /**
     * Never changes in this class and is sent as the channel with every report a row makes.
     */
    private long channelId = 1;
    /**
     * Label sent with row reports: "other" until a response arrives, then "recommend" after
     * showRecommendations or "search" after a result list.
     */
    private String source = "other";
    /**
     * Last text read by performSearch, kept even when empty, and sent with the row reports so each
     * event names the query it came from.
     */
    private String keyword;

    @Override
    public MusicListPresenter createPresenter() {
        return newPresenter();
    }

    public MusicListPresenter newPresenter() {
        return new MusicListPresenter();
    }

    /**
     * Hides the keyboard, removes this fragment and then hides the container that
     * PickMusicActivity made visible. The commit is scheduled rather than run at once, so getView
     * still returns the root view on the next line. commitAllowingStateLoss lets the removal
     * proceed even after the activity's state was saved.
     */
    public void closeFragment() {
        Tools.hideKeyboard(getContext(),searchInput);
        getActivity().getSupportFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();

        ((ViewGroup)getView().getParent()).setVisibility(View.GONE);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only inflates the layout; all view lookups and listeners are set up in onViewCreated.
        Tools.logWarn("MusicSearchFragment", "onCreateView " + this);
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.frag_music_search, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Tools.logWarn("MusicSearchFragment", "onViewCreated " + this);
        if (getArguments() != null) tag = getArguments().getString("tag");
        // The back arrow hides the keyboard and calls the activity's back handling, which in
        // PickMusicActivity finishes the whole activity rather than only this fragment.
        view.findViewById(R.id.go_back).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Tools.hideKeyboard(getContext(), searchInput);
                        getActivity().onBackPressed();
                    }
                });
        // Cancel removes only this fragment, leaving the hosting activity open.
        view.findViewById(R.id.btn_cancle).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                            closeFragment();
                    }
                });
        searchIcon = (ImageView) view.findViewById(R.id.iv_search);
        searchIcon.setEnabled(true);
        searchIcon.setFocusable(true);
        // A tap starts a new search. The view scrolls to the top and nextCursor is reset to "", so
        // the first page is requested and a stored "no_more" from the earlier query no longer
        // blocks performSearch.
        searchIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scrollView.scrollTo(0,0);
                nextCursor = "";
                performSearch();
            }
        });
        clearButton = (ImageView) view.findViewById(R.id.iv_clear);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchInput.setText("");
            }
        });
        searchInput = (JoyoEditText) view.findViewById(R.id.et_search);
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // Only the keyboard's search action is handled and returns true. Other actions
                // return false so the editor's default handling still runs.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    scrollView.scrollTo(0,0);
                    nextCursor = "";
                    performSearch();
                } else {
                    return false;
                }
                return true;
            }
        });

        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The clear button is shown only while there is text, and the visibility checks
                // skip setVisibility calls when the state already matches.
                if (editable != null) {
                    if (!TextUtils.isEmpty(editable.toString()) && clearButton.getVisibility() == View.GONE) {
                        clearButton.setVisibility(View.VISIBLE);
                    } else if (TextUtils.isEmpty(editable.toString()) && clearButton.getVisibility() == View.VISIBLE) {
                        clearButton.setVisibility(View.GONE);
                    }
                }
            }
        });
        // The custom editor reports the back key through this listener, and back then closes the
        // search the same way cancel does.
        searchInput.setBackListener(new JoyoEditText.BackListener() {
            @Override
            public void onBack() {
                closeFragment();
            }
        });
        recyclerView = (RecyclerView) view.findViewById(R.id.list_recycler);
        progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        // Called with null, this only detaches the shared progress bar from its layout parent, so
        // it stays hidden until a row attaches it somewhere.
        attachProgressBar(null);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new MusicListAdapter(getActivity());
        recyclerView.setAdapter(adapter);
        loadMoreView = (LinearLayout) view.findViewById(R.id.ll_load_more);
        loadMoreIcon = (ImageView) loadMoreView.findViewById(R.id.img);
        loadingMask = view.findViewById(R.id.loading_mask);
        loadingMask.setEnabled(true);
        loadingMask.setFocusable(true);
        // While the mask is visible during a load-more, it consumes every touch, so rows cannot be
        // tapped until stopLoadMoreAnim hides it again.
        loadingMask.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Tools.logWarn("xxxxx","ViewLoadingMask...onTouch");
                return true;
            }
        });
        noDataView = (ViewStub) view.findViewById(R.id.no_data);
        headDivider = view.findViewById(R.id.head_divider);
        headDivider.setVisibility(View.GONE);
        errorView = (LinearLayout) view.findViewById(R.id.error);
        dataView = (LinearLayout) view.findViewById(R.id.ll_data);
        // An ACTION_DOWN on the scroll area closes the keyboard. Returning false lets the scroll
        // view still handle the gesture.
        View.OnTouchListener onTouchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v,MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    Tools.logWarn("MusicSearchFragment", "NestedScrollView onTouch...");
                    Tools.hideKeyboard(getContext(),searchInput);
                }
                return false;
            }
        };
        scrollView = (NestedScrollView) view.findViewById(R.id.sl_data);
        scrollView.setOnTouchListener(onTouchListener);
        scrollView.setOverScrollMode(NestedScrollView.OVER_SCROLL_IF_CONTENT_SCROLLS);
        scrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView nestedScrollView, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                // The up and down cases only log. The bottom case fires when scrollY equals the
                // content height minus the viewport height, so 2400 px of content in a 1600 px
                // viewport reaches the bottom at scrollY 800.
                if (scrollY > oldScrollY) {
                    Tools.logWarn("MusicSearchFragment", "Scroll DOWN");
                }
                if (scrollY < oldScrollY) {
                    Tools.logWarn("MusicSearchFragment", "Scroll UP");
                }
                if (scrollY == 0) {
                    Tools.logWarn("MusicSearchFragment", "TOP SCROLL");
                }
                if (scrollY == (nestedScrollView.getChildAt(0).getMeasuredHeight()
                        - nestedScrollView.getMeasuredHeight())) {
                    Tools.logWarn("MusicSearchFragment", "BOTTOM SCROLL");
                    // Reuses the stored nextCursor, so this requests the next page. The animation
                    // and mask start only when the cursor is not "no_more" and the input is
                    // non-empty, the same cases in which performSearch sends a request.
                    performSearch();
                    if (!TextUtils.equals(nextCursor, "no_more") && !TextUtils.isEmpty(searchInput.getText())) {
                        startLoadMoreAnim();
                    }
                }
            }
        });
        // Returning true for every touch on the root consumes touches that no child handled, so
        // they do not pass through to the views beneath this fragment's container.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        //search
        searchInput.setText("");
        // Focuses the input and opens the keyboard as soon as the page appears, so the user can
        // type at once.
        searchInput.requestFocus();
        Tools.showKeyboard(getContext(),searchInput);
    }

    /**
     * Casts the footer icon's drawable to AnimationDrawable, so that icon must use an animation
     * drawable. It also raises the touch-blocking mask; stopLoadMoreAnim undoes both from
     * appendMusicList and onPause.
     */
    private void startLoadMoreAnim() {
        AnimationDrawable animationDrawable = (AnimationDrawable) loadMoreIcon.getDrawable();
        animationDrawable.start();
        loadingMask.setVisibility(View.VISIBLE);
    }
    private void stopLoadMoreAnim() {
        Tools.logWarn("MusicSearchFragment","stopLoadMoreAnim...");
        AnimationDrawable animationDrawable = (AnimationDrawable) loadMoreIcon.getDrawable();
        animationDrawable.stop();
        loadingMask.setVisibility(View.GONE);
    }
    /**
     * Reads the input into keyword on every call. Empty text only shows a tip toast. Otherwise the
     * search is reported and the keyboard hidden, and a request goes out unless the cursor is
     * "no_more". Before any search, nextCursor is still null, and null is not equal to "no_more",
     * so a bottom scroll then sends a request with a null cursor.
     */
    private void performSearch() {
        if (searchInput != null) {
            String text = searchInput.getText().toString();
            keyword = text;
            if (TextUtils.isEmpty(text)) {
                Toast.makeText(getContext(), R.string.KS_SEARCH_MUSIC_TIPS, Toast.LENGTH_SHORT).show();
            } else {
                EventReporter.getInstance().reportInitiateSearch(text);
                Tools.hideKeyboard(getContext(), searchInput);
                if (!TextUtils.equals(nextCursor, "no_more")) {
                    // Stops any preview and drops pending AudioPlayer callbacks before asking for
                    // new rows, so a ready callback for an old row cannot start playback or open
                    // the camera afterwards.
                    resetPlayback();
                    getPresenter().searchMusic(text, nextCursor);
                } else {
                    Tools.logWarn("MusicSearchFragment", "no more data");
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Tools.logWarn("MusicSearchFragment", "onResume " + this);
    }

    /**
     * Moves the single progress bar that all rows share. It first detaches the bar from wherever
     * it sits, then, if a parent is given, adds it there centered with FrameLayout layout params.
     * Passing null therefore just hides it.
     */
    private void attachProgressBar(ViewGroup parent) {
        if (progressBar == null) {
            return;
        }
        ViewGroup p = (ViewGroup) progressBar.getParent();
        if (p != null) {
            p.removeView(progressBar);
        }
        if (parent != null) {
            FrameLayout.LayoutParams lp2 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp2.gravity = Gravity.CENTER;
            parent.addView(progressBar, lp2);
        }
    }

    /**
     * Shows the no-data stub and marks the source as recommendations. Setting nextCursor to
     * "no_more" makes later bottom scrolls send no request, and the load-more footer is hidden.
     */
    @Override
    public void showRecommendations() {
        noDataView.setVisibility(View.VISIBLE);
        source = "recommend";
        nextCursor = "no_more";
        loadMoreView.setVisibility(View.GONE);
    }

    /**
     * Hides the data area and empties the adapter with an empty list, so no stale rows remain
     * behind the error view.
     */
    @Override
    public void showSearchError() {
        Tools.logWarn("MusicSearchFragment", "showError...");
        dataView.setVisibility(View.GONE);
        adapter.setData(new ArrayList<MusicDetailModel>());
        errorView.setVisibility(View.VISIBLE);
    }

    /**
     * Handles the first page. It hides the empty and error views, replaces all rows, stores the
     * returned cursor, and shows the load-more footer unless that cursor is "no_more".
     */
    @Override
    public void showMusicList(List<MusicDetailModel> l, String cursor) {
        noDataView.setVisibility(View.GONE);
        errorView.setVisibility(View.GONE);
        dataView.setVisibility(View.VISIBLE);
        headDivider.setVisibility(View.VISIBLE);
        adapter.setData(l);
        source = "search";
        nextCursor = cursor;
        loadMoreView.setVisibility(TextUtils.equals(nextCursor, "no_more") ? View.GONE : View.VISIBLE);
    }

    /**
     * Adds a further page. The rows and the new cursor are taken only while nextCursor is
     * non-empty. Right after a new search has reset it to "", a page arriving here is dropped and
     * the cursor is left unchanged.
     */
    @Override
    public void appendMusicList(List<MusicDetailModel> l, String cursor) {
        Tools.logWarn("MusicSearchFragment", "addData..." + cursor);
        if (!TextUtils.isEmpty(nextCursor)) {
            noDataView.setVisibility(View.GONE);
            errorView.setVisibility(View.GONE);
            dataView.setVisibility(View.VISIBLE);
            headDivider.setVisibility(View.VISIBLE);
            adapter.addData(l);
            source = "search";
            nextCursor = cursor;
        }
        // A zero-delay post puts the animation stop and the footer update on the main thread's
        // queue. They run after this call returns, whether or not rows were added.
        recyclerView.postDelayed(new Runnable() {
            @Override
            public void run() {
                stopLoadMoreAnim();
                Tools.logWarn("MusicSearchFragment","mLlLoadMore setVisible");
                loadMoreView.setVisibility(TextUtils.equals(nextCursor, "no_more") ? View.GONE : View.VISIBLE);
            }
        },0);
    }

    /**
     * Declared as an inner class so that it can reach the fragment's fields. Its holders are
     * MusicItemHolder instances bound from the items list by position.
     */
    class MusicListAdapter extends RecyclerView.Adapter<MusicItemHolder> {
        List<MusicDetailModel> items = new LinkedList<>();
        private Context context;

        MusicListAdapter(Context context) {
            this.context = context;
        }

        @Override
        public MusicItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createItemHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(MusicItemHolder holder, int position) {
            bindItemHolder(holder, position);
        }

        /**
         * Clears and notifies first, so addData inserts from position 0. With 20 old rows and 10
         * new ones, this gives a full reset and then an insert of 10 at 0.
         */
        public void setData(List<MusicDetailModel> l) {
            items.clear();
            notifyDataSetChanged();
            Tools.logWarn("MusicSearchFragment", "MusicListAdapter.setData() called with: l = [" + l.size() + "]");
            addData(l);
        }

        /**
         * Appends the rows after the current ones and announces only the new range. With 20 rows
         * present and 10 added, items 20 to 29 are reported as inserted.
         */
        public void addData(List<MusicDetailModel> l) {
            int pointStart = getItemCount();
            Tools.logWarn("MusicSearchFragment", "addData() called with: l = [" + l.size() + "], insert pointStart = " + pointStart);
            items.addAll(l);
            notifyItemRangeInserted(pointStart, l.size());
        }

        public MusicItemHolder createItemHolder(ViewGroup parent, int viewType) {
            return new MusicItemHolder(LayoutInflater.from(context).inflate(R.layout.music_item, parent, false));
        }

        public void bindItemHolder(MusicItemHolder holder, int position) {
            holder.bind(items.get(position));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

    }

    /**
     * Pauses the player only when a music id is marked as playing, then resets the id to 0 and
     * returns the marked holder's button to the play icon.
     */
    private void stopPlayback() {
        if (playingMusicId != 0) {
            AudioPlayer.getInstance().pause();
            playingMusicId = 0;
        }
        if (playingHolder != null) {
            playingHolder.showNormalState();
            playingHolder = null;
        }
    }

    /**
     * Combines stopPlayback with removing the progress bar and clearing AudioPlayer callbacks.
     * This leaves no spinner and no pending ready or completion callback from an earlier prepare.
     */
    public void resetPlayback() {
        stopPlayback();
        attachProgressBar(null);
        AudioPlayer.getInstance().clearCallbacks();
    }

    /**
     * Inner class, so its listeners read and write the fragment's playingMusicId, playingHolder,
     * progressBar and searchInput directly.
     */
    class MusicItemHolder extends RecyclerView.ViewHolder {
        private MusicDetailModel music;
        private TextView nameView;
        private TextView authorView;
        private TextView durationView;
        private JoyoDraweeView coverView;
        private ImageView playButton;
        private JoyoDraweeView headView;
        private String logTag = MusicItemHolder.class.getName();

        /**
         * Marks this holder and its music as the playing ones. It reads music, so it must run
         * after bind has set it.
         */
        void showPlayingState() {
            Tools.logWarn(logTag, "setPlayStateUI() music.id=" + music.id);
            playingMusicId = music.id;
            playButton.setImageResource(R.drawable.music_btn_stop_normal);
            playingHolder = MusicItemHolder.this;
        }

        void showNormalState() {
            Tools.logWarn(logTag, "setNormalStateUI() music.id=" + music.id);
            playButton.setImageResource(R.drawable.music_btn_play_normal);
        }

        public MusicItemHolder(View itemView) {
            super(itemView);
            this.nameView = (TextView) itemView.findViewById(R.id.name);
            this.authorView = (TextView) itemView.findViewById(R.id.author);
            this.durationView = (TextView) itemView.findViewById(R.id.duration);
            this.coverView = (JoyoDraweeView) itemView.findViewById(R.id.music_cover_image);
            this.playButton = (ImageView) itemView.findViewById(R.id.pre_play);
            this.headView = (JoyoDraweeView) itemView.findViewById(R.id.head_img);
            // Tapping the avatar reports the view and opens MusicActivity with the music id, its
            // JSON form and the "pick_music" origin.
            headView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Tools.hideKeyboard(getContext(),searchInput);
                    EventReporter.getInstance().reportViewMusic(getAdapterPosition(), music.id, music.type,
                            channelId, source,keyword);
                    Intent intent = new Intent(getContext(), MusicActivity.class);
                    intent.putExtra("music_id", music.id);
                    intent.putExtra("data", music.toJson());
                    intent.putExtra("from", "pick_music");
                    getContext().startActivity(intent);
                }
            });
            coverView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Tools.hideKeyboard(getContext(),searchInput);
                    // Tapping the cover of the music already previewing just stops it, which makes
                    // the cover a play/stop toggle.
                    if (playingMusicId == music.id) {
                        stopPlayback();
                        return;
                    }
                    EventReporter.getInstance().reportPlayMusic(getAdapterPosition(), music.id, music.type,
                            channelId, source,keyword);
                    // Stops the previous preview before marking this row, so only one holder
                    // carries the stop icon.
                    stopPlayback();
                    showPlayingState();

                    // the progress bar is shown over the cover until the audio is ready
                    if (!AudioPlayer.getInstance().prepareToPlayUrl(music.getFileUrl(), new Runnable() {
                        @Override
                        public void run() {
                            // Once ready, playback starts and a completion callback is registered.
                            // That callback sets playingMusicId back to 0 and redraws all rows, so
                            // bind turns the finished row back to the play icon. The spinner is
                            // then removed.
                            AudioPlayer.getInstance().play();
                            AudioPlayer.getInstance().setCompletionCallback(new Runnable() {
                                @Override
                                public void run() {
                                    playingMusicId = 0;
                                    adapter.notifyDataSetChanged();
                                }
                            });
                            attachProgressBar(null);
                        }
                    })) {
                        // When prepareToPlayUrl returns false, the spinner is placed in the
                        // cover's parent and stays there until the ready runnable detaches it.
                        attachProgressBar((ViewGroup) v.getParent());
                    }
                }
            });
            // An ACTION_DOWN on a row closes the keyboard. Returning false lets the row's click
            // listener still fire.
            itemView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        Tools.logWarn(logTag, v.toString() + " onTouch...");
                        Tools.hideKeyboard(getContext(), searchInput);
                    }
                    return false;
                }
            });

            // A row tap stops any preview, reports the choice and prepares the same audio file.
            // The ready runnable removes the spinner and opens the camera with this music. While
            // the file is not ready, the spinner is centered in the fragment's container.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    Tools.logWarn(logTag, "onClick: " + nameView.getText());
                    stopPlayback();
                    EventReporter.getInstance().reportRecVideo(getAdapterPosition(), music.id, music.type,
                            channelId, source,keyword);
                    if (!AudioPlayer.getInstance().prepareToPlayUrl(music.getFileUrl(), new Runnable() {
                        @Override
                        public void run() {
                            attachProgressBar(null);
                            openCamera(music);
                        }
                    })) {
                        attachProgressBar((ViewGroup) getView().getParent());
                    }
                }
            });
        }

        /**
         * Fills the texts and images for the given music. When there is no head URL, the image is
         * cleared and a fallback background is set.
         */
        void bind(MusicDetailModel music) {
            Tools.logWarn(logTag, "setMusic() called with: mi = [" + music + "]");
            this.music = music;
            this.nameView.setText(music.name);
            this.authorView.setText(music.artist);
            this.durationView.setText(music.getDurationStr());
            coverView.setImageURI(music.getCoverImageUrl());
            if (!TextUtils.isEmpty(music.getHeadUrl())) {
                headView.setImageURI(music.getHeadUrl());
            } else {
                headView.setImageURI("");
                headView.setBackgroundResource(R.drawable.btn_music_detail);
            }
            // Recycled holders can be rebound to another music. If this row's music is the playing
            // one, the stop icon is restored. Otherwise the spinner is removed if it still sits in
            // this holder's cover parent, and the play icon is shown.
            if (playingMusicId == this.music.id) {
                showPlayingState();
            } else {
                if (progressBar != null && progressBar.getParent() == coverView.getParent()) {
                    Tools.logWarn(logTag, "setMusic: remove progress bar ");
                    attachProgressBar(null);
                }
                showNormalState();
            }
        }
    }

    @Override
    public void onPause() {
        // Preview, a pending ready callback and the load-more animation stop when the page leaves
        // the foreground, which also hides the mask.
        super.onPause();
        stopPlayback();
        stopLoadMoreAnim();
        AudioPlayer.getInstance().clearCallbacks();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the callbacks once more when the fragment is destroyed, so none registered after
        // onPause can still run.
        AudioPlayer.getInstance().clearCallbacks();
    }

    /**
     * Packs the music's type, file URL, duration, cover, artist, name, id and beat times, plus the
     * tag argument, into the extras read by CameraActivity.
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
