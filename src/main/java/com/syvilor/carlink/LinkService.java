/*
 * Runs as a bound Android service that owns one link session. The display size handed in through
 * LocalBinder.initService sets up a video decoder, a device manager and a communication object,
 * whose protocol callback mCarLinkProtocolRecv dispatches incoming messages. The handshake goes
 * from an authentication response to a video-init request sized to the display, then from the init
 * response to a video-start message. After that, video payloads feed the decoder, and sound
 * messages start, feed and stop per-stream PCM players or the microphone recorder. Bluetooth and
 * Wi-Fi state messages are cached for the binder getters and announced by broadcast, while a
 * receiver for app broadcasts starts or stops communication and the one-second heartbeat.
 */
package com.syvilor.carlink;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaFormat;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.protobuf.CodedInputStream;
import com.syvilor.carlink.protobuf.CarLinkAuthenResponseProto;
import com.syvilor.carlink.protobuf.CarLinkBTStateChangeProto;
import com.syvilor.carlink.protobuf.CarLinkConnectStateChangeProto;
import com.syvilor.carlink.protobuf.CarLinkConnectToWLANProto;
import com.syvilor.carlink.protobuf.CarLinkRequestConnectProto;
import com.syvilor.carlink.protobuf.CarLinkSoundInfoProto;
import com.syvilor.carlink.protobuf.CarLinkVideoInitProto;
import com.syvilor.carlink.protobuf.CarLinkVideoInitResponseProto;
import com.syvilor.carlink.protobuf.CarLinkWIFIScanResultsproto;
import com.syvilor.carlink.protobuf.CarLinkWIFIStateChangeProto;
import com.syvilor.carlink.ui.fragments.FragmentVideoAutoFixTexture;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Keeps the connection type and state, the cached Wi-Fi and Bluetooth state and the latest scan
 * list between messages, all read by bound clients through LocalBinder.
 */
public class LinkService extends Service {

    public final static String TAG = "LinkService";
    private NotificationManager mNotificationManager = null;
    /**
     * Used as the id passed to NotificationManager.notify, so posting again with it replaces the
     * earlier notification.
     */
    private static final int NOTIFICATION = R.string.app_name;
    private static final int NOTIFICATION_ID = android.os.Process.myPid();

    private SurfaceHolder mVideoSurfaceHolder;
    private Surface mSurface;
    private VideoDecodeWithSurface mH264Decode;
    private AudioManager mAudioManager;
    /**
     * Four slots, one per playback stream id 1 to 4; a null slot means no player is active for
     * that stream.
     */
    private PCMPlayer[] mStreamPlayers = new PCMPlayer[4];
    private AudioRecorderUtils mAudioRecordUtils;
    private LinkDeviceManager mLinkDeviceManager;
    private CarLinkCommnication mLinkCommnication;
    private Timer mHeartbeatTimer;
    private IFrameDecodeNotify mFrameNotify;
    /**
     * Video size and color format come from the decoder's format-change callback and stay 0 until
     * the first format arrives; sendTouchEvent scales touch points by them.
     */
    private int mVideoWidth = 0;
    private int mVideoHeight = 0;
    private int mVideoColorFormat = 0;
    /**
     * Display size and ratio are set by initService, sent in the video-init request and reused
     * each time the decoder is re-initialized.
     */
    private int mDisplayWidth = 0;
    private int mDisplayHeight = 0;
    private float mDisplayRatio = 0;
    /**
     * Type last requested by startConnect; connect-state messages for any other type are broadcast
     * but do not change mConnectState.
     */
    private int mConnectType = ConnectType_CarPlay;
    private int mConnectState = ConnectState_Unkown;
    /**
     * Last Wi-Fi and Bluetooth state messages; null until one arrives, and until then the binder
     * getters return an empty string or 0.
     */
    private CarLinkWIFIStateChangeProto.CarLinkWIFIStateChange mWIFIState;
    private CarLinkBTStateChangeProto.CarLinkBTStateChange mBTState;
    /**
     * Wall-clock milliseconds of the last scan-results request, used to throttle the requests made
     * when a Wi-Fi state message carries state 4.
     */
    private long mLastRequestWIFIScanResultTicks = 0;
    /**
     * Refilled under the binder monitor on each scan result; readers get a copy from
     * getNetWorkScannerResults.
     */
    private List<WIFIScanResult> mWIFIScanResults = new ArrayList<WIFIScanResult>();

