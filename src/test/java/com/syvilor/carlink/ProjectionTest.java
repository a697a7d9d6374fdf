/*
 * Drives video, touch, media keys, sound playback and microphone capture through the app's
 * service, using a HeadUnit and a plugged-in LinkBox. It also tests VideoDecodeWithSurface and
 * PCMPlayer directly. Session tests start the unit and wait for the first video-format broadcast.
 * They then exchange framed messages with the box and poll with HeadUnit.runUntil. Private fields
 * are read by reflection to reach players, tracks, the recorder and the decoder queue. mWritten
 * collects every byte that Robolectric's AudioTrack shadow reports as written, keyed by track, so
 * tests can count what each player output.
 */
package com.syvilor.carlink;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;

import com.calrorel.carlink.decode.event.SurfaceTextureEvent;
import com.syvilor.carlink.protobuf.CarLinkKeyEventproto.CarLinkKeyEvent;
import com.syvilor.carlink.protobuf.CarLinkSoundInfoProto.CarLinkSoundInfo;
import com.syvilor.carlink.protobuf.CarLinkTouchEventproto.CarLinkTouchEvent;
import com.syvilor.carlink.stubs.HeadUnit;
import com.syvilor.carlink.stubs.LinkBox;
import com.syvilor.carlink.stubs.StandInVideoDecoder;
import com.syvilor.carlink.ui.fragments.FragmentMain;
import com.syvilor.carlink.ui.fragments.FragmentVideoAutoFixTexture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** Video, touch, back to car, sound out and microphone, with the stand-in box. */
@RunWith(RobolectricTestRunner.class)
public class ProjectionTest {
    /**
     * A concurrent map, because writes may be reported from threads other than the test thread
     * that reads the sizes.
     */
    private final Map<AudioTrack, ByteArrayOutputStream> mWritten = new ConcurrentHashMap<>();

    private void listenToTracks() {
        // Registers a listener on the shadow, so it must run before any track writes; the tests
        // that count bytes call it first.
        ShadowAudioTrack.addAudioDataListener((track, data, format) ->
                mWritten.computeIfAbsent(track, t -> new ByteArrayOutputStream()).write(data, 0, data.length));
    }

    private int written(AudioTrack track) {
        // A track that has not written yet has no entry and counts as 0 bytes.
        ByteArrayOutputStream bytes = mWritten.get(track);
        return bytes == null ? 0 : bytes.size();
    }

    private static LinkBox videoSession(HeadUnit unit) {
        LinkBox box = LinkBox.plugIn(unit.app, true);
        // One video-format broadcast shows the box's video has reached decoder setup.
        assertTrue(HeadUnit.runUntil(() -> unit.sent(CarLinkBroadcast.ACTION_VIDEO_FORMAT_CHANGE) == 1, 5000));
        return box;
    }

