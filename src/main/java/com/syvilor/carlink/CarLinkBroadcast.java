/*
 * Defines the intent action strings used to announce link, video, Wi-Fi, Bluetooth and device
 * events. It also wraps Context broadcasting in four helpers: plain or ordered, each with or
 * without an extras Bundle. Every helper builds an Intent from the action alone, with no
 * component, so delivery goes to whatever receivers have registered for that action. Both ordered
 * helpers pass a null permission, so receivers need no permission to get them.
 */
package com.syvilor.carlink;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class CarLinkBroadcast
{
    //Broadcast
    public static final String ACTION_CARLINK_VIDEOINITED = "com.syvilor.carlink.broadcast.action.carlink.videoinited";
    /**
     * Actions ending in state_change or scan_results are meant to be sent through the Bundle
     * overloads, which carry the details as extras.
     */
    public static final String ACTION_CARLINK_BT_STATE_CHANGGE = "com.syvilor.carlink.broadcast.action.carlink.bt_state_change";
    public static final String ACTION_CARLINK_WIFI_STATE_CHANGGE  ="com.syvilor.carlink.broadcast.action.carlink.wifi_state_change";
    public static final String ACTION_CARLINK_CONNECT_STATE_CHANGGE  ="com.syvilor.carlink.broadcast.action.carlink.connect_state_change";
    public static final String ACTION_CARLINK_WIFI_SCAN_RESULTS  ="com.syvilor.carlink.broadcast.action.carlink.wifi_scan_results";
    public static final String ACTION_CARLINK_BACKTOCAR  ="com.syvilor.carlink.broadcast.action.carlink.backtocar";
    public static final String ACTION_VIDEO_FORMAT_CHANGE = "com.syvilor.carlink.broadcast.action.video.formatchange";
    public static final String ACTION_MEDIA_KEYEVENT = "com.syvilor.carlink.broadcast.action.carlink.media_keyevent";
    public static final String ACTION_CARLINK_STARTCOMMNICATION = "com.syvilor.carlink.broadcast.action.carlink.startcommnication";
    public static final String ACTION_CARLINK_STOPCOMMNICATION = "com.syvilor.carlink.broadcast.action.carlink.stopcommnication";
    public static final String ACTION_DEVICE_CONNECTED = "com.syvilor.carlink.broadcast.action.deviceconnected";
    public static final String ACTION_DEVICE_DISCONNECTED = "com.syvilor.carlink.broadcast.action.devicedisconnected";
    public static final String ACTION_DEVICE_CONNECTFAILED = "com.syvilor.carlink.broadcast.action.deviceconnectfailed";
    public static final String ACTION_DEVICE_PERMESSIONFAILED = "com.syvilor.carlink.broadcast.action.devicepermessionfailed";
    public static final String ACTION_SET_PARAM = "com.syvilor.carlink.broadcast.action.carlink.set_param";

    /**
     * The plain broadcast is delivered to all matching receivers with no defined order between
     * them.
     */
    public static void sendBroadcast(Context context, String action)
    {
        Intent intent=new Intent(action);
        context.sendBroadcast(intent);
    }

    public static void sendBroadcast(Context context, String action, Bundle bundle)
    {
        Intent intent=new Intent(action);
        // The Bundle's mappings are added as extras to the new Intent, so receivers read them with
        // the same keys.
        intent.putExtras(bundle);
        context.sendBroadcast(intent);
    }

    /**
     * An ordered broadcast reaches receivers one at a time by priority, and each one can stop it
     * from going further. CarLinkCommnication sends its start and stop actions this way.
     */
    public static void sendOrderedBroadcast(Context context, String action)
    {
        Intent intent = new Intent(action);
        context.sendOrderedBroadcast(intent, null);
    }

    public static void sendOrderedBroadcast(Context context, String action, Bundle bundle)
    {
        Intent intent = new Intent(action);
        intent.putExtras(bundle);
        context.sendOrderedBroadcast(intent, null);
    }
}