    public static final int ConnectType_Unkown = 0;
    public static final int ConnectType_CarPlay = 1;
    public static final int ConnectType_AirPlay = 2;
    public static final int ConnectType_AndroidMirror = 3;
    public static final int ConnectType_End = 4;
    /**
     * Indexed by the ConnectType_ constants, ConnectType_End included, so it has five entries for
     * four real values plus the end marker.
     */
    public static final String[] ConnectTypeTitile = new String[] {
            "Unkown",
            "Wireless CarPlay",
            "Wireless AirPlay",
            "Android Mirroring",
            "Unkown_End"
    };

    /**
     * Icon per connect type, indexed like ConnectTypeTitile; the Unkown and End entries reuse the
     * CarPlay icon.
     */
    public static final int[] ConnectTypeBtnBackground = new int[] {
            R.mipmap.icon_carplay,
            R.mipmap.icon_carplay,
            R.mipmap.icon_airplay,
            R.mipmap.icon_mirroring,
            R.mipmap.icon_carplay
    };

    public static final int ConnectState_Unkown = 0;
    public static final int ConnectState_Connecting = 1;
    public static final int ConnectState_Connected = 2;
    public static final int ConnectState_Disconnected = 3;

    /**
     * The one binder instance handed to every client; its monitor also guards mFrameNotify and
     * mWIFIScanResults in the decoder and scan callbacks.
     */
    private LocalBinder binder = new LocalBinder();


    /**
     * Client API; its synchronized methods lock this binder object, the same monitor that the
     * decoder callbacks and the scan-result handler take with synchronized (binder).
     */
    public class LocalBinder extends Binder {
        /**
         * Stores the frame listener and, when the decoder already has a video format, reports the
         * current video and frame sizes at once, so a listener attached mid-stream need not wait
         * for the next size change. It reads mH264Decode directly, so initService must have run
         * first.
         */
        public synchronized void setFrameNotify(IFrameDecodeNotify frameNotify) {
            mFrameNotify = frameNotify;
            if (null != mFrameNotify) {
                if (mH264Decode.getVideoFormat() != null) {
                    Rect videoRect = getVideoSize();
                    Rect frameRect = getVideoFrameSize();
                    if (null != mFrameNotify) {
                        mFrameNotify.onFrameSizeChange(videoRect.width(),
                                videoRect.height(),
                                frameRect.width(),
                                frameRect.height());
                    }
                }
            }
        }

        /**
         * Records the display size and ratio, then builds the session objects; only the first call
         * builds them, and later calls just update the stored values used by the next video-init
         * request and decoder re-init.
         */
        public synchronized void initService(int width, int height,float displayRatio) {
            mDisplayWidth = width;
            mDisplayHeight = height;
            mDisplayRatio = displayRatio;
            initServiceLogic();
        }

        public int getDisplayWidth() {
            return mDisplayWidth;
        }

        public int getDisplayHeight() {
            return mDisplayHeight;
        }

        /**
         * Marks the session as connecting and sends a connect request with action 0 for the given
         * type; it becomes connected only when the decoder reports a format or frame, or a
         * connect-state message for this type says so.
         */
        public synchronized void startConnect(int type) {
            FragmentVideoAutoFixTexture.setCarLinkType(type);
            mConnectType = type;
            mConnectState = ConnectState_Connecting;
            CarLinkRequestConnectProto.CarLinkRequestConnect.Builder builder = CarLinkRequestConnectProto.CarLinkRequestConnect.newBuilder();
            builder.setType(mConnectType);
            builder.setAction(0);
            mLinkCommnication.sendMessage(CarLinkMsgType.MSG_REQUEST_CONNECT,builder);
            Log.v(TAG,"carlink start connect:" + type);
        }

        /**
         * Sends the Wi-Fi credentials in one message; nothing here waits for a reply, so any
         * outcome arrives later as a Wi-Fi state message.
         */
        public synchronized void setConnectNetWork(String ssid,String bssid,String psk) {
            CarLinkConnectToWLANProto.CarLinkConnectToWLAN.Builder builder =  CarLinkConnectToWLANProto.CarLinkConnectToWLAN.newBuilder();
            builder.setSsid(ssid);
            builder.setPwd(psk);
            builder.setBssid(bssid);
            mLinkCommnication.sendMessage(CarLinkMsgType.MSG_CONNECT_TO_WLAN,builder);
        }

        /**
         * This returns a copy of the shared list, which is cleared and refilled on each scan result.
         */
        public synchronized List<WIFIScanResult> getNetWorkScannerResults() {
            return  new ArrayList<WIFIScanResult>(mWIFIScanResults);
        }

