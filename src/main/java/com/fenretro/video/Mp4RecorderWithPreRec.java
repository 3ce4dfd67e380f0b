/*
 * Muxes encoded output from one video recorder and an optional audio recorder into an MP4 with
 * MediaMuxer. It can pre-record, keeping recent samples so that the file begins up to preRecSec
 * seconds before start. It registers itself as each IRecorder's callback: track formats arrive
 * through onOutputFormatChanged and samples through onOutputBufferAvailable. The muxer starts only
 * when the status is RECORDING and every track has a format; until then samples are buffered.
 * finish stops the muxer and recorders and resets everything to IDLE. start, finish and the
 * recorder callbacks are synchronized on the instance.
 */
package com.fenretro.video;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import com.fenretro.video.recorder.IRecorder;
import com.fenretro.video.recorder.IRecorderCallback;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;

public class Mp4RecorderWithPreRec implements IRecorderCallback {
    private final IRecorder[] mRecorders;
    private final MediaFormat[] mFormats;
    /**
     * Each entry holds {Integer track, BufferInfo, byte[] copy}; entries are kept until the muxer
     * starts.
     */
    private final ArrayList<Object[]> mPreRecSamples = new ArrayList<>();
    private RECORD_STATUS mStatus = RECORD_STATUS.IDLE;
    private MediaMuxer mMuxer;
    private String mSavedPath = "";
    private Mp4RecordCallback mCallback;
    private PreviewEncodeFrameCallback mPreviewEncodeFrameCallback;
    /**
     * mRunning means the recorders are prepared; mMuxing means the muxer has started and accepts
     * samples.
     */
    private boolean mMp4RecCbData, mRecRecCb, mRunning, mMuxing;
    private int mPreRecSec;
    /**
     * mFirstUs is the timestamp of the first written video sample, or -1 before one; mLastSec is
     * the last second sent to onRecording.
     */
    private long mFirstUs, mLastSec;

    public Mp4RecorderWithPreRec(IRecorder videoRecorder, IRecorder audioRecorder) {
        // The video recorder is always index 0 and track 0; audio, if given, is index 1.
        mRecorders = audioRecorder == null ? new IRecorder[]{videoRecorder} : new IRecorder[]{videoRecorder, audioRecorder};
        mFormats = new MediaFormat[mRecorders.length];
        for (IRecorder r : mRecorders) {
            r.setCallback(this);
        }
    }

    public Mp4RecorderWithPreRec(IRecorder videoRecorder) {
        this(videoRecorder, null);
    }

    public RECORD_STATUS getRecordStatus() {
        return mStatus;
    }


    public final void quit() {
        finish(null);
    }

    private synchronized void finish(Throwable error) {
        // A non-null muxer means start succeeded, so onStop is reported even when there is no
        // error.
        boolean recorded = mMuxer != null;
        try {
            if (mMuxing) {
                mMuxer.stop();
            }
        } catch (RuntimeException e) {
            // Keeps the first error, so an error passed in wins over one thrown by the muxer's
            // stop.
            error = error == null ? e : error;
        }
        if (recorded) {
            mMuxer.release();
            mMuxer = null;
        }
        for (IRecorder r : mRecorders) {
            r.stop();
            r.release();
        }
        mRunning = mMuxing = false;
        mStatus = RECORD_STATUS.IDLE;
        mPreRecSamples.clear();
        Arrays.fill(mFormats, null);
        // onStop fires only if a file was being written or an error occurred; quitting a plain
        // pre-record sends nothing.
        if ((recorded || error != null) && mCallback != null) {
            mCallback.onStop(error);
        }
    }

    private boolean prepare() {
        try {
            // Skipped when already running, so start after pre-recording does not prepare again;
            // an IOException returns false and leaves mRunning false.
            for (int i = 0; i < mRecorders.length && !mRunning; i++) {
                mRecorders[i].prepare();
            }
        } catch (IOException e) {
            return false;
        }
        return mRunning = true;
    }

