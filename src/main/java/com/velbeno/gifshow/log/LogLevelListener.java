/*
 * Callback that receives the new log level as an int.
 */
package com.velbeno.gifshow.log;

public interface LogLevelListener {
        void onLevelChanged(int level);
}
