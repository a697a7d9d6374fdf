/*
 * Drives the app end to end on Robolectric. Each test starts a HeadUnit in try-with-resources, so
 * it is closed when the test ends, and most plug in a LinkBox with USB permission granted or
 * refused. Tests wait with runUntil for a broadcast count or a count of messages the box received.
 * They then check the box's USB control requests, the decoded protobuf payloads, the main screen's
 * text, and LinkService fields read by reflection. header builds raw frame headers so a test can
 * send any length value.
 */
package com.syvilor.carlink;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.widget.TextView;

import com.syvilor.carlink.protobuf.CarLinkBTStateChangeProto.CarLinkBTStateChange;
import com.syvilor.carlink.protobuf.CarLinkConnectToWLANProto.CarLinkConnectToWLAN;
import com.syvilor.carlink.protobuf.CarLinkVideoInitProto.CarLinkVideoInit;
import com.syvilor.carlink.stubs.HeadUnit;
import com.syvilor.carlink.stubs.LinkBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The box's attach, detach and refusal, and the session over it. */
@RunWith(RobolectricTestRunner.class)
public class LinkSessionTest {
    /**
     * The text of the main screen's connect button, which shows whether the box counts as
     * connected.
     */
    private static String deviceState(HeadUnit unit) {
        return ((TextView) unit.activity().findViewById(R.id.btnDeviceConnect)).getText().toString();
    }

