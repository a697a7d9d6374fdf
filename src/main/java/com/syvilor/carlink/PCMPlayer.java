/*
 * Plays raw PCM frames on an Android AudioTrack for one of four stream kinds (music, navigation,
 * call or voice) and requests audio focus to match. The constructor maps the kind to a legacy
 * stream type and to usage and content attributes, builds and starts the track, then starts a
 * worker thread that drains a bounded frame queue. Callers push frames through playDatas, which
 * copies them into the queue, and the worker writes them to the track under the object lock,
 * dropping them while focus is lost. For music, a focus grant also sets up media-button handling
 * that rebroadcasts play, pause, next and previous keys. stop() sets the shared stop flag, empties
 * the queue and, under the same lock, abandons focus, removes media-button handling and releases
 * the track.
 */
package com.syvilor.carlink;

import android.content.ComponentName;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.session.MediaSession;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

public class PCMPlayer {

    static final String TAG = "PCMPlayer";

    /**
     * Type codes passed to the constructor; CALL and VOICE share the voice-call stream and focus
     * request but get different usage attributes.
     */
    public static final int PCM_TYPE_MUSIC = 1;
    public static final int PCM_TYPE_NAVI = 2;
    public static final int PCM_TYPE_CALL = 3;
    public static final int PCM_TYPE_VOICE = 4;

    /**
     * Besides picking the legacy stream, this decides whether ducking and media-button handling
     * apply, since both act only when it is STREAM_MUSIC.
     */
    private int mStreamType = AudioManager.STREAM_MUSIC;

    private Context mContext = null;
    private AudioManager mAudioManager = null;
    private AudioTrack mAudioTrack = null;