        /**
         * Passed straight to the communication object, which exists only after initService.
         */
        public void requestState(int state) {
            mLinkCommnication.requestState(state);
        }

        /**
         * The Wi-Fi and Bluetooth getters read the last cached message without taking the binder
         * monitor.
         */
        public String getWIFISSID() {
            if (null != mWIFIState) {
                return mWIFIState.getSsid();
            }
            return "";
        }

        public String getWIFIBSSID() {
            if (null != mWIFIState) {
                return mWIFIState.getBssid();
            }
            return "";
        }

        public String getWIFIPSK() {
            if (null != mWIFIState) {
                return mWIFIState.getPwd();
            }
            return "";
        }

        public int getWIFIState() {
            if (null != mWIFIState) {
                return mWIFIState.getState();
            }
            return 0;
        }

        public String getBTDeviceName() {
            if (null != mBTState) {
                return mBTState.getDevicename();
            }
            return "";
        }

        /**
         * For an address with at least six colon-separated groups, the result is carplay_ followed
         * by the fifth and sixth groups joined with no separator; with fewer groups, or no
         * Bluetooth state yet, it is an empty string.
         */
        public String getAPName() {
            if (null != mBTState) {
                String mac = mBTState.getMacaddress();
                String[] items = mac.split(":");
                if (items.length >= 6) {
                    return "carplay_" + items[4] + items[5];
                }
            }
            return "";
        }

        public String getBTLocalAddress() {
            if (null != mBTState) {
                return mBTState.getMacaddress();
            }
            return "";
        }

        public String getBTRemoteDeviceName() {
            if (null != mBTState) {
                return mBTState.getRemotedevicename();
            }
            return "";
        }


        public int getBTConnectState() {
            if (null != mBTState) {
                return mBTState.getState();
            }
            return 0;
        }


        public int getConnectType() {
            return mConnectType;
        }

        public int getConnectState() {
            return mConnectState;
        }

        /**
         * Takes coordinates normalized to 0..65535 and scales them to the decoded video size, e.g.
         * x = 32767 with a 1280-pixel-wide video gives 32767/65535*1280 ≈ 639.99, truncated to
         * 639. Before any video format arrives the size is 0, so every point maps to 0.
         */
        public void sendTouchEvent(int action,int x,int y) {
            x = (int)(x/65535.0f*mVideoWidth);
            y = (int)(y/65535.0f*mVideoHeight);
            mLinkCommnication.sendTouchEvent(action,x, y);
        }

        public void sendKeyEvent(int code, int state) {
            mLinkCommnication.sendKeyEvent(code,state);
        }

        /**
         * Both size getters return an empty rectangle when no decoder has been created yet.
         */
        public synchronized Rect getVideoSize() {
            if (null != mH264Decode) {
                return mH264Decode.getVideoSize();
            } else {
                return new Rect(0,0,0,0);
            }
        }

