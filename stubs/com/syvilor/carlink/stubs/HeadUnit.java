/*
 * Stand-in for the head unit's Android system, the app's host, which Robolectric plays only in
 * part: Robolectric records startService and bindService but runs no service. This creates
 * LinkService as the system would when MainActivity starts and binds it, launches MainActivity
 * on a head unit that has an H.264 decoder (StandInVideoDecoder), runs the main looper while the
 * app's threads work, and ends the app as a process end would.
 */
package com.syvilor.carlink.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.calrorel.carlink.SteelingWheelControl;
import com.syvilor.carlink.CarLinkBroadcast;
import com.syvilor.carlink.LinkService;
import com.syvilor.carlink.MainActivity;
import com.syvilor.carlink.ui.fragments.FragmentMain;
import com.syvilor.carlink.ui.fragments.FragmentSettings;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

public class HeadUnit implements Closeable {
    public final Application app;
    private final ServiceController<LinkService> mService;
    private final LinkService.LocalBinder mBinder;
    private ActivityController<MainActivity> mActivity;
    private boolean mServiceStopped;

    private HeadUnit() {
        freshProcess();
        app = RuntimeEnvironment.getApplication();
        StandInVideoDecoder.install();
        mService = Robolectric.buildService(LinkService.class).create();
        mBinder = (LinkService.LocalBinder) mService.get().onBind(new Intent(app, LinkService.class));
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LinkService.class), mBinder);
    }

    /** Launches MainActivity with LinkService ready to be bound, as the launcher would. */
    public static HeadUnit start() {
        HeadUnit unit = new HeadUnit();
        unit.mActivity = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return unit;
    }

    public MainActivity activity() {
        return mActivity.get();
    }

    public LinkService service() {
        return mService.get();
    }

    public LinkService.LocalBinder binder() {
        return mBinder;
    }

    /** The system stops LinkService, as it may at any time. */
    public void stopService() {
        mService.destroy();
        mServiceStopped = true;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds; false if it does not within timeoutMs. */
    public static boolean runUntil(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    /** A copy made without an iterator: the app's threads add to the list while it is read. */
    private List<Intent> broadcasts() {
        return new ArrayList<>(shadowOf(app).getBroadcastIntents());
    }

    /** How many times the app has sent this broadcast. */
    public int sent(String action) {
        int count = 0;
        for (Intent intent : broadcasts()) {
            if (action.equals(intent.getAction())) {
                count++;
            }
        }
        return count;
    }

    /** The last time the app sent this broadcast, or null. */
    public Intent lastSent(String action) {
        Intent last = null;
        for (Intent intent : broadcasts()) {
            if (action.equals(intent.getAction())) {
                last = intent;
            }
        }
        return last;
    }

    /** Unplugs the box, lets the session end, then ends the activity and the service. */
    @Override
    public void close() {
        LinkBox box = LinkBox.current();
        if (box != null && box.isPlugged()) {
            box.unplug();
        }
        if (sent(CarLinkBroadcast.ACTION_CARLINK_STARTCOMMNICATION) > 0) {
            runUntil(() -> sent(CarLinkBroadcast.ACTION_CARLINK_STOPCOMMNICATION) > 0, 3000);
        }
        idle();
        mActivity.pause().stop().destroy();
        if (!mServiceStopped) {
            mService.destroy();
        }
        idle();
    }

    /**
     * Robolectric keeps the app's classes loaded from one test to the next; a new process would
     * start with their static fields at these initial values.
     */
    private static void freshProcess() {
        ReflectionHelpers.setStaticField(FragmentMain.class, "mMainHander", null);
        ReflectionHelpers.setStaticField(FragmentMain.class, "mServiceBinder", null);
        ReflectionHelpers.setStaticField(FragmentMain.class, "mDeviceIsConnected", false);
        ReflectionHelpers.setStaticField(FragmentMain.class, "mSettingConnectType", 1);
        ReflectionHelpers.setStaticField(FragmentMain.class, "mConnectType", 0);
        ReflectionHelpers.setStaticField(FragmentMain.class, "mConnectState", 0);
        ReflectionHelpers.setStaticField(FragmentSettings.class, "mMainHander", null);
        ReflectionHelpers.setStaticField(FragmentSettings.class, "mServiceBinder", null);
        ReflectionHelpers.setStaticField(SteelingWheelControl.class, "steelingWheelControl", null);
        ReflectionHelpers.setStaticField(LinkBox.class, "sCurrent", null);
    }
}
