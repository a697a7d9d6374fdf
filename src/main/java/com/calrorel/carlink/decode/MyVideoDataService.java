/*
 * Decodes a stream of H.264 buffers onto a Surface. pushVideoDatas drops input until a buffer
 * begins with an SPS NAL followed by a PPS, then queues each buffer in a bounded queue and posts
 * ToShowVideoLayoutEvent. A worker thread started by init takes buffers once canStartDecode is set
 * and hands them to H264Decoder, refreshing the stored format and sizes and reporting the format
 * to IVideoDecodeNotify. The decoder is created only when a size from init and a surface from a
 * SurfaceTextureEvent are both present, whichever arrives first; release stops the worker and
 * unregisters from EventBus.
 */
package com.calrorel.carlink.decode;

import android.content.Context;
import android.graphics.Rect;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Process;
import android.util.Log;
import android.view.Surface;

import com.calrorel.carlink.decode.event.SurfaceTextureEvent;
import com.calrorel.carlink.decode.event.ToShowVideoLayoutEvent;
import com.calrorel.carlink.decode.utils.FileUtil;
import com.calrorel.carlink.decode.utils.H264Decoder;
import com.syvilor.carlink.IVideoDecodeNotify;

import java.nio.ByteBuffer;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MyVideoDataService {
    private final String TAG = "MyVideoDataService";
    private Context mContext;
    /**
     * Set only by initDecoder; until then the worker thread keeps looping without taking frames,
     * so queued buffers wait.
     */
    private AtomicBoolean canStartDecode = new AtomicBoolean(false);
    /**
     * put blocks the pushing thread while 1000 buffers are pending.
     */
    private BlockingQueue<ByteBuffer> mVideoFrames = new ArrayBlockingQueue<ByteBuffer>(1000);

    private H264Decoder mVideoDecoder;
    private Surface surface;
    private MediaFormat mediaFormat;
    private int mVideoWidth;
    private int mVideoHeight;
    /**
     * Visible frame size after cropping, while mVideoWidth and mVideoHeight hold the coded size
     * from the format.
     */
    private int mVideoFrameWidth;
    private int mVideoFrameHeight;
    private MediaCodec.BufferInfo mBufferInfo;
    /**
     * True until a leading SPS+PPS buffer is seen; init resets it, so each restart waits for new
     * parameter sets.
     */
    private AtomicBoolean mWaitSPSPPS = new AtomicBoolean(true);
    /**
     * Starts true so the first init runs; init does nothing while it is false.
     */
    private AtomicBoolean mReleased = new AtomicBoolean(true);
    private Thread mProcessThread;
    private byte[] mSPSBuffer;
    private byte[] mPPSBuffer;
    private IVideoDecodeNotify mVideoDecodeNotify;

    public MyVideoDataService(Context context) {
        this.mContext = context;
        // Registration happens only here, while release unregisters.
        EventBus.getDefault().register(this);
    }

    public synchronized void setVideoDecodeNotify(IVideoDecodeNotify videoDecodeNotify) {
        this.mVideoDecodeNotify = videoDecodeNotify;
        if (videoDecodeNotify != null) {
            // Replays the current format and sizes, so a listener set after decoding started
            // receives them at once.
            if (this.mediaFormat != null) {
                videoDecodeNotify.videoFormatChange(mediaFormat);
                videoDecodeNotify.videoSizeChange(mVideoWidth, mVideoHeight, mVideoFrameWidth, mVideoFrameHeight);
            }
        }
    }

    private void initDecoder() {
        synchronized (this) {
            mVideoDecoder = H264Decoder.getInstance();
            // Uses the size from init; if getSurface arrives before init, width and height are
            // still 0 here.
            mVideoDecoder.initCodec(surface, mVideoWidth, mVideoHeight);
            Log.i(TAG, "初始化解码器：surface = " + surface + "; mVideoWidth = " + mVideoWidth + "; mVideoHeight = " + mVideoHeight);
            mVideoDecoder.start();
            mVideoDecoder.setH264DecoderListener(new H264Decoder.H264DecoderListener() {
                @Override
                public void outputFormat(MediaFormat mf) {
                    // Keeps the latest output format reported by the decoder, so getVideoFormat
                    // reflects it.
                    mediaFormat = mf;
                }
                @Override
                public void ondecode(byte[] bytes, MediaCodec.BufferInfo info) {
                }
            });
            mediaFormat = mVideoDecoder.getMediaformat();
            Log.i(TAG, "解码器初始化完成");
            // Set last, so the worker starts taking frames only after the codec has been started.
            canStartDecode.set(true);
        }
    }

    public synchronized void init(final int width, final int height) {
        if (!mReleased.get()) {
            return;
        }
        try {
            // Cleared before creating the decoder, so a second call returns early; it is set back
            // to true if creation throws, which allows a retry.
            mReleased.set(false);
            mVideoWidth = width;
            mVideoHeight = height;
            if (this.surface != null) {
                initDecoder();
            }
        } catch (Exception e) {
            e.printStackTrace();
            mReleased.set(true);
            Log.e(TAG, "create decoder failed");
            return;
        }
        mWaitSPSPPS.set(true);
        mBufferInfo = new MediaCodec.BufferInfo();

        mProcessThread = new Thread(new Runnable() {
            @Override
            public void run() {
                Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
                while (!mReleased.get()) {
                    try {
                        if (canStartDecode.get()){
                            // Blocks while the queue is empty; release either interrupts this
                            // thread or feeds it a dummy buffer to wake it.
                            ByteBuffer byteBuffer = mVideoFrames.take();
                            decodeVideo(byteBuffer);
                            Log.v(TAG, "从队列中take()");
                        }
                    } catch (InterruptedException e) {
                        // An interrupt from release ends the loop even before mReleased is seen as
                        // true.
                        break;
                    }
                }
            }
        });
        mProcessThread.setPriority(Thread.MAX_PRIORITY);
        mProcessThread.start();
    }

    private void decodeVideo(ByteBuffer byteBuffer) {
        mediaFormat = mVideoDecoder.getMediaformat();
        // Width and height are read again from the decoder format on every frame, so both size
        // pairs follow resolution changes.
        mVideoFrameWidth = mVideoWidth = mediaFormat.getInteger("width");
        mVideoFrameHeight = mVideoHeight = mediaFormat.getInteger("height");
        if (mediaFormat.containsKey("crop-left") && mediaFormat.containsKey("crop-right")) {
            // Crop bounds are inclusive, so width is right + 1 - left, then rounded down to an
            // even number: crop-left 0 and crop-right 1078 give 1079, stored as 1078.
            mVideoFrameWidth = mediaFormat.getInteger("crop-right") + 1 - mediaFormat.getInteger("crop-left");
            mVideoFrameWidth &= (~1);
        }
        if (mediaFormat.containsKey("crop-top") && mediaFormat.containsKey("crop-bottom")) {
            mVideoFrameHeight = mediaFormat.getInteger("crop-bottom") + 1 - mediaFormat.getInteger("crop-top");
            mVideoFrameHeight &= (~1);
        }
        if (mVideoDecodeNotify != null) {
            mVideoDecodeNotify.videoFormatChange(mediaFormat);
        }
        // Only the wrapped region between position and limit of the backing array is decoded.
        int len = byteBuffer.limit() - byteBuffer.position();
        int offset = byteBuffer.position();
        mVideoDecoder.decodeFrame_old(byteBuffer.array(), offset, len);
        Log.i(TAG, "offset = " + offset);
        Log.i(TAG, "len = " + len);
    }

    public Rect getVideoSize() {
        return new Rect(0, 0, mVideoWidth, mVideoHeight);
    }

    public Rect getVideoFrameSize() {
        return new Rect(0, 0, mVideoFrameWidth, mVideoFrameHeight);
    }

    public MediaFormat getVideoFormat() {
        return mediaFormat;
    }


    /**
     * Counts every pushed buffer, including dropped ones, across all instances because it is
     * static.
     */
    static int fps = 0;
    public void pushVideoDatas(byte[] buffer, int offset, int len) {
        fps++;
        try {
            if (mWaitSPSPPS.get()) {
                if (findSPSPPS(buffer, offset, len)) {
                    // Buffers queued before the parameter sets are discarded, so decoding starts
                    // from the SPS/PPS buffer.
                    mVideoFrames.clear();
                    mWaitSPSPPS.set(false);
                    Log.v(TAG, "recv sps pps frame");
                } else {
                    Log.v(TAG, "drop video frame, wait sps and pps frame");
                    return;
                }
            }
            /**
             * 放入队列
             */
            mVideoFrames.put(ByteBuffer.wrap(buffer, offset, len));
            // Posted for every queued buffer; the queued ByteBuffer shares the caller's array
            // without copying, so that array must stay unchanged until it is decoded.
            EventBus.getDefault().post(new ToShowVideoLayoutEvent());
            Log.i(TAG,"put 入队列");
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    synchronized boolean findSPSPPS(byte[] buffer, int offset, int len) {
        // For example, a buffer 00 00 00 01 67 … gives start 0 and NAL type 0x67 & 0x1f = 7, the
        // SPS type; a following 00 00 00 01 68 gives type 8, the PPS type.
        int start = findStartCode(buffer, offset, len);
        if (start != -1) {
            int nalType = getNalType(buffer, start, len);
            if (nalType == 7) {
                //find sps
                int nextstart = findStartCode(buffer, start + 4, offset + len - start - 4);
                int nextNaltype = getNalType(buffer, nextstart, len);
                // The SPS runs from its own start code up to the PPS start code, so the copy in
                // mSPSBuffer includes its start code.
                int spslen = nextstart - start;
                if (nextNaltype == 8) {
                    //find pps
                    int nextStartCode = findStartCode(buffer, nextstart + 4, offset + len - nextstart - 4);
                    // Unless a start code beyond nextstart is found, the PPS spans the rest of the
                    // data.
                    int ppslen = nextStartCode > nextstart ? nextStartCode - nextstart : offset + len - nextstart;
                    if (ppslen > 0) {
                        mSPSBuffer = new byte[spslen];
                        mPPSBuffer = new byte[ppslen];
                        System.arraycopy(buffer, start, mSPSBuffer, 0, spslen);
                        System.arraycopy(buffer, nextstart, mPPSBuffer, 0, ppslen);
                        return true;
                    }
                }
            }
        }
        return false;
    }

    int getNalType(byte[] buffer, int offset, int len) {
        // The NAL header byte sits right after the four-byte start code; -1 is returned when it
        // lies past the array or len is 4 or less.
        if (len > 4 && offset + 4 < buffer.length) {
            return buffer[offset + 4] & 0x1f;
        } else {
            return -1;
        }
    }

    int findStartCode(byte[] buffer, int offset, int len) {
        // stage counts up to three zero bytes, then a 0x01 makes it 4; any other byte resets it to
        // 0.
        int stage = 0;
        for (int i = offset; i < offset + len; i++) {
            if (buffer[i] == 0 && stage < 3) {
                stage++;
            } else if (buffer[i] == 1 && stage == 3) {
                stage++;
            } else {
                stage = 0;
            }
            if (4 == stage) {
                // Returns the index of the first zero of the 00 00 00 01 pattern; for example, a
                // match ending at i = 7 returns 4.
                return i + 1 - 4;
            }
        }
        return -1;
    }
    private void outputH264File(ByteBuffer byteBuffer) {
        int offset = byteBuffer.position();
        int len = byteBuffer.limit() - byteBuffer.position();
        byte[] fileBuf = new byte[len];
        System.arraycopy(byteBuffer.array(), offset, fileBuf, 0, len);
        outputVideoDatas(fileBuf,len);
    }
    private void outputH264File(byte[] buffer, int offset, int len) {
        byte[] fileBuf = new byte[len];
        System.arraycopy(buffer, offset, fileBuf, 0, len);
        outputVideoDatas(fileBuf,len);
    }
    /**
     * Appends the raw buffer bytes to one file on external storage, and each length followed by a
     * comma to a text file.
     */
    private void outputVideoDatas(byte[] fileBuf,int len){
        FileUtil.writeByteFileAdd(fileBuf,"/sdcard/test_1.h264");
        FileUtil.writeTxtFileAdd(len+",","/sdcard/testLen_1.text");
        Log.i(TAG,"writeByteFile");
    }

    public synchronized void release() {
        Log.v(TAG, "mediacodec release");
        mReleased.set(true);
        if (mProcessThread != null && mProcessThread.isAlive()) {
            // The interrupt wakes a blocked take; the four-byte buffer offered next covers a
            // worker that has not yet reached take, and join(0) waits with no time limit for the
            // thread to end.
            mProcessThread.interrupt();
            try {
                byte[] temp = {0, 0, 0, 1};
                mVideoFrames.offer(ByteBuffer.wrap(temp));
                mProcessThread.join(0);

            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        EventBus.getDefault().unregister(this);
        // Drops pending buffers, including the dummy buffer if the worker did not consume it.
        mVideoFrames.clear();
    }

    /**
     * 通过eventbus获取surface
     * @param surfaceTextureEvent
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    public void getSurface(SurfaceTextureEvent surfaceTextureEvent) {
        // With ThreadMode.POSTING this runs on the thread that posted the event.
        Log.i(TAG,"通过EventBus收到surface");
        this.surface = surfaceTextureEvent.getSurfaceTexture();
        // Creates the decoder only if none exists or its codec is gone, so a later surface does
        // not rebuild a working decoder; initDecoder uses the current mVideoWidth and
        // mVideoHeight.
        if (mVideoDecoder == null || mVideoDecoder.getCodec() == null) {
            initDecoder();
        }
    }
}
