/*
 * Events from the MP4 muxer: start, each elapsed second, each written video sample, and stop with
 * any error.
 */
package com.fenretro.video;

import android.media.MediaCodec;

public interface Mp4RecordCallback {
    void onStart();

    void onRecording(long recSec);

    void onEncodeFrame(MediaCodec.BufferInfo bufferInfo, byte[] data);

    void onStop(Throwable throwable);
}