    public synchronized boolean start(String filePath, boolean addFileProviderList) {
        // start is allowed from IDLE or PRE_RECORDING; from IDLE it prepares the recorders itself.
        if (mStatus == RECORD_STATUS.RECORDING || !prepare()) {
            return false;
        }
        try {
            mMuxer = new MediaMuxer(filePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        } catch (IOException e) {
            return false;
        }
        mSavedPath = filePath;
        mStatus = RECORD_STATUS.RECORDING;
        // Reset so that progress seconds count from the first written video sample.
        mFirstUs = mLastSec = -1;
        startMuxer();
        return true;
    }

    private void startMuxer() {
        // Called from both start and onOutputFormatChanged, since either the status or the last
        // format may come last.
        if (mStatus != RECORD_STATUS.RECORDING || mMuxing || Arrays.asList(mFormats).contains(null)) {
            return;
        }
        for (MediaFormat format : mFormats) {
            // Tracks are added in recorder order, so muxer indices match track 0 for video and 1
            // for audio.
            mMuxer.addTrack(format);
        }
        mMuxer.start();
        mMuxing = true;
        if (mCallback != null) {
            mCallback.onStart();
        }
        // Flushes the buffered samples in arrival order before any new one is written.
        for (Object[] s : mPreRecSamples) {
            write((Integer) s[0], (MediaCodec.BufferInfo) s[1], (byte[]) s[2]);
        }
        mPreRecSamples.clear();
    }

    private void write(int track, MediaCodec.BufferInfo info, byte[] data) {
        mMuxer.writeSampleData(track, ByteBuffer.wrap(data), info);
        if (track > 0 || mCallback == null) {
            return;
        }
        if (mMp4RecCbData) {
            mCallback.onEncodeFrame(info, data);
        }
        mFirstUs = mFirstUs < 0 ? info.presentationTimeUs : mFirstUs;
        // Whole seconds since the first written video sample; 3,500,000 us later gives 3, and
        // onRecording fires once per new second.
        long sec = (info.presentationTimeUs - mFirstUs) / 1000000;
        if (sec != mLastSec) {
            mLastSec = sec;
            mCallback.onRecording(sec);
        }
    }

    @Override
    public synchronized void onOutputFormatChanged(IRecorder recorder, MediaFormat format) {
        // Any recorder other than the first is treated as audio.
        mFormats[recorder == mRecorders[0] ? 0 : 1] = format;
        startMuxer();
    }

    @Override
    public synchronized void onOutputBufferAvailable(IRecorder recorder, int index, MediaCodec.BufferInfo bufferInfo) {
        int track = recorder == mRecorders[0] ? 0 : 1;
        // Copies the bytes so the codec buffer can be released at once; the copy's info uses
        // offset 0.
        byte[] data = new byte[bufferInfo.size];
        recorder.getOutputBuffer(index).position(bufferInfo.offset).get(data);
        recorder.releaseOutputBuffer(index);
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        info.set(0, data.length, bufferInfo.presentationTimeUs, bufferInfo.flags);
        // The preview callback sees every video sample, whether or not a file is being written.
        if (track == 0 && mRecRecCb && mPreviewEncodeFrameCallback != null) {
            mPreviewEncodeFrameCallback.onEncodeFrame(info, data);
        }
        if (mMuxing) {
            write(track, info, data);
        } else if (mStatus != RECORD_STATUS.IDLE) {
            // Buffers while pre-recording, or while recording before the muxer starts. On each new
            // video key frame, it drops everything before the oldest buffered video key frame
            // within preRecSec seconds. With preRecSec 5 and key frames at 4, 8 and a new one at
            // 12 s, it keeps from 8 s. For preRecSec of zero or more, the new frame itself
            // qualifies, which bounds the loop.
            mPreRecSamples.add(new Object[]{track, info, data});
            // the last preRecSec seconds from a video key frame
            for (int i = 0; track == 0 && (info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0; i++) {
                MediaCodec.BufferInfo s = (MediaCodec.BufferInfo) mPreRecSamples.get(i)[1];
                if (mPreRecSamples.get(i)[0].equals(0) && (s.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0
                        && s.presentationTimeUs >= info.presentationTimeUs - mPreRecSec * 1000000L) {
                    mPreRecSamples.subList(0, i).clear();
                    break;
                }
            }
        }
    }

    @Override
    public void onError(IRecorder recorder, Exception e) {
        // Any recorder error ends the whole recording and is reported through onStop.
        finish(e);
    }

    public void setMp4RecCbDataEnable(boolean enable) {
        // When enabled, each written video sample also goes to Mp4RecordCallback.onEncodeFrame.
        mMp4RecCbData = enable;
    }

    public boolean isMp4RecCbDataEnable() {
        return mMp4RecCbData;
    }


    public void setRecRecCbEnable(boolean enable) {
        // Gates the preview callback in onOutputBufferAvailable.
        mRecRecCb = enable;
    }

    public boolean isRecRecCbEnable() {
        return mRecRecCb;
    }

    public synchronized boolean startPreRecord(int preRecSec, PreviewEncodeFrameCallback callback) {
        mPreviewEncodeFrameCallback = callback;
        return preRecord(preRecSec);
    }

    public synchronized boolean startPreRecord(int preRecSec, EncodeFrameCallback callback, boolean addFileProviderList) {
        // Adapts the EncodeFrameCallback to the preview interface through a method reference.
        mPreviewEncodeFrameCallback = callback == null ? null : callback::onEncodeFrameData;
        return preRecord(preRecSec);
    }

    private boolean preRecord(int preRecSec) {
        // Pre-recording can only begin from IDLE; samples are then buffered until start.
        if (mStatus != RECORD_STATUS.IDLE || !prepare()) {
            return false;
        }
        mPreRecSec = preRecSec;
        mStatus = RECORD_STATUS.PRE_RECORDING;
        return true;
    }

    public boolean isPreRecord() {
        return mStatus == RECORD_STATUS.PRE_RECORDING;
    }

    public int getPreRecSec() {
        return mPreRecSec;
    }

    public void setCallback(Mp4RecordCallback callback) {
        mCallback = callback;
    }

    public String getSavedPath() {
        return mSavedPath;
    }

    public boolean isRecording() {
        return mStatus == RECORD_STATUS.RECORDING;
    }

    public boolean getIsRunning() {
        return mRunning;
    }

    public enum RECORD_STATUS {
        IDLE, PRE_RECORDING, RECORDING
    }

    public interface PreviewEncodeFrameCallback {
        void onEncodeFrame(MediaCodec.BufferInfo bufferInfo, byte[] data);
    }

    public interface EncodeFrameCallback {
        void onEncodeFrameData(MediaCodec.BufferInfo bufferInfo, byte[] data);
    }
}
