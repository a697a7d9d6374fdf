/*
 * Stand-in for the system's USB permission dialog, which Robolectric's UsbManager lacks: a shadow
 * of UsbManager (given in robolectric.properties) whose requestPermission answers as a user who
 * refuses, by sending the app's PendingIntent with EXTRA_PERMISSION_GRANTED false.
 */
package com.syvilor.carlink.stubs;

import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowUsbManager;

@Implements(UsbManager.class)
public class ShadowPermissionDialog extends ShadowUsbManager {
    @Implementation
    protected void requestPermission(UsbDevice device, PendingIntent pi) {
        Intent answer = new Intent();
        answer.putExtra(UsbManager.EXTRA_DEVICE, device);
        answer.putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
        try {
            pi.send(RuntimeEnvironment.getApplication(), 0, answer);
        } catch (PendingIntent.CanceledException e) {
            throw new IllegalStateException(e);
        }
    }

    @Resetter
    public static void reset() {
        ShadowUsbManager.reset();
    }
}
