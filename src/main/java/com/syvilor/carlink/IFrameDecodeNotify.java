package com.syvilor.carlink;

/**
 * What the screen showing the video hears from LinkService: the video and frame sizes, and each
 * decoded frame's Y, U and V planes.
 */
public interface IFrameDecodeNotify {
    void onFrameSizeChange(int videoWidth, int videoHeight, int frameWidth, int frameHeight);

    void onFrameDecode(byte[] datas, byte[] uDatas, byte[] vDatas);
}
