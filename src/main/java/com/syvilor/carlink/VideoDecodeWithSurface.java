/*
 * Decodes an H.264 stream onto an Android Surface with MediaCodec. A producer hands in raw NAL
 * data, and a decode thread renders it. pushVideoDatas drops data until a packet holding both SPS
 * and PPS arrives, then queues each packet in a bounded queue; the thread started by init takes
 * packets one at a time, runs them through the codec and renders every output buffer straight to
 * the surface. The codec exists only while a surface is known: the EventBus handler getSurface
 * builds or rebuilds it whenever a different surface arrives, and init builds it at once if one is
 * already set. The instance lock guards codec creation, decoding and teardown, while the atomic
 * flags let the threads stop each other; format and size changes from the codec go to the
 * registered IVideoDecodeNotify.
 */
package com.syvilor.carlink;

import android.graphics.Rect;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;
import android.view.Surface;

import com.calrorel.carlink.decode.event.SurfaceTextureEvent;
import com.calrorel.carlink.decode.event.ToShowVideoLayoutEvent;

import java.nio.ByteBuffer;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class VideoDecodeWithSurface {
    private static final String TAG = "VideoDecodeWithSurface";

    private MediaCodec mMediaDecode = null;
    private MediaFormat mVideoFormat = null;

    private IVideoDecodeNotify mVideoDecodeNotify = null;

    /**
     * Holds packets between the pushing thread and the decode thread; with room for 1000 entries,
     * put blocks the pusher once it is full.
     */
    private final BlockingQueue<ByteBuffer> mVideoFrames = new ArrayBlockingQueue<ByteBuffer>(1000);
    /**
     * Used only below Lollipop, where input buffers are taken from this array instead of from
     * getInputBuffer.
     */
    private ByteBuffer[] mInputBuffers = null;
    private ByteBuffer[] mOutputBuffers = null;
    private MediaCodec.BufferInfo mBufferInfo = null;
    private Thread mProcessThread = null;

    private int mVideoWidth = 0;
    private int mVideoHeight = 0;
    private int mVideoFrameWidth = 0;
    private int mVideoFrameHeight = 0;
    private int mVideoColorFormat = 0;
    private byte[][] mYBuf = null, mUBuf = null, mVBuf = null;
    private static final int YUVBufCount = 2;
    private int mYUVBufIndex = 0;
    /**
     * True means no session is running. It starts true so the first init proceeds, and setting it
     * true makes both the decode loop and the input retry loop exit.
     */
    private final AtomicBoolean mReleased = new AtomicBoolean(true);

    /**
     * While true, incoming data is dropped until a packet with both SPS and PPS is seen, so a new
     * codec always starts from parameter sets.
     */
    private final AtomicBoolean mWaitSPSPPS = new AtomicBoolean(true);
    /**
     * Lets the decode thread take frames only while a started codec exists; it is false between
     * init and the arrival of a surface, and after any releaseDecoder.
     */
    private final AtomicBoolean canStartDecode = new AtomicBoolean(false);

    private Surface mSurface;

    /**
     * A listener set after the format is already known is told the current format and sizes at
     * once, instead of waiting for the next format change.
     */
    synchronized void setVideoDecodeNotify(IVideoDecodeNotify notify) {
        mVideoDecodeNotify = notify;
        if (mVideoDecodeNotify != null) {
            if (mVideoFormat != null) {
                mVideoDecodeNotify.videoFormatChange(mVideoFormat);
                mVideoDecodeNotify.videoSizeChange(mVideoWidth, mVideoHeight,
                        mVideoFrameWidth, mVideoFrameHeight);
            }
        }
    }

    /**
     * Needs a surface and no current codec, and otherwise only logs. On success it marks the
     * session live and opens canStartDecode, which lets the decode thread start taking frames.
     */
    private void initDecoder() throws Exception {
        synchronized (this) {
            if(mMediaDecode == null && mSurface != null) {
                MediaFormat format =
                        MediaFormat.createVideoFormat(
                                MediaFormat.MIMETYPE_VIDEO_AVC,
                                mVideoWidth,
                                mVideoHeight);
                // Caps one input packet at one byte per pixel, e.g. 1280 x 720 gives 921,600
                // bytes.
                format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, mVideoWidth * mVideoHeight);
                mMediaDecode = MediaCodec.createDecoderByType(
                        MediaFormat.MIMETYPE_VIDEO_AVC);
                try {
                    mMediaDecode.configure(format, mSurface, null, 0);
                    mMediaDecode.start();
                } catch (Exception e) {
                    // A codec that failed to start is let go, so a later call can build another.
                    mMediaDecode.release();
                    mMediaDecode = null;
                    throw e;
                }

                mInputBuffers = mMediaDecode.getInputBuffers();
                mOutputBuffers = mMediaDecode.getOutputBuffers();
                mReleased.set(false);
                canStartDecode.set(true);
            } else {
                Log.e(TAG, "initDecoder() --- mMediaDecode = " + mMediaDecode + " ; mSurface" + mSurface);
            }
        }
    }

    /**
     * Does nothing if a session is already running. Registering with EventBus first lets
     * getSurface build the codec later when no surface is known yet; if building fails, the flags
     * go back to released and no thread is started.
     */
    synchronized void init(final int width, final int height) {
        if (!mReleased.get()) {
            return;
        }
        EventBus.getDefault().register(this);
        mWaitSPSPPS.set(true);
        mVideoWidth = width;
        mVideoHeight = height;
        mReleased.set(false);
        // Kept closed until initDecoder succeeds, either here or in getSurface.
        canStartDecode.set(false);

        try {
            if (mSurface != null) {
                initDecoder();
            }
        } catch (Exception e) {
            e.printStackTrace();
            mReleased.set(true);
            canStartDecode.set(false);
            Log.e(TAG, "create decoder failed");
            return;
        }

        mBufferInfo = new MediaCodec.BufferInfo();

        mProcessThread =
                new Thread(
                        () -> {
                            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

                            long ticks = System.currentTimeMillis();
                            int fps = 0;
                            Log.v(TAG, "mReleased.get() = " + mReleased.get());
                            // Runs until release sets mReleased or the thread is interrupted;
                            // while canStartDecode is false it keeps looping without taking
                            // frames. take blocks until a packet is queued, and an interrupt that
                            // breaks it is caught below, after which the loop condition sees
                            // mReleased.
                            for (; !Thread.interrupted() && !mReleased.get(); ) {
                                try {
                                    if (canStartDecode.get()) {
                                        decodeVideoFrameWithSurface(mVideoFrames.take());
                                        ++fps;
                                        // Counts packets decoded in each window of about one
                                        // second, for the log.
                                        if (System.currentTimeMillis() - ticks > 1000) {
                                            Log.v(TAG, "decode decode fps:" + fps);
                                            ticks = System.currentTimeMillis();
                                            fps = 0;
                                        }
                                    }
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                    Log.e(TAG, "mProcessThread:" + e.getMessage());
                                }
                            }
                            Log.v(TAG, "Decode thread exit!");
                        });
        mProcessThread.setPriority(Thread.MAX_PRIORITY);
        mProcessThread.start();
    }

    public Rect getVideoSize() {
        return new Rect(0, 0, mVideoWidth, mVideoHeight);
    }

    public Rect getVideoFrameSize() {
        return new Rect(0, 0, mVideoFrameWidth, mVideoFrameHeight);
    }

    public MediaFormat getVideoFormat() {
        return mVideoFormat;
    }

    // Returns the position of the first 00 00 00 01 start code, or -1.
    int findStartCode(byte[] data, int start, int len) {
        // i counts how much of the pattern has matched: it grows for each of the first three zeros
        // and for a 1 after them, and any other byte resets it. For 00 00 00 01 at positions 5 to
        // 8, i reaches 4 at pos 8 and the result is 8 + 1 - 4 = 5. A fourth zero in a row also
        // resets i, so only an exact 00 00 00 01 run is found.
        int i = 0;
        for (int pos = start; pos < start + len; pos++) {
            if (0 == data[pos] && i < 3 || 1 == data[pos] && 3 == i) i++;
            else i = 0;
            if (4 == i) return pos + 1 - 4;
        }
        return -1;
    }

    /**
     * Reads the H.264 NAL unit type, the low five bits of the byte just after a four-byte start
     * code; e.g. 0x67 & 0x1F = 7 (SPS) and 0x68 & 0x1F = 8 (PPS). Returns -1 when len is 4 or less
     * or that byte lies past the array.
     */
    int getNalType(byte[] data, int start, int len) {
        if (len > 4 && start + 4 < data.length) {
            return data[start + 4] & 0x1F;
        } else {
            return -1;
        }
    }

    /**
     * Succeeds only when the first start code in the range begins an SPS (type 7) and the next
     * begins a PPS (type 8). The SPS length is the gap between the two start codes, and the PPS
     * runs to the next start code or, if there is none, to the end of the range.
     */
    synchronized boolean findSPSPPS(byte[] data, int start, int len) {
        final int POS_SPS = findStartCode(data, start, len);
        if (POS_SPS == -1 || getNalType(data, POS_SPS, len) != 7) {
            return false;
        }
        // The search starts past the SPS start code so the same code is not found again, and ends
        // with the data.
        int POS_PPS = findStartCode(data, POS_SPS + 4, start + len - POS_SPS - 4);
        int SPSLen = POS_PPS - POS_SPS;
        if (getNalType(data, POS_PPS, len) != 8) {
            return false;
        }
        // findStartCode returns an absolute index, so POS_PPS is subtracted to get a length; e.g.
        // SPS at 0, PPS at 12 and a slice at 20 give SPSLen 12 and PPSLen 8. With no later start
        // code the result is -1 and the PPS takes the rest of the range.
        int PPSLen = findStartCode(data, POS_PPS + 4, start + len - POS_PPS - 4);
        if (PPSLen > POS_PPS) {
            PPSLen -= POS_PPS;
        } else {
            PPSLen = start + len - POS_PPS;
        }
        if (PPSLen <= 0) {
            return false;
        }

        // The parameter sets reach the codec as part of the packet itself, which pushVideoDatas
        // queues whole after this returns true.
        byte[] sps = new byte[SPSLen];
        byte[] pps = new byte[PPSLen];

        System.arraycopy(data, POS_SPS, sps, 0, SPSLen);
        System.arraycopy(data, POS_PPS, pps, 0, PPSLen);
        return true;
    }

    /**
     * Shared by all instances; counts packets received in each log window of about one second.
     */
    static int fps = 0;
    static long ticks = 0;

    /**
     * Called on the producer's thread. ByteBuffer.wrap shares the caller's array rather than
     * copying it, so the array must stay unchanged until the decode thread has consumed the
     * packet. Each accepted packet also posts a ToShowVideoLayoutEvent.
     */
    void pushVideoDatas(byte[] nal_units, int offset, int len) {
        fps += 1;
        try {
            if (mWaitSPSPPS.get()) {
                if (!findSPSPPS(nal_units, offset, len)) {
                    Log.v(TAG, "drop video frame, wait sps and pps frame");
                    return;
                } else {
                    // Packets left over from before the parameter sets are discarded, so decoding
                    // starts at this packet.
                    mVideoFrames.clear();
                    mWaitSPSPPS.set(false);
                    Log.v(TAG, "recv sps pps frame");
                }
            }
            ByteBuffer buff = ByteBuffer.wrap(nal_units, offset, len);
            // Blocks while 1000 packets are waiting; an interrupt here drops the packet after
            // printing the trace.
            mVideoFrames.put(buff);
            EventBus.getDefault().post(new ToShowVideoLayoutEvent());
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if (System.currentTimeMillis() - ticks > 1000) {
            Log.v(TAG, "recv fps:" + fps);
            ticks = System.currentTimeMillis();
            fps = 0;
        }
    }

    /**
     * Always returns 0, so every input buffer is queued with presentation time 0.
     */
    long getFrameTimeUs() {
        return 0 * 1_000_000_000L / 30;
    }

    /**
     * Runs on the decode thread under the instance lock, so release and a surface change wait for
     * the current packet to finish. One packet is queued as one input buffer, then every ready
     * output buffer is rendered to the surface. The status code that ends that drain decides what
     * else happens.
     */
    private synchronized void decodeVideoFrameWithSurface(ByteBuffer nal) {
        if (nal == null) return;

        // Each dequeue waits up to 10,000 microseconds, and retryTimes++ >= 10 breaks on the 11th
        // failed try, so a busy codec costs about 110 ms before the packet is dropped.
        int retryTimes = 0;
        int inputBufIndex;
        for (;;) {
            // Checked on every try, so release can stop a wait on a codec it is tearing down.
            if (mReleased.get()) {
                Log.w(TAG, "decode thread exit by release");
                return;
            }
            inputBufIndex = mMediaDecode.dequeueInputBuffer(10_000L);
            if (inputBufIndex >= 0 || retryTimes++ >= 10) {
                break;
            }
        }
        if (inputBufIndex < 0) {
            if (inputBufIndex == MediaCodec.INFO_TRY_AGAIN_LATER)
                Log.w(TAG, "get decode input buffer failed");
            return;
        }

        ByteBuffer inputBuf;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            inputBuf = mMediaDecode.getInputBuffer(inputBufIndex);
        } else {
            inputBuf = mInputBuffers[inputBufIndex];
        }

        // Read before put, which moves the position of nal to its limit.
        int dataLength = nal.remaining();
        inputBuf.clear();
        inputBuf.put(nal);
        mMediaDecode.queueInputBuffer(inputBufIndex, 0, dataLength, getFrameTimeUs(), 0);

        // The first dequeue waits up to 10 ms for output, and the later ones in the loop do not
        // wait. releaseOutputBuffer with true sends the frame to the surface.
        int outputBufferIndex = mMediaDecode.dequeueOutputBuffer(mBufferInfo, 10_000L);
        do {
            if (outputBufferIndex >= 0) {
                mMediaDecode.releaseOutputBuffer(outputBufferIndex, true);
                outputBufferIndex = mMediaDecode.dequeueOutputBuffer(mBufferInfo, 0L);
            }
        } while (outputBufferIndex >= 0);

        // After the loop the index is always negative, one of the codec's status codes.
        if (outputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
            // no output available yet
        } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
            Log.d(TAG, "decoder output buffers changed");
            mOutputBuffers = mMediaDecode.getOutputBuffers();
        } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            // this happens before the first frame is returned
            mVideoFormat = mMediaDecode.getOutputFormat();
            // The stored size and the visible frame size both start from the full decoded size;
            // the frame size is then narrowed by the crop keys when they are present.
            mVideoFrameWidth = mVideoWidth = mVideoFormat.getInteger(MediaFormat.KEY_WIDTH);
            mVideoFrameHeight = mVideoHeight = mVideoFormat.getInteger(MediaFormat.KEY_HEIGHT);
            mVideoColorFormat = mVideoFormat.getInteger(MediaFormat.KEY_COLOR_FORMAT);

            if (mVideoFormat.containsKey("crop-left") && mVideoFormat.containsKey("crop-right")) {
                // Crop bounds are inclusive, so crop-left 0 and crop-right 1919 give 1920. The &~1
                // rounds an odd result down to even, so 1081 becomes 1080.
                mVideoFrameWidth =
                        mVideoFormat.getInteger("crop-right")
                                + 1
                                - mVideoFormat.getInteger("crop-left");
                mVideoFrameWidth &= (~1);
            }

            if (mVideoFormat.containsKey("crop-top") && mVideoFormat.containsKey("crop-bottom")) {
                mVideoFrameHeight =
                        mVideoFormat.getInteger("crop-bottom")
                                + 1
                                - mVideoFormat.getInteger("crop-top");
                mVideoFrameHeight &= (~1);
            }
            if (mVideoDecodeNotify != null) {
                mVideoDecodeNotify.videoFormatChange(mVideoFormat);
                mVideoDecodeNotify.videoSizeChange(mVideoWidth, mVideoHeight, mVideoFrameWidth, mVideoFrameHeight);
            }
        } else if (outputBufferIndex < 0) {
            // The decode loop catches only InterruptedException, so this ends the decode thread.
            throw new RuntimeException(
                    "unexpected result from decoder.dequeueOutputBuffer: " + outputBufferIndex);
        }
    }

    /**
     * mReleased is set first so both the decode loop and the input retry loop stop, and the
     * interrupt wakes a blocked take(). The wait for the decode thread lets go of the instance
     * lock, which that thread may need to end.
     */
    synchronized void release() {
        Log.v(TAG, "mediacodec release");
        mReleased.set(true);
        if (mProcessThread != null && mProcessThread.isAlive()) {
            mProcessThread.interrupt();
            try {
                while (mProcessThread.isAlive()) {
                    wait(10);
                }
                byte[] sign = new byte[]{0, 0, 0, 1};
                ByteBuffer buff = ByteBuffer.wrap(sign);
                mVideoFrames.offer(buff);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if (mMediaDecode != null) {
            releaseDecoder();
        }
        // Sizes return to 0 and queued packets are dropped, so getVideoSize reports an empty rect
        // until the next format change.
        mVideoFrameHeight = mVideoFrameWidth = 0;
        mVideoHeight = mVideoWidth = 0;
        mVideoFrames.clear();

        // Clearing the surface makes the next init wait for a SurfaceTextureEvent before a codec
        // can be built, and lets the same surface object count as new again.
        mSurface = null;

        EventBus.getDefault().unregister(this);
    }

    /**
     * Caller holds the instance lock. Clears canStartDecode so the decode thread stops taking
     * frames; it leaves mReleased to release(), so a surface change does not end the decode loop.
     */
    private void releaseDecoder() {
        canStartDecode.set(false);
        mInputBuffers = null;
        mOutputBuffers = null;
        mMediaDecode.stop();
        mMediaDecode.release();
        mMediaDecode = null;
        // Clearing the format makes setVideoDecodeNotify skip its replay until the new codec
        // reports a format.
        mVideoFormat = null;
    }

    /**
     * Runs on the posting thread. Acts only when the event carries a different surface: a null
     * surface is stored and the running codec is left alone; otherwise any current codec is torn
     * down and a new one is built on the new surface. A failed build marks the session released,
     * which ends the decode loop.
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    public void getSurface(SurfaceTextureEvent event) {
        if (mSurface != event.getSurfaceTexture()) {
            mSurface = event.getSurfaceTexture();
            try {
                if(mSurface == null){
                    Log.e(TAG, "surface is null");
                    return;
                }

                synchronized (this) {
                    if (mMediaDecode != null) {
                        releaseDecoder();
                        // The new decoder starts from the next SPS and PPS.
                        mWaitSPSPPS.set(true);
                    }
                    initDecoder();
                }
            } catch (Exception e) {
                e.printStackTrace();
                mReleased.set(true);
                canStartDecode.set(false);
                Log.e(TAG, "create decoder failed");
            }
        }
    }
}
