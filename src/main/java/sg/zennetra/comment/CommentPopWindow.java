/*
 * Shows a bottom sheet that lists a video's comments page by page. It lets the user post a comment
 * or reply to another author, and lets them drag the sheet down to close it. The constructor
 * inflates the layout through the overridden setContentView, which binds the views. It then wires
 * the listeners, starts the first load and registers with EventBus, and dismiss undoes that
 * registration. A bus event of type 400 sets the reply target, and sendComment consumes and clears
 * it. Keyboard visibility is inferred from the input bar moving between layout passes, and it
 * controls the mask layer and how bus events are handled.
 */
package sg.zennetra.comment;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import io.reactivex.functions.Consumer;

import joyo.musicvideo.showcommunity.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import com.lib.json.JsonArray;
import com.lib.json.JsonObject;

import sg.zennetra.AppConstants;
import sg.zennetra.JoyoApp;
import sg.zennetra.event.VideoItem;
import sg.zennetra.util.Analytics;
import sg.zennetra.util.Tools;
import sg.zennetra.widget.JoyoEditText;
import sg.zennetra.widget.JoyoTextView;

public class CommentPopWindow extends PopupWindow implements View.OnTouchListener {
    //1.height没写死，所以大小需要根据手机的屏幕尺寸来判断。

    @BindView(R.id.comment_title)
    JoyoTextView mTitleText;
    @BindView(R.id.box)
    LinearLayout mBox;
    @BindView(R.id.list)
    RecyclerView mRecyclerView;
    @BindView(R.id.empty_img)
    ImageView mEmptyImage;
    @BindView(R.id.empty_title)
    JoyoTextView mEmptyTitle;
    @BindView(R.id.edit)
    JoyoEditText mEdit;
    @BindView(R.id.input_bar)
    View minputbar;
    @BindView(R.id.mask_layer)
    View mMaskLayer;


    DataChangeListener dataChangeListener;
    JsonObject commentData;
    /**
     * Cursor sent with the next page request; it starts empty for the first page and is replaced
     * by each response's "pcursor".
     */
    String pageCursor = "";
    /**
     * Window position during a drag: the finger's raw screen coordinate minus where it went down
     * inside the content view.
     */
    int dragOffsetX;
    int dragOffsetY;
    int touchDownX, touchDownY;
    CommentsAdapter adapter;
    long videoId;
    /**
     * Resting y of the sheet, set on the first touch as screen height minus content height; for
     * example, a 2000 px screen and 1400 px content give 600.
     */
    int topY;
    int contentHeight;
    private boolean softKeyboardOpen;
    /**
     * Input bar y from the previous layout pass; 0 means no pass has been recorded yet, so the
     * first pass never reports a keyboard change.
     */
    float lastInputBarY;
    /**
     * Zero means a plain comment; a non-zero value makes sendComment prefix the text and attach
     * at_user_info.
     */
    long replyToUserId;
    String replyToUserName;

    Drawable backgroundDrawable;
    CommentSentListener commentSentListener;

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        Tools.logWarn("CommentPopWindow", "onTouch " + v + " t=" + v.getTop() + " b=" + v.getBottom());

