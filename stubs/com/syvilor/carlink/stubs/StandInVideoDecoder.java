/*
 * Stand-in for the head unit's hardware H.264 decoder: a codec registered with Robolectric's
 * ShadowMediaCodec for "video/avc". It passes each input buffer through as its output and
 * reports an output format with width, height and a colour format, as a hardware decoder does.
 * It keeps each input it got for a caller to read back.
 */
package com.syvilor.carlink.stubs;

import android.media.MediaCodecInfo;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;

import org.robolectric.shadows.ShadowMediaCodec;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class StandInVideoDecoder implements ShadowMediaCodec.CodecConfig.Codec {
    private static final int BUFFER_SIZE = 512 * 1024;

    private static final List<byte[]> sInputs = new ArrayList<>();

    public static void install() {
        synchronized (sInputs) {
            sInputs.clear();
        }
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC,
                new ShadowMediaCodec.CodecConfig(BUFFER_SIZE, BUFFER_SIZE, new StandInVideoDecoder()));
    }

    @Override
    public void process(ByteBuffer in, ByteBuffer out) {
        byte[] input = new byte[in.remaining()];
        in.get(input);
        synchronized (sInputs) {
            sInputs.add(input);
        }
        out.put(input);
    }

    public static List<byte[]> inputs() {
        synchronized (sInputs) {
            return new ArrayList<>(sInputs);
        }
    }

    /** The format handed in here is the one the codec reports as its output format. */
    @Override
    public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
    }
}
