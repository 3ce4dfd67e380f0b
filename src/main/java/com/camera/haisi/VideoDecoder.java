/*
 * Decodes H.264 or H.265 access units with a MediaCodec decoder. It renders to a Surface when one
 * is set and can otherwise save one decoded frame as a JPEG. setSurface must come before
 * startDecode, which configures the codec with that surface; onFrame then queues each input and
 * drains all ready output on the caller's thread. A picture request waits for the next output
 * buffer, and stopDecode releases the codec and fails any request still pending.
 */
package com.camera.haisi;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.view.Surface;

import java.io.FileOutputStream;
import java.nio.ByteBuffer;

public class VideoDecoder {
    private final String mMime;
    private final int mWidth, mHeight;
    private MediaCodec mCodec;
    private Surface mSurface;
    private String mPicturePath;
    private PictureCallback mPictureCallback;

    public interface PictureCallback {
        void onPictureTaken(boolean success, String pathName);
    }

    public enum VIDEO_TYPE {
        VIDEO_H264,
        VIDEO_H265;


        public String getDescription() {

            return this == VIDEO_H264 ? MediaFormat.MIMETYPE_VIDEO_AVC : MediaFormat.MIMETYPE_VIDEO_HEVC;
        }
    }

    public VideoDecoder(String mime,//video/avc
                        int width, int height) {
        mMime = mime;
        mWidth = width;
        mHeight = height;
    }


    public VideoDecoder(VIDEO_TYPE type, int width, int height) {
        this(type.getDescription(), width, height);
    }

    public void setSurface(Surface inSurface) {
        mSurface = inSurface;
    }

    public Surface getSurface() {
        return mSurface;
    }

    public boolean takePicture(String path_filename,
                               PictureCallback decodeCallback) {
        boolean bp = false;
        // Accepted only while the codec runs and no surface is set, because output that goes to a
        // surface cannot be read back here.
        bp = mCodec != null && mSurface == null;
        if (bp) {
            mPicturePath = path_filename;
            mPictureCallback = decodeCallback;
        }

        return bp;
    }

    public void onFrame(byte[] buf, int offset, int length, int what) {
        if (mCodec == null) {
            return;
        }
        // Waits up to 10 ms (10000 µs) for an input slot; if none frees up, the frame is dropped.
        // Timestamps come from the monotonic clock in microseconds.
        int index = mCodec.dequeueInputBuffer(10000);
        if (index >= 0) {
            mCodec.getInputBuffer(index).put(buf, offset, length);
            mCodec.queueInputBuffer(index, 0, length, System.nanoTime() / 1000, 0);
        }
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        // Drains every ready output. A format change is stepped over, and any other negative code,
        // such as try-again-later, ends the loop.
        while ((index = mCodec.dequeueOutputBuffer(info, 0)) >= 0 || index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            if (index >= 0) {
                if (mPictureCallback != null) {
                    pictureDone(savePicture(mCodec.getOutputBuffer(index), info));
                }
                // Frames are rendered only when a surface exists; without one, the buffers are
                // just returned.
                mCodec.releaseOutputBuffer(index, mSurface != null);
            }
        }
    }

    private void pictureDone(boolean success) {
        PictureCallback cb = mPictureCallback;
        // The callback is cleared before the call, so it may request another picture without that
        // request being wiped.
        mPictureCallback = null;
        cb.onPictureTaken(success, mPicturePath);
    }

    private boolean savePicture(ByteBuffer b, MediaCodec.BufferInfo info) {
        // The buffer is read as planar I420: a width*height luma plane, then U and V planes of a
        // quarter that size each.
        int size = mWidth * mHeight, o = info.offset;
        int[] pixels = new int[size];
        try (FileOutputStream out = new FileOutputStream(mPicturePath)) {
            for (int i = 0; i < size; i++) {
                // Each 2x2 pixel block shares one chroma entry. With width 4, pixel 10 (row 2,
                // column 2) uses entry 1*2 + 1 = 3.
                int c = i / mWidth / 2 * (mWidth / 2) + i % mWidth / 2;
                int y = b.get(o + i) & 0xFF;
                int u = (b.get(o + size + c) & 0xFF) - 128;
                int v = (b.get(o + size + size / 4 + c) & 0xFF) - 128;
                // Uses BT.601-style coefficients, with each channel clamped to 0-255.
                pixels[i] = Color.rgb(clamp(y + 1.402 * v), clamp(y - 0.344 * u - 0.714 * v), clamp(y + 1.772 * u));
            }
            return Bitmap.createBitmap(pixels, mWidth, mHeight, Bitmap.Config.ARGB_8888)
                    .compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (Exception e) {
            // Any failure, such as an unwritable path or a short buffer, returns false.
            return false;
        }
    }

    private static int clamp(double value) {
        return (int) Math.max(0, Math.min(255, value));
    }

    public MediaCodec getMediaCodec() {
        return mCodec;
    }

    public void startDecode() {
        try {
            mCodec = MediaCodec.createDecoderByType(mMime);
            mCodec.configure(MediaFormat.createVideoFormat(mMime, mWidth, mHeight), mSurface, null, 0);
            mCodec.start();
        } catch (Exception e) {
            // On failure the codec stays null, so onFrame ignores frames and takePicture refuses.
            mCodec = null;
        }
    }

    public void stopDecode() {
        if (mCodec != null) {
            mCodec.stop();
            mCodec.release();
            mCodec = null;
        }
        // A picture still pending when decoding stops is reported as failed.
        if (mPictureCallback != null) {
            pictureDone(false);
        }

    }
}
