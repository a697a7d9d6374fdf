/*
 * Stand-in for the USB link box, a device these machines lack. Its USB side puts it on
 * Robolectric's UsbManager as a 0x18d1:0xD002 device, takes the accessory requests, and comes
 * back as a 0x18d1:0x3D00 accessory with one bulk IN and one bulk OUT endpoint
 * (ShadowLinkBoxConnection carries the transfers). Its protocol side reads the app's frames
 * (8-byte header: big-endian type, then length; then the protobuf payload), answers them from
 * what they carry, keeps every frame for a caller to read back, and sends the box's own frames
 * when a caller asks.
 */
package com.syvilor.carlink.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.google.protobuf.MessageLite;
import com.syvilor.carlink.CarLinkMsgType;
import com.syvilor.carlink.protobuf.CarLinkAuthenResponseProto.CarLinkAuthenResponse;
import com.syvilor.carlink.protobuf.CarLinkBTStateChangeProto.CarLinkBTStateChange;
import com.syvilor.carlink.protobuf.CarLinkConnectStateChangeProto.CarLinkConnectStateChange;
import com.syvilor.carlink.protobuf.CarLinkConnectToWLANProto.CarLinkConnectToWLAN;
import com.syvilor.carlink.protobuf.CarLinkRequestConnectProto.CarLinkRequestConnect;
import com.syvilor.carlink.protobuf.CarLinkRequestStateProto.CarLinkRequestState;
import com.syvilor.carlink.protobuf.CarLinkVideoInitProto.CarLinkVideoInit;
import com.syvilor.carlink.protobuf.CarLinkVideoInitResponseProto.CarLinkVideoInitResponse;
import com.syvilor.carlink.protobuf.CarLinkWIFIScanResultsproto.CarLinkWIFIScanResults;
import com.syvilor.carlink.protobuf.CarLinkWIFIStateChangeProto.CarLinkWIFIStateChange;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class LinkBox {
    public static final int VENDOR_ID = 0x18d1;
    public static final int PRODUCT_ID = 0xD002;
    public static final int ACCESSORY_PRODUCT_ID = 0x3D00;

    /** H.264 parameter sets, then picture slices, as the box sends them after the video start. */
    public static final byte[] SPS_PPS = {0, 0, 0, 1, 0x67, 0x42, (byte) 0xC0, 0x1F, (byte) 0xDA, 0x01, 0x40,
            0, 0, 0, 1, 0x68, (byte) 0xCE, 0x06, (byte) 0xE2};
    public static final byte[][] PICTURES = {
            {0, 0, 0, 1, 0x65, (byte) 0x88, (byte) 0x84, 0x00, 0x33},
            {0, 0, 0, 1, 0x41, (byte) 0x9A, 0x02, 0x04},
            {0, 0, 0, 1, 0x41, (byte) 0x9A, 0x04, 0x08}};

    private static volatile LinkBox sCurrent;

    private final Context mContext;
    private final boolean mPermission;
    private UsbDevice mDevice;
    private volatile boolean mPlugged;

    private final Object mLock = new Object();
    private final ArrayDeque<byte[]> mToHost = new ArrayDeque<>();
    private int mToHostPos;
    private final ByteArrayOutputStream mFromHost = new ByteArrayOutputStream();

    private final List<Frame> mReceived = new ArrayList<>();
    private final List<int[]> mControlRequests = new ArrayList<>();
    private final List<String> mAccessoryStrings = new ArrayList<>(Arrays.asList(new String[6]));
    private final List<Integer> mHostWrites = new ArrayList<>();
    private final List<Integer> mHostReads = new ArrayList<>();

    private CarLinkConnectStateChange mConnectState = CarLinkConnectStateChange.newBuilder().setType(1).setState(0).build();
    private CarLinkBTStateChange mBTState = CarLinkBTStateChange.newBuilder()
            .setDevicename("LinkBox-5A7C").setMacaddress("00:1A:7D:DA:5A:7C").setState(0).build();
    private CarLinkWIFIStateChange mWIFIState = CarLinkWIFIStateChange.getDefaultInstance();
    private final List<String> mScanResults = Arrays.asList(
            "a0:21:b7:00:00:01\t2437\t-71\t[WPA2-PSK-CCMP][ESS]\tCafe",
            "a0:21:b7:00:00:02\t5180\t-48\t[WPA2-PSK-CCMP][ESS]\tHome",
            "a0:21:b7:00:00:03\t2412\t-40\t[ESS]\t",
            "a0:21:b7:00:00:04\t2462\t-60\t[WPA2-PSK-CCMP][ESS]\tOffice");

    /** One frame as the box got it from the app. */
    public static final class Frame {
        public final int type;
        public final byte[] payload;

        Frame(int type, byte[] payload) {
            this.type = type;
            this.payload = payload;
        }
    }

    private LinkBox(Context context, boolean permission) {
        mContext = context;
        mPermission = permission;
    }

    static LinkBox current() {
        return sCurrent;
    }

    /**
     * Plugs a box in: a 0x18d1:0xD002 device appears, with the app's permission or without it
     * (the user then refuses it), and USB_DEVICE_ATTACHED is sent.
     */
    public static LinkBox plugIn(Context context, boolean permissionGranted) {
        LinkBox box = new LinkBox(context, permissionGranted);
        sCurrent = box;
        box.mPlugged = true;
        box.attach(box.device("/dev/bus/usb/001/002", PRODUCT_ID, false));
        return box;
    }

    public void unplug() {
        if (!mPlugged) {
            return;
        }
        synchronized (mLock) {
            mPlugged = false;
            mLock.notifyAll();
        }
        UsbDevice device = mDevice;
        shadowOf(usbManager()).removeUsbDevice(device);
        mDevice = null;
        Intent intent = new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED);
        intent.putExtra(UsbManager.EXTRA_DEVICE, device);
        mContext.sendBroadcast(intent);
    }

    public boolean isPlugged() {
        return mPlugged;
    }

    /** The device on the bus now: 0xD002 before the switch, 0x3D00 after it, null unplugged. */
    public UsbDevice usbDevice() {
        return mDevice;
    }

    private UsbManager usbManager() {
        return (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
    }

    private void attach(UsbDevice device) {
        mDevice = device;
        shadowOf(usbManager()).addOrUpdateUsbDevice(device, mPermission);
        Intent intent = new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        intent.putExtra(UsbManager.EXTRA_DEVICE, device);
        mContext.sendBroadcast(intent);
    }

    private UsbDevice device(String name, int productId, boolean accessory) {
        UsbInterface usbInterface = new UsbInterface(0, 0, "LinkBox", UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
        usbInterface.setEndpoints(accessory
                ? new UsbEndpoint[] {
                        new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0),
                        new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0)}
                : new UsbEndpoint[0]);
        UsbConfiguration configuration = new UsbConfiguration(1, "LinkBox", 0, 250);
        configuration.setInterfaces(new UsbInterface[] {usbInterface});
        return new UsbDevice.Builder(name, VENDOR_ID, productId, 0, 0, 0, "LinkBox", "LinkBox", "1.0",
                new UsbConfiguration[] {configuration}, "0123456789", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "0123456789";
                    }
                });
    }

    // ---- USB side, driven by ShadowLinkBoxConnection ----

    /**
     * Android Open Accessory: request 52 gives string number index, request 53 starts accessory
     * mode, and the box comes back as the accessory.
     */
    int control(int requestType, int request, int index, byte[] buffer, int length) {
        if (!mPlugged) {
            return -1;
        }
        synchronized (mLock) {
            mControlRequests.add(new int[] {request, index});
            // Request 51 is only recorded and returns length, leaving the buffer as it was,
            // whereas a real Open Accessory device answers it by writing its protocol version into
            // the buffer.
            if (request == 52 && index >= 0 && index < 6) {
                mAccessoryStrings.set(index, new String(buffer, 0, length));
            }
        }
        if (request == 53 && mDevice.getProductId() == PRODUCT_ID) {
            shadowOf(usbManager()).removeUsbDevice(mDevice);
            attach(device("/dev/bus/usb/001/003", ACCESSORY_PRODUCT_ID, true));
        }
        return length;
    }

    /** Bytes the app writes to the OUT endpoint. */
    int fromHost(byte[] buffer, int offset, int length) {
        List<Frame> frames = new ArrayList<>();
        synchronized (mLock) {
            if (!mPlugged) {
                return -1;
            }
            mHostWrites.add(length);
            mFromHost.write(buffer, offset, length);
            byte[] pending = mFromHost.toByteArray();
            int pos = 0;
            while (pending.length - pos >= 8) {
                ByteBuffer head = ByteBuffer.wrap(pending, pos, 8);
                int type = head.getInt();
                int len = Math.max(head.getInt(), 0);
                if (pending.length - pos - 8 < len) {
                    break;
                }
                frames.add(new Frame(type, Arrays.copyOfRange(pending, pos + 8, pos + 8 + len)));
                pos += 8 + len;
            }
            mFromHost.reset();
            mFromHost.write(pending, pos, pending.length - pos);
            mReceived.addAll(frames);
            mLock.notifyAll();
        }
        for (Frame frame : frames) {
            answer(frame);
        }
        return length;
    }

    /** Fills buffer from what the box has sent, waiting for it; -1 once unplugged or closed. */
    int toHost(ShadowLinkBoxConnection connection, byte[] buffer, int offset, int length, int timeout) {
        synchronized (mLock) {
            long end = timeout > 0 ? System.currentTimeMillis() + timeout : Long.MAX_VALUE;
            while (mToHost.isEmpty() && mPlugged && !connection.isClosed()) {
                long wait = end - System.currentTimeMillis();
                if (wait <= 0) {
                    return -1;
                }
                try {
                    mLock.wait(Math.min(wait, 1000));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return -1;
                }
            }
            if (!mPlugged || connection.isClosed()) {
                return -1;
            }
            mHostReads.add(length);
            int count = 0;
            while (count < length && !mToHost.isEmpty()) {
                byte[] chunk = mToHost.peek();
                int n = Math.min(length - count, chunk.length - mToHostPos);
                System.arraycopy(chunk, mToHostPos, buffer, offset + count, n);
                count += n;
                mToHostPos += n;
                if (mToHostPos == chunk.length) {
                    mToHost.poll();
                    mToHostPos = 0;
                }
            }
            return count;
        }
    }

    void wake() {
        synchronized (mLock) {
            mLock.notifyAll();
        }
    }

    // ---- protocol side ----

    private void answer(Frame frame) {
        try {
            switch (frame.type) {
                case CarLinkMsgType.MSG_AUTHENREQUEST:
                    send(CarLinkMsgType.MSG_AUTHERESPONSE, CarLinkAuthenResponse.getDefaultInstance());
                    break;
                case CarLinkMsgType.MSG_VIDEO_INIT: {
                    CarLinkVideoInit init = CarLinkVideoInit.parseFrom(frame.payload);
                    send(CarLinkMsgType.MSG_VIDEO_INIT_RESPONSE, CarLinkVideoInitResponse.newBuilder()
                            .setWidth(init.getWidth()).setHeight(init.getHeight()).setMaxfps(init.getMaxfps()).build());
                    break;
                }
                case CarLinkMsgType.MSG_VIDEO_START:
                    send(CarLinkMsgType.MSG_VIDEO_DATAS, SPS_PPS);
                    for (byte[] picture : PICTURES) {
                        send(CarLinkMsgType.MSG_VIDEO_DATAS, picture);
                    }
                    break;
                case CarLinkMsgType.MSG_REQUEST_CONNECT: {
                    int type = CarLinkRequestConnect.parseFrom(frame.payload).getType();
                    send(CarLinkMsgType.MSG_CONNECT_STATECHANGE, connectState(type, 1));
                    send(CarLinkMsgType.MSG_CONNECT_STATECHANGE, connectState(type, 2));
                    break;
                }
                case CarLinkMsgType.MSG_REQEUST_STATE: {
                    int type = CarLinkRequestState.parseFrom(frame.payload).getType();
                    if (type == CarLinkMsgType.REQEUST_STATE_TYPE_LINK) {
                        send(CarLinkMsgType.MSG_CONNECT_STATECHANGE, mConnectState);
                    } else if (type == CarLinkMsgType.REQEUST_STATE_TYPE_BT) {
                        send(CarLinkMsgType.MSG_BT_STATE_CHANGE, mBTState);
                    } else if (type == CarLinkMsgType.REQEUST_STATE_TYPE_WIFI) {
                        send(CarLinkMsgType.MSG_WIFI_STATE_CHANGE, mWIFIState);
                    }
                    break;
                }
                case CarLinkMsgType.MSG_CONNECT_TO_WLAN: {
                    CarLinkConnectToWLAN wlan = CarLinkConnectToWLAN.parseFrom(frame.payload);
                    send(CarLinkMsgType.MSG_WIFI_STATE_CHANGE, CarLinkWIFIStateChange.newBuilder()
                            .setSsid(wlan.getSsid()).setBssid(wlan.getBssid()).setPwd(wlan.getPwd()).setState(3).build());
                    break;
                }
                case CarLinkMsgType.MSG_REQUEST_WIFI_SCAN_RESULTS:
                    send(CarLinkMsgType.MSG_WIFI_SCAN_RESULTS, CarLinkWIFIScanResults.newBuilder()
                            .setCnt(mScanResults.size()).addAllNetworkinfo(mScanResults).build());
                    break;
                default:
                    break;
            }
        } catch (com.google.protobuf.InvalidProtocolBufferException e) {
            throw new IllegalStateException("the app sent a malformed frame " + frame.type, e);
        }
    }

    private CarLinkConnectStateChange connectState(int type, int state) {
        return CarLinkConnectStateChange.newBuilder().setType(type).setState(state).build();
    }

    /** Sends one of the box's own frames. State reports become the box's state. */
    public void send(int type, MessageLite message) {
        if (message instanceof CarLinkConnectStateChange) {
            mConnectState = (CarLinkConnectStateChange) message;
        } else if (message instanceof CarLinkBTStateChange) {
            mBTState = (CarLinkBTStateChange) message;
        } else if (message instanceof CarLinkWIFIStateChange) {
            mWIFIState = (CarLinkWIFIStateChange) message;
        }
        send(type, message.toByteArray());
    }

    public void send(int type, byte[] payload) {
        sendRaw(ByteBuffer.allocate(8 + payload.length).putInt(type).putInt(payload.length).put(payload).array());
    }

    /** Sends bytes as they are, a header that lies about its length included. */
    public void sendRaw(byte[] bytes) {
        synchronized (mLock) {
            mToHost.add(bytes);
            mLock.notifyAll();
        }
    }

    /** True once the app has read every byte the box sent. */
    public boolean allRead() {
        synchronized (mLock) {
            return mToHost.isEmpty();
        }
    }

    // ---- what the box got ----

    public List<Frame> received(int type) {
        List<Frame> frames = new ArrayList<>();
        synchronized (mLock) {
            for (Frame frame : mReceived) {
                if (frame.type == type) {
                    frames.add(frame);
                }
            }
        }
        return frames;
    }

    public int count(int type) {
        return received(type).size();
    }

    /** How many frames of each type the box received, by type. */
    public SortedMap<Integer, Integer> receivedTypes() {
        SortedMap<Integer, Integer> counts = new TreeMap<>();
        synchronized (mLock) {
            for (Frame frame : mReceived) {
                counts.merge(frame.type, 1, Integer::sum);
            }
        }
        return counts;
    }

    /** Each control request as {request, index}. */
    public List<int[]> controlRequests() {
        synchronized (mLock) {
            return new ArrayList<>(mControlRequests);
        }
    }

    public List<String> accessoryStrings() {
        synchronized (mLock) {
            return new ArrayList<>(mAccessoryStrings);
        }
    }

    /** The length of each OUT transfer. */
    public List<Integer> hostWrites() {
        synchronized (mLock) {
            return new ArrayList<>(mHostWrites);
        }
    }

    /** The length asked for by each IN transfer that got bytes. */
    public List<Integer> hostReads() {
        synchronized (mLock) {
            return new ArrayList<>(mHostReads);
        }
    }
}
