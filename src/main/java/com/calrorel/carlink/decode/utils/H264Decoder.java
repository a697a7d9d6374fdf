package com.calrorel.carlink.decode.utils;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * The MediaCodec H.264 decoder that MyVideoDataService drives. One instance is shared; it decodes
 * one frame per decodeFrame_old call and renders its output onto the Surface it was configured
 * with.
 */
public class H264Decoder {
    private static final String TAG = "H264Decoder";
    private static final long TIMEOUT_US = 10_000L;
    private static H264Decoder sInstance;

    private MediaCodec mCodec;
    private MediaFormat mMediaformat;
    private final MediaCodec.BufferInfo mBufferInfo = new MediaCodec.BufferInfo();
    private H264DecoderListener mListener;

    public interface H264DecoderListener {
        void outputFormat(MediaFormat mf);

        void ondecode(byte[] bytes, MediaCodec.BufferInfo info);
    }

    public static synchronized H264Decoder getInstance() {
        if (sInstance == null) {
            sInstance = new H264Decoder();
        }
        return sInstance;
    }

    /**
     * Replaces any codec made before. When no decoder can be made, getCodec() stays null and the
     * other calls do nothing.
     */
    public synchronized void initCodec(Surface surface, int width, int height) {
        if (mCodec != null) {
            mCodec.release();
            mCodec = null;
        }
        mMediaformat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
        try {
            mCodec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
            mCodec.configure(mMediaformat, surface, null, 0);
        } catch (IOException e) {
            e.printStackTrace();
            mCodec = null;
        }
    }

    public synchronized void start() {
        if (mCodec != null) {
            mCodec.start();
        }
    }

    public void setH264DecoderListener(H264DecoderListener listener) {
        mListener = listener;
    }

    /**
     * The configured format until the decoder reports its output format, then that one.
     */
    public MediaFormat getMediaformat() {
        return mMediaformat;
    }

    public MediaCodec getCodec() {
        return mCodec;
    }

    /**
     * Queues bytes[offset..offset+len) as one frame, then renders every output buffer that is
     * ready to the Surface.
     */
    public synchronized void decodeFrame_old(byte[] bytes, int offset, int len) {
        if (mCodec == null) {
            return;
        }
        int inIndex = mCodec.dequeueInputBuffer(TIMEOUT_US);
        if (inIndex < 0) {
            Log.w(TAG, "no input buffer, frame dropped");
            return;
        }
        ByteBuffer inputBuffer = mCodec.getInputBuffer(inIndex);
        inputBuffer.clear();
        inputBuffer.put(bytes, offset, len);
        mCodec.queueInputBuffer(inIndex, 0, len, 0, 0);

        int outIndex = mCodec.dequeueOutputBuffer(mBufferInfo, TIMEOUT_US);
        while (outIndex >= 0 || outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            if (outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                mMediaformat = mCodec.getOutputFormat();
                if (mListener != null) {
                    mListener.outputFormat(mMediaformat);
                }
            } else {
                ByteBuffer outputBuffer = mCodec.getOutputBuffer(outIndex);
                if (mListener != null) {
                    byte[] frame = null;
                    if (outputBuffer != null) {
                        frame = new byte[mBufferInfo.size];
                        outputBuffer.position(mBufferInfo.offset);
                        outputBuffer.get(frame);
                    }
                    mListener.ondecode(frame, mBufferInfo);
                }
                mCodec.releaseOutputBuffer(outIndex, true);
            }
            outIndex = mCodec.dequeueOutputBuffer(mBufferInfo, 0L);
        }
    }
}
