/*
 * Wires the app together from onCreate: the main fragment goes into the container first, a
 * receiver for the app's own CarLink broadcasts is registered, and LinkService is started and
 * bound. Once it is bound, the binder and the main-thread Handler go into static fields of the
 * fragment classes, and fragments then ask for screens by posting message codes to that Handler.
 * Screens change through showScreen and leaveVideo, which both skip their work once the fragment
 * state is saved.
 */
package com.syvilor.carlink;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.calrorel.carlink.SteelingWheelControl;
import com.calrorel.carlink.decode.event.ToShowVideoLayoutEvent;
import com.syvilor.carlink.ui.fragments.FragmentCarLogoSetting;
import com.syvilor.carlink.ui.fragments.FragmentControlLearn;
import com.syvilor.carlink.ui.fragments.FragmentMain;
import com.syvilor.carlink.ui.fragments.FragmentSettings;
import com.syvilor.carlink.ui.fragments.FragmentVideoAutoFixTexture;
import com.syvilor.carlink.ui.fragments.FragmentWIFISetting;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The app's start: shows FragmentMain, asks for the microphone, starts and binds LinkService, and
 * hands the fragments its
 * Handler and the service's binder. The box's video takes the screen when it arrives and gives it
 * back on "back to car" or when the box goes away. Hardware keys other than back are the steering
 * wheel's, for SteelingWheelControl.
 */
public class MainActivity extends FragmentActivity {
    /**
     * The tags double as back stack names; leaveVideo pops by VIDEO.
     */
    private static final String TAG = "MainActivity";
    private static final String VIDEO = "video";
    private static final String WIFI = "wifi";
    private static final String SETTINGS = "settings";
    private static final String LEARN = "learn";
    private static final String CAR_LOGO = "carLogo";
    /**
     * Request code sent with the microphone request.
     */
    private static final int REQUEST_RECORD_AUDIO = 1;

    private LinkService.LocalBinder mServiceBinder;
    private FragmentMain mFragmentMain;