    @Test
    public void attachSwitchesTheBoxToAccessoryModeAndShowsItConnected() {
        try (HeadUnit unit = HeadUnit.start()) {
            // Taken now: the box's video may cover the main screen as soon as it is connected.
            TextView state = unit.activity().findViewById(R.id.btnDeviceConnect);
            LinkBox box = LinkBox.plugIn(unit.app, true);
            // Waits until exactly one connected broadcast has been sent, with 5000 as the limit.
            assertTrue(HeadUnit.runUntil(() -> unit.sent(CarLinkBroadcast.ACTION_DEVICE_CONNECTED) == 1, 5000));

            List<int[]> requests = box.controlRequests();
            // Seven control requests in all: six of type 52 carrying indexes 0 to 5, then one of
            // type 53.
            assertEquals(7, requests.size());
            for (int i = 0; i < 6; i++) {
                assertArrayEquals(new int[] {52, i}, requests.get(i));
            }
            assertEquals(53, requests.get(6)[0]);
            // The string at index 1 is "MSNLINK", and afterwards the box reports the accessory
            // product id.
            assertEquals("MSNLINK", box.accessoryStrings().get(1));
            assertEquals(LinkBox.ACCESSORY_PRODUCT_ID, box.usbDevice().getProductId());
            assertEquals(unit.activity().getString(R.string.device_is_connected), state.getText().toString());

            // Another device on the bus leaves the open box as it is.
            unit.app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED));
            HeadUnit.idle();
            // The count still being 1 after the attach broadcast shows that no second connection
            // was made.
            assertEquals(1, unit.sent(CarLinkBroadcast.ACTION_DEVICE_CONNECTED));
        }
    }

    @Test
    public void sessionAuthenticatesInitialisesAndStartsVideoThenBeats() throws Exception {
        try (HeadUnit unit = HeadUnit.start()) {
            LinkBox box = LinkBox.plugIn(unit.app, true);
            // Checked once the box has received at least two heartbeats.
            assertTrue(HeadUnit.runUntil(() -> box.count(CarLinkMsgType.MSG_CONNECT_HEARTBEAT) >= 2, 5000));

            assertEquals(1, box.count(CarLinkMsgType.MSG_AUTHENREQUEST));
            // The first video-init payload must ask for the binder's display size and 30 frames
            // per second.
            CarLinkVideoInit init = CarLinkVideoInit.parseFrom(box.received(CarLinkMsgType.MSG_VIDEO_INIT).get(0).payload);
            assertEquals(unit.binder().getDisplayWidth(), init.getWidth());
            assertEquals(unit.binder().getDisplayHeight(), init.getHeight());
            assertEquals(30, init.getMaxfps());
            assertEquals(1, box.count(CarLinkMsgType.MSG_VIDEO_START));
            assertEquals(1, unit.sent(CarLinkBroadcast.ACTION_CARLINK_VIDEOINITED));
        }
    }

    @Test
    public void aSessionWhoseAuthenticationRequestCannotBeWrittenEndsAndStopsTheHeartbeat() {
        try (HeadUnit unit = HeadUnit.start()) {
            // No box is plugged in here, so starting communication succeeds, yet the session then
            // ends on its own.
            CarLinkCommnication communication = ReflectionHelpers.getField(unit.service(), "mLinkCommnication");
            assertTrue(communication.startCommnication());
            assertTrue(HeadUnit.runUntil(() -> unit.sent(CarLinkBroadcast.ACTION_CARLINK_STOPCOMMNICATION) == 1, 5000));
            HeadUnit.idle();
            // After the stop broadcast, the service's heartbeat timer field must be null.
            assertNull(ReflectionHelpers.getField(unit.service(), "mHeartbeatTimer"));
        }
    }

    @Test
    public void detachShowsTheBoxGoneAndEndsTheReaderThread() {
        try (HeadUnit unit = HeadUnit.start()) {
            LinkBox box = LinkBox.plugIn(unit.app, true);
            // Unplugging only after video start means a running session is torn down.
            assertTrue(HeadUnit.runUntil(() -> box.count(CarLinkMsgType.MSG_VIDEO_START) == 1, 5000));

            box.unplug();
            assertTrue(HeadUnit.runUntil(() -> unit.sent(CarLinkBroadcast.ACTION_CARLINK_STOPCOMMNICATION) == 1, 5000));
            HeadUnit.idle();
            assertEquals(unit.activity().getString(R.string.device_is_not_connected), deviceState(unit));
            Object communication = ReflectionHelpers.getField(unit.service(), "mLinkCommnication");
            Thread reader = ReflectionHelpers.getField(communication, "mReaderThread");
            // The reader thread may be cleared or merely finished; either passes.
            assertTrue(reader == null || !reader.isAlive());
        }
    }

    @Test
    public void refusedPermissionOpensNothing() {
        try (HeadUnit unit = HeadUnit.start()) {
            // false refuses USB permission.
            LinkBox box = LinkBox.plugIn(unit.app, false);
            assertTrue(HeadUnit.runUntil(() -> unit.sent(CarLinkBroadcast.ACTION_DEVICE_PERMESSIONFAILED) == 1, 5000));

            // No control request was made, and the product id is still the plain one, not the
            // accessory one.
            assertTrue(box.controlRequests().isEmpty());
            assertEquals(LinkBox.PRODUCT_ID, box.usbDevice().getProductId());
            assertEquals(0, unit.sent(CarLinkBroadcast.ACTION_DEVICE_CONNECTED));
            assertEquals(unit.activity().getString(R.string.device_is_not_connected), deviceState(unit));
        }
    }

    /**
     * Plugs in a permitted box and returns once the video-start message has arrived once.
     */
    private static LinkBox startSession(HeadUnit unit) {
        LinkBox box = LinkBox.plugIn(unit.app, true);
        assertTrue(HeadUnit.runUntil(() -> box.count(CarLinkMsgType.MSG_VIDEO_START) == 1, 5000));
        return box;
    }

    private static byte[] header(int type, int length) {
        // Eight bytes, type then length, each a big-endian int, as ByteBuffer writes by default.
        return ByteBuffer.allocate(8).putInt(type).putInt(length).array();
    }

    @Test
    public void emptyAndNegativeLengthsCarryNoPayloadAndOverOneMebibyteEndsTheSession() {
        try (HeadUnit unit = HeadUnit.start()) {
            LinkBox box = startSession(unit);

            // 0x80000000 is the most negative int; this header and the zero-length one below each
            // yield a back-to-car broadcast, two in all, with the session still running.
            box.sendRaw(header(CarLinkMsgType.MSG_BACKTOCAR, 0x80000000));
            box.sendRaw(header(CarLinkMsgType.MSG_BACKTOCAR, 0));
            assertTrue(HeadUnit.runUntil(() -> unit.sent(CarLinkBroadcast.ACTION_CARLINK_BACKTOCAR) == 2, 5000));

            // 1048577 bytes, one over 1024 * 1024, ends the session: one stop broadcast and one
            // disconnected broadcast.
            box.sendRaw(header(CarLinkMsgType.MSG_BT_STATE_CHANGE, 1024 * 1024 + 1));
            assertTrue(HeadUnit.runUntil(() -> unit.sent(CarLinkBroadcast.ACTION_CARLINK_STOPCOMMNICATION) == 1, 5000));
            assertEquals(1, unit.sent(CarLinkBroadcast.ACTION_DEVICE_DISCONNECTED));
        }
    }

    @Test
    public void aPayloadIsReadFromItsOffsetInTheReceiveBuffer() throws Exception {
        byte[] payload = CarLinkBTStateChange.newBuilder().setDevicename("LinkBox-5A7C").build().toByteArray();
        // The payload sits after 8 zero bytes, where a frame's header would be, and the stream is
        // asked for offset 8 and the payload's length.
        byte[] buffer = new byte[8 + payload.length];
        System.arraycopy(payload, 0, buffer, 8, payload.length);
        CarLinkBTStateChange state = CarLinkBTStateChange.parseFrom(new LinkService().getProtoInputStream(buffer, 8, payload.length));
        assertEquals("LinkBox-5A7C", state.getDevicename());
    }

    @Test
    public void transfersOverSixteenKibibytesGoInChunks() throws Exception {
        try (HeadUnit unit = HeadUnit.start()) {
            LinkBox box = startSession(unit);

            box.send(CarLinkMsgType.MSG_VIDEO_DATAS, new byte[40000]);
            // 40000 payload bytes reach the host as reads of 8 for the header, then 16384, 16384
            // and the rest, 40000 - 32768 = 7232.
            assertTrue(HeadUnit.runUntil(
                    () -> Collections.indexOfSubList(box.hostReads(), Arrays.asList(8, 16384, 16384, 7232)) >= 0, 5000));

            // A 20000-character password makes the WLAN message longer than one chunk but shorter
            // than two.
            char[] password = new char[20000];
            Arrays.fill(password, 'p');
            unit.binder().setConnectNetWork("Home", "a0:21:b7:00:00:02", new String(password));
            assertTrue(HeadUnit.runUntil(() -> box.count(CarLinkMsgType.MSG_CONNECT_TO_WLAN) == 1, 5000));
            CarLinkConnectToWLAN wlan = CarLinkConnectToWLAN.parseFrom(box.received(CarLinkMsgType.MSG_CONNECT_TO_WLAN).get(0).payload);
            assertEquals(new String(password), wlan.getPwd());
            int length = wlan.getSerializedSize();
            // Writes must show the 8-byte header, a full 16384 chunk and then the remaining length
            // - 16384 bytes, in that order.
            assertTrue(Collections.indexOfSubList(box.hostWrites(), Arrays.asList(8, 16384, length - 16384)) >= 0);
        }
    }
}
