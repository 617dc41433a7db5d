// Stands in for the maker's player QoS snapshot (com.kwai.player.qos.PlayerStats), as IjkMediaPlayer.getStreamQosInfo() fills it.
package com.kwai.player.qos;

/**
 * A snapshot of one playback. Sizes are bytes and times milliseconds; what a player without a
 * decoder cannot know (buffers, decoder delays, codec info) stays 0 or null.
 */
public class PlayerStats {
    /** A one-line summary of the snapshot; null until the player has opened its source. */
    public String details;
    /** From prepareAsync to the first rendered frame. */
    public long firstFrameTime;
    public long audioBufferByteLength;
    public long audioBufferTimeLength;
    public long audioTotalDataSize;
    public long videoBufferByteLength;
    public long videoBufferTimeLength;
    public long videoTotalDataSize;
    public long totalDataSize;
    public long audioDelay;
    public long videoDelayRecv;
    public long videoDelayBefDec;
    public long videoDelayAftDec;
    public long videoDelayRender;
    public long firstScreenTimeTotal;
    public long firstScreenTimeDnsAnalyze;
    public long firstScreenTimeHttpConnect;
    public long firstScreenTimeInputOpen;
    public long firstScreenTimeStreamFind;
    public long firstScreenTimeCodecOpen;
    public long firstScreenTimePktReceive;
    public long firstScreenTimePreDecode;
    public long firstScreenTimeDecode;
    public long firstScreenTimeRender;
    public long firstScreenTimeDroppedDuration;
    public long totalDroppedDuration;
    public String hostInfo;
    public String vencInit;
    public String aencInit;
    public String vencDynamic;
    public String comment;
}