    /**
     * Last focus change seen by the listener; playPCMDatas drops frames while it holds LOSS or
     * LOSS_TRANSIENT. The initial NONE does not block playback, and a later GAIN lifts the block.
     */
    private int mAudioFocusState = AudioManager.AUDIOFOCUS_NONE;
    /**
     * One listener instance serves every focus request and the abandon call in stop(), so it must
     * stay the same object for the abandon to match.
     */
    private AudioManager.OnAudioFocusChangeListener mOnAudioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {

        @Override
        public void onAudioFocusChange(int focusChange) {
            Log.v(TAG, "streamType:" + mStreamType + " onAudioFocusChange:" + focusChange);

            if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                mAudioFocusState = focusChange;
            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
                mAudioFocusState = focusChange;
                // Only the music stream is ducked; navigation and call tracks keep full volume
                // when another app's request allows ducking.
                if (mStreamType == AudioManager.STREAM_MUSIC)
                    setDuckMode(true);
            } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                mAudioFocusState = focusChange;
                if (mStreamType == AudioManager.STREAM_MUSIC)
                    setDuckMode(false);
            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                // After a permanent loss the worker keeps taking frames and discarding them until
                // a GAIN arrives.
                mAudioFocusState = focusChange;
            }
        }
    };

    /**
     * Shared by callers, the worker and stop(); nothing clears it, so a stopped player cannot be
     * restarted.
     */
    private AtomicBoolean mStoped = new AtomicBoolean(false);

    /**
     * Set on a granted request; requestMusicAudioFocus checks it so focus and media buttons are
     * not set up twice.
     */
    private boolean mAudioFocusGranted = false;

    private ComponentName mComponentName;
    private MediaSession mMediaSession;

    private Thread mPlayThread = null;
    /**
     * Holds at most 1000 frames; when full, playDatas blocks in put, so a stalled track slows the
     * producer.
     */
    private BlockingQueue<byte[]> mPCMFrameDatas = new ArrayBlockingQueue<byte[]>(1000);

    public PCMPlayer(Context context, AudioManager audioManager, int type,
                     int sampleRate, int bits, int ch) {

        mContext = context;
        mAudioManager = audioManager;

        // These input masks only feed getMinBufferSize; any ch other than 1 counts as stereo and
        // any bits other than 16 as 8-bit.
        int audiochannel = AudioFormat.CHANNEL_IN_MONO;
        if (ch == 1)
            audiochannel = AudioFormat.CHANNEL_IN_MONO;
        else
            audiochannel = AudioFormat.CHANNEL_IN_STEREO;

        int audioformat = AudioFormat.ENCODING_PCM_8BIT;
        if (bits == 16)
            audioformat = AudioFormat.ENCODING_PCM_16BIT;
        else
            audioformat = AudioFormat.ENCODING_PCM_8BIT;

        // The track buffer is four times this size (miniSize << 2), so a minimum of 3840 bytes
        // gives a 15360-byte track buffer.
        int miniSize = AudioRecord.getMinBufferSize(sampleRate, audiochannel, audioformat);

        int result = AudioManager.AUDIOFOCUS_REQUEST_FAILED;

        // An unknown type plays on the music stream with no focus request, so result stays FAILED
        // and the warning below is logged.
        mStreamType = AudioManager.STREAM_MUSIC;
        switch (type) {
            case PCM_TYPE_MUSIC:
                mStreamType = AudioManager.STREAM_MUSIC;
                // mStreamType must already be STREAM_MUSIC here, because requestMusicAudioFocus
                // checks it before asking.
                result = requestMusicAudioFocus();
                break;

            case PCM_TYPE_NAVI:
                // Navigation uses the alarm stream with transient may-duck focus, so other audio
                // is lowered rather than stopped.
                mStreamType = AudioManager.STREAM_ALARM;
                result = mAudioManager.requestAudioFocus(mOnAudioFocusChangeListener,
                        AudioManager.STREAM_ALARM, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
                break;

            case PCM_TYPE_CALL:
            case PCM_TYPE_VOICE:
                mStreamType = AudioManager.STREAM_VOICE_CALL;
                result = mAudioManager.requestAudioFocus(mOnAudioFocusChangeListener,
                        AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
                break;

            default:
                mStreamType = AudioManager.STREAM_MUSIC;
                break;
        }

        Log.v(TAG, "init type:" + type + " streamType:" + mStreamType + " rate:" + sampleRate + " format:" + bits + " channel:" + ch + " buffersize:" + miniSize);
        // A refused request is only logged; the track is still built and played.
        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            mAudioFocusGranted = true;
        } else {
            Log.w(TAG, "request audio focus failed, type:" + type + " streamType:" + mStreamType);
        }

        // Attributes used only on the Lollipop path; an unknown type keeps the media and music
        // defaults.
        int audioUsage = AudioAttributes.USAGE_MEDIA;
        int audioContentType = AudioAttributes.CONTENT_TYPE_MUSIC;
        switch (type) {
            case PCM_TYPE_MUSIC:
                audioUsage = AudioAttributes.USAGE_MEDIA;
                audioContentType = AudioAttributes.CONTENT_TYPE_MUSIC;
                break;
            case PCM_TYPE_NAVI:
                audioUsage = AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE;
                audioContentType = AudioAttributes.CONTENT_TYPE_SPEECH;
                break;
            case PCM_TYPE_CALL:
                audioUsage = AudioAttributes.USAGE_VOICE_COMMUNICATION;
                audioContentType = AudioAttributes.CONTENT_TYPE_SPEECH;
                break;
            case PCM_TYPE_VOICE:
                audioUsage = AudioAttributes.USAGE_ASSISTANT;
                audioContentType = AudioAttributes.CONTENT_TYPE_SPEECH;
                break;
        }

        // This path ignores mStreamType and routes by attributes; the older path uses mStreamType
        // and, if construction throws, leaves mAudioTrack null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            // Output channel masks are different constants from the input masks above, so they are
            // chosen again.
            audiochannel = AudioFormat.CHANNEL_OUT_STEREO;
            if (ch == 1)
                audiochannel = AudioFormat.CHANNEL_OUT_MONO;
            else
                audiochannel = AudioFormat.CHANNEL_OUT_STEREO;

            audioformat = AudioFormat.ENCODING_PCM_8BIT;
            if (bits == 16)
                audioformat = AudioFormat.ENCODING_PCM_16BIT;
            else
                audioformat = AudioFormat.ENCODING_PCM_8BIT;

            Log.i(TAG, "PCMPlayer_rate = " +sampleRate);
            mAudioTrack = new AudioTrack(new AudioAttributes.Builder()
                    .setUsage(audioUsage)
                    .setContentType(audioContentType)
                    .build(), new AudioFormat.Builder().setSampleRate(sampleRate)
                    .setEncoding(audioformat)
                    .setChannelMask(audiochannel)
                    .build(), miniSize << 2, AudioTrack.MODE_STREAM, AudioManager.AUDIO_SESSION_ID_GENERATE);
        } else {
            try {
                mAudioTrack = new AudioTrack(mStreamType, sampleRate,
                        (ch == 2 ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO),
                        (bits == 16) ? (AudioFormat.ENCODING_PCM_16BIT) : (AudioFormat.ENCODING_PCM_8BIT),
                        miniSize << 2, AudioTrack.MODE_STREAM);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Without a track no worker is started, and playDatas then drops every frame because
        // mPlayThread stays null.
        if (mAudioTrack != null) {
            mAudioTrack.play();
            mPlayThread = new Thread(new Runnable() {

                @Override
                public void run() {
                    try {
                        // The loop polls every 5 ms instead of blocking in take, so it can see the
                        // stop flag and exit.
                        while (mStoped.get() == false) {
                            if (!mPCMFrameDatas.isEmpty()) {
                                byte[] buffer = mPCMFrameDatas.take();
                                playPCMDatas(buffer, buffer.length);
                            } else {
                                Thread.sleep(5);
                            }
                        }

                    } catch (InterruptedException e) {
                        // An interrupt ends the loop the same way a stop does.
                        e.printStackTrace();
                    }
                    Log.w(TAG, "audio stream type:" + mStreamType + " play thread exit!");
                }
            });

            mPlayThread.start();
        }
    }

    /**
     * Asks for full GAIN focus only for the music stream and only once; on a grant it sets up
     * media buttons with a MediaSession on Lollipop and later, or with a registered receiver
     * component before that. Otherwise it returns FAILED without asking.
     */
    private int requestMusicAudioFocus() {
        int result = AudioManager.AUDIOFOCUS_REQUEST_FAILED;

        if (AudioManager.STREAM_MUSIC == mStreamType && !mAudioFocusGranted) {
            result = mAudioManager.requestAudioFocus(mOnAudioFocusChangeListener,
                    mStreamType, AudioManager.AUDIOFOCUS_GAIN);
            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                mAudioFocusGranted = true;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    setMediaButtonEvent();
                } else {
                    mComponentName = new ComponentName(mContext.getPackageName(), MediaButtonIntentReceiver.class.getName());
                    mAudioManager.registerMediaButtonEventReceiver(mComponentName);
                }
            }
        }

        return result;
    }

    private void setMediaButtonEvent() {
        // The session's callbacks run on the main looper, and each one turns a media-button action
        // into a carlink key broadcast.
        mMediaSession = new MediaSession(mContext, "CarPlayMusicSession");
        mMediaSession.setCallback(new MediaSession.Callback() {
            @Override
            public void onPlay() {
                super.onPlay();
                // send key play event
                Bundle args = new Bundle();
                args.putInt("keycode", CarLinkMsgType.KEY_EVENT_MEIDA_PLAY);
                // Every callback sends keystate -1 with its keycode.
                args.putInt("keystate", -1);
                CarLinkBroadcast.sendBroadcast(mContext, "com.syvilor.carlink.broadcast.action.carlink.media_keyevent", args);
            }

            @Override
            public void onPause() {
                super.onPause();
                // send key pause event
                Bundle args = new Bundle();
                args.putInt("keycode", CarLinkMsgType.KEY_EVENT_MEIDA_PAUSE);
                args.putInt("keystate", -1);
                CarLinkBroadcast.sendBroadcast(mContext, "com.syvilor.carlink.broadcast.action.carlink.media_keyevent", args);
            }

            @Override
            public void onSkipToNext() {
                super.onSkipToNext();
                // send key next event
                Bundle args = new Bundle();
                args.putInt("keycode", CarLinkMsgType.KEY_EVENT_MEIDA_NEXT);
                args.putInt("keystate", -1);
                CarLinkBroadcast.sendBroadcast(mContext, "com.syvilor.carlink.broadcast.action.carlink.media_keyevent", args);
            }

            @Override
            public void onSkipToPrevious() {
                super.onSkipToPrevious();
                // send key previous event
                Bundle args = new Bundle();
                args.putInt("keycode", CarLinkMsgType.KEY_EVENT_MEIDA_PRE);
                args.putInt("keystate", -1);
                CarLinkBroadcast.sendBroadcast(mContext, "com.syvilor.carlink.broadcast.action.carlink.media_keyevent", args);
            }
        }, new Handler(Looper.getMainLooper()));
        mMediaSession.setActive(true);
    }

    /**
     * Undoes whichever of the two registrations was made; the null checks let it run when neither
     * exists, and nulling the fields stops a second release.
     */
    private void unRegisterMediaButton() {
        if (null != mComponentName) {
            mAudioManager.unregisterMediaButtonEventReceiver(mComponentName);
            mComponentName = null;
        }

        if (null != mMediaSession) {
            mMediaSession.setCallback(null);
            mMediaSession.setActive(false);
            mMediaSession.release();
            mMediaSession = null;
        }
    }

    /**
     * The slice is copied, so the caller may reuse its array once this returns; offset plus
     * datalen must lie within datas or arraycopy throws.
     */
    public void playDatas(byte[] datas, int offset, int datalen) {
        if (null == datas || 0 == datalen)
            return;

        // Once stopped, or with no track to play them, incoming frames are discarded.
        if (mStoped.get() == true || null == mPlayThread)
            return;

        try {
            byte[] buffer = new byte[datalen];
            System.arraycopy(datas, offset, buffer, 0, datalen);
            mPCMFrameDatas.put(buffer);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Synchronized with stop() so the track cannot be released in the middle of a write; returns
     * the bytes written, or 0 when focus is lost.
     */
    private synchronized int playPCMDatas(byte[] datas, int datalen) {
        int result = 0;
        int offset = 0;

        if (AudioManager.AUDIOFOCUS_LOSS == mAudioFocusState || AudioManager.AUDIOFOCUS_LOSS_TRANSIENT == mAudioFocusState)
            return 0;

        // trim length down to 16bits alignment.
        datalen -= datalen & 0x01;

        // With an odd length trimmed, e.g. 4097 to 4096 bytes, the loop repeats because a
        // streaming write may accept fewer bytes than offered.
        if (mAudioTrack != null && mStoped.get() == false) {
            int lenRemain = datalen - offset;

            while (lenRemain > 0) {
                result = mAudioTrack.write(datas, offset, lenRemain);
                // A negative result is a track error code; a stop also breaks out, and offset then
                // reports the bytes written so far.
                if (result < 0 || mStoped.get() == true) {
                    Log.e(TAG, "play datas error:" + result);
                    break;
                } else {
                    offset += result;
                    lenRemain = datalen - offset;
                }
            }
        }

        return offset;
    }

    /**
     * Ducked volume is 30% of the maximum, e.g. 0.3 when the maximum is 1.0; it is called from the
     * focus listener.
     */
    public void setDuckMode(boolean duck) {
        if (null != mAudioTrack) {
            mAudioTrack.setVolume(duck ? (AudioTrack.getMaxVolume() * 0.3f) : AudioTrack.getMaxVolume());
        }
    }

    /**
     * The flag goes first so playDatas refuses new frames and the worker exits, and clearing drops
     * frames still pending; the lock then waits for any write in progress.
     */
    public void stop() {
        // set stop flag
        mStoped.set(true);
        mPCMFrameDatas.clear();

        synchronized (this) {
            // Focus was requested, and for music the media buttons set up, even if no track was
            // created.
            mAudioManager.abandonAudioFocus(mOnAudioFocusChangeListener);
            if (AudioManager.STREAM_MUSIC == mStreamType) {
                unRegisterMediaButton();
            }
            if (mAudioTrack != null) {
                Log.v(TAG, "audio stream type:" + mStreamType + " stop");
                // Stop comes before release, and the null lets a later playPCMDatas skip the
                // track.
                mAudioTrack.stop();
                mAudioTrack.release();
                mAudioTrack = null;
            }
        }

    }
}