        public synchronized Rect getVideoFrameSize() {
            if (null != mH264Decode) {
                return mH264Decode.getVideoFrameSize();
            } else {
                return new Rect(0,0,0,0);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return this.binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    /**
     * Posts the notification and registers the receiver before any client binds;
     * RECEIVER_NOT_EXPORTED limits it to broadcasts from within this app, and priority 1000 puts
     * it early among receivers of ordered broadcasts.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        showNotification();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.syvilor.carlink.broadcast.action.deviceconnected");
        filter.addAction("com.syvilor.carlink.broadcast.action.deviceconnectfailed");
        filter.addAction("com.syvilor.carlink.broadcast.action.devicedisconnected");
        filter.addAction("com.syvilor.carlink.broadcast.action.carlink.videoinited");
        filter.addAction("com.syvilor.carlink.broadcast.action.carlink.connect_state_change");
        filter.addAction("com.syvilor.carlink.broadcast.action.carlink.startcommnication");
        filter.addAction("com.syvilor.carlink.broadcast.action.carlink.stopcommnication");
        filter.addAction("com.syvilor.carlink.broadcast.action.carlink.media_keyevent");
        filter.addAction("com.syvilor.carlink.broadcast.action.carlink.set_param");
        filter.setPriority(1000);
        ContextCompat.registerReceiver(this, mBroadcastReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    void initServiceLogic() {
        // mLinkDeviceManager doubles as the initialized flag, so the decoder, device manager and
        // communication object are built once per service instance.
        if (null == mLinkDeviceManager) {
            // mVideoWidth and mVideoHeight are still 0 here unless a format change has already
            // been seen.
            FragmentVideoAutoFixTexture.setVideoInitSize(mVideoWidth,mVideoHeight,mDisplayRatio);
            createVideoDecode();
            mLinkDeviceManager = new LinkDeviceManager(this);
            mLinkCommnication = new CarLinkCommnication(this,mLinkDeviceManager,mCarLinkProtocolRecv);
            mAudioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
        }
    }

    /**
     * Releases any earlier decoder before building one sized to the display, so the service keeps
     * at most one decoder, then attaches the callbacks that drive state and listeners.
     */
    void createVideoDecode() {
        if (null != mH264Decode) {
            mH264Decode.release();
            mH264Decode = null;
        }
        mH264Decode = new VideoDecodeWithSurface();
        mH264Decode.init(mDisplayWidth,mDisplayHeight);
        mH264Decode.setVideoDecodeNotify(new IVideoDecodeNotify() {
            @Override
            public void videoFormatChange(MediaFormat videoFormat) {
                mVideoWidth = videoFormat.getInteger(MediaFormat.KEY_WIDTH);
                mVideoHeight = videoFormat.getInteger(MediaFormat.KEY_HEIGHT);
                mVideoColorFormat = videoFormat.getInteger(MediaFormat.KEY_COLOR_FORMAT);
                Log.v(TAG," width:" + mVideoWidth + " height:" + mVideoHeight + " colorformat:" + mVideoColorFormat);
                mConnectState = ConnectState_Connected;
                Bundle bundle = new Bundle();
                bundle.putInt("width", mVideoWidth);
                bundle.putInt("height", mVideoHeight);
                bundle.putInt("color-format",mVideoColorFormat);
                CarLinkBroadcast.sendBroadcast(LinkService.this,"com.syvilor.carlink.broadcast.action.video.formatchange",bundle);
            }

            @Override
            public void videoSizeChange(int videoWidth,int videoHeight,int frameWidth,int frameHeight) {
                synchronized (binder) {
                    if (null != mFrameNotify) {
                        Log.i(TAG,"createVideoDecode videoSizeChange");
                        mFrameNotify.onFrameSizeChange(videoWidth,videoHeight,frameWidth,frameHeight);
                    }
                }
            }

            @Override
            public void videoDecodeFrame(byte[] datas, byte[] uDatas, byte[] vDatas) {
                synchronized (binder) {
                    if (null != mFrameNotify) {
                        mFrameNotify.onFrameDecode(datas,uDatas,vDatas);
                    } else {
                        if (ConnectState_Connected != mConnectState) {
                            mConnectState = ConnectState_Connected;
                            Bundle bundle = new Bundle();
                            bundle.putInt("width", mVideoWidth);
                            bundle.putInt("height", mVideoHeight);
                            bundle.putInt("color-format", mVideoColorFormat);
                            CarLinkBroadcast.sendBroadcast(LinkService.this, "com.syvilor.carlink.broadcast.action.video.formatchange", bundle);
                        }
                    }
                }
            }
        });
    }

    // Stream types 1..4 map to slots 0..3 of mStreamPlayers
    PCMPlayer getPCMStreamPlayer(int streamId) {
        if (streamId >= 1 && streamId <= 4) {
            return mStreamPlayers[streamId-1];
        }
        return null;
    }

    /**
     * Stops any current player for the stream, then creates a new one only for ids 1 to 4 with a
     * rate above 2; it returns false when the id is out of range or the rate is 2 or less.
     */
    boolean startPCMStreamPlayer(int streamId,CarLinkSoundInfoProto.CarLinkSoundInfo info) {
        PCMPlayer player = getPCMStreamPlayer(streamId);
        if (null != player) {
            player.stop();
        }
        if (streamId >= 1 && streamId <= 4) {
            if (info.getRate() > 2) {
                mStreamPlayers[streamId-1] = new PCMPlayer(this,mAudioManager,streamId,info.getRate(),info.getFormat(),info.getChannel());
                return true;
            } else {
                return false;
            }
        }
        return false;
    }

    /**
     * Data for a stream with no active player is dropped, e.g. data arriving before its start
     * message or after its stop.
     */
    void playPCMDatas(int streamId,byte[] datas,int offset,int dataLen) {
        PCMPlayer player = getPCMStreamPlayer(streamId);
        if (null != player) {
            player.playDatas(datas,offset,dataLen);
        }
    }

    void stopPCMStreamPlayer(int streamId) {
        PCMPlayer player = getPCMStreamPlayer(streamId);
        if (null != player) {
            // streamId-1 is reached only when getPCMStreamPlayer found a player, so the id is
            // already within 1..4.
            player.stop();
            mStreamPlayers[streamId-1] = null;
        }
    }

    // Stream type 255 is the microphone recording, sent back to the head unit
    public void soundInit(int streamId,CarLinkSoundInfoProto.CarLinkSoundInfo info) {
        if (255 == streamId) {
            if (null == mAudioRecordUtils) {
                mAudioRecordUtils = new AudioRecorderUtils(this, info.getRate(), info.getFormat(),info.getChannel());
                mAudioRecordUtils.setRecordNotify(new IRecordNotify() {
                    @Override
                    public void recordDatas(byte[] datas, int len) {
                        mLinkCommnication.sendMessage(CarLinkMsgType.MSG_MIC_DATAS, datas,len);
                    }
                });
            }
            if (null != mAudioRecordUtils) {
                mAudioRecordUtils.start();
                Log.v(TAG, "start audio record");
            }
        } else {
            startPCMStreamPlayer(streamId,info);
        }
    }

    /**
     * Stopping the microphone keeps the recorder object for the next start, while stopping a
     * playback stream discards its player.
     */
    public void soundStop(int streamId) {
        if (255 == streamId) {
            if (null != mAudioRecordUtils) {
                mAudioRecordUtils.stop();
                Log.v(TAG, "stop audio record");
            }
        } else {
            stopPCMStreamPlayer(streamId);
        }
    }

    public void soundDatas(int streamId,byte[] buffer,int offset,int len) {
        playPCMDatas(streamId,buffer,offset,len);
    }

    /**
     * Creates the notification channel on Android 8.0 and later, where posting needs a channel;
     * tapping the notification opens MainActivity.
     */
    private void showNotification() {
        String CHANNEL_ID = "com.syvilor.carlink.service";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    "CarLinkService",
                    NotificationManager.IMPORTANCE_HIGH);
            mNotificationManager.createNotificationChannel(channel);
        }
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(this.getText(R.string.app_name))
                .setContentText("CarLink")
                .setTicker("")
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setWhen(System.currentTimeMillis())
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setContentIntent(contentIntent)
                .build();
        notification.flags = Notification.FLAG_FOREGROUND_SERVICE;
        mNotificationManager.notify(NOTIFICATION, notification);
    }

