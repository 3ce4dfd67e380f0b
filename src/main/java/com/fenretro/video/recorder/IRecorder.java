/*
 * Encoder source driven by the muxer: prepare, take input through put, hand out output buffers by
 * index, then stop and release.
 */
package com.fenretro.video.recorder;

import java.io.IOException;
import java.nio.ByteBuffer;

public interface IRecorder {
    void prepare() throws IOException;

    void stop();

    void release();

    void setCallback(IRecorderCallback recorderCallback);

    void put(byte[] data, int frameRate, int flag);

    ByteBuffer getOutputBuffer(int index);

    void releaseOutputBuffer(int index);

}
