/*
 * Holds a fixed table of share targets, each row pairing a view id, button drawable and label
 * string, plus an array of row indexes giving their order.
 */
package sg.zennetra.share;

import joyo.musicvideo.showcommunity.R;

public class ShareOptions {
    /**
     * Every row keeps the same column order: view id, then drawable, then string.
     */
    public static final int[][] shareOptions = {
            {R.id.share_to_facebook,    R.drawable.btn_share_facebook,  R.string.KS_SHARE_FACEBOOK},
            {R.id.share_to_twitter,     R.drawable.btn_share_twitter,   R.string.KS_SHARE_TWITTER},
            {R.id.share_to_line,        R.drawable.btn_share_line,      R.string.KS_SHARE_LINE},
            {R.id.share_to_whatsapp,    R.drawable.btn_share_whatsapp,  R.string.KS_SHARE_WHATSAPP},
            {R.id.share_to_messenger,   R.drawable.btn_share_messager,  R.string.KS_SHARE_MESSENGER},
    };

    /**
     * Each value indexes a shareOptions row, so 2 picks the line row; values must stay below the
     * table's five rows.
     */
    public static final int[] shareOrder = {0, 1, 2, 3, 4};
}
