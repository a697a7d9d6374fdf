/*
 * Turns a media button intent into a CarLink key broadcast: it keeps only ACTION_MEDIA_BUTTON
 * intents that carry a key-down event, maps four keys to CarLinkMsgType codes and drops the rest.
 */
package com.syvilor.carlink;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

/**
 * Media buttons before API 21, where PCMPlayer registers this receiver instead of a MediaSession.
 * It sends the same media_keyevent broadcasts as the session's callback: play 16, pause 17, next
 * 20 and previous 21.
 */
public class MediaButtonIntentReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
            return;
        }
        KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        // Only the down event is sent, so one press makes one broadcast rather than one for down
        // and one for up.
        if (null == event || event.getAction() != KeyEvent.ACTION_DOWN) {
            return;
        }
        int keycode;
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                keycode = CarLinkMsgType.KEY_EVENT_MEIDA_PLAY;
                break;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                keycode = CarLinkMsgType.KEY_EVENT_MEIDA_PAUSE;
                break;
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                keycode = CarLinkMsgType.KEY_EVENT_MEIDA_NEXT;
                break;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                keycode = CarLinkMsgType.KEY_EVENT_MEIDA_PRE;
                break;
            default:
                // Any other key, such as stop or play-pause, sends nothing.
                return;
        }
        Bundle args = new Bundle();
        args.putInt("keycode", keycode);
        // The key state is -1 for each of the four keys.
        args.putInt("keystate", -1);
        CarLinkBroadcast.sendBroadcast(context, "com.syvilor.carlink.broadcast.action.carlink.media_keyevent", args);
    }
}
