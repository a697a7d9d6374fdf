/*
 * Drives the head-unit app through its main screen with a HeadUnit and a plugged-in LinkBox, and
 * also checks how a scan line is parsed. It checks that box reports of connect type, Bluetooth and
 * Wi-Fi state change the tip texts and top-bar icons. It also checks that the connect-type button
 * and the Wi-Fi screen send the matching requests back to the box. Each test starts a unit and
 * uses mainScreenSession to get past the video screen. It then pairs each box.send with settle, so
 * the app has handled a message before assertions read the views. Main-screen texts are read by
 * reflection from the activity's FragmentMain, and icons from the live view tree.
 */
package com.syvilor.carlink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.syvilor.carlink.protobuf.CarLinkBTStateChangeProto.CarLinkBTStateChange;
import com.syvilor.carlink.protobuf.CarLinkConnectStateChangeProto.CarLinkConnectStateChange;
import com.syvilor.carlink.protobuf.CarLinkConnectToWLANProto.CarLinkConnectToWLAN;
import com.syvilor.carlink.protobuf.CarLinkRequestConnectProto.CarLinkRequestConnect;
import com.syvilor.carlink.protobuf.CarLinkRequestStateProto.CarLinkRequestState;
import com.syvilor.carlink.protobuf.CarLinkWIFIStateChangeProto.CarLinkWIFIStateChange;
import com.syvilor.carlink.stubs.HeadUnit;
import com.syvilor.carlink.stubs.LinkBox;
import com.syvilor.carlink.ui.fragments.FragmentMain;
import com.syvilor.carlink.ui.fragments.FragmentWIFISetting;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The main screen's states, the connect type and the Wi-Fi choice. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * BSSID of the first scanned network; the chosen-network test expects it back in the box's
     * connect request.
     */
    private static final String HOME_BSSID = "a0:21:b7:00:00:02";

    /** Lets the app read and handle everything the box sent. */
    private static void settle(LinkBox box) {
        // First waits up to 5000 ms until the app has read every frame the box sent, failing the
        // test if the link stalls.
        assertTrue(HeadUnit.runUntil(box::allRead, 5000));
        // The always-false condition just runs the loop for 100 ms more, so work the app posted
        // after reading also runs before the caller checks views.
        HeadUnit.runUntil(() -> false, 100);
    }

    /** A session whose video screen has been left: the main screen shows the box's states. */
    private static LinkBox mainScreenSession(HeadUnit unit) {
        LinkBox box = LinkBox.plugIn(unit.app, true);
        // Waits for exactly one video-format broadcast, the sign that the video screen was
        // reached, before the box asks to leave it.
        assertTrue(HeadUnit.runUntil(() -> unit.sent(CarLinkBroadcast.ACTION_VIDEO_FORMAT_CHANGE) == 1, 5000));
        // An empty MSG_BACKTOCAR payload makes the app replace the video screen with FragmentMain.
        box.send(CarLinkMsgType.MSG_BACKTOCAR, new byte[0]);
        assertTrue(HeadUnit.runUntil(() -> screen(unit) instanceof FragmentMain, 5000));
        // Settling here lets the app handle everything exchanged around the switch, so each test
        // starts from a quiet link.
        settle(box);
        return box;
    }

    private static Object screen(HeadUnit unit) {
        // The fragment currently in the container, used to tell which screen is showing.
        return unit.activity().getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** A view of the main screen, kept by the fragment while another screen covers it. */
    private static String text(HeadUnit unit, String field) {
        // Going through the activity's field rather than screen(unit) still works while
        // FragmentWIFISetting fills the container; the named field must be a TextView or the cast
        // fails.
        FragmentMain main = ReflectionHelpers.getField(unit.activity(), "mFragmentMain");
        return ((TextView) ReflectionHelpers.getField(main, field)).getText().toString();
    }

    private static int icon(HeadUnit unit, int id) {
        // Returns the resource id Robolectric records for the shown drawable, so tests compare it
        // with R.mipmap ids; the view must be in the current layout.
        return shadowOf(((ImageView) unit.activity().findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static void reportConnectType(LinkBox box, int type) {
        // The caller's type is sent with state 1; settle then lets the main screen apply it before
        // the caller asserts.
        box.send(CarLinkMsgType.MSG_CONNECT_STATECHANGE, CarLinkConnectStateChange.newBuilder().setType(type).setState(1).build());
        settle(box);
    }

    private static void reportWIFI(LinkBox box, String ssid, String bssid, int state) {
        // The password is fixed; SSID, BSSID and state come from the caller.
        box.send(CarLinkMsgType.MSG_WIFI_STATE_CHANGE,
                CarLinkWIFIStateChange.newBuilder().setSsid(ssid).setBssid(bssid).setPwd("secret").setState(state).build());
        settle(box);
    }

    private static void reportBT(LinkBox box, String mac, String remote, int state) {
        // The box's device name is fixed, so tips that quote the box name expect this value.
        box.send(CarLinkMsgType.MSG_BT_STATE_CHANGE, CarLinkBTStateChange.newBuilder()
                .setDevicename("LinkBox-5A7C").setMacaddress(mac).setRemotedevicename(remote).setState(state).build());
        settle(box);
    }

    @Test
    public void connectTypeButtonRequestsTheSetTypeAndReportsShowOnTheScreen() throws Exception {
        try (HeadUnit unit = HeadUnit.start()) {
            LinkBox box = mainScreenSession(unit);

            // The click sends MSG_REQUEST_CONNECT; the first request must carry
            // ConnectType_CarPlay with action 0.
            unit.activity().findViewById(R.id.btnConnectType).performClick();
            settle(box);
            CarLinkRequestConnect request = CarLinkRequestConnect.parseFrom(box.received(CarLinkMsgType.MSG_REQUEST_CONNECT).get(0).payload);
            assertEquals(LinkService.ConnectType_CarPlay, request.getType());
            assertEquals(0, request.getAction());
            // Before any report arrives, the tip already shows the CarPlay connecting text.
            assertEquals(unit.activity().getString(R.string.connecting_carplay), text(unit, "mBtnConnectTips2"));

            // An AirPlay report then changes both the type label and the tip, so the screen
            // follows box reports as well as the button.
            reportConnectType(box, LinkService.ConnectType_AirPlay);
            assertEquals("Wireless AirPlay", text(unit, "mTxtConnectType"));
            assertEquals(unit.activity().getString(R.string.connecting_airplay), text(unit, "mBtnConnectTips2"));
        }
    }

    @Test
    public void bluetoothReportsShowTheBoxAndPhoneNamesAndTheAccessPoint() {
        try (HeadUnit unit = HeadUnit.start()) {
            LinkBox box = mainScreenSession(unit);

            // State 0 with no remote name gives the tip asking to pair with the box's Bluetooth
            // name.
            reportBT(box, "00:1A:7D:DA:5A:7C", "", 0);
            assertEquals(unit.activity().getString(R.string.use_iphone_connect_box_bt, "LinkBox-5A7C"), text(unit, "mBtnConnectTips"));
            // State 1 with a remote name switches the tip to name the phone and lights the
            // Bluetooth icon.
            reportBT(box, "00:1A:7D:DA:5A:7C", "Anna's iPhone", 1);
            assertEquals(unit.activity().getString(R.string.use_phone_connected_box_bt, "Anna's iPhone"), text(unit, "mBtnConnectTips"));
            assertEquals(R.mipmap.icon_light_bluetooth, icon(unit, R.id.top_menu_bluetooth));

            // Under AirPlay the tip names the box's access point; the expected carplay_5A7C ends
            // with the last two bytes of the reported MAC.
            reportConnectType(box, LinkService.ConnectType_AirPlay);
            assertEquals(unit.activity().getString(R.string.use_iphone_connect_box_wifi, "carplay_5A7C"), text(unit, "mBtnConnectTips"));

            // A report whose MAC is only 00:1A leaves getAPName empty, so the access-point name
            // needs a full MAC.
            reportBT(box, "00:1A", "", 0);
            assertEquals("", unit.binder().getAPName());
        }
    }

    @Test
    public void wifiReportsShowTheirStateAndAScanIsAskedForAtMostOnceASecond() {
        try (HeadUnit unit = HeadUnit.start()) {
            LinkBox box = mainScreenSession(unit);
            // The Wi-Fi tips below are checked after an AndroidMirror type report.
            reportConnectType(box, LinkService.ConnectType_AndroidMirror);

            // State 3 shows wifi_state_3 with the SSID and the lit Wi-Fi icon; state 6 switches to
            // wifi_state_6 and the day/night icon.
            reportWIFI(box, "Home", HOME_BSSID, 3);
            assertEquals(unit.activity().getString(R.string.wifi_state_3, "Home"), text(unit, "mBtnConnectTips"));
            assertEquals(R.mipmap.icon_light_wifi, icon(unit, R.id.top_menu_wifi));
            reportWIFI(box, "Home", HOME_BSSID, 6);
            assertEquals(unit.activity().getString(R.string.wifi_state_6, "Home"), text(unit, "mBtnConnectTips"));
            assertEquals(R.mipmap.icon_daynight_wifi, icon(unit, R.id.top_menu_wifi));

            // Two state-4 reports sent back to back must yield one scan-results broadcast and one
            // MSG_REQUEST_WIFI_SCAN_RESULTS, so a repeat within the interval is dropped.
            CarLinkWIFIStateChange scanning = CarLinkWIFIStateChange.newBuilder().setState(4).build();
            box.send(CarLinkMsgType.MSG_WIFI_STATE_CHANGE, scanning);
            box.send(CarLinkMsgType.MSG_WIFI_STATE_CHANGE, scanning);
            assertTrue(HeadUnit.runUntil(() -> unit.sent(CarLinkBroadcast.ACTION_CARLINK_WIFI_SCAN_RESULTS) == 1, 5000));
            // Runs 300 ms more so that a second request, if one were sent, would have reached the
            // box before counting.
            HeadUnit.runUntil(() -> false, 300);
            assertEquals(1, box.count(CarLinkMsgType.MSG_REQUEST_WIFI_SCAN_RESULTS));

            // State 2 with an empty SSID shows wifi_not_set and opens FragmentWIFISetting without
            // any tap.
            reportWIFI(box, "", "", 2);
            assertEquals(unit.activity().getString(R.string.wifi_not_set), text(unit, "mBtnConnectTips"));
            assertTrue(HeadUnit.runUntil(() -> screen(unit) instanceof FragmentWIFISetting, 5000));
        }
    }

    /**
     * Asks the adapter for a fresh row view per position, so the result does not depend on which
     * rows the list has laid out.
     */
    private static List<String> ssids(ListView list) {
        List<String> ssids = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            TextView ssid = list.getAdapter().getView(i, null, list).findViewById(R.id.txtSSID);
            ssids.add(ssid.getText().toString());
        }
        return ssids;
    }

    @Test
    public void aChosenNetworkReachesTheBoxAndIsRemembered() throws Exception {
        try (HeadUnit unit = HeadUnit.start()) {
            LinkBox box = mainScreenSession(unit);
            reportConnectType(box, LinkService.ConnectType_AndroidMirror);
            // A state-4 report makes the app fetch scan results, which fill the list checked
            // later.
            box.send(CarLinkMsgType.MSG_WIFI_STATE_CHANGE, CarLinkWIFIStateChange.newBuilder().setState(4).build());
            assertTrue(HeadUnit.runUntil(() -> unit.sent(CarLinkBroadcast.ACTION_CARLINK_WIFI_SCAN_RESULTS) == 1, 5000));

            // Without the app's handler a tap on the tip changes nothing.
            Handler handler = ReflectionHelpers.getField(unit.activity(), "mHandler");
            // setBindDatas is static, so the null handler holds for every FragmentMain until it is
            // restored right after the click.
            FragmentMain.setBindDatas(null, unit.binder());
            unit.activity().findViewById(R.id.btnConnectTips).performClick();
            // Idling runs any posted work, so a screen change would already have happened before
            // the check.
            HeadUnit.idle();
            assertTrue(screen(unit) instanceof FragmentMain);
            FragmentMain.setBindDatas(handler, unit.binder());

            // With the handler restored, the same tap opens the Wi-Fi screen.
            unit.activity().findViewById(R.id.btnConnectTips).performClick();
            assertTrue(HeadUnit.runUntil(() -> screen(unit) instanceof FragmentWIFISetting, 5000));
            ListView scanList = unit.activity().findViewById(R.id.wifi_scan_list);
            assertEquals(Arrays.asList("Home", "Office", "Cafe"), ssids(scanList));

            // Tapping the first entry opens a password dialog whose view is the EditText that
            // takes the password.
            scanList.performItemClick(null, 0, 0);
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) shadowOf(dialog).getView()).setText("secret");
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Confirming sends one MSG_CONNECT_TO_WLAN carrying the chosen SSID, HOME_BSSID and
            // the typed password.
            assertTrue(HeadUnit.runUntil(() -> box.count(CarLinkMsgType.MSG_CONNECT_TO_WLAN) == 1, 5000));
            CarLinkConnectToWLAN wlan = CarLinkConnectToWLAN.parseFrom(box.received(CarLinkMsgType.MSG_CONNECT_TO_WLAN).get(0).payload);
            assertEquals("Home", wlan.getSsid());
            assertEquals(HOME_BSSID, wlan.getBssid());
            assertEquals("secret", wlan.getPwd());

            // After going back, the connect type is reported again so the tip leads to the Wi-Fi
            // screen once more.
            unit.activity().getOnBackPressedDispatcher().onBackPressed();
            assertTrue(HeadUnit.runUntil(() -> screen(unit) instanceof FragmentMain, 5000));
            settle(box);
            reportConnectType(box, LinkService.ConnectType_AndroidMirror);
            unit.activity().findViewById(R.id.btnConnectTips).performClick();
            assertTrue(HeadUnit.runUntil(() -> screen(unit) instanceof FragmentWIFISetting, 5000));
            ListView historyList = unit.activity().findViewById(R.id.wifi_history_list);
            // The network just joined now appears in the history list, with its signal level shown
            // as -48db.
            assertEquals(Arrays.asList("Home"), ssids(historyList));
            TextView signal = historyList.getAdapter().getView(0, null, historyList).findViewById(R.id.txtSignal);
            assertEquals("-48db", signal.getText().toString());

            // Tapping a history entry sends a second connect request at once, reusing the
            // remembered password with no dialog.
            historyList.performItemClick(null, 0, 0);
            assertTrue(HeadUnit.runUntil(() -> box.count(CarLinkMsgType.MSG_CONNECT_TO_WLAN) == 2, 5000));
            assertEquals("secret", CarLinkConnectToWLAN.parseFrom(box.received(CarLinkMsgType.MSG_CONNECT_TO_WLAN).get(1).payload).getPwd());
        }
    }

    @Test
    public void aNewMainScreenWhileConnectedAsksForTheThreeStates() throws Exception {
        try (HeadUnit unit = HeadUnit.start()) {
            LinkBox box = mainScreenSession(unit);
            // Reaching the main screen while connected sends MSG_REQEUST_STATE three times, with
            // types 1, 2 and 3 in that order.
            assertTrue(HeadUnit.runUntil(() -> box.count(CarLinkMsgType.MSG_REQEUST_STATE) == 3, 5000));
            List<Integer> types = new ArrayList<>();
            for (LinkBox.Frame frame : box.received(CarLinkMsgType.MSG_REQEUST_STATE)) {
                types.add(CarLinkRequestState.parseFrom(frame.payload).getType());
            }
            assertEquals(Arrays.asList(1, 2, 3), types);
        }
    }

    @Test
    public void scanLinesNeedFiveFieldsAndANumericLevel() {
        // Fields are tab separated: BSSID, frequency, level, flags, then SSID; tabs after the
        // fifth field stay in the SSID, so My\tNet is kept whole.
        WIFIScanResult result = new WIFIScanResult("a0:21:b7:00:00:05\t2437\t-52\t[WPA2-PSK-CCMP][ESS]\tMy\tNet");
        assertEquals("a0:21:b7:00:00:05", result.getBssid());
        assertEquals(-52, result.getLevel());
        assertEquals("My\tNet", result.getSsid());
        // A line without tab-separated fields gives an empty SSID, as does a line whose level is
        // not a number.
        assertEquals("", new WIFIScanResult("bssid / frequency / signal level / flags / ssid").getSsid());
        assertEquals("", new WIFIScanResult("a0:21:b7:00:00:05\t2437\tstrong\t[ESS]\tNet").getSsid());
    }
}
