/*
 * Stand-in for Android's delivery of ordered broadcasts: a shadow of ContextImpl (given in
 * robolectric.properties). Robolectric keeps one pending result per receiver and sets it before
 * the receiver runs, so two ordered broadcasts in flight for one receiver (the app sends them
 * from its reader thread) end in "Broadcast already finished". Here each ordered broadcast is
 * handed to its receivers, highest priority first, in one task of the main looper.
 */
package com.syvilor.carlink.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowContextImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

@Implements(className = ShadowContextImpl.CLASS_NAME)
public class ShadowOrderedBroadcasts extends ShadowContextImpl {
    @Implementation
    @Override
    protected void sendOrderedBroadcast(Intent intent, String receiverPermission) {
        Application app = RuntimeEnvironment.getApplication();
        new Handler(Looper.getMainLooper()).post(() -> {
            List<ShadowApplication.Wrapper> receivers = new ArrayList<>();
            for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
                if (wrapper.intentFilter.matchAction(intent.getAction())
                        && Objects.equals(wrapper.broadcastPermission, receiverPermission)) {
                    receivers.add(wrapper);
                }
            }
            receivers.sort((a, b) -> Integer.compare(b.intentFilter.getPriority(), a.intentFilter.getPriority()));
            for (ShadowApplication.Wrapper wrapper : receivers) {
                wrapper.broadcastReceiver.setPendingResult(null);
                wrapper.broadcastReceiver.onReceive(wrapper.context, intent);
            }
        });
        // Recorded once its delivery is queued, so a caller that sees it sent and idles the
        // main looper has it delivered.
        synchronized (ShadowOrderedBroadcasts.class) {
            shadowOf(app).getBroadcastIntents().add(intent);
        }
    }
}