        if (contentHeight == 0) {
            // The measured height is only valid after layout, so it is read on the first touch and
            // then kept.
            contentHeight = getContentView().getMeasuredHeight();
            topY = AppConstants.getScreenHeight(v.getContext()) - contentHeight;
        }
        Tools.logWarn("CommentPopWindow", "screen wh=" + contentHeight + " top y=" + topY);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchDownX = (int) event.getX();
                touchDownY = (int) event.getY();
                Tools.logWarn("CommentPopWindow", "ACTION_DOWN y " + touchDownY);
                break;
            case MotionEvent.ACTION_MOVE:
                // Subtracting the down point inside the view from the raw position gives the
                // window's new top-left, so the sheet follows the finger; -1 keeps the current
                // size.
                dragOffsetX = (int) event.getRawX() - touchDownX;
                dragOffsetY = (int) event.getRawY() - touchDownY;
                Tools.logWarn("CommentPopWindow", "ACTION_MOVE y " + dragOffsetY);
                update(dragOffsetX, dragOffsetY, -1, -1, true);
                break;
            case MotionEvent.ACTION_UP:
                Tools.logWarn("CommentPopWindow", "ACTION_UP y " + touchDownY);
                int[] location = new int[2];
                getContentView().getLocationOnScreen(location);
                int now_y = location[1];
                Tools.logWarn("CommentPopWindow", "now y=" + now_y + " oy=" + (AppConstants.getScreenHeight(v.getContext()) - contentHeight));
                // Closes when the drag goes past a tenth of the screen height; on a 2000 px screen
                // the threshold is 200, so 250 dismisses and 150 snaps back to topY.
                if (dragOffsetY > AppConstants.getScreenHeight(v.getContext()) / 10) {
                    dismiss();
                } else {
                    update(0, topY, -1, -1, true);
                }
                break;
        }
        // Consuming every event keeps the rest of the gesture coming to this listener.
        return true;
    }

    public void setCommentSentListener(@NonNull CommentSentListener listener) {
        commentSentListener = listener;
    }

    public interface CommentSentListener {
        void onCommentSent();
    }

    public CommentPopWindow(Context context, JsonObject data) {
        super(context);

        setWidth(WindowManager.LayoutParams.MATCH_PARENT);
        setHeight(WindowManager.LayoutParams.WRAP_CONTENT);

        // The overridden setContentView binds the annotated fields, so every view access below
        // depends on this call coming first.
        setContentView(LayoutInflater.from(context).inflate(R.layout.popup_comments, null));
        setAnimationStyle(R.style.JoyoPopWindowAnim);
        setBackgroundDrawable(new ColorDrawable(0x0000000));
        // Through the override below, false also clears the background set on the line above, so
        // the popup ends with no background drawable.
        setOutsideTouchable(false);
        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        setFocusable(true);
        dataChangeListener = null;
        commentData = data;

        {
            // Sizes the box to the full screen width and to the screen height minus
            // comments_margin, and pushes it down by that margin; for a 2000 px screen and a 400
            // px margin, the box is 1600 px tall starting at y 400.
            RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(AppConstants.getScreenWidth(context), AppConstants.getScreenHeight(context) - (int) context.getResources().getDimension(R.dimen.comments_margin));
            param.setMargins(0, (int) context.getResources().getDimension(R.dimen.comments_margin), 0, 0);
            mBox.setLayoutParams(param);
        }

        Tools.logWarn("CommentPopWindow", "popwin data=" + commentData.toString());
        // The title reads the count followed by the localized label, and a missing count shows as
        // 0.
        mTitleText.setText(String.format("%d %s", commentData.getLongOrZero("comment_count"), context.getString(R.string.KS_COMMENTS_TITLE)));
        videoId = commentData.getLongOrZero("video_id");
        adapter = new CommentsAdapter(context, videoId);
        mRecyclerView.setAdapter(adapter);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        CommentItemDecoration commentItemDecoration = new CommentItemDecoration(200);
        mRecyclerView.addItemDecoration(commentItemDecoration);

        // Input is disabled when video_id is missing or not positive, since comments are posted
        // against that id.
        mEdit.setEnabled(videoId > 0);

        Tools.limitCommentInput(mEdit);

        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Every time scrolling settles, the next page is requested with the current
                // cursor, whatever the scroll position.
                if (RecyclerView.SCROLL_STATE_IDLE == newState) {
                    loadComments();
                }
            }
        });
        mEdit.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                Tools.logWarn("CommentPopWindow", "edit onkey " + keyCode);
                // Only key-up is handled: Enter is consumed after sending, while Back dismisses
                // and still returns false.
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_ENTER:
                            onEnterPressed(v);
                            return true;
                        case KeyEvent.KEYCODE_BACK:
                            dismiss();
                            break;
                    }
                }
                return false;
            }
        });

        loadComments();

        getContentView().getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {

                        // With adjust-resize, an opening keyboard shrinks the window and moves the
                        // input bar up to a smaller y, and a closing one moves it back down.
                        float ny = minputbar.getY();   //inputBarY变化说明键盘弹起或收回

                        // Moves of 10 px or less are not counted; a bar that moved up means the
                        // keyboard opened, so going from 1800 to 1000 reports open=true.
                        if (lastInputBarY != 0f &&
                                Math.abs(lastInputBarY - ny) > 10) {

                            Tools.logWarn("CommentPopWindow", "onGlobalLayout() called mCurrentInputBarHeight=" + lastInputBarY + " ny=" + ny);

                            // 1. The layout has changed
                            // 2. Determine whether the layout changing is caused by
                            // the softkeyboard is poped up or disappeared.
                            onSoftKeyboardChanged(lastInputBarY > ny);

                        }

                        lastInputBarY = ny;
                    }
                });

        // A tap on the mask closes the keyboard and hides the mask.
        mMaskLayer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard(v.getContext(), v);
                mMaskLayer.setVisibility(View.INVISIBLE);
            }
        });

        // Paired with the unregister in dismiss; otherwise the bus would keep delivering to a
        // closed window.
        EventBus.getDefault().register(this);
    }

    @OnClick(R.id.btn_down)
    void onDismiss() {
        dismiss();
    }

    /**
     * Every way of closing (the down button, Back, a drag) undoes the EventBus registration made in
     * the constructor.
     */
    @Override
    public void dismiss() {
        EventBus.getDefault().unregister(this);
        super.dismiss();
    }

    @OnClick(R.id.send_button)
    void sendButton() {
        onEnterPressed(mEdit);
    }

    @OnClick(R.id.box)
    void onBox() {
        // Tapping the sheet body hides the keyboard but leaves the mask as it is.
        hideKeyboard(mBox.getContext(), mEdit);
    }

    private void onSoftKeyboardChanged(
            final boolean open) {
        Tools.logWarn("CommentPopWindow", "onSoftKeyboard() called with: open = [" + open + "]");
        softKeyboardOpen = open;
        // Only an opening keyboard shows the mask; the mask is hidden by the mask click and by
        // sending.
        if (softKeyboardOpen) {
            mMaskLayer.setVisibility(View.VISIBLE);
        }
    }

    private void onEnterPressed(View v) {
        Tools.logWarn("CommentPopWindow", "on enter " + v);

        // Text that is empty or only whitespace shows a hint toast instead of being sent.
        if (TextUtils.isEmpty(mEdit.getText().toString().trim())) {
            Toast.makeText(v.getContext(), R.string.KS_COMMENTS_INPUT_TIP, Toast.LENGTH_LONG).show();
        } else {
            hideKeyboard(v.getContext(), v);
            mMaskLayer.setVisibility(View.INVISIBLE);
            sendComment(mEdit.getText().toString().trim());
        }
    }

    public void setDataChangeListener(DataChangeListener dataChangeListener) {
        this.dataChangeListener = dataChangeListener;
        // The adapter is created in the constructor, so this can be called any time after
        // construction.
        adapter.setListener(dataChangeListener);
    }

    @Override
    public void setContentView(View contentView) {
        // A null view is ignored, so nothing is bound and no listeners are set.
        if (contentView != null) {
            super.setContentView(contentView);
            ButterKnife.bind(this, contentView);
            // Making the content view focusable lets it receive key events, so Back can close the
            // sheet.
            contentView.setFocusable(true);
            contentView.setFocusableInTouchMode(true);
            // Touches that no child takes (the strip above the box) drag the window; see onTouch.
            contentView.setOnTouchListener(this);
            contentView.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    boolean res = false;
                    Tools.logWarn("CommentPopWindow", "onkey " + keyCode);
                    switch (keyCode) {

                        case KeyEvent.KEYCODE_BACK:
                            dismiss();
                            res = true;
                            break;

                    }
                    return res;
                }
            });
        }
    }

    @Override
    public void setOutsideTouchable(boolean touchable) {
        super.setOutsideTouchable(touchable);
        // true reuses one cached transparent drawable as the background; false removes the
        // background.
        if (touchable) {
            if (backgroundDrawable == null) {
                backgroundDrawable = new ColorDrawable(0);
            }
            super.setBackgroundDrawable(backgroundDrawable);
        } else {
            super.setBackgroundDrawable(null);
        }
    }

    public void loadComments() {
        Consumer<JsonObject> ob = new Consumer<JsonObject>() {
            @Override
            public void accept(@NonNull JsonObject jsonObject) throws Exception {
                Tools.logWarn("CommentPopWindow", "resp: " + jsonObject.toString());

                JsonArray comments = jsonObject.getJsonArray("comments");
                // The cursor is replaced on every response, including with an empty string.
                pageCursor = jsonObject.getStringOrEmpty("pcursor");

                // New comments are appended and nothing is cleared, so the list grows across
                // pages.
                adapter.addComments(comments);
                adapter.notifyDataSetChanged();

                updateEmptyView();
            }
        };

        // Requests 20 comments after pageCursor; the consumer above handles the result on
        // emission.
        JoyoApp.getApiService().getVideoComments(videoId, 20, pageCursor).doOnNext(ob).subscribe();
    }

    void updateEmptyView() {

        // Shows the empty-state image and title when the adapter has no items, and the list
        // otherwise.
        if (adapter.getItemCount() > 0) {
            mEmptyImage.setVisibility(View.GONE);
            mEmptyTitle.setVisibility(View.GONE);
            mRecyclerView.setVisibility(View.VISIBLE);
        } else {
            mEmptyImage.setVisibility(View.VISIBLE);
            mEmptyTitle.setVisibility(View.VISIBLE);
            mRecyclerView.setVisibility(View.GONE);
        }
    }


    public void sendComment(String msg) {
        Tools.logWarn("CommentPopWindow", "add comment " + msg);

        try {
            JsonObject atInfo = null;
            // A reply prefixes the text that is shown and sent; for example, replyToUserId 42 and
            // "hi" become "@42 hi", with at_user_info mapping "42" to the author name.
            if (replyToUserId != 0) {
                msg = "@" + replyToUserId + " " + msg;
                atInfo = new JsonObject();
                atInfo.put(String.valueOf(replyToUserId), replyToUserName);
            }

            // Builds the local copy from the cached user profile, so the comment appears at once
            // without waiting for the server.
            JsonObject data = new JsonObject();
            data.put("timestamp", System.currentTimeMillis());
            data.put("content", msg);
            data.put("author_name", JoyoApp.userCache.getStringOrEmpty("user_name"));
            data.put("author_id", JoyoApp.userCache.getLongOrZero("user_id"));
            if (JoyoApp.userCache.containsKey("headurls")) {
                data.put("headurls", JoyoApp.userCache.getJsonArray("headurls"));
            }
            if (atInfo != null) {
                data.put("at_user_info", atInfo);
            }

            adapter.insertComment(0, data);
            adapter.notifyDataSetChanged();
            mRecyclerView.scrollToPosition(0);
            mEdit.setText("");
            mEdit.setHint(R.string.KS_COMMENTS_INPUT_TIP);


            // The count is raised locally by one and the title rebuilt; for example, 9 becomes 10.
            commentData.put("comment_count", commentData.getLongOrZero("comment_count") + 1L);
            mTitleText.setText(String.format("%d %s", commentData.getLongOrZero("comment_count"), mTitleText.getContext().getString(R.string.KS_COMMENTS_TITLE)));
            updateEmptyView();

            if (commentSentListener != null) {
                commentSentListener.onCommentSent();
            }


            VideoItem item = new VideoItem(102, commentData);
            // Posts a type 102 event carrying the updated data; this window is registered too, but
            // onBusEvent acts only on type 400 unless the keyboard is open.
            EventBus.getDefault().post(item);


            Consumer<JsonObject> observer2 = new Consumer<JsonObject>() {
                @Override
                public void accept(@NonNull JsonObject jsonObject) throws Exception {
                    Tools.logWarn("CommentPopWindow", "resp: " + jsonObject.toString());
                }
            };
            // The prefixed text and the reply target go to the server, and the response is only
            // logged.
            JoyoApp.getApiService().addVideoComment(videoId, msg, replyToUserId).doOnNext(observer2).subscribe();

            Analytics.trackComments(videoId);

            // Clearing the reply target makes the next comment plain again.
            replyToUserId = 0;
            replyToUserName = null;

        } catch (Exception e) {
            // Any exception skips the remaining steps, and steps that already ran, such as the
            // local insert, stay in place.
            e.printStackTrace();
        }
    }

    public static void hideKeyboard(Context context, View v) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (null != imm) {
            imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBusEvent(VideoItem item) {
        // While the keyboard is open, every VideoItem event just closes it and is otherwise
        // dropped, so a reply tap made while typing needs a second tap.
        if (softKeyboardOpen) {
            Tools.logWarn("CommentPopWindow", "onBusEvent() mSoftKeyBoardShow = [" + softKeyboardOpen + "]");
            hideKeyboard(mEdit.getContext(), mEdit);
            return;
        }

        if (item.type == 400) {
            // Picking the author already targeted only reopens the keyboard and keeps the typed
            // text; an event without author_id reads as 0 and matches the no-reply state the same
            // way.
            if (item.data.getLongOrZero("author_id") == replyToUserId) {
                if (!softKeyboardOpen) {
                    showKeyboard(getContentView().getContext(), mEdit);
                }
                return;
            }
            Tools.logWarn("EVT", "TYPE_COMMENT_SELECT_REPLY  data=" + item.data);
            replyToUserName = item.data.getStringOrEmpty("author_name");
            replyToUserId = item.data.getLongOrZero("author_id");
            // Replying to yourself turns back into a plain comment.
            if (replyToUserId == JoyoApp.userId) {
                replyToUserId = 0;
                mEdit.setHint(R.string.KS_COMMENTS_INPUT_TIP);
            } else {
                mEdit.setText("");
                mEdit.requestFocus();
                String f = getContentView().getResources().getString(R.string.KS_COMMENT_REPLY_TO);
                mEdit.setHint(String.format(f, replyToUserName));
                showKeyboard(getContentView().getContext(), mEdit);
            }
        }
    }

    private static void showKeyboard(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (null != imm) {
            // SHOW_IMPLICIT asks for the keyboard as an implicit request, not a forced one.
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    static class CommentItemDecoration extends RecyclerView.ItemDecoration {
        private int decorationHeight;

        public CommentItemDecoration(int height) {
            decorationHeight = height;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);

            int dataSize = state.getItemCount();
            int position = parent.getChildAdapterPosition(view);

            // Only the last adapter position gets decorationHeight of bottom space; for 5 items,
            // position 4 gets 200 px and the rest get none.
            if (dataSize > 0 && position == dataSize - 1) {
                Log.d("CommentPopWindow", "getItemOffsets: dataSize=" + dataSize + " position=" + position);
                outRect.set(0, 0, 0, decorationHeight);
            } else {
                outRect.set(0, 0, 0, 0);
            }
        }
    }

    public interface DataChangeListener {
        void onDataChanged();
    }

}