    /**
     * Runs on the main thread, so the fragment transactions in showScreen happen there; message
     * codes other than those listed are ignored.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 7: // the box knows no Wi-Fi network
                case 8: // the Wi-Fi tip was tapped
                    showScreen(FragmentWIFISetting.newInstance(), WIFI);
                    break;
                case 17: // settings: steering wheel key learning
                    showScreen(new FragmentControlLearn(), LEARN);
                    break;
                case 18: // settings: car logo
                    showScreen(new FragmentCarLogoSetting(), CAR_LOGO);
                    break;
                default:
                    break;
            }
        }
    };

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast holds only for a binder from the same process.
            mServiceBinder = (LinkService.LocalBinder) service;
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
            // Passes the full display size, system bars included, and its aspect ratio; a 1920 by
            // 720 display gives 2.6667.
            mServiceBinder.initService(metrics.widthPixels, metrics.heightPixels,
                    (float) metrics.widthPixels / metrics.heightPixels);
            // Fragments made before this point see null fields, which FragmentVideoAutoFixTexture
            // and FragmentWIFISetting check for.
            FragmentMain.setBindDatas(mHandler, mServiceBinder);
            FragmentSettings.setBindDatas(mHandler, mServiceBinder);
            FragmentVideoAutoFixTexture.setBindDatas(mHandler, mServiceBinder);
            FragmentWIFISetting.setBindDatas(mHandler, mServiceBinder);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mServiceBinder = null;
        }
    };

    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // mFragmentMain is set in onCreate before the receiver is registered, so it is
            // non-null here.
            if (action.equals(CarLinkBroadcast.ACTION_DEVICE_CONNECTED)) {
                mFragmentMain.setDeviceConnected(true);
            } else if (action.equals(CarLinkBroadcast.ACTION_DEVICE_DISCONNECTED)
                    || action.equals(CarLinkBroadcast.ACTION_DEVICE_CONNECTFAILED)) {
                // A lost or failed connection also takes the video down, the same as back to car.
                mFragmentMain.setDeviceConnected(false);
                leaveVideo();
            } else if (action.equals(CarLinkBroadcast.ACTION_CARLINK_BACKTOCAR)) {
                leaveVideo();
            } else if (action.equals(CarLinkBroadcast.ACTION_CARLINK_CONNECT_STATE_CHANGGE)) {
                // Either extra reads as 0 when the intent lacks it.
                mFragmentMain.updateConnectState(intent.getIntExtra("connecttype", 0),
                        intent.getIntExtra("connectstate", 0));
            } else if (action.equals(CarLinkBroadcast.ACTION_CARLINK_BT_STATE_CHANGGE)) {
                mFragmentMain.updateBTState();
            } else if (action.equals(CarLinkBroadcast.ACTION_CARLINK_WIFI_STATE_CHANGGE)) {
                mFragmentMain.updateWIFIState();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mFragmentMain = FragmentMain.newInstance();
        // Added without a back stack entry, so it stays at the bottom beneath any screen that
        // showScreen adds.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, mFragmentMain).commit();
        findViewById(R.id.top_menu_settings).setOnClickListener(v -> showScreen(FragmentSettings.newInstance(), SETTINGS));

        IntentFilter filter = new IntentFilter();
        filter.addAction(CarLinkBroadcast.ACTION_DEVICE_CONNECTED);
        filter.addAction(CarLinkBroadcast.ACTION_DEVICE_DISCONNECTED);
        filter.addAction(CarLinkBroadcast.ACTION_DEVICE_CONNECTFAILED);
        filter.addAction(CarLinkBroadcast.ACTION_CARLINK_BACKTOCAR);
        filter.addAction(CarLinkBroadcast.ACTION_CARLINK_CONNECT_STATE_CHANGGE);
        filter.addAction(CarLinkBroadcast.ACTION_CARLINK_BT_STATE_CHANGGE);
        filter.addAction(CarLinkBroadcast.ACTION_CARLINK_WIFI_STATE_CHANGGE);
        // Not exported, so other apps cannot deliver these actions to it.
        ContextCompat.registerReceiver(this, mBroadcastReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

        // Asked for only when not yet granted; no result is awaited, and the service starts either
        // way.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_RECORD_AUDIO);
        }

        Intent intent = new Intent(this, LinkService.class);
        // Started as well as bound, so unbinding in onDestroy does not by itself end the service.
        startService(intent);
        bindService(intent, mServiceConnection, BIND_AUTO_CREATE);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back keeps its default handling, which returns from a screen that showScreen put on the
        // back stack.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return super.onKeyDown(keyCode, event);
        }
        // Every other key goes to the steering wheel control, and its return value decides whether
        // the key counts as handled.
        return SteelingWheelControl.getInstance(this).keyDown(keyCode, event);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Subscribed only while started, so video events posted while the activity is stopped are
        // not received here.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * Posted for every video frame the decoder queues; the video screen is shown once.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onShowVideoLayout(ToShowVideoLayoutEvent event) {
        // A new fragment is built for each event, but showScreen discards it when the video screen
        // is already there.
        showScreen(FragmentVideoAutoFixTexture.newInstance(), VIDEO);
    }

    /**
     * Puts a screen over the current one, unless it is shown already; the back key returns.
     * Nothing changes while the activity's state is saved.
     */
    private void showScreen(Fragment fragment, String tag) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Committing after the state is saved would throw; the tag check keeps the many video
        // events from stacking copies.
        if (!fragmentManager.isStateSaved() && null == fragmentManager.findFragmentByTag(tag)) {
            fragmentManager.beginTransaction()
                    .replace(R.id.container, fragment, tag)
                    .addToBackStack(tag)
                    .commit();
            // Runs the commit at once so the tag is findable for the next event; a second event
            // arriving before a queued commit ran would otherwise add another copy.
            fragmentManager.executePendingTransactions();
        }
    }

    /**
     * Goes back to the screen that the video covered.
     */
    private void leaveVideo() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (!fragmentManager.isStateSaved()) {
            // Pops the video entry and every entry above it; when no entry is named VIDEO, nothing
            // is popped.
            fragmentManager.popBackStack(VIDEO, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration and binding in onCreate.
        unregisterReceiver(mBroadcastReceiver);
        unbindService(mServiceConnection);
        super.onDestroy();
    }
}