    private void hideNotification() {
        this.stopForeground(true);
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (null != mBroadcastReceiver) {
            this.unregisterReceiver(mBroadcastReceiver);
        }
        if (null != mH264Decode) {
            mH264Decode.release();
        }
        if (null != mLinkDeviceManager) {
            mLinkDeviceManager.release();
        }
        stopConnectHeatbeatTask();
        for (int streamId = 1; streamId <= 4; streamId++) {
            stopPCMStreamPlayer(streamId);
        }
        if (null != mAudioRecordUtils) {
            mAudioRecordUtils.release();
        }
    }

    /**
     * Device connect starts communication; device disconnect stops the heartbeat and communication
     * and resets the decoder; start and stop communication control the heartbeat; media keys and
     * set-param requests are forwarded.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(android.content.Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("com.syvilor.carlink.broadcast.action.carlink.backtocar")) {
                // nothing to do
            } else if (action.equals("com.syvilor.carlink.broadcast.action.deviceconnected")) {
                // mLinkCommnication exists only after initService, so these actions expect a
                // client to have initialized the service already.
                mLinkCommnication.startCommnication();
            } else if (action.equals("com.syvilor.carlink.broadcast.action.devicedisconnected")) {
                stopConnectHeatbeatTask();
                mLinkCommnication.stopCommnication();
                // Releasing and then re-initializing with the display size leaves a fresh decoder
                // for the next session while keeping the same callbacks.
                if (null != mH264Decode) {
                    mH264Decode.release();
                    mH264Decode.init(mDisplayWidth,mDisplayHeight);
                }
            } else if (action.equals("com.syvilor.carlink.broadcast.action.carlink.stopcommnication")) {
                stopConnectHeatbeatTask();
            } else if (action.equals("com.syvilor.carlink.broadcast.action.carlink.startcommnication")) {
                startConectHeatbeatTask();
            } else if (action.equals("com.syvilor.carlink.broadcast.action.carlink.connect_state_change")) {
                // nothing to do
            } else if (action.equals("com.syvilor.carlink.broadcast.action.carlink.media_keyevent")) {
                int keyCode = intent.getIntExtra("keycode",0);
                int keyState = intent.getIntExtra("keystate",-1);
                // Key codes of 0 or less are dropped; a missing keystate arrives as -1 and is sent
                // as 0.
                if (keyCode > 0) {
                    if (keyState == -1) {
                        mLinkCommnication.sendKeyEvent(keyCode, 0);
                    } else {
                        mLinkCommnication.sendKeyEvent(keyCode, keyState);
                    }
                }
            } else if (action.equals("com.syvilor.carlink.broadcast.action.carlink.set_param")) {
                int paramId = intent.getIntExtra("paramId",0);
                String strParam = intent.getStringExtra("stringParam");
                int intParam = intent.getIntExtra("intParam",-1);
                // Forwarded only when a positive paramId and an intParam other than -1 are both
                // present; stringParam is null when that extra is absent and is passed on as is.
                if (paramId > 0 && intParam != -1) {
                    mLinkCommnication.sendSetParam(paramId, strParam, intParam);
                }
            }
        }
    };

    /**
     * Wraps only the payload slice, so the parsers read len bytes starting at offset.
     */
    CodedInputStream getProtoInputStream(byte[] datas,int offset,int len) {
        return CodedInputStream.newInstance(datas, offset, len);
    }

