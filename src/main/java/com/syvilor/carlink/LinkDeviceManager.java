/*
 * Keeps a single USB link to a phone through Android's USB host API. The constructor registers a
 * receiver for attach, detach and two permission actions, then tries to open an already attached
 * device. A device at vendor 0x18d1, product 0xD002 is sent a series of control requests once
 * permission is granted. A device at 0x18d1, product 0x3D00 is opened, its interface 0 claimed and
 * its bulk IN and OUT endpoints stored. recvDatas and writeDatas move data over those endpoints in
 * chunks of at most 16 KiB, any failed transfer closes the link through releaseAOA, and connection
 * changes are passed to CarLinkBroadcast.
 */
package com.syvilor.carlink;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.util.Log;

import com.calrorel.carlink.decode.utils.CallCount;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class LinkDeviceManager {

    private static final String TAG = "LinkUSBManager";
    // 映射设备和码流接口权限
    private static final String ACTION_USB_DEVICE_PERMISSION = "com.syvilor.carlink.action_usb_device_permission";
    private static final String ACTION_USB_ACCESSORY_DEVICE_PERMISSION = "com.syvilor.carlink.action_usb_accessory_device_permission";

    private Context mContext;
    private UsbManager mUSBManager;
    /**
     * Non-null only while an accessory is open; openLinkAccessoryDevice refuses to open another
     * while it is set, and releaseAOA clears it.
     */
    private UsbDeviceConnection mUsbDeviceConnection;
    private UsbInterface mUsbInterface;
    /**
     * Bulk endpoints found on interface 0; the transfer loops stop after their current chunk once
     * releaseAOA sets these to null.
     */
    private UsbEndpoint mUsbEndpointOut;
    private UsbEndpoint mUsbEndpointIn;

    /**
     * Kept so that a detach event can be matched by device name against the open accessory.
     */
    private UsbDevice mUSBAccessoryDevice;
    /**
     * Upper bound for one bulkTransfer; longer requests are split, e.g. 40000 bytes go as 16384,
     * 16384 and 7232 when each chunk completes fully.
     */
    private final int MAX_USB_BUFFER_SIZE = 16*1024;


    /**
     * Every branch holds the manager's lock, so opening, switching and releasing started from
     * broadcasts run one at a time; the USB_STATE action registered in the constructor matches
     * none of the branches.
     */
    private BroadcastReceiver mUSBPermissionReceviver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(ACTION_USB_DEVICE_PERMISSION)) {
                synchronized (LinkDeviceManager.this) {
                    UsbDevice usbdevice = intent
                            .getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    // A denied request only reports failure and is not retried; a grant goes on to
                    // send the control requests.
                    if (intent.getBooleanExtra(
                            UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        switchDeviceToAccessoryMode(usbdevice);
                    }else{
                        CarLinkBroadcast.sendBroadcast(mContext, "com.syvilor.carlink.broadcast.action.devicepermessionfailed");
                    }
                }
            } else if (action.equals(ACTION_USB_ACCESSORY_DEVICE_PERMISSION)) {
                synchronized (LinkDeviceManager.this) {
                    UsbDevice usbdevice = intent
                            .getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (intent.getBooleanExtra(
                            UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        // The extra may be absent, so a null device is skipped.
                        if(usbdevice != null) {
                            openLinkAccessoryDevice(usbdevice);
                        }
                    }else{
                        CarLinkBroadcast.sendBroadcast(mContext, "com.syvilor.carlink.broadcast.action.devicepermessionfailed");
                    }
                }
            } else if (action.equals(UsbManager.ACTION_USB_DEVICE_ATTACHED)) {
                synchronized (LinkDeviceManager.this) {
                    // An attach scans the whole device list rather than reading the intent's
                    // device: an accessory-mode device is opened if present, otherwise a 0xD002
                    // device is switched. Either call may only ask for permission and finish later
                    // in the branches above.
                    UsbDevice device = getLinkUSBAccessoryDevice();
                    if(device != null){
                        openLinkAccessoryDevice(device);
                    }else{
                        switchDeviceToAccessoryMode(getLinkUSBDevice());
                    }
                }
            } else if (action.equals(UsbManager.ACTION_USB_DEVICE_DETACHED)) {
                synchronized (LinkDeviceManager.this) {
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    // Only a detach of the open accessory closes the link; other detached devices
                    // are ignored.
                    if(mUSBAccessoryDevice != null && device.getDeviceName().equals(mUSBAccessoryDevice.getDeviceName())){
                        releaseAOA();
                    }
                }
            }
        }
    };

    public LinkDeviceManager(Context context) {
        mContext = context;
        mUSBManager = (UsbManager) mContext
                .getSystemService(Context.USB_SERVICE);
        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        filter.addAction("android.hardware.usb.action.USB_STATE");
        filter.addAction(ACTION_USB_DEVICE_PERMISSION);
        filter.addAction(ACTION_USB_ACCESSORY_DEVICE_PERMISSION);
        // Registered before the first open attempt so that the permission answer it may trigger is
        // received.
        mContext.registerReceiver(mUSBPermissionReceviver, filter);
        // A null result makes openLinkAccessoryDevice return at once.
        UsbDevice device = getLinkUSBAccessoryDevice();
        openLinkAccessoryDevice(device);
    }

    public void release(){
        // Unregistered before releasing so that no later broadcast reaches this object and reopens
        // the device.
        mContext.unregisterReceiver(mUSBPermissionReceviver);
        releaseAOA();
    }

    public void releaseAOA() {
        synchronized (this) {
            // The disconnected broadcast goes out only when a connection was open; the endpoint
            // and device fields are cleared either way.
            if (mUsbDeviceConnection != null) {
                Log.v(TAG, "release usb connection");
                mUsbDeviceConnection.releaseInterface(mUsbInterface);
                mUsbDeviceConnection.close();
                mUsbDeviceConnection = null;
                CarLinkBroadcast.sendOrderedBroadcast(mContext,"com.syvilor.carlink.broadcast.action.devicedisconnected");
            }
            mUsbEndpointIn = null;
            mUsbEndpointOut = null;
            mUSBAccessoryDevice = null;
        }
    }

    /**
     * Returns true only when permission is already held. Otherwise it asks the user and returns
     * false, and the answer later reaches the receiver as ACTION_USB_DEVICE_PERMISSION. A null
     * device returns false with no request.
     */
    boolean checkUsbDevicePermission(UsbDevice device) {
        if (device != null) {
            if (this.mUSBManager.hasPermission(device)) {
                return true;
            } else {
                Intent intent = new Intent(ACTION_USB_DEVICE_PERMISSION);
                PendingIntent pendingIntent = PendingIntent.getBroadcast(
                        this.mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                this.mUSBManager.requestPermission(device, pendingIntent);
            }
        }
        return false;
    }

    /**
     * Same as checkUsbDevicePermission, but the answer comes back as the accessory action, so the
     * receiver goes on to openLinkAccessoryDevice instead of switching modes.
     */
    boolean checkUsbAccessoryDevicePermission(UsbDevice device) {
        if (device != null) {
            if (this.mUSBManager.hasPermission(device)) {
                return true;
            } else {
                Intent intent = new Intent(ACTION_USB_ACCESSORY_DEVICE_PERMISSION);
                PendingIntent pendingIntent = PendingIntent.getBroadcast(
                        this.mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                this.mUSBManager.requestPermission(device, pendingIntent);
            }
        }
        return false;
    }


    /**
     * Returns the first attached device with vendor 0x18d1 and product 0xD002, or null.
     */
    UsbDevice getLinkUSBDevice() {
        UsbDevice result = null;
        if (null != this.mUSBManager) {
            HashMap<String, UsbDevice> devices = this.mUSBManager.getDeviceList();
            Iterator<Map.Entry<String, UsbDevice>> iterator = devices.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, UsbDevice> entry = iterator.next();
                //调用UsbManager.getDeviceList()就会返回一个USB设备列表。UsbDevice类提供了设备名，制造商标识，设备标识，类，协议，以及其他标识属性
                UsbDevice device = entry.getValue();
                int deviceProductID = device.getProductId();
                int deviceVendorID = device.getVendorId();
                if (deviceProductID == 0xD002 && deviceVendorID == 0x18d1) {//google
                    result = device;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Returns the first attached device with vendor 0x18d1 and product 0x3D00, or null; which
     * match counts as first follows the map's iteration order.
     */
    UsbDevice getLinkUSBAccessoryDevice() {
        UsbDevice result = null;
        if (null != this.mUSBManager) {
            HashMap<String, UsbDevice> devices = this.mUSBManager.getDeviceList();
            Iterator<Map.Entry<String, UsbDevice>> iterator = devices.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, UsbDevice> entry = iterator.next();
                //调用UsbManager.getDeviceList()就会返回一个USB设备列表。UsbDevice类提供了设备名，制造商标识，设备标识，类，协议，以及其他标识属性
                UsbDevice device = entry.getValue();
                int deviceVendorID = device.getVendorId();
                int deviceProductID = device.getProductId();
                if (deviceVendorID == 0x18d1 && deviceProductID == 0x3D00) {//google
                    result = device;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Only interface 0 is used. If several bulk endpoints share a direction, the last one found is
     * kept. "deviceconnected" is sent only when both an IN and an OUT bulk endpoint exist. An open
     * accessory stays open: another device's attach does not open it again.
     */
    void openLinkAccessoryDevice(UsbDevice device){
        if (device == null || mUsbDeviceConnection != null) {
            return;
        }
        // Without permission this returns now, and the receiver calls this method again once
        // access is granted.
        if (checkUsbAccessoryDevicePermission(device) == false) {
            return;
        }
        mUsbDeviceConnection = this.mUSBManager.openDevice(device);
        if (mUsbDeviceConnection != null) {
            // Recorded before the endpoints are checked, so a later detach still releases a
            // connection that lacked an endpoint.
            mUSBAccessoryDevice = device;
            mUsbInterface = device.getInterface(0);
            // The claim result is only logged; the endpoint lookup runs even when the claim fails.
            boolean ret = mUsbDeviceConnection.claimInterface(mUsbInterface, true);
            Log.v(TAG, "usb device connect claiminterface ret:" + ret);
            //枚举所有端点（Enumerate all endpoints）
            int resultCount = mUsbInterface.getEndpointCount();
            for (int i = 0; i < resultCount; i++) {
                UsbEndpoint usbEndpoint = mUsbInterface.getEndpoint(i);

                if (usbEndpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    if (usbEndpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                        mUsbEndpointOut = usbEndpoint;
                    } else if (usbEndpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                        mUsbEndpointIn = usbEndpoint;
                    }
                }
            }
            if(!(mUsbEndpointOut != null && mUsbEndpointIn != null)){
                CarLinkBroadcast.sendOrderedBroadcast(mContext,"com.syvilor.carlink.broadcast.action.deviceconnectfailed");
            } else {
                CarLinkBroadcast.sendOrderedBroadcast(mContext,"com.syvilor.carlink.broadcast.action.deviceconnected");
            }
        } else{
            // openDevice returned null, so nothing is stored and a later attach can try again.
            CarLinkBroadcast.sendOrderedBroadcast(mContext,"com.syvilor.carlink.broadcast.action.deviceconnectfailed");
        }
    }

    /**
     * Opens a short-lived connection only to send the control requests, then closes it and stores
     * nothing. If the device attaches again as 0x18d1/0x3D00, the attach branch hands it to
     * openLinkAccessoryDevice.
     */
    void switchDeviceToAccessoryMode(UsbDevice device){
        if (device == null) {
            return;
        }
        if (checkUsbDevicePermission(device) == false) {
            return;
        }
        UsbDeviceConnection usbDeviceConnection = this.mUSBManager.openDevice(device);
        if(usbDeviceConnection == null){
            return;
        }
        // Strings go out with indexes 0 to 5 as request 52, then request 53 with no data; none of
        // the results are checked.
        initStringControlTransfer(usbDeviceConnection, 0, "Example Vendor, Inc.");
        initStringControlTransfer(usbDeviceConnection, 1, "MSNLINK");
        initStringControlTransfer(usbDeviceConnection, 2, "MSNLINK");
        initStringControlTransfer(usbDeviceConnection, 3, "1.0");
        initStringControlTransfer(usbDeviceConnection, 4, "http://www.vendor.example");
        initStringControlTransfer(usbDeviceConnection, 5, "0123456789");
        usbDeviceConnection.controlTransfer(0x40, 53, 0, 0, new byte[0], 0, 100);
        usbDeviceConnection.close();
    }

    //初始化字符串控制传输（Initialize string control transfer）
    private void initStringControlTransfer(UsbDeviceConnection deviceConnection, int index, String string) {
        // The string's length is passed as the data length, and each call waits at most 100 ms.
        deviceConnection.controlTransfer(0x40, 52, 0, index, string.getBytes(), string.length(), 100);
    }

    /**
     * Reads until bufferLength bytes fill buffer from index 0. Returns -1 with no open link,
     * otherwise the bytes read before completion, failure or release. A failed chunk releases the
     * link and returns what came before it, e.g. 20000 requested, first chunk 16384, second fails,
     * result 16384.
     */
    public int recvDatas(byte[] buffer, int bufferLength, int timeout){

        // A release on another thread clears the fields; the transfers keep what was open here.
        UsbDeviceConnection connection = mUsbDeviceConnection;
        UsbEndpoint endpoint = mUsbEndpointIn;
        if(connection == null || endpoint == null){
            return -1;
        }

        int recvLength = 0;
        int ret;
        do{
            int currLength = bufferLength - recvLength;
            if(currLength > MAX_USB_BUFFER_SIZE){
                currLength = MAX_USB_BUFFER_SIZE;
            }

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                // bulkTransfer with an offset needs API 18
                byte[] tempBuffer = new byte[currLength];
                System.arraycopy(buffer, recvLength, tempBuffer, 0, currLength);
                ret = connection.bulkTransfer(endpoint, tempBuffer, currLength, timeout);
                if (ret > 0) {
                    // Only the ret bytes received are copied back, starting at recvLength.
                    System.arraycopy(tempBuffer, 0, buffer, recvLength, ret);
                }
            }else{
                ret = connection.bulkTransfer(endpoint, buffer, recvLength, currLength, timeout);
            }
            if(ret < 0) {
                Log.e(TAG, "read datas failed");
                this.releaseAOA();
                break;
            }
            // A zero-length read adds nothing, and the loop asks again.
            recvLength += ret;
        }while (recvLength < bufferLength && mUsbEndpointIn != null);

        return recvLength;
    }

    /**
     * Same as the other recvDatas but fills buffer from offset; bufferLength is the count to read,
     * so buffer must hold offset plus bufferLength bytes.
     */
    public int recvDatas(byte[] buffer, int offset, int bufferLength, int timeout){

        UsbDeviceConnection connection = mUsbDeviceConnection;
        UsbEndpoint endpoint = mUsbEndpointIn;
        if(connection == null || endpoint == null){
            return -1;
        }

        int recvLength = 0;
        int ret;
        do{
            int currLength = bufferLength - recvLength;
            if(currLength > MAX_USB_BUFFER_SIZE){
                currLength = MAX_USB_BUFFER_SIZE;
            }

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                // bulkTransfer with an offset needs API 18
                byte[] tempBuffer = new byte[currLength];
                System.arraycopy(buffer, offset + recvLength, tempBuffer, 0, currLength);
                ret = connection.bulkTransfer(endpoint, tempBuffer, currLength, timeout);
                if (ret > 0) {
                    // Only the received bytes are copied back, at offset plus recvLength.
                    System.arraycopy(tempBuffer, 0, buffer, offset + recvLength, ret);
                }
            }else{
                ret = connection.bulkTransfer(endpoint, buffer, offset + recvLength, currLength, timeout);
            }
            if(ret < 0) {
                Log.e(TAG, "read datas failed");
                this.releaseAOA();
                break;
            }
            recvLength += ret;
        }while (recvLength < bufferLength && mUsbEndpointIn != null);

        return recvLength;
    }

    /**
     * Sends bufferLength bytes from index 0 in chunks of up to 16 KiB; returns -1 with no link,
     * otherwise the count the device accepted before completion, failure or release.
     */
    public int writeDatas(byte[] buffer, int bufferLength, int timeout){

        UsbDeviceConnection connection = mUsbDeviceConnection;
        UsbEndpoint endpoint = mUsbEndpointOut;
        if(connection == null || endpoint == null){
            return -1;
        }

        int writeLength = 0;
        int ret;
        do{
            int currLength = bufferLength - writeLength;
            if(currLength > MAX_USB_BUFFER_SIZE){
                currLength = MAX_USB_BUFFER_SIZE;
            }

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                // bulkTransfer with an offset needs API 18
                byte[] tempBuffer = new byte[currLength];
                // At these API levels the chunk must start at index 0, so it is copied out first.
                System.arraycopy(buffer, writeLength, tempBuffer, 0, currLength);
                ret = connection.bulkTransfer(endpoint, tempBuffer, currLength, timeout);
            }else{
                ret = connection.bulkTransfer(endpoint, buffer, writeLength, currLength, timeout);
            }
            if(ret < 0) {
                Log.e(TAG, "write datas failed");
                this.releaseAOA();
                break;
            }
            // A short write leaves the rest of that chunk for the next pass, which starts at the
            // new writeLength.
            writeLength += ret;
        }while (writeLength < bufferLength && mUsbEndpointOut != null);

        return writeLength;
    }


    private CallCount mCountUtil;
    private int byteCount;// 字节总数
    /**
     * Adds size to a running byte count. When the CallCount check with 1000 reports true, the
     * count is logged and restarted at size.
     */
    private void transferSpeedCount(int size) {
        if(mCountUtil == null){
            mCountUtil = new CallCount();
        }
        //移动计数，超过1秒就打印从第一次到这次的平均传输速度
        if (mCountUtil.onTime(1000)) {
            // Counts of 1024 or more are shown in KB with two decimals, e.g. 2560 bytes print as
            // 2.50.
            if (byteCount >= 1024) {
                Log.i(TAG, "--------------- USB传输速度 ：" + String.format("%.2f", byteCount/1024d) + " kb/s ---------------");
            }else {
                Log.i(TAG, "--------------- USB传输速度 ：" + byteCount + " b/s ---------------");
            }
            byteCount = size;// 重置
        }else {
            Log.i(TAG, "----- LinkDeviceManager recvDatas ：" + byteCount + " byte -----");
            byteCount += size;// 持续计数内
        }
    }
}
