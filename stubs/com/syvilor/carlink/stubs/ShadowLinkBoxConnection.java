/*
 * Stand-in for the USB wire to the link box: a Robolectric shadow of UsbDeviceConnection (given
 * in robolectric.properties) that hands control requests and bulk transfers to LinkBox. An IN
 * transfer waits until the box has bytes and gives -1 once the box is unplugged or the connection
 * is closed.
 */
package com.syvilor.carlink.stubs;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(UsbDeviceConnection.class)
public class ShadowLinkBoxConnection {
    private volatile boolean mClosed;

    boolean isClosed() {
        return mClosed;
    }

    @Implementation
    protected boolean claimInterface(UsbInterface intf, boolean force) {
        return !mClosed;
    }

    @Implementation
    protected boolean releaseInterface(UsbInterface intf) {
        return !mClosed;
    }

    @Implementation
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length,
            int timeout) {
        LinkBox box = LinkBox.current();
        return box == null || mClosed ? -1 : box.control(requestType, request, index, buffer, length);
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        LinkBox box = LinkBox.current();
        if (box == null || mClosed) {
            return -1;
        }
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            return box.fromHost(buffer, offset, length);
        }
        return box.toHost(this, buffer, offset, length, timeout);
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }

    @Implementation
    protected void close() {
        mClosed = true;
        LinkBox box = LinkBox.current();
        if (box != null) {
            box.wake();
        }
    }
}
