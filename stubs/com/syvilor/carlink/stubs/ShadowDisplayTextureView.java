/*
 * Stand-in for the display, which Robolectric lacks: a shadow of TextureView (given in
 * robolectric.properties). Robolectric draws nothing, so no TextureView ever gets a
 * SurfaceTexture; here a view that is shown gets one, and its listener hears of it, as on the
 * first frame of a screen.
 */
package com.syvilor.carlink.stubs;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.SurfaceTexture;
import android.view.TextureView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowTextureView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(TextureView.class)
public class ShadowDisplayTextureView extends ShadowTextureView {
    @RealObject
    private TextureView mView;

    @Implementation
    protected void onAttachedToWindow() {
        reflector(TextureViewReflector.class, mView).onAttachedToWindow();
        mView.post(() -> {
            TextureView.SurfaceTextureListener listener = mView.getSurfaceTextureListener();
            if (mView.isAttachedToWindow() && mView.getSurfaceTexture() == null && listener != null) {
                SurfaceTexture texture = new SurfaceTexture(0);
                mView.setSurfaceTexture(texture);
                listener.onSurfaceTextureAvailable(texture, mView.getWidth(), mView.getHeight());
            }
        });
    }

    @ForType(TextureView.class)
    interface TextureViewReflector {
        @Direct
        void onAttachedToWindow();
    }
}
