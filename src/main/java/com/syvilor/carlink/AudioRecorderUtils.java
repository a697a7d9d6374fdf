/*
 * Captures microphone PCM audio with AudioRecord and hands each chunk to an IRecordNotify callback
 * from a background thread. The constructor maps the channel count and bit depth to Android
 * constants and sizes one reusable buffer at the platform minimum. start() launches the reader
 * thread and then begins recording. stop() pauses capture while the thread keeps polling.
 * release() interrupts the thread and frees the recorder, after which start() returns without
 * doing anything.
 */
package com.syvilor.carlink;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

public class AudioRecorderUtils
{
    private AudioRecord   mAudioRecord;
    /**
     * Reused for every read; the callback runs on the reader thread before the next read, so the
     * bytes stay valid only until it returns.
     */
    private byte[]         mRecordBuffer;
    private Thread          mRecordThread;
    private IRecordNotify mRecordNotify;

    AudioRecorderUtils(Context context, int sampleRate, int format, int channel)
    {
        // Any channel value other than 1, such as 2 or 0, selects stereo; any format other than 16
        // selects 8-bit PCM.
        int channelCfg = 1 == channel ? AudioFormat.CHANNEL_IN_MONO : AudioFormat.CHANNEL_IN_STEREO;
        int formatdef = 16 == format ? AudioFormat.ENCODING_PCM_16BIT : AudioFormat.ENCODING_PCM_8BIT;
        int minRecordBuffSize = AudioRecord.getMinBufferSize(sampleRate, channelCfg,formatdef);
        mRecordBuffer = new byte[minRecordBuffSize];
        mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, channelCfg, formatdef, minRecordBuffSize);
    }

    /**
     * Read by the reader thread on each chunk, so it can be set before or after start(); while it
     * is null, chunks are dropped with a log line.
     */
    void setRecordNotify(IRecordNotify cb)
    {
        mRecordNotify = cb;
    }

    void start()
    {
        if (null == mAudioRecord)
            return;

        // The thread starts first and polls every 30 ms until the recorder reports
        // RECORDSTATE_RECORDING, so it is already waiting when data begins.
        startRecordThread();

        // Only a stopped recorder is started, so a second start() while recording leaves it
        // running.
        if (mAudioRecord.getRecordingState() == AudioRecord.RECORDSTATE_STOPPED)
        {
            try {
                mAudioRecord.startRecording();
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * The reader thread stays alive and idles in 30 ms sleeps, so a later start() reuses it.
     */
    void stop()
    {
        if (null != mAudioRecord && mAudioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING)
            mAudioRecord.stop();
    }

    void release()
    {
        if (null != mRecordThread)
        {
            // The thread gets up to 100 ms to leave its loop before the recorder is stopped and
            // released.
            mRecordThread.interrupt();
            try
            {
                mRecordThread.join(100);
            }catch (InterruptedException e) {e.printStackTrace();}
        }
        stop();

        // release() is skipped for a recorder that never reached STATE_INITIALIZED.
        if (AudioRecord.STATE_INITIALIZED == mAudioRecord.getState())
            mAudioRecord.release();

        mAudioRecord = null;
        mRecordThread = null;
    }

    private void startRecordThread()
    {
        // A new thread is made only when none exists or the previous one has ended, so repeated
        // start() calls share one reader.
        if (null == mRecordThread || !mRecordThread.isAlive()) {
            mRecordThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    while (!Thread.interrupted())
                    {
                        if (mAudioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING)
                        {
                            try
                            {
                                Thread.sleep(30);
                            }catch (InterruptedException e) {
                                // The flag is set again, so the loop ends as release() asks.
                                Thread.currentThread().interrupt();
                            }
                        }
                        else
                        {
                            int readLen = mAudioRecord.read(mRecordBuffer, 0, mRecordBuffer.length);
                            // A zero or negative read, or a missing callback, takes the log branch
                            // instead.
                            if (null != mRecordNotify && readLen > 0)
                                mRecordNotify.recordDatas(mRecordBuffer, readLen);
                            else {
                                Log.v("AudioRecord", "record failed:" + readLen);
                            }
                        }
                    }
                }
            });
            mRecordThread.start();
        }
    }
}
