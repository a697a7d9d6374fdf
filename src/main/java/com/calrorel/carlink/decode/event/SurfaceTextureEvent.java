package com.calrorel.carlink.decode.event;

import android.view.Surface;

/**
 * Posted on EventBus when the video view's texture becomes available, so that the decoders render
 * onto its Surface.
 */
public class SurfaceTextureEvent {
    private final Surface mSurface;
    private final int mWidth;
    private final int mHeight;

    public SurfaceTextureEvent(Surface surface, int width, int height) {
        mSurface = surface;
        mWidth = width;
        mHeight = height;
    }

    public Surface getSurfaceTexture() {
        return mSurface;
    }
}
