/*
 * Main connection screen. It shows the chosen link mode (CarPlay, AirPlay or Android mirroring),
 * whether the box is connected, and Bluetooth or Wi-Fi hints, and it asks the bound LinkService to
 * connect. The handler, service binder, chosen and current connect type, connect state and
 * connected flag are static, so they outlive any one instance and can be set before the view
 * exists. onViewCreated rebuilds the views from that state, starts a connection when the current
 * type differs from the chosen one, and requests link, Bluetooth and Wi-Fi state when connected.
 * Later changes arrive through the public update methods.
 */
package com.syvilor.carlink.ui.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.syvilor.carlink.CarLinkMsgType;
import com.syvilor.carlink.LinkService;
import com.syvilor.carlink.R;

public class FragmentMain extends Fragment implements View.OnClickListener {
    private String TAG = "FragmentMain";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_main, container, false);
    }


    public static FragmentMain newInstance() {
        return new FragmentMain();
    }

    /**
     * Receives the empty messages 7 and 8 sent below; it stays null until setBindDatas runs, and
     * every use checks for that.
     */
    private static Handler mMainHander;
    /**
     * Every call into the service sits behind a null check, so the screen still draws before the
     * service is bound.
     */
    private static LinkService.LocalBinder mServiceBinder;

    /**
     * Must run before the view is created, or onViewCreated cannot start a connection or request
     * states.
     */
    public static void setBindDatas(Handler handler, LinkService.LocalBinder serviceBinder){
        mMainHander = handler;
        mServiceBinder = serviceBinder;
    }


    /**
     * Static, so the last connected state set by setDeviceConnected is shown again when a new
     * instance draws its view.
     */
    private static boolean mDeviceIsConnected;
    private Button   mBtnDeviceConnect;

    private static int mSettingConnectType = LinkService.ConnectType_CarPlay;     //设置的连接方式
    private TextView mTxtConnectType;
    private Button   mBtnConnectType;

    private Button   mBtnConnectTips;
    private Button   mBtnConnectTips2;

    /**
     * Starts at Java's default 0 until updateConnectState or onViewCreated assigns it.
     */
    private static int   mConnectType;                //当前连接方式
    private static int   mConnectState;         //当前连接状态

    //设置连接方式默认值
    public static void setSettingConnectType(int connectType){
        // Only types strictly between ConnectType_Unkown and ConnectType_End are accepted; any
        // other value keeps the current choice. onViewCreated uses that value directly as an array
        // index.
        if((connectType > LinkService.ConnectType_Unkown) && (connectType < LinkService.ConnectType_End))
            mSettingConnectType = connectType;
    }


    @Override
    public void  onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Each view is null-checked, and the rest of the class tests these fields before touching
        // them.
        mBtnConnectTips = view.findViewById(R.id.btnConnectTips);
        if(null != mBtnConnectTips){
            mBtnConnectTips.setOnClickListener(this);
        }
        mBtnConnectTips2 = view.findViewById(R.id.btnConnectTips2);
        if(null != mBtnConnectTips2){
            mBtnConnectTips2.setOnClickListener(this);
        }

        mTxtConnectType = view.findViewById(R.id.txtConnectType);
        if(null != mTxtConnectType){
            mTxtConnectType.setText(LinkService.ConnectTypeTitile[mSettingConnectType]);
        }

        mBtnConnectType = view.findViewById(R.id.btnConnectType);
        if(null != mBtnConnectType) {
            mBtnConnectType.setOnClickListener(this);
            mBtnConnectType.setBackgroundResource(LinkService.ConnectTypeBtnBackground[mSettingConnectType]);
        }

        mBtnDeviceConnect = view.findViewById(R.id.btnDeviceConnect);
        if(null != mBtnDeviceConnect){
            mBtnDeviceConnect.setOnClickListener(this);
        }

        // Runs after the lookups because it only updates the screen when mBtnDeviceConnect was
        // found.
        setDeviceConnected(mDeviceIsConnected);

        // An unknown current type becomes the chosen one, so the next check fires only when the
        // two differ.
        if (LinkService.ConnectType_Unkown == mConnectType){
            mConnectType = mSettingConnectType;
        }

        // Example: chosen is AirPlay and current is CarPlay from earlier. Current becomes AirPlay
        // and startConnect(AirPlay) runs; with no binder, nothing starts and current stays
        // CarPlay.
        if((LinkService.ConnectType_Unkown == mConnectType) || (mConnectType != mSettingConnectType)) {
            if(null != mServiceBinder){
                mConnectType = mSettingConnectType;
                mServiceBinder.startConnect(mConnectType);
            }
        }

        // The length check guards the title array, and the background array is indexed with the
        // same value.
        if((null != mTxtConnectType) && (mConnectType < LinkService.ConnectTypeTitile.length)){
            mTxtConnectType.setText(LinkService.ConnectTypeTitile[mConnectType]);
            if(null != mBtnConnectType) {
                mBtnConnectType.setBackgroundResource(LinkService.ConnectTypeBtnBackground[mConnectType]);
            }
        }

        // States are requested only when the box is connected and the service is bound; replies
        // come back through the update methods.
        if((null != mServiceBinder) && (mDeviceIsConnected)){
            mServiceBinder.requestState(CarLinkMsgType.REQEUST_STATE_TYPE_LINK);
            mServiceBinder.requestState(CarLinkMsgType.REQEUST_STATE_TYPE_BT);
            mServiceBinder.requestState(CarLinkMsgType.REQEUST_STATE_TYPE_WIFI);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // setDeviceConnected and updateConnectState test these fields for null, so after destroy
        // they stop writing to the old buttons.
        mBtnDeviceConnect = null;
        mBtnConnectTips2 = null;
        mBtnConnectTips = null;
    }

    //更新界面显示的连接状态
    public void updateConnectState(int connectType, int connectState) {
        // Stored even when no view exists, so the next onViewCreated draws the latest type.
        mConnectType = connectType;
        mConnectState = connectState;

        updateBTState();

        if((null != mTxtConnectType) && (mConnectType < LinkService.ConnectTypeTitile.length)){
            mTxtConnectType.setText(LinkService.ConnectTypeTitile[mConnectType]);

            if(null != mBtnConnectType) {
                mBtnConnectType.setBackgroundResource(LinkService.ConnectTypeBtnBackground[mConnectType]);
            }
        }

        // The "connecting" text is set only while the state is Connecting; for any other type it
        // is left as it was.
        if((null != mBtnConnectTips) && (null != mBtnConnectTips2) && (LinkService.ConnectState_Connecting == mConnectState)){
            if(LinkService.ConnectType_CarPlay == mConnectType){
                mBtnConnectTips2.setText(R.string.connecting_carplay);
            }else if(LinkService.ConnectType_AirPlay == mConnectType){
                mBtnConnectTips2.setText(R.string.connecting_airplay);
            }else if(LinkService.ConnectType_AndroidMirror == mConnectType){
                mBtnConnectTips2.setText(R.string.connecting_androidmirroring);
            }
        }
    }

    //点击响应
    public void onClick(View v){
        int id = v.getId();
        // Reconnects with the chosen type, not the current one.
        if(R.id.btnConnectType == id){
            if(null != mServiceBinder){
                mServiceBinder.startConnect(mSettingConnectType);
            }
        }else if(R.id.btnConnectTips == id){
            // The tips button acts only in Android mirroring mode and posts message 8 to the
            // handler.
            if((LinkService.ConnectType_AndroidMirror == mConnectType) && (null != mMainHander)){
                mMainHander.sendEmptyMessage(8);
            }
        }
    }

    //更新无线状态显示
    public void updateWIFIState(){
        // Only mirroring mode shows Wi-Fi details; other modes leave the tips untouched here.
        if(LinkService.ConnectType_AndroidMirror == mConnectType) {
            if (null != mServiceBinder) {
                String wifiName = mServiceBinder.getWIFISSID();
                String wifiPassword = mServiceBinder.getWIFIPSK();
                String wifiMacAddr = mServiceBinder.getWIFIBSSID();
                int wifiState = mServiceBinder.getWIFIState();

                // An empty BSSID counts as no Wi-Fi. Status 7 with a blank name reaches
                // setWifiStateChange, whose empty-name rule replaces the text with wifi_not_set;
                // message 7 also goes to the handler.
                if (wifiMacAddr.isEmpty()) {
                    setWifiStateChange("", "", 7);
                    if(null != mMainHander) {
                        mMainHander.sendEmptyMessage(7);
                    }
                }else {
                    setWifiStateChange(wifiName, wifiPassword, wifiState);
                }

            } else {
                mBtnConnectTips.setText("");
                mBtnConnectTips2.setText("");
            }
        }
    }

    //蓝牙连接状态
    public void updateBTState() {
        if(null == getActivity()) return;

        ImageView image = getActivity().findViewById(R.id.top_menu_bluetooth);

        // The icon is reset to the unlit image first, and only a connected CarPlay Bluetooth link
        // lights it below.
        image.setImageResource(R.mipmap.icon_daynight_bluetooth);

        if (mConnectType == LinkService.ConnectType_CarPlay) {
            if (null != mServiceBinder) {
                // State 1 takes the connected branch: the tip names the remote phone and the icon
                // lights. Any other value shows the box's own Bluetooth name instead.
                if(1 == mServiceBinder.getBTConnectState()){
                    String strTips = String.format(getActivity().getResources().getString(R.string.use_phone_connected_box_bt), mServiceBinder.getBTRemoteDeviceName());
                    mBtnConnectTips.setText(strTips);

                    image.setImageResource(R.mipmap.icon_light_bluetooth);
                }else{
                    String strTips = String.format(getActivity().getResources().getString(R.string.use_iphone_connect_box_bt), mServiceBinder.getBTDeviceName());
                    mBtnConnectTips.setText(strTips);
                }
            } else {
                mBtnConnectTips.setText("");
            }
        }else if (mConnectType == LinkService.ConnectType_AirPlay) {
            if (null != mServiceBinder) {
                String strTips = String.format(getActivity().getResources().getString(R.string.use_iphone_connect_box_wifi), mServiceBinder.getAPName());
                mBtnConnectTips.setText(strTips);
            }
            else {
                mBtnConnectTips.setText("");
            }
        }
    }

    //WiFi连接状态解析
    private void setWifiStateChange(String wifiName, String wifiPwd, int wifiStatus){

        if((null == mBtnConnectTips)
                || (null == mBtnConnectTips2)
                || (LinkService.ConnectType_AndroidMirror != mConnectType))
            return;

        String wifiTips = "";
        ImageView image = getActivity().findViewById(R.id.top_menu_wifi);

        // Only status 3 lights the Wi-Fi icon; every other status, including unknown ones, shows
        // the unlit image.
        if(3 == wifiStatus){
            image.setImageResource(R.mipmap.icon_light_wifi);
        }else{
            image.setImageResource(R.mipmap.icon_daynight_wifi);
        }

        // Status 4 and any unlisted value leave wifiTips empty, which clears the tip text.
        switch (wifiStatus) {
            case 0:
                wifiTips = getActivity().getResources().getString(R.string.wifi_state_0);
                break;

            case 1:
                wifiTips = getActivity().getResources().getString(R.string.wifi_state_1);
                break;

            case 2:
                wifiTips = String.format(getActivity().getResources().getString(R.string.wifi_state_2), wifiName);
                break;

            case 3:
                wifiTips = String.format(getActivity().getResources().getString(R.string.wifi_state_3), wifiName);

                break;

            case 5:
                wifiTips = String.format(getActivity().getResources().getString(R.string.wifi_state_5), wifiName);
                break;

            case 6:
                wifiTips = String.format(getActivity().getResources().getString(R.string.wifi_state_6), wifiName);
                break;

            case 7:
                wifiTips = String.format(getActivity().getResources().getString(R.string.wifi_state_7), wifiName);
                break;

            case 8:
                wifiTips = String.format(getActivity().getResources().getString(R.string.wifi_state_8), wifiName);
                break;

            case 9:
                wifiTips = getActivity().getResources().getString(R.string.wifi_state_9);
                break;

            default:
                break;
        }

        // An empty network name overrides whatever text the status chose.
        if(wifiName.isEmpty()){
            wifiTips = getActivity().getResources().getString(R.string.wifi_not_set);
        }
        mBtnConnectTips.setText(wifiTips);
    }



    //设置设备连接状态
    public void setDeviceConnected(boolean isConnected){
        // Stored even without a button, so the next onViewCreated applies it.
        mDeviceIsConnected = isConnected;
        if(null != mBtnDeviceConnect){
            if(isConnected){
                mBtnDeviceConnect.setText(R.string.device_is_connected);

                ImageView imageBox = getActivity().findViewById(R.id.top_menu_box);
                imageBox.setImageResource(R.mipmap.icon_light_box_logo);
                if(null != mBtnConnectTips){
                    mBtnConnectTips.setVisibility(View.VISIBLE);
                }
                if(null != mBtnConnectTips2){
                    mBtnConnectTips2.setVisibility(View.VISIBLE);
                }
            }else{
                // The disconnected case resets all three top-bar icons to unlit and hides both tip
                // buttons.
                mBtnDeviceConnect.setText(R.string.device_is_not_connected);

                ImageView imageBox = getActivity().findViewById(R.id.top_menu_box);
                ImageView imageBT = getActivity().findViewById(R.id.top_menu_bluetooth);
                ImageView imageWifi = getActivity().findViewById(R.id.top_menu_wifi);

                imageBox.setImageResource(R.mipmap.icon_daynight_box_logo);
                imageBT.setImageResource(R.mipmap.icon_daynight_bluetooth);
                imageWifi.setImageResource(R.mipmap.icon_daynight_wifi);

                if(null != mBtnConnectTips){
                    mBtnConnectTips.setVisibility(View.GONE);
                }
                if(null != mBtnConnectTips2){
                    mBtnConnectTips2.setVisibility(View.GONE);
                }
            }
        }
    }
}
