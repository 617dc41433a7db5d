/*
 * Hosts the message center in a MsgFragment and handles launches that carry a message, such as
 * from a push. onCreate sets up the layout, the fragment and the back button and then reads the
 * intent; onNewIntent swaps in the new intent, reads it again and refreshes the fragment.
 * handleIntent stores from_type and the message, reports the push click and, for messages other
 * than follow, video-liked and video-commented, starts the screen MessageItem builds for it.
 * getEnterParams reports these stored values as key/value pairs.
 */
package sg.zennetra.message;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import joyo.musicvideo.showcommunity.R;

import sg.zennetra.JoyoActivity;
import sg.zennetra.util.EventReporter;
import sg.zennetra.util.Tools;
import sg.zennetra.widget.JoyoTextView;

public class MsgActivity extends JoyoActivity {

    private String fromType;
    private MessageItem message;


    JoyoTextView titleView;
    private MsgFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Tools.logWarn("MsgActivity", "onCreate...");
        setContentView(R.layout.act_msg);
        titleView = (JoyoTextView) findViewById(R.id.activity_title);
        titleView.setText(R.string.KS_MSG_TITLE);
        fragment = new MsgFragment();
        // A new fragment is created on each onCreate and replaces whatever the container holds.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment, fragment).commit();
        findViewById(R.id.go_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });
        handleIntent();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Tools.logWarn("MsgActivity", "onNewIntent...");
        // Needed because handleIntent reads getIntent; without it the old extras would be read
        // again.
        setIntent(intent);
        handleIntent();
        if (fragment != null) {
            fragment.refresh();
        }
    }

    @Override
    public List<String> getEnterParams() {
        // Flat alternating key/value list: "from" always; "message_id", "type" and "sub_type" only
        // when a message is set. Example: no sysMsgType gives "sub_type", "". fromType is null if
        // no extras were read.
        List<String> params = new ArrayList<>();

        params.add("from"); //页面来源
        params.add(fromType);
        if (message != null) {
            params.add("message_id"); //消息id
            params.add(message.pushMsgId);

            params.add("type"); //消息类型
            params.add(message.msgType);

            params.add("sub_type"); //消息子类型
            params.add(TextUtils.isEmpty(message.sysMsgType) ? "" : message.sysMsgType);
        }
        return params;
    }


    public void handleIntent() {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // Both fields are overwritten on every call that has extras; without extras the
            // previous values remain.
            fromType = bundle.getString("from_type");
            message = (MessageItem) bundle.getSerializable("message");

            if (message != null) {
                EventReporter.getInstance().reportClickPush(message.pushMsgId, message.msgType, message.sysMsgType);
                boolean needJump1 = needsJump(message);
                Tools.logWarn("MsgActivity", message.msgType + "-->  needJump:" + needJump1);
                if (needJump1) {
                    // A null intent means nothing is started; otherwise the target opens above
                    // this activity, which stays in the back stack.
                    Intent intent = MessageItem.getIntentByMessage(this, message, "push");
                    if (intent != null) {
                        startActivity(intent);
                    }
                }


            }
        }
    }

    public boolean needsJump(MessageItem item) {
        // A null item gives false, so no jump is attempted.
        return item != null && !item.isFollowMsg() && !item.isVideoLikedMsg() && !item.isVideoCommentedMsg();
    }

    void goBack() {
        // Runs the inherited back handling, the same as the system back key.
        super.onBackPressed();
    }


}
