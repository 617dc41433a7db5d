/*
 * Writes encoded video frames into an MPEG-4 file through MediaMuxer. start records the file name
 * and opens the muxer. writeVideoBuffer waits for the first key frame, then adds the track, starts
 * the muxer and writes samples. stop finishes and releases the muxer and clears the state so start
 * can be called again. The muxer, the track index and the record file name are the shared state
 * that ties these calls together, and isStarted looks only at the file name.
 */
package sg.zennetra.camera;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;

class VideoWriter {
    private MediaMuxer muxer;
    /**
     * -1 means no track has been added and the muxer has not started; both writeVideoBuffer and
     * stopMuxer branch on it.
     */
    private int videoTrackIndex = -1;
    /**
     * Non-null from start until stop, which makes it the started flag.
     */
    private String recordFile;

    private int orientation;

    /**
     * The orientation is read only when a muxer is opened in openMuxer. An open muxer is closed
     * here, and the new value applies to the next file opened.
     */
    void setOrientation(int orientation) {
        this.orientation = orientation;
        stop();
    }

    private void openMuxer(String fileName) {
        Log.w("VideoWriter", "openMuxer() called with: filename = [" + fileName + "]");
        if (muxer != null) {
            Log.e("VideoWriter", "mMuxer has been opened " + fileName);
        } else {
            // If the constructor throws, muxer stays null and start still returns normally; every
            // later write then returns false at the null check.
            try {
                muxer = new MediaMuxer(fileName, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
                muxer.setOrientationHint(orientation);
            } catch (IOException e) {
                Log.e("VideoWriter", "start: create MediazMuxer failed", e);
            }
        }
    }

    void start(String filename) {
        Log.d("VideoWriter", "start() called with: recordFile = [" + filename + "]");
        if (TextUtils.isEmpty(filename)) {
            throw new IllegalArgumentException("wrong recordFile");
        }

        // Each broken precondition throws rather than replacing state: an empty name, a writer
        // already started, or a muxer left over from an earlier open.
        if (isStarted()) {
            throw new IllegalStateException("already started");
        }

        if (muxer != null) {
            throw new IllegalStateException("mMuxer is not null");
        }

        recordFile = filename;

        openMuxer(recordFile);
    }

    boolean writeVideoBuffer(ByteBuffer frame, MediaCodec.BufferInfo bufferInfo, MediaFormat outputFormat) {
        boolean trackReady = false;
        if (videoTrackIndex == -1) {
            // The track is added and the muxer started only on a key frame, so the file begins
            // with a decodable frame; earlier frames are dropped and the call returns false.
            if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) == 0) {
                Log.w("VideoWriter", "writeVideoBuffer: now is not key frame waiting...");
                return false;
            }

            if (null == muxer) {
                return false;
            }

            videoTrackIndex = muxer.addTrack(outputFormat);
            muxer.start();
            // True only on the call that adds the track. For example, the first key frame returns
            // true and the next frame returns false, even though both are written.
            trackReady = true;
        }
        // Buffers with no payload are skipped, so only real data reaches writeSampleData.
        if (bufferInfo.size != 0) {
            muxer.writeSampleData(videoTrackIndex, frame, bufferInfo);
        }

        return trackReady;
    }

    void stop() {
        stopMuxer();
        videoTrackIndex = -1;
        recordFile = null;
    }

    boolean isStarted() {
        return recordFile != null;
    }

    private void stopMuxer() {
        if (muxer != null) {
            try {
                // MediaMuxer.stop fails on a muxer that never started, so it is called only once a
                // track exists; release runs in both cases.
                if (videoTrackIndex == -1) {
                    Log.e("VideoWriter", "stopMuxer: does not wrote anything");
                } else {
                    muxer.stop();
                }

                muxer.release();
            } catch (IllegalStateException ex) {
                Log.e("VideoWriter", "stopMuxer ", ex);
            }

            // Cleared even after an exception, so the next start can open a fresh muxer.
            muxer = null;
        }
    }
}
