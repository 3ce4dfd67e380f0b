package com.fenretro.video;

import android.content.Context;
import android.view.SurfaceHolder;

public class CamMp4Recoder {


    /**
     * The three constructors differ only in the trailing maxTime and spliteSize arguments.
     */
    public CamMp4Recoder(Context context, int cameraId, SurfaceHolder holder, int w, int h, int frames, int bitrate, String path, boolean muteRec, VideoRecoderListener listener) {
    }

    public CamMp4Recoder(Context context, int cameraId, SurfaceHolder holder, int w, int h, int frames, int bitrate, String path, boolean muteRec, int maxTime, VideoRecoderListener listener) {
    }

    public CamMp4Recoder(Context context, int cameraId, SurfaceHolder holder, int w, int h, int frames, int bitrate, String path, boolean muteRec, int maxTime, int spliteSize, VideoRecoderListener listener) {
    }


    private Runnable runnable = new Runnable() {

        @Override
        public void run() {
        }
    };

    private void init() {
    }

    public void start() {
    }

    public boolean isRecording() {
        return false;
    }

    /**
     * The public stop always passes true for runSendData.
     */
    public void stop() {
        stop(true);
    }

    private void stop(boolean runSendData) {
    }

    private void recoverSound() {
    }

    private void closeSound() {
    }

    /**
     * Gets srcPath and dstPath, with isFullTime reported separately from the result flag.
     */
    public interface VideoRecoderListener {
        public void onVideoRecoderResult(boolean result, boolean isFullTime, String srcPath, String dstPath);
    }

}