    /**
     * Called by the communication object for each received message with its payload slice;
     * commands not listed fall through the switch and are ignored, and a payload that fails to
     * parse raises IOException out of this method.
     */
    private ICarLinkProtocolRecv mCarLinkProtocolRecv = new ICarLinkProtocolRecv() {
        @Override
        public void onRecvProtocol(int cmd, byte[] datas,int offset,int len) throws IOException {
            switch (cmd) {
                case CarLinkMsgType.MSG_AUTHERESPONSE: {
                    // The arrival of this reply triggers the video-init request with the display
                    // width, height, ratio and a 30 fps cap.
                    CarLinkAuthenResponseProto.CarLinkAuthenResponse.parseFrom(getProtoInputStream(datas, offset, len));
                    CarLinkVideoInitProto.CarLinkVideoInit.Builder builder = CarLinkVideoInitProto.CarLinkVideoInit.newBuilder();
                    builder.setWidth(mDisplayWidth);
                    builder.setHeight(mDisplayHeight);
                    builder.setScreenratio(mDisplayRatio);
                    builder.setMaxfps(30);
                    mLinkCommnication.sendMessage(CarLinkMsgType.MSG_VIDEO_INIT,builder);
                    break;
                }
                case CarLinkMsgType.MSG_VIDEO_DATAS: {
                    // Raw video payloads go straight to the decoder; its format, size and frame
                    // callbacks then update state and listeners.
                    mH264Decode.pushVideoDatas(datas,offset,len);
                    break;
                }
                case CarLinkMsgType.MSG_VIDEO_INIT_RESPONSE: {
                    CarLinkVideoInitResponseProto.CarLinkVideoInitResponse response = CarLinkVideoInitResponseProto.CarLinkVideoInitResponse.parseFrom(getProtoInputStream(datas, offset, len));
                    Log.v(TAG,"video init response:" + response.getWidth() + "x" + response.getHeight() + " fps:" + response.getMaxfps());
                    // Announces video readiness to ordered receivers, then asks the peer to start
                    // video with an empty payload.
                    CarLinkBroadcast.sendOrderedBroadcast(LinkService.this,"com.syvilor.carlink.broadcast.action.carlink.videoinited");
                    mLinkCommnication.sendMessage(CarLinkMsgType.MSG_VIDEO_START,null);
                    break;
                }
                case CarLinkMsgType.MSG_BACKTOCAR: {
                    CarLinkBroadcast.sendBroadcast(LinkService.this, "com.syvilor.carlink.broadcast.action.carlink.backtocar");
                    break;
                }
                // All four playback stream kinds follow the same pattern: START parses the sound
                // parameters and recreates the player, DATAS plays the slice, and STOP stops and
                // discards the player.
                case CarLinkMsgType.MSG_SOUND_MUSIC_START: {
                    CarLinkSoundInfoProto.CarLinkSoundInfo info = CarLinkSoundInfoProto.CarLinkSoundInfo.parseFrom(getProtoInputStream(datas, offset, len));
                    soundInit(PCMPlayer.PCM_TYPE_MUSIC, info);
                    break;
                }
                case CarLinkMsgType.MSG_SOUND_MUSIC_DATAS: {
                    soundDatas(PCMPlayer.PCM_TYPE_MUSIC,datas,offset,len);
                    break;
                }
                case CarLinkMsgType.MSG_SOUND_MUSIC_STOP: {
                    soundStop(PCMPlayer.PCM_TYPE_MUSIC);
                    break;
                }
                case CarLinkMsgType.MSG_SOUND_NAVI_START: {
                    CarLinkSoundInfoProto.CarLinkSoundInfo info = CarLinkSoundInfoProto.CarLinkSoundInfo.parseFrom(getProtoInputStream(datas, offset, len));
                    soundInit(PCMPlayer.PCM_TYPE_NAVI, info);
                    break;
                }
                case CarLinkMsgType.MSG_SOUND_NAVI_DATAS: {
                    soundDatas(PCMPlayer.PCM_TYPE_NAVI,datas,offset,len);
                    break;
                }
                case CarLinkMsgType.MSG_SOUND_NAVI_STOP: {
                    soundStop(PCMPlayer.PCM_TYPE_NAVI);
                    break;
                }
                case CarLinkMsgType.MSG_SOUND_VOICE_START: {
                    CarLinkSoundInfoProto.CarLinkSoundInfo info = CarLinkSoundInfoProto.CarLinkSoundInfo.parseFrom(getProtoInputStream(datas, offset, len));
                    soundInit(PCMPlayer.PCM_TYPE_VOICE, info);
                    break;
                }
                case CarLinkMsgType.MSG_SOUND_VOICE_DATAS: {
                    soundDatas(PCMPlayer.PCM_TYPE_VOICE,datas,offset,len);
                    break;
                }
                case CarLinkMsgType.MSG_SOUND_VOICE_STOP: {
                    soundStop(PCMPlayer.PCM_TYPE_VOICE);
                    break;
                }
                case CarLinkMsgType.MSG_SOUND_CALL_START: {
                    CarLinkSoundInfoProto.CarLinkSoundInfo info = CarLinkSoundInfoProto.CarLinkSoundInfo.parseFrom(getProtoInputStream(datas, offset, len));
                    soundInit(PCMPlayer.PCM_TYPE_CALL, info);
                    break;
                }
                case CarLinkMsgType.MSG_SOUND_CALL_DATAS: {
                    soundDatas(PCMPlayer.PCM_TYPE_CALL,datas,offset,len);
                    break;
                }
                case CarLinkMsgType.MSG_SOUND_CALL_STOP: {
                    soundStop(PCMPlayer.PCM_TYPE_CALL);
                    break;
                }
                case CarLinkMsgType.MSG_CONNECT_STATECHANGE: {
                    // Always rebroadcasts the type and state, but adopts the state only when it
                    // concerns the type requested by startConnect; a disconnect for that type
                    // resets the decoder with the display size.
                    CarLinkConnectStateChangeProto.CarLinkConnectStateChange stateChange = CarLinkConnectStateChangeProto.CarLinkConnectStateChange.parseFrom(getProtoInputStream(datas, offset, len));
                    Bundle bundle = new Bundle();
                    bundle.putInt("connecttype",stateChange.getType());
                    bundle.putInt("connectstate",stateChange.getState());
                    if (mConnectType == stateChange.getType()) {
                        mConnectType = stateChange.getType();
                        mConnectState = stateChange.getState();
                        if (mConnectState == ConnectState_Disconnected) {
                            mH264Decode.release();
                            mH264Decode.init(mDisplayWidth,mDisplayHeight);
                        }
                    }
                    CarLinkBroadcast.sendOrderedBroadcast(LinkService.this,"com.syvilor.carlink.broadcast.action.carlink.connect_state_change",bundle);
                    break;
                }
                case CarLinkMsgType.MSG_MIC_STOP: {
                    // Microphone start and stop use stream id 255, which soundInit and soundStop
                    // route to the recorder.
                    soundStop(255);
                    break;
                }
                case CarLinkMsgType.MSG_MIC_START: {
                    CarLinkSoundInfoProto.CarLinkSoundInfo info = CarLinkSoundInfoProto.CarLinkSoundInfo.parseFrom(getProtoInputStream(datas, offset, len));
                    soundInit(255, info);
                    break;
                }
                case CarLinkMsgType.MSG_BT_STATE_CHANGE: {
                    // Replaces the cached Bluetooth state read by the binder getters before
                    // telling receivers that it changed.
                    mBTState = CarLinkBTStateChangeProto.CarLinkBTStateChange.parseFrom(getProtoInputStream(datas,offset,len));
                    CarLinkBroadcast.sendBroadcast(LinkService.this,"com.syvilor.carlink.broadcast.action.carlink.bt_state_change");
                    break;
                }
                case CarLinkMsgType.MSG_WIFI_STATE_CHANGE: {
                    mWIFIState = CarLinkWIFIStateChangeProto.CarLinkWIFIStateChange.parseFrom(getProtoInputStream(datas,offset,len));
                    // State 4 sends no broadcast here; it only asks for scan results, and their
                    // handler broadcasts once the list has been refreshed.
                    if (mWIFIState.getState() == 4) {
                        // Request scan results at most once per second
                        long currTicks = System.currentTimeMillis();
                        // With a request at time t, another state-4 message at t+800 ms is skipped
                        // and one at t+1200 ms sends a new request; the first request always goes
                        // out because the stored time starts at 0.
                        if (currTicks-mLastRequestWIFIScanResultTicks > 1000l) {
                            mLinkCommnication.sendMessage(CarLinkMsgType.MSG_REQUEST_WIFI_SCAN_RESULTS, null, 0);
                            mLastRequestWIFIScanResultTicks = currTicks;
                        }
                    } else {
                        CarLinkBroadcast.sendBroadcast(LinkService.this, "com.syvilor.carlink.broadcast.action.carlink.wifi_state_change");
                    }
                    break;
                }
                case CarLinkMsgType.MSG_WIFI_SCAN_RESULTS: {
                    final CarLinkWIFIScanResultsproto.CarLinkWIFIScanResults scanResults = CarLinkWIFIScanResultsproto.CarLinkWIFIScanResults.parseFrom(getProtoInputStream(datas,offset,len));
                    // The Runnable is invoked directly with run(), so the work happens
                    // synchronously on the thread delivering the message.
                    new Runnable() {
                        @Override
                        public void run() {
                            List<WIFIScanResult> results = new ArrayList<WIFIScanResult>();
                            int cnt = scanResults.getCnt();
                            for (int i = 0;i < cnt;i++) {
                                String info = scanResults.getNetworkinfo(i);
                                WIFIScanResult result = new WIFIScanResult(info);
                                // Entries whose SSID is null or empty are dropped.
                                if (null != result.getSsid() && !result.getSsid().isEmpty()) {
                                    results.add(result);
                                }
                            }
                            // Strongest signal first
                            Collections.sort(results, new Comparator<WIFIScanResult>() {
                                @Override
                                public int compare(WIFIScanResult o1, WIFIScanResult o2) {
                                    // Comparing o2 to o1 sorts by descending level, e.g. levels
                                    // -70, -40, -55 become -40, -55, -70.
                                    return Integer.valueOf(o2.getLevel()).compareTo(Integer.valueOf(o1.getLevel()));
                                }
                            });
                            // The list is refilled under the binder monitor, so
                            // getNetWorkScannerResults never copies a half-filled list.
                            synchronized (binder) {
                                mWIFIScanResults.clear();
                                mWIFIScanResults.addAll(results);
                            }
                            CarLinkBroadcast.sendBroadcast(LinkService.this, "com.syvilor.carlink.broadcast.action.carlink.wifi_scan_results");
                        }
                    }.run();
                    break;
                }
            }
        }
    };

    /**
     * Cancels any running timer before starting a new one, so repeated start broadcasts leave a
     * single heartbeat; the first heartbeat goes out at once and then every 1000 ms on the timer's
     * own thread.
     */
    synchronized void startConectHeatbeatTask() {
        if (null != mHeartbeatTimer) {
            mHeartbeatTimer.cancel();
            mHeartbeatTimer.purge();
            mHeartbeatTimer = null;
        }
        mHeartbeatTimer = new Timer();
        mHeartbeatTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                mLinkCommnication.sendMessage(CarLinkMsgType.MSG_CONNECT_HEARTBEAT,null, 0);
            }
        },0,1000);
    }

    /**
     * Does nothing when no timer is running; both heartbeat methods lock the service object, not
     * the binder.
     */
    synchronized void stopConnectHeatbeatTask() {
        if (null != mHeartbeatTimer) {
            mHeartbeatTimer.cancel();
            mHeartbeatTimer.purge();
            mHeartbeatTimer = null;
        }
    }
}
