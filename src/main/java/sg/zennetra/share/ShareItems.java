/*
 * Holds the share targets as a constant table of resource ids, where each row pairs a view id with
 * its button drawable and label string, plus a separate list of row positions into that table.
 */
package sg.zennetra.share;

import joyo.musicvideo.showcommunity.R;

public class ShareItems {
    public static final int[][] shareItems = {
            //id, icon, label
            {R.id.share_to_facebook, R.drawable.btn_share_facebook, R.string.KS_SHARE_FACEBOOK},
            {R.id.share_to_instagram, R.drawable.btn_share_instagram, R.string.KS_SHARE_INSTAGRAM},
            {R.id.share_to_youtube, R.drawable.btn_share_youtube, R.string.KS_SHARE_YOUTUBE},
            {R.id.share_to_twitter, R.drawable.btn_share_twitter, R.string.KS_SHARE_TWITTER},
            {R.id.share_to_line, R.drawable.btn_share_line, R.string.KS_SHARE_LINE},
            {R.id.share_to_whatsapp, R.drawable.btn_share_whatsapp, R.string.KS_SHARE_WHATSAPP},
            {R.id.share_to_messenger, R.drawable.btn_share_messager, R.string.KS_SHARE_MESSENGER},
    };

    /**
     * Each value is a row index into shareItems, so every entry must stay below its seven rows.
     */
    public static final int[] shareIndexes = {0, 1, 2, 3, 4, 5, 6};
}
