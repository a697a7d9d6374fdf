/*
 * Hosts an inflated AutoFitTextureView and hands its first SurfaceTexture, wrapped in a Surface,
 * to subscribers on the default EventBus along with the view's width and height. When the texture
 * is destroyed, the listener keeps it. On the next availability callback, the saved texture is
 * reattached to the view instead of a new event being posted, so receivers keep drawing into the
 * same Surface. The playback methods only toggle a volatile flag.
 */
package com.calrorel.carlink.decode

import android.content.Context
import android.graphics.SurfaceTexture
import android.util.AttributeSet
import android.util.Log
import android.view.LayoutInflater
import android.view.Surface
import android.view.TextureView
import android.widget.FrameLayout

import com.calrorel.carlink.decode.event.SurfaceTextureEvent
import com.calrorel.carlink.decode.utils.CallCount
import com.syvilor.carlink.R

import org.greenrobot.eventbus.EventBus

class MyAutoFitTextureLayout : FrameLayout {
    var TAG = "MyVideoViewLayout"
    var mAutoFitTextureView: AutoFitTextureView? = null
    private var mVideoWidth = 0 // 视频宽度
    private var mVideoHeight = 0 // 视频高度
    private var mFrameWidth = 0 // 帧宽度
    private var mFrameHeight = 0 // 帧高度

    var mSurfaceTexture: SurfaceTexture? = null
    var frameCount: CallCount? = null

    /**
     * Volatile so that a flag set on one thread is seen by any thread reading isPlaying.
     */
    @Volatile
    var isPlayering = false

    constructor(context: Context?, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context!!, attrs, defStyleAttr
    ) {
        // attachToRoot is true, so the inflated views become children of this layout, where
        // onFinishInflate then finds the texture view by id.
        LayoutInflater.from(context).inflate(R.layout.autofit_texture_view_layout, this, true)
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        mAutoFitTextureView = findViewById(R.id.autofit_texture_view)
        mAutoFitTextureView?.setSurfaceTextureListener(mSurfaceTextureListener)
        frameCount = CallCount()
    }

    fun start() {
        isPlayering = true
    }

    fun resume() {
        isPlayering = true
    }

    fun pause() {
        isPlayering = false
    }

    val isPlaying: Boolean
        get() = isPlayering

    fun stopPlayback() {
        isPlayering = false
    }

    fun release() {
        isPlayering = false
    }

    /**
     * 当前View控件的SurfaceTexture监听
     */
    private val mSurfaceTextureListener: TextureView.SurfaceTextureListener = object : TextureView.SurfaceTextureListener {
        override fun onSurfaceTextureAvailable(
            surfaceTexture: SurfaceTexture,
            width: Int,
            height: Int
        ) {
            Log.i(TAG, "View加载完毕，onSurfaceTextureAvailable")
            // Only the first available texture produces a SurfaceTextureEvent, and later callbacks
            // reuse the stored one.
            if (mSurfaceTexture == null) {
                mSurfaceTexture = surfaceTexture
                EventBus.getDefault()
                    .post(SurfaceTextureEvent(Surface(mAutoFitTextureView?.surfaceTexture), width, height))
            } else {
                // 重新挂载已保存的SurfaceTexture
                mAutoFitTextureView?.setSurfaceTexture(mSurfaceTexture)
            }
        }

        override fun onSurfaceTextureSizeChanged(
            surfaceTexture: SurfaceTexture,
            width: Int,
            height: Int
        ) {
            configureTransform(width, height)
        }

        // Since false is returned, TextureView leaves the texture alive, and releasing it becomes
        // the job of this code.
        override fun onSurfaceTextureDestroyed(surfaceTexture: SurfaceTexture): Boolean {
            // 保留SurfaceTexture，返回false以免被释放
            mSurfaceTexture = surfaceTexture
            return false
        }

        override fun onSurfaceTextureUpdated(surfaceTexture: SurfaceTexture) {
        }
    }

    fun setVideoFrameSize(
        width: Int,
        height: Int,
        frameWidth: Int,
        frameHeight: Int
    ) {
        // The video size is updated only when the frame size differs. For example, a call with a
        // new width but the same frame width and height leaves mVideoWidth unchanged.
        if (frameWidth != mFrameWidth || frameHeight != mFrameHeight) {
            mVideoWidth = width
            mVideoHeight = height
            mFrameWidth = frameWidth
            mFrameHeight = frameHeight
        }
    }

    private fun configureTransform(viewWidth: Int, viewHeight: Int) {
    }
}
