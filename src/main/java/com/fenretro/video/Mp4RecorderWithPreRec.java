package com.fenretro.video;

import android.media.MediaCodec;

import com.fenretro.video.recorder.IRecorder;

public class Mp4RecorderWithPreRec {

    public Mp4RecorderWithPreRec(IRecorder videoRecorder, IRecorder audioRecorder) {
    }

    /**
     * Takes only a video recorder, with no audio recorder.
     */
    public Mp4RecorderWithPreRec(IRecorder videoRecorder) {
    }

    public RECORD_STATUS getRecordStatus() {
        return null;
    }


    /**
     * Final, so subclasses cannot override quit.
     */
    public final void quit() {
    }


    public boolean start(String filePath, boolean addFileProviderList) {
        return false;
    }

    public void setMp4RecCbDataEnable(boolean enable) {
    }

    public boolean isMp4RecCbDataEnable() {
        return false;
    }


    public void setRecRecCbEnable(boolean enable) {
    }

    public boolean isRecRecCbEnable() {
        return false;
    }

    /**
     * Only the other overload takes addFileProviderList, and the two use different callback types.
     */
    public boolean startPreRecord(int preRecSec, PreviewEncodeFrameCallback callback) {
        return false;
    }

    public boolean startPreRecord(int preRecSec, EncodeFrameCallback callback, boolean addFileProviderList) {
        return false;
    }

    public boolean isPreRecord() {
        return false;
    }

    public int getPreRecSec() {
        return 0;
    }

    public void setCallback(Mp4RecordCallback callback) {
    }

    public String getSavedPath() {
        return "";
    }

    public boolean isRecording() {
        return false;
    }

    public boolean getIsRunning() {
        return false;
    }

    /**
     * PRE_RECORDING is its own state, separate from RECORDING.
     */
    public enum RECORD_STATUS {
        IDLE, PRE_RECORDING, RECORDING
    }

    /**
     * Differs from EncodeFrameCallback only in its method name, so a lambda must target the
     * intended interface.
     */
    public interface PreviewEncodeFrameCallback {
        void onEncodeFrame(MediaCodec.BufferInfo bufferInfo, byte[] data);
    }

    public interface EncodeFrameCallback {
        void onEncodeFrameData(MediaCodec.BufferInfo bufferInfo, byte[] data);
    }
}
