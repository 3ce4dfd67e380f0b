/*
 * Records camera video, with microphone audio unless muted, to an MP4 using the legacy Camera API
 * and MediaRecorder. start opens and previews the camera, unlocks it for MediaRecorder, then
 * configures and starts recording into a ".tmp" file. stop ends the recording, releases the
 * recorder and camera, renames the file to the final path and reports the outcome to the listener.
 * The system stream volume is saved and set to zero for the whole recording and restored on
 * release. An optional time limit on the main looper and an optional file-size limit both end
 * recording through the same stop path.
 */
package com.fenretro.video;

import android.content.Context;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;

import java.io.File;

public class CamMp4Recoder {
    private final AudioManager mAudioManager;
    private final int mCameraId, mW, mH, mFrames, mBitrate, mMaxTime, mSpliteSize;
    private final SurfaceHolder mHolder;
    private final String mPath;
    private final boolean mMuteRec;
    private final VideoRecoderListener mListener;
    private String mSrcPath;
    private Handler mHandler;
    private Camera mCamera;
    private MediaRecorder mRecorder;
    /**
     * mFullTime records whether the time-limit runnable ended the recording and is passed to the
     * listener as isFullTime.
     */
    private boolean mRecording, mFullTime;
    /**
     * System stream volume saved by closeSound and restored by recoverSound.
     */
    private int mSystemVolume;


    public CamMp4Recoder(Context context, int cameraId, SurfaceHolder holder, int w, int h, int frames, int bitrate, String path, boolean muteRec, VideoRecoderListener listener) {
        // Delegates with maxTime 0, so neither a time limit nor a size limit applies.
        this(context, cameraId, holder, w, h, frames, bitrate, path, muteRec, 0, listener);
    }

    // maxTime in seconds, spliteSize in megabytes, 0 for none
    public CamMp4Recoder(Context context, int cameraId, SurfaceHolder holder, int w, int h, int frames, int bitrate, String path, boolean muteRec, int maxTime, VideoRecoderListener listener) {
        this(context, cameraId, holder, w, h, frames, bitrate, path, muteRec, maxTime, 0, listener);
    }

    public CamMp4Recoder(Context context, int cameraId, SurfaceHolder holder, int w, int h, int frames, int bitrate, String path, boolean muteRec, int maxTime, int spliteSize, VideoRecoderListener listener) {
        mAudioManager = context.getSystemService(AudioManager.class);
        mCameraId = cameraId;
        mHolder = holder;
        mW = w;
        mH = h;
        mFrames = frames;
        mBitrate = bitrate;
        mPath = path;
        mMuteRec = muteRec;
        mMaxTime = maxTime;
        mSpliteSize = spliteSize;
        mListener = listener;
        init();
    }


    /**
     * Posted by start only when mMaxTime > 0; it sets mFullTime before stopping so the listener
     * can tell a timed end from other stops.
     */
    private Runnable runnable = new Runnable() {

        @Override
        public void run() {
            mFullTime = true;
            stop(true);
        }
    };

    private void init() {
        // The recorder writes here and stop renames the file to mPath only on success; path
        // "/x/a.mp4" records to "/x/a.mp4.tmp".
        mSrcPath = mPath + ".tmp";
        // Uses the main looper, so the time-limit runnable runs on the main thread.
        mHandler = new Handler(Looper.getMainLooper());
    }

    public void start() {
        if (mRecording) {
            return;
        }
        try {
            closeSound();
            mCamera = Camera.open(mCameraId);
            mCamera.setPreviewDisplay(mHolder);
            mCamera.startPreview();
            // MediaRecorder can only use the camera once it is unlocked; release locks it again
            // before releasing it.
            mCamera.unlock();
            mRecorder = new MediaRecorder();
            mRecorder.setCamera(mCamera);
            if (!mMuteRec) {
                mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            }
            // MediaRecorder needs its sources set before the output format, and the size, rate and
            // encoders set after it; reordering these calls throws IllegalStateException.
            mRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mRecorder.setVideoSize(mW, mH);
            mRecorder.setVideoFrameRate(mFrames);
            mRecorder.setVideoEncodingBitRate(mBitrate);
            mRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            if (!mMuteRec) {
                mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            }
            if (mSpliteSize > 0) {
                // Converts megabytes to bytes in long arithmetic, so 100 becomes 104857600.
                // Reaching the limit stops and reports like a manual stop, with isFullTime false.
                mRecorder.setMaxFileSize(mSpliteSize * 1024L * 1024L);
                mRecorder.setOnInfoListener((mr, what, extra) -> {
                    if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED) {
                        stop(true);
                    }
                });
            }
            mRecorder.setOutputFile(mSrcPath);
            mRecorder.setPreviewDisplay(mHolder.getSurface());
            mRecorder.prepare();
            mRecorder.start();
            // Set only after start succeeds, so a failed setup leaves mRecording false and stop
            // returns at once.
            mRecording = true;
            mFullTime = false;
            if (mMaxTime > 0) {
                // Converts seconds to milliseconds, so 60 gives 60000.
                mHandler.postDelayed(runnable, mMaxTime * 1000L);
            }
        } catch (Exception e) {
            // Any setup failure releases what was created and restores the volume; the listener is
            // not told.
            release();
        }
    }

    private void release() {
        if (mRecorder != null) {
            mRecorder.release();
            mRecorder = null;
        }
        if (mCamera != null) {
            mCamera.lock();
            mCamera.release();
            mCamera = null;
        }
        recoverSound();
    }

    public boolean isRecording() {
        return mRecording;
    }

    public void stop() {
        stop(true);
    }

    private void stop(boolean runSendData) {
        if (!mRecording) {
            return;
        }
        // Cleared first, so a later call from the timer, the size-limit listener or the caller
        // returns early.
        mRecording = false;
        mHandler.removeCallbacks(runnable);
        boolean result = true;
        try {
            // MediaRecorder.stop throws RuntimeException when no valid data was recorded, for
            // example when stopped right after start; result then becomes false.
            mRecorder.stop();
        } catch (RuntimeException e) {
            result = false;
        }
        release();
        // Short-circuits, so the rename is tried only if stop succeeded; otherwise the .tmp file
        // stays where it is.
        result = result && new File(mSrcPath).renameTo(new File(mPath));
        if (runSendData && mListener != null) {
            mListener.onVideoRecoderResult(result, mFullTime, mSrcPath, mPath);
        }
    }

    private void recoverSound() {
        mAudioManager.setStreamVolume(AudioManager.STREAM_SYSTEM, mSystemVolume, 0);
    }

    private void closeSound() {
        mSystemVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_SYSTEM);
        // Flag 0 changes the volume without showing UI or playing a sound.
        mAudioManager.setStreamVolume(AudioManager.STREAM_SYSTEM, 0, 0);
    }

    public interface VideoRecoderListener {
        /**
         * result is true only when the recorder stopped cleanly and the rename succeeded; srcPath
         * is the .tmp path.
         */
        public void onVideoRecoderResult(boolean result, boolean isFullTime, String srcPath, String dstPath);
    }

}
