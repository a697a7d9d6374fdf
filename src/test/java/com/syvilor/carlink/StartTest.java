/*
 * Checks app start: MainActivity starts LinkService and gives it the real display size, and the
 * main screen shows its default texts. The microphone permission is requested only when it is not
 * yet granted. The second HeadUnit in the same test sees the grant made in the first one.
 */
package com.syvilor.carlink;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.util.DisplayMetrics;
import android.widget.TextView;

import com.syvilor.carlink.stubs.HeadUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startBindsTheServiceWithTheDisplaySizeShowsTheMainScreenAndAsksForTheMicrophoneUnlessGranted() {
        try (HeadUnit unit = HeadUnit.start()) {
            MainActivity activity = unit.activity();
            Intent started = shadowOf(unit.app).getNextStartedService();
            // getNextStartedService takes the first service intent the app started.
            assertEquals(LinkService.class.getName(), started.getComponent().getClassName());

            DisplayMetrics metrics = new DisplayMetrics();
            // Real metrics are the full display size, system bars included, which is what the
            // binder must have been given.
            activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
            assertEquals(metrics.widthPixels, unit.binder().getDisplayWidth());
            assertEquals(metrics.heightPixels, unit.binder().getDisplayHeight());

            assertEquals("Wireless CarPlay", ((TextView) activity.findViewById(R.id.txtConnectType)).getText().toString());
            assertEquals(activity.getString(R.string.device_is_not_connected),
                    ((TextView) activity.findViewById(R.id.btnDeviceConnect)).getText().toString());
            assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO},
                    shadowOf(activity).getLastRequestedPermission().requestedPermissions);
            // The grant is made on the application, so it still holds for the next HeadUnit, which
            // therefore makes no request.
            shadowOf(unit.app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        }
        try (HeadUnit unit = HeadUnit.start()) {
            assertNull(shadowOf(unit.activity()).getLastRequestedPermission());
        }
    }
}
