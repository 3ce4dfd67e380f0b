/*
 * Events an IRecorder sends to its registered callback: a new output format, an output buffer
 * ready at an index, or an error.
 */
package com.fenretro.video.recorder;

import android.media.MediaCodec;
import android.media.MediaFormat;

public interface IRecorderCallback {
    void onOutputFormatChanged(IRecorder recorder, MediaFormat format);

    void onOutputBufferAvailable(IRecorder recorder, int index, MediaCodec.BufferInfo bufferInfo);

    void onError(IRecorder recorder, Exception e);
}
