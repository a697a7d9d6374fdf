package com.syvilor.carlink;

import android.media.MediaFormat;

/**
 * What a video decoder tells its owner: the decoder's output format, the video and frame sizes,
 * and each decoded frame's Y, U and V planes.
 */
public interface IVideoDecodeNotify {
    void videoFormatChange(MediaFormat videoFormat);

    void videoSizeChange(int videoWidth, int videoHeight, int frameWidth, int frameHeight);

    void videoDecodeFrame(byte[] datas, byte[] uDatas, byte[] vDatas);
}
