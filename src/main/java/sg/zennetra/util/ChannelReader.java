/*
 * Reads the channel name from the first line of the bundled asset channel.mf, falling back to
 * "dev" when that line is empty or missing or when the asset can't be opened or read.
 */
package sg.zennetra.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class ChannelReader {
    public static String readChannel(Context context) {
        BufferedReader bf = null;
        try {
            AssetManager assetManager = context.getAssets();
            bf = new BufferedReader(new InputStreamReader(
                    assetManager.open("channel.mf")));
            String channelName = bf.readLine();
            // readLine returns null at the end of the stream, and isEmpty treats null like an
            // empty string, so an empty file also yields "dev".
            if (TextUtils.isEmpty(channelName)) {
                channelName = "dev";
            }
            return channelName;
        } catch (Exception e) {
            e.printStackTrace();
            return "dev";
        } finally {
            if (bf != null) {
                try {
                    bf.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