    private static Object screen(HeadUnit unit) {
        return unit.activity().getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private static PCMPlayer player(HeadUnit unit, int streamId) {
        // mStreamPlayers is indexed by stream id minus 1: in these tests 1 is music, 2 navigation,
        // 3 call and 4 voice. A null slot means that stream has no player.
        PCMPlayer[] players = ReflectionHelpers.getField(unit.service(), "mStreamPlayers");
        return players[streamId - 1];
    }

    private static AudioTrack track(PCMPlayer player) {
        return ReflectionHelpers.getField(player, "mAudioTrack");
    }

    private static CarLinkSoundInfo sound(int rate, int format, int channel) {
        return CarLinkSoundInfo.newBuilder().setRate(rate).setFormat(format).setChannel(channel).build();
    }

    @Test
    public void videoReachesTheDecoderAndTakesTheScreen() {
        try (HeadUnit unit = HeadUnit.start()) {
            videoSession(unit);
            // The decoder must get 1 + PICTURES.length inputs: the parameter sets first, then each
            // picture in order.
            assertTrue(HeadUnit.runUntil(() -> StandInVideoDecoder.inputs().size() == 4, 5000));

            List<byte[]> inputs = StandInVideoDecoder.inputs();
            assertArrayEquals(LinkBox.SPS_PPS, inputs.get(0));
            for (int i = 0; i < LinkBox.PICTURES.length; i++) {
                assertArrayEquals(LinkBox.PICTURES[i], inputs.get(i + 1));
            }
            // The broadcast carries the binder's display size and color-format 21.
            Intent format = unit.lastSent(CarLinkBroadcast.ACTION_VIDEO_FORMAT_CHANGE);
            assertEquals(unit.binder().getDisplayWidth(), format.getIntExtra("width", 0));
            assertEquals(unit.binder().getDisplayHeight(), format.getIntExtra("height", 0));
            assertEquals(21, format.getIntExtra("color-format", 0));
            assertEquals(LinkService.ConnectState_Connected, unit.binder().getConnectState());
            assertTrue(screen(unit) instanceof FragmentVideoAutoFixTexture);
            View layout = unit.activity().findViewById(R.id.video_layout);
            // The layout takes the frame size later than the broadcast, so the width is polled
            // before the height is checked once.
            assertTrue(HeadUnit.runUntil(() -> unit.binder().getDisplayWidth()
                    == (int) ReflectionHelpers.getField(layout, "mFrameWidth"), 5000));
            assertEquals(unit.binder().getDisplayHeight(), (int) ReflectionHelpers.getField(layout, "mFrameHeight"));
        }
    }

    @Test
    public void touchReachesTheBoxScaledToTheVideoAndBackToCarReturnsTheAppScreen() throws Exception {
        try (HeadUnit unit = HeadUnit.start()) {
            LinkBox box = videoSession(unit);
            View video = unit.activity().findViewById(R.id.video_layout);
            // Waits until the view is laid out; before that its size is 0, and so would be the
            // touch position.
            assertTrue(HeadUnit.runUntil(() -> video.getWidth() > 0, 5000));

            // A touch at the view's centre must reach the box as half the video size, so positions
            // are scaled to video pixels; for a 1280x720 video, for example, the box gets 640,
            // 360.
            video.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN,
                    video.getWidth() / 2f, video.getHeight() / 2f, 0));
            assertTrue(HeadUnit.runUntil(() -> box.count(CarLinkMsgType.MSG_TOUCHEVENT) == 1, 5000));
            CarLinkTouchEvent touch = CarLinkTouchEvent.parseFrom(box.received(CarLinkMsgType.MSG_TOUCHEVENT).get(0).payload);
            assertEquals(MotionEvent.ACTION_DOWN, touch.getState());
            assertEquals(unit.binder().getVideoSize().width() / 2, touch.getX());
            assertEquals(unit.binder().getVideoSize().height() / 2, touch.getY());

            // An empty MSG_BACKTOCAR replaces the video with FragmentMain.
            box.send(CarLinkMsgType.MSG_BACKTOCAR, new byte[0]);
            assertTrue(HeadUnit.runUntil(() -> screen(unit) instanceof FragmentMain, 5000));
        }
    }

    @Test
    public void musicAndNavigationPlayOnTheirOwnPlayersAndMediaKeysReachTheBox() throws Exception {
        listenToTracks();
        try (HeadUnit unit = HeadUnit.start()) {
            LinkBox box = videoSession(unit);
            // Music starts at 44100 Hz stereo and navigation at 16000 Hz mono; each stream's data
            // goes to its own player, shown by the byte counts 4096 and 1000.
            box.send(CarLinkMsgType.MSG_SOUND_MUSIC_START, sound(44100, 16, 2));
            box.send(CarLinkMsgType.MSG_SOUND_MUSIC_DATAS, new byte[4096]);
            box.send(CarLinkMsgType.MSG_SOUND_NAVI_START, sound(16000, 16, 1));
            box.send(CarLinkMsgType.MSG_SOUND_NAVI_DATAS, new byte[1000]);
            // Player 2 is null-checked before its track is read, because the lambda may run before
            // the navigation start has been handled.
            assertTrue(HeadUnit.runUntil(() -> player(unit, 2) != null
                    && written(track(player(unit, 1))) == 4096 && written(track(player(unit, 2))) == 1000, 5000));

            AudioTrack music = track(player(unit, 1));
            assertEquals(44100, music.getSampleRate());
            assertEquals(AudioFormat.ENCODING_PCM_16BIT, music.getAudioFormat());
            assertEquals(2, music.getChannelCount());
            AudioTrack navigation = track(player(unit, 2));
            assertEquals(1, navigation.getChannelCount());
            // The navigation track uses the navigation-guidance usage.
            assertEquals(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE, navigation.getAudioAttributes().getUsage());

            // The music player keeps an active MediaSession, so system media controls reach it.
            MediaSession session = ReflectionHelpers.getField(player(unit, 1), "mMediaSession");
            assertTrue(session.isActive());
            // The media service's "next", delivered where the system delivers it.
            ReflectionHelpers.callInstanceMethod(session, "dispatchNext", ReflectionHelpers.ClassParameter.from(
                    MediaSessionManager.RemoteUserInfo.class, new MediaSessionManager.RemoteUserInfo("android", 0, 1000)));
            // The "next" command reaches the box as one MSG_KEYEVENT with key code 20.
            assertTrue(HeadUnit.runUntil(() -> box.count(CarLinkMsgType.MSG_KEYEVENT) == 1, 5000));
            assertEquals(20, CarLinkKeyEvent.parseFrom(box.received(CarLinkMsgType.MSG_KEYEVENT).get(0).payload).getKeycode());

            // Stopping music releases its track and clears slot 1, while navigation keeps playing.
            box.send(CarLinkMsgType.MSG_SOUND_MUSIC_STOP, new byte[0]);
            assertTrue(HeadUnit.runUntil(() -> player(unit, 1) == null, 5000));
            assertEquals(AudioTrack.STATE_UNINITIALIZED, music.getState());
            assertEquals(AudioTrack.PLAYSTATE_PLAYING, navigation.getPlayState());
        }
    }

    @Test
    public void mediaButtonsReachTheBoxAsKeyEvents() throws Exception {
        try (HeadUnit unit = HeadUnit.start()) {
            LinkBox box = videoSession(unit);
            // A media-button broadcast carrying a pause key-down must reach the box as key code
            // 17.
            Intent button = new Intent(Intent.ACTION_MEDIA_BUTTON)
                    .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE));
            unit.app.sendBroadcast(button);
            assertTrue(HeadUnit.runUntil(() -> box.count(CarLinkMsgType.MSG_KEYEVENT) == 1, 5000));
            assertEquals(17, CarLinkKeyEvent.parseFrom(box.received(CarLinkMsgType.MSG_KEYEVENT).get(0).payload).getKeycode());
        }
    }

    @Test
    public void microphoneBytesReachTheBoxUntilItStops() {
        // Every read fills the buffer with 7 and sleeps 20 ms, giving a steady stream whose bytes
        // can be recognised at the box.
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                Arrays.fill(audioData, offsetInBytes, offsetInBytes + sizeInBytes, (byte) 7);
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return sizeInBytes;
            }
        });
        try (HeadUnit unit = HeadUnit.start()) {
            LinkBox box = videoSession(unit);
            box.send(CarLinkMsgType.MSG_MIC_START, sound(16000, 16, 1));
            // Each MSG_MIC_DATAS payload is one buffer of AudioRecord.getMinBufferSize for 16 kHz
            // mono 16-bit.
            assertTrue(HeadUnit.runUntil(() -> box.count(CarLinkMsgType.MSG_MIC_DATAS) >= 2, 5000));
            byte[] recorded = box.received(CarLinkMsgType.MSG_MIC_DATAS).get(0).payload;
            assertEquals(AudioRecord.getMinBufferSize(16000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT),
                    recorded.length);
            assertEquals(7, recorded[0]);

            // After the stop, the recording state must reach STOPPED; at most one more frame may
            // follow, because a read already in progress can still finish.
            box.send(CarLinkMsgType.MSG_MIC_STOP, new byte[0]);
            AudioRecorderUtils recorder = ReflectionHelpers.getField(unit.service(), "mAudioRecordUtils");
            AudioRecord record = ReflectionHelpers.getField(recorder, "mAudioRecord");
            assertTrue(HeadUnit.runUntil(() -> record.getRecordingState() == AudioRecord.RECORDSTATE_STOPPED, 5000));
            int count = box.count(CarLinkMsgType.MSG_MIC_DATAS);
            // The 200 ms wait covers about ten 20 ms reads, so recording that carried on would
            // show in the count.
            HeadUnit.runUntil(() -> false, 200);
            assertTrue(box.count(CarLinkMsgType.MSG_MIC_DATAS) <= count + 1);
        }
    }

    @Test
    public void stoppingTheServiceEndsTheHeartbeatThePlayersAndTheRecorder() throws Exception {
        try (HeadUnit unit = HeadUnit.start()) {
            LinkBox box = videoSession(unit);
            // Music, a mic start and stop, and back-to-car leave a live player and a recorder
            // thread; the thread gets a handler that collects any crash during shutdown.
            box.send(CarLinkMsgType.MSG_SOUND_MUSIC_START, sound(44100, 16, 2));
            box.send(CarLinkMsgType.MSG_MIC_START, sound(16000, 16, 1));
            box.send(CarLinkMsgType.MSG_MIC_STOP, new byte[0]);
            box.send(CarLinkMsgType.MSG_BACKTOCAR, new byte[0]);
            assertTrue(HeadUnit.runUntil(() -> unit.sent(CarLinkBroadcast.ACTION_CARLINK_BACKTOCAR) == 1, 5000));
            AudioTrack music = track(player(unit, 1));
            AudioRecorderUtils recorder = ReflectionHelpers.getField(unit.service(), "mAudioRecordUtils");
            Thread recording = ReflectionHelpers.getField(recorder, "mRecordThread");
            List<Throwable> crashes = new CopyOnWriteArrayList<>();
            recording.setUncaughtExceptionHandler((thread, e) -> crashes.add(e));

            // Stopping the service must null the heartbeat timer, clear and release player 1, null
            // the record and end the recorder thread within a second without an uncaught
            // exception.
            unit.stopService();
            assertNull(ReflectionHelpers.getField(unit.service(), "mHeartbeatTimer"));
            assertNull(player(unit, 1));
            assertEquals(AudioTrack.STATE_UNINITIALIZED, music.getState());
            assertNull(ReflectionHelpers.getField(recorder, "mAudioRecord"));
            recording.join(1000);
            assertFalse(recording.isAlive());
            assertTrue(crashes.isEmpty());
        }
    }

    @Test
    public void videoFramesBeforeTheParameterSetsAreDropped() {
        // A decoder without init: frames are only queued once findSPSPPS has accepted a buffer.
        VideoDecodeWithSurface decoder = new VideoDecodeWithSurface();
        BlockingQueue<?> queued = ReflectionHelpers.getField(decoder, "mVideoFrames");
        // ppsFirst puts the 8 bytes at offset 11 of SPS_PPS first and its first 11 bytes after
        // them; findSPSPPS must reject this order, a picture, and the first 11 bytes alone.
        byte[] ppsFirst = new byte[LinkBox.SPS_PPS.length];
        System.arraycopy(LinkBox.SPS_PPS, 11, ppsFirst, 0, 8);
        System.arraycopy(LinkBox.SPS_PPS, 0, ppsFirst, 8, 11);
        // shifted holds SPS_PPS at offset 3, so the check also proves the offset argument is used.
        byte[] shifted = new byte[LinkBox.SPS_PPS.length + 3];
        System.arraycopy(LinkBox.SPS_PPS, 0, shifted, 3, LinkBox.SPS_PPS.length);

        assertFalse(decoder.findSPSPPS(ppsFirst, 0, ppsFirst.length));
        assertFalse(decoder.findSPSPPS(LinkBox.PICTURES[0], 0, LinkBox.PICTURES[0].length));
        assertFalse(decoder.findSPSPPS(Arrays.copyOf(LinkBox.SPS_PPS, 11), 0, 11));
        assertTrue(decoder.findSPSPPS(shifted, 3, LinkBox.SPS_PPS.length));

        // A picture and ppsFirst pushed before any accepted parameter sets are dropped; after
        // shifted is pushed, it and the next picture are both queued.
        decoder.pushVideoDatas(LinkBox.PICTURES[0], 0, LinkBox.PICTURES[0].length);
        decoder.pushVideoDatas(ppsFirst, 0, ppsFirst.length);
        assertEquals(0, queued.size());
        decoder.pushVideoDatas(shifted, 3, LinkBox.SPS_PPS.length);
        decoder.pushVideoDatas(LinkBox.PICTURES[1], 0, LinkBox.PICTURES[1].length);
        assertEquals(2, queued.size());
    }

    private static VideoDecodeWithSurface decoderOnASurface() {
        // StandInVideoDecoder is installed before the decoder is built; init and getSurface then
        // give it a 640x480 surface so its decode thread can feed frames.
        StandInVideoDecoder.install();
        VideoDecodeWithSurface decoder = new VideoDecodeWithSurface();
        decoder.init(640, 480);
        decoder.getSurface(new SurfaceTextureEvent(new Surface(new SurfaceTexture(0)), 640, 480));
        return decoder;
    }

    private static void push(VideoDecodeWithSurface decoder, byte[] frame) {
        decoder.pushVideoDatas(frame, 0, frame.length);
    }

    @Test
    public void releaseEndsWhileTheDecodeThreadWaitsForTheDecoderAndWhenTheQueueIsFull() throws Exception {
        VideoDecodeWithSurface decoding = decoderOnASurface();
        BlockingQueue<?> queued = ReflectionHelpers.getField(decoding, "mVideoFrames");
        // This thread holds the decoder's monitor while pushing and releasing, so the decode
        // thread blocks on it; release must still return rather than wait for that thread.
        Thread releasing = new Thread(() -> {
            synchronized (decoding) {
                push(decoding, LinkBox.SPS_PPS);
                // The decode thread takes the frame, then waits for the decoder's lock.
                while (!queued.isEmpty()) {
                    Thread.yield();
                }
                decoding.release();
            }
        });
        releasing.start();
        // Joining with a timeout and then checking isAlive makes a deadlock fail the test instead
        // of hanging it.
        releasing.join(5000);
        assertFalse(releasing.isAlive());

        // A decoder with no surface gets the parameter sets and then 999 pictures, filling its
        // queue; release must still return within 5 s.
        VideoDecodeWithSurface waiting = new VideoDecodeWithSurface();
        waiting.init(640, 480);
        push(waiting, LinkBox.SPS_PPS);
        for (int i = 1; i < 1000; i++) {
            push(waiting, LinkBox.PICTURES[1]);
        }
        Thread releasingFull = new Thread(waiting::release);
        releasingFull.start();
        releasingFull.join(5000);
        assertFalse(releasingFull.isAlive());
    }

    @Test
    public void aNewSurfaceDecodesFromTheNextParameterSets() {
        VideoDecodeWithSurface decoder = decoderOnASurface();
        push(decoder, LinkBox.SPS_PPS);
        push(decoder, LinkBox.PICTURES[0]);
        assertTrue(HeadUnit.runUntil(() -> StandInVideoDecoder.inputs().size() == 2, 5000));

        // A new surface resets decoding: PICTURES[1] pushed before the next SPS_PPS is dropped, so
        // the third input is SPS_PPS and the last is PICTURES[2].
        decoder.getSurface(new SurfaceTextureEvent(new Surface(new SurfaceTexture(0)), 640, 480));
        push(decoder, LinkBox.PICTURES[1]);
        push(decoder, LinkBox.SPS_PPS);
        push(decoder, LinkBox.PICTURES[2]);
        assertTrue(HeadUnit.runUntil(() -> Arrays.equals(LinkBox.PICTURES[2],
                StandInVideoDecoder.inputs().get(StandInVideoDecoder.inputs().size() - 1)), 5000));
        assertArrayEquals(LinkBox.SPS_PPS, StandInVideoDecoder.inputs().get(2));
        decoder.release();
    }

    @Test
    public void voiceAndCallStreamsMapToTheirPlayersAndALowRateMakesNone() {
        listenToTracks();
        try (HeadUnit unit = HeadUnit.start()) {
            LinkBox box = videoSession(unit);
            // Voice maps to slot 4 with USAGE_ASSISTANT and call to slot 3 with
            // USAGE_VOICE_COMMUNICATION; a music start at rate 2 creates no player, so slot 1
            // stays null.
            box.send(CarLinkMsgType.MSG_SOUND_VOICE_START, sound(16000, 16, 1));
            box.send(CarLinkMsgType.MSG_SOUND_CALL_START, sound(8000, 16, 1));
            box.send(CarLinkMsgType.MSG_SOUND_VOICE_DATAS, new byte[300]);
            box.send(CarLinkMsgType.MSG_SOUND_CALL_DATAS, new byte[200]);
            box.send(CarLinkMsgType.MSG_SOUND_MUSIC_START, sound(2, 16, 2));
            assertTrue(HeadUnit.runUntil(() -> player(unit, 3) != null && player(unit, 4) != null
                    && written(track(player(unit, 4))) == 300 && written(track(player(unit, 3))) == 200, 5000));
            assertEquals(AudioAttributes.USAGE_ASSISTANT, track(player(unit, 4)).getAudioAttributes().getUsage());
            assertEquals(AudioAttributes.USAGE_VOICE_COMMUNICATION, track(player(unit, 3)).getAudioAttributes().getUsage());
            assertNull(player(unit, 1));

            // Stopping one stream removes only its own player; the other stays until its own stop.
            box.send(CarLinkMsgType.MSG_SOUND_VOICE_STOP, new byte[0]);
            assertTrue(HeadUnit.runUntil(() -> player(unit, 4) == null, 5000));
            assertTrue(player(unit, 3) != null);
            box.send(CarLinkMsgType.MSG_SOUND_CALL_STOP, new byte[0]);
            assertTrue(HeadUnit.runUntil(() -> player(unit, 3) == null, 5000));
        }
    }

    @Test
    public void focusLossDropsFramesAndDuckingLowersOnlyMusic() {
        listenToTracks();
        Application app = RuntimeEnvironment.getApplication();
        AudioManager audioManager = app.getSystemService(AudioManager.class);
        // Each PCMPlayer requests audio focus when built, so the shadow's latest request must be
        // read right after each constructor to get that player's listener.
        PCMPlayer music = new PCMPlayer(app, audioManager,
                PCMPlayer.PCM_TYPE_MUSIC, 44100, 16, 2);
        AudioManager.OnAudioFocusChangeListener musicFocus = shadowOf(audioManager).getLastAudioFocusRequest().listener;
        PCMPlayer navigation = new PCMPlayer(app, audioManager,
                PCMPlayer.PCM_TYPE_NAVI, 16000, 16, 1);
        AudioManager.OnAudioFocusChangeListener navigationFocus = shadowOf(audioManager).getLastAudioFocusRequest().listener;
        AudioTrack track = track(music);

        // During a transient loss, written data is dropped, so after 200 ms the track has received
        // 0 bytes.
        musicFocus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        music.playDatas(new byte[100], 0, 100);
        HeadUnit.runUntil(() -> false, 200);
        assertEquals(0, written(track));

        // On a can-duck loss, music plays at 0.3 of the maximum volume, while navigation stays at
        // full volume under the same loss; regaining focus brings music back to maximum.
        musicFocus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        navigationFocus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        music.playDatas(new byte[100], 0, 100);
        assertTrue(HeadUnit.runUntil(() -> written(track) == 100, 5000));
        float duck = ReflectionHelpers.getField(track, "mLeftVolume");
        assertEquals(AudioTrack.getMaxVolume() * 0.3f, duck, 0.001f);
        float navigationVolume = ReflectionHelpers.getField(track(navigation), "mLeftVolume");
        assertEquals(AudioTrack.getMaxVolume(), navigationVolume, 0.001f);

        musicFocus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        float full = ReflectionHelpers.getField(track, "mLeftVolume");
        assertEquals(AudioTrack.getMaxVolume(), full, 0.001f);
        // No HeadUnit wraps this test, so both players are stopped here directly.
        music.stop();
        navigation.stop();
    }
}
