/*
 * Defines the codes for the 32-bit type field of the frame header, along with sub-codes carried
 * inside message payloads, such as key codes and state-request types. Values are reused across
 * groups: 0x01 is MSG_AUTHENREQUEST, KEY_EVENT_HOME and REQEUST_STATE_TYPE_LINK, and 0x11 is both
 * MSG_CONNECT_STATECHANGE and KEY_EVENT_MEIDA_PAUSE. So key codes and state types have meaning
 * only inside their own message, never as frame types.
 */
package com.syvilor.carlink;

public class CarLinkMsgType {
    /**
     * Sent as the version field of the authentication request that opens each session.
     */
    public static final int VERSION = 1;
    //////////////Audio
    public static final int MSG_SOUND_MUSIC_START = 0x0200;
    public static final int MSG_SOUND_MUSIC_DATAS = 0x0201;
    public static final int MSG_SOUND_MUSIC_STOP = 0x0202;
    public static final int MSG_SOUND_NAVI_START = 0x0203;
    public static final int MSG_SOUND_NAVI_DATAS = 0x0204;
    public static final int MSG_SOUND_NAVI_STOP = 0x0205;
    public static final int MSG_SOUND_VOICE_START = 0x0206;
    public static final int MSG_SOUND_VOICE_DATAS = 0x0207;
    public static final int MSG_SOUND_VOICE_STOP = 0x0208;
    public static final int MSG_SOUND_CALL_START = 0x0209;
    public static final int MSG_SOUND_CALL_DATAS = 0x020A;
    public static final int MSG_SOUND_CALL_STOP = 0x020B;
    public static final int MSG_MIC_START = 0x30;
    public static final int MSG_MIC_DATAS = 0x31;
    public static final int MSG_MIC_STOP = 0x32;
    ////////////Video
    public static final int MSG_VIDEO_START = 0x100;
    /**
     * The one type the reader stores in its large video buffer rather than the shared 1 MiB
     * message buffer.
     */
    public static final int MSG_VIDEO_DATAS = 0x0101;
    public static final int MSG_VIDEO_PAUSE = 0x0102;
    public static final int MSG_VIDEO_STOP = 0x0103;
    //////命令操作请求//////
    public static final int MSG_KEYEVENT = 0x0300;
    /**
     * These go in the keycode field of sendKeyEvent: navigation 0x01 to 0x03, media 0x10 to 0x15,
     * calls 0x30 and 0x31.
     */
    public static final int KEY_EVENT_HOME =0x01;
    public static final int KEY_EVENT_BACK =0x02;
    public static final int KEY_EVENT_VOICE =0x03;
    public static final int KEY_EVENT_MEIDA_PLAY =0x10;
    public static final int KEY_EVENT_MEIDA_PAUSE =0x11;
    public static final int KEY_EVENT_MEIDA_STOP =0x12;
    public static final int KEY_EVENT_MEIDA_TOGGLE_PAUSE_PLAY =0x13;
    public static final int KEY_EVENT_MEIDA_NEXT =0x14;
    public static final int KEY_EVENT_MEIDA_PRE =0x15;
    public static final int KEY_EVENT_CALL_ACCEPT =0x30;
    public static final int KEY_EVENT_CALL_REJECT =0x31;
    /////触摸事件/////
    public static final int MSG_TOUCHEVENT = 0x0301;
    //////返回车载可视界面命令///////
    public static final int MSG_BACKTOCAR = 0x0302;
    ////////设置参数///////
    public static final int MSG_SETPARAM_TO_DEVICE = 0x0303;
    //////控制和状态反馈///////
    public static final int MSG_VIDEO_INIT = 0x03;
    public static final int MSG_VIDEO_INIT_RESPONSE = 0x04;
    public static final int MSG_CONNECT_STATECHANGE = 0x11;
    public static final int MSG_CONNECT_HEARTBEAT = 0x12;
    public static final int MSG_REQUEST_CONNECT = 0x10;
    public static final int MSG_CONNECT_TO_WLAN = 0x20;
    public static final int MSG_WIFI_STATE_CHANGE = 0x21;
    public static final int MSG_WIFI_SCAN_RESULTS = 0x22;
    public static final int MSG_REQUEST_WIFI_SCAN_RESULTS = 0x23;
    public static final int MSG_BT_STATE_CHANGE = 0x2A;
    /**
     * The REQEUST_STATE_TYPE values below fill the type field that requestState sends under this
     * code.
     */
    public static final int MSG_REQEUST_STATE = 0x2B;
    public static final int REQEUST_STATE_TYPE_LINK = 0x01;
    public static final int REQEUST_STATE_TYPE_BT = 0x02;
    public static final int REQEUST_STATE_TYPE_WIFI = 0x03;
    public static final int MSG_AUTHENREQUEST = 0x01;
    public static final int MSG_AUTHERESPONSE = 0x02;
}
