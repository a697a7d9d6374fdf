package com.syvilor.carlink;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.syvilor.carlink.ui.fragments.FragmentMain;
import com.syvilor.carlink.ui.fragments.FragmentSettings;

/**
 * The app's start: shows FragmentMain, starts and binds LinkService, and hands the fragments its
 * Handler and the service's binder.
 */
public class MainActivity extends FragmentActivity {
    private static final String TAG = "MainActivity";

    private LinkService.LocalBinder mServiceBinder;
    private FragmentMain mFragmentMain;

    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
        }
    };

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mServiceBinder = (LinkService.LocalBinder) service;
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
            mServiceBinder.initService(metrics.widthPixels, metrics.heightPixels,
                    (float) metrics.widthPixels / metrics.heightPixels);
            FragmentMain.setBindDatas(mHandler, mServiceBinder);
            FragmentSettings.setBindDatas(mHandler, mServiceBinder);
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
            if (action.equals(CarLinkBroadcast.ACTION_DEVICE_CONNECTED)) {
                mFragmentMain.setDeviceConnected(true);
            } else if (action.equals(CarLinkBroadcast.ACTION_DEVICE_DISCONNECTED)
                    || action.equals(CarLinkBroadcast.ACTION_DEVICE_CONNECTFAILED)) {
                mFragmentMain.setDeviceConnected(false);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mFragmentMain = FragmentMain.newInstance();
        getSupportFragmentManager().beginTransaction().replace(R.id.container, mFragmentMain).commit();

        IntentFilter filter = new IntentFilter();
        filter.addAction(CarLinkBroadcast.ACTION_DEVICE_CONNECTED);
        filter.addAction(CarLinkBroadcast.ACTION_DEVICE_DISCONNECTED);
        filter.addAction(CarLinkBroadcast.ACTION_DEVICE_CONNECTFAILED);
        ContextCompat.registerReceiver(this, mBroadcastReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

        Intent intent = new Intent(this, LinkService.class);
        startService(intent);
        bindService(intent, mServiceConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(mBroadcastReceiver);
        unbindService(mServiceConnection);
        super.onDestroy();
    }
}
