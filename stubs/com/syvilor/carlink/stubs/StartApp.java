/*
 * The README's start command, standing in for switching the head unit on: it launches
 * MainActivity under Robolectric (HeadUnit), plugs the stand-in link box in, lets the session
 * run for a few seconds, then prints the screen shown (the box's video, once it starts), has the
 * box send "back to car", and prints what the main screen shows and the frames the box received.
 * Run it with: mvn -q test -Dtest=StartApp
 */
package com.syvilor.carlink.stubs;

import android.widget.TextView;

import com.syvilor.carlink.CarLinkMsgType;
import com.syvilor.carlink.MainActivity;
import com.syvilor.carlink.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.LinkedHashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
    private static final Map<Integer, String> FRAME_NAMES = new LinkedHashMap<>();

    static {
        FRAME_NAMES.put(CarLinkMsgType.MSG_AUTHENREQUEST, "authentication request");
        FRAME_NAMES.put(CarLinkMsgType.MSG_VIDEO_INIT, "video init");
        FRAME_NAMES.put(CarLinkMsgType.MSG_REQUEST_CONNECT, "request connect");
        FRAME_NAMES.put(CarLinkMsgType.MSG_CONNECT_HEARTBEAT, "heartbeat");
        FRAME_NAMES.put(CarLinkMsgType.MSG_CONNECT_TO_WLAN, "connect to WLAN");
        FRAME_NAMES.put(CarLinkMsgType.MSG_REQUEST_WIFI_SCAN_RESULTS, "Wi-Fi scan request");
        FRAME_NAMES.put(CarLinkMsgType.MSG_REQEUST_STATE, "request state");
        FRAME_NAMES.put(CarLinkMsgType.MSG_MIC_DATAS, "microphone data");
        FRAME_NAMES.put(CarLinkMsgType.MSG_VIDEO_START, "video start");
        FRAME_NAMES.put(CarLinkMsgType.MSG_KEYEVENT, "key event");
        FRAME_NAMES.put(CarLinkMsgType.MSG_TOUCHEVENT, "touch event");
        FRAME_NAMES.put(CarLinkMsgType.MSG_SETPARAM_TO_DEVICE, "set param");
    }

    private static String text(MainActivity activity, int id) {
        TextView view = activity.findViewById(id);
        return view == null ? "(not shown)" : "\"" + view.getText() + "\"";
    }

    private static String screen(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container).getClass().getSimpleName();
    }

    @Test
    public void run() {
        try (HeadUnit unit = HeadUnit.start()) {
            LinkBox box = LinkBox.plugIn(unit.app, true);
            HeadUnit.runUntil(() -> false, 4000);

            MainActivity activity = unit.activity();
            StringBuilder out = new StringBuilder("\nCarLink, with the stand-in link box plugged in for 4 s\n");
            out.append("Screen shown: ").append(screen(activity)).append('\n');
            box.send(CarLinkMsgType.MSG_BACKTOCAR, new byte[0]);
            HeadUnit.runUntil(() -> activity.findViewById(R.id.txtConnectType) != null, 3000);
            out.append("After \"back to car\" from the box: ").append(screen(activity)).append('\n');
            out.append("Main screen:\n");
            out.append("  connect type: ").append(text(activity, R.id.txtConnectType)).append('\n');
            out.append("  device:       ").append(text(activity, R.id.btnDeviceConnect)).append('\n');
            out.append("  tips:         ").append(text(activity, R.id.btnConnectTips)).append(", ")
                    .append(text(activity, R.id.btnConnectTips2)).append('\n');
            out.append("Frames the box received:\n");
            for (Map.Entry<Integer, Integer> entry : box.receivedTypes().entrySet()) {
                String name = FRAME_NAMES.getOrDefault(entry.getKey(), "");
                out.append(String.format("  0x%04X %-24s x%d%n", entry.getKey(), name, entry.getValue()));
            }
            System.out.println(out);
        }
    }
}
