package com.camera.haisi;

import android.media.MediaCodec;
import android.view.Surface;

public class VideoDecoder {

    /**
     * success and pathName are reported together once the picture is done.
     */
    public interface PictureCallback {
        void onPictureTaken(boolean success, String pathName);
    }

    public enum VIDEO_TYPE {
        VIDEO_H264,
        VIDEO_H265;


        public String getDescription() {

            return null;
        }
    }

    /**
     * Takes a MIME string such as "video/avc". The other constructor takes a VIDEO_TYPE instead.
     */
    public VideoDecoder(String mime,//video/avc
                        int width, int height) {

    }


    public VideoDecoder(VIDEO_TYPE type, int width, int height) {

    }

    public void setSurface(Surface inSurface) {

    }

    public Surface getSurface() {
        return null;
    }

    public boolean takePicture(String path_filename,
                               PictureCallback decodeCallback) {
        boolean bp = false;


        return bp;
    }

    /**
     * Reads length bytes of buf starting at offset. For example, offset 4 and length 100 cover
     * bytes 4 to 103.
     */
    public void onFrame(byte[] buf, int offset, int length, int what) {

    }

    public MediaCodec getMediaCodec() {
        return null;
    }

    public void startDecode() {

    }

    public void stopDecode() {


    }
}
