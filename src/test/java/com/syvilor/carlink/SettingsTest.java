/*
 * Tests the settings screens, steering-wheel key handling, car-logo and set-param messages, and
 * the service notification. Each test runs the app through HeadUnit and a LinkBox that plays the
 * USB box. session() brings a linked session to the main screen with nothing left unread, so later
 * frame counts start from zero. Tests that use HeadUnit open it in try-with-resources, so close()
 * unplugs the box and tears the activity and service down even when an assertion fails. The last
 * two SteelingWheelControl checks call the singleton directly on the Robolectric application.
 */
package com.syvilor.carlink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.calrorel.carlink.SteelingWheelControl;
import com.google.android.flexbox.FlexboxLayout;
import com.syvilor.carlink.protobuf.CarLinkKeyEventproto.CarLinkKeyEvent;
import com.syvilor.carlink.protobuf.CarLinkSetParamProto.CarLinkSetParam;
import com.syvilor.carlink.stubs.HeadUnit;
import com.syvilor.carlink.stubs.LinkBox;
import com.syvilor.carlink.ui.fragments.FragmentCarLogoSetting;
import com.syvilor.carlink.ui.fragments.FragmentControlLearn;
import com.syvilor.carlink.ui.fragments.FragmentMain;
import com.syvilor.carlink.ui.fragments.FragmentSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/** Settings, key learning, car logo, wheel keys, upgrade check, notification. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * The box is plugged in with permission granted so the app can open it. The app's first
     * ACTION_VIDEO_FORMAT_CHANGE broadcast is what this waits for before going on. It then sends
     * MSG_BACKTOCAR with an empty payload and waits for the main fragment. allRead() must also be
     * true, so every queued box byte, the back-to-car frame included, has been read.
     */
    private static LinkBox session(HeadUnit unit) {
        LinkBox box = LinkBox.plugIn(unit.app, true);
        // The count must be exactly 1 when the condition is checked. If two such broadcasts
        // arrived between polls, the loop would run to its 5000 ms timeout and the assertion would
        // fail.
        assertTrue(HeadUnit.runUntil(() -> unit.sent(CarLinkBroadcast.ACTION_VIDEO_FORMAT_CHANGE) == 1, 5000));
        // An empty payload still goes out as an 8-byte header whose length field is 0.
        box.send(CarLinkMsgType.MSG_BACKTOCAR, new byte[0]);
        assertTrue(HeadUnit.runUntil(() -> screen(unit) instanceof FragmentMain && box.allRead(), 5000));
        return box;
    }

    /**
     * The fragment now in R.id.container, or null when none is there. Callers test it with
     * instanceof, which is false for null.
     */
    private static Object screen(HeadUnit unit) {
        return unit.activity().getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /**
     * The click only schedules the fragment change, and idle() runs the main looper so it is
     * committed before the lookup. If settings are not shown afterwards, the cast throws
     * ClassCastException rather than returning null.
     */
    private static FragmentSettings openSettings(HeadUnit unit) {
        unit.activity().findViewById(R.id.top_menu_settings).performClick();
        HeadUnit.idle();
        return (FragmentSettings) screen(unit);
    }

    /**
     * Only an ACTION_DOWN event is dispatched, with no matching ACTION_UP. It goes through the
     * activity's own key dispatch, not straight to SteelingWheelControl.
     */
    private static void press(HeadUnit unit, int keyCode) {
        unit.activity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    }

    /**
     * Takes the index-th MSG_KEYEVENT frame in the order the box received them and parses its
     * payload as a CarLinkKeyEvent. It throws IndexOutOfBoundsException if fewer frames arrived.
     */
    private static int keycode(LinkBox box, int index) throws Exception {
        return CarLinkKeyEvent.parseFrom(box.received(CarLinkMsgType.MSG_KEYEVENT).get(index).payload).getKeycode();
    }

    /**
     * The resource id the view's background drawable was made from, read through Robolectric's
     * shadow. It lets the learning tests tell which mipmap the button is showing.
     */
    private static int background(HeadUnit unit, int id) {
        return shadowOf(unit.activity().findViewById(id).getBackground()).getCreatedFromResId();
    }

    @Test
    public void aWheelKeyReachesTheBoxAsItsDefaultAction() throws Exception {
        try (HeadUnit unit = HeadUnit.start()) {
            LinkBox box = session(unit);
            // Nothing has been learned in this fresh session, so media-next should map to its
            // default action.
            press(unit, KeyEvent.KEYCODE_MEDIA_NEXT);
            assertTrue(HeadUnit.runUntil(() -> box.count(CarLinkMsgType.MSG_KEYEVENT) == 1, 5000));
            assertEquals(SteelingWheelControl.KEY_EVENT_MEIDA_NEXT, keycode(box, 0));
        }
    }

    @Test
    public void settingsListTheirItemsCheckForUpgradesAndOpenTheirScreens() {
        try (HeadUnit unit = HeadUnit.start()) {
            FragmentSettings settings = openSettings(unit);
            // getPreferenceCount counts only the screen's direct children, not preferences nested
            // inside them.
            assertEquals(3, settings.getPreferenceScreen().getPreferenceCount());

            settings.findPreference("checkUpgrade").performClick();
            // The tag is taken as written; it is not the fragment's class name. Only the newest
            // entry under that tag is checked, so earlier log lines do not matter.
            List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("FragmentSetting");
            assertTrue(logs.get(logs.size() - 1).msg.endsWith("version: 1.0.5"));

            settings.findPreference("contorlLearn").performClick();
            HeadUnit.idle();
            assertTrue(screen(unit) instanceof FragmentControlLearn);
            // Back must pop the learning screen and show settings again, because the next line
            // casts the container's fragment to FragmentSettings.
            unit.activity().getOnBackPressedDispatcher().onBackPressed();
            HeadUnit.idle();
            ((FragmentSettings) screen(unit)).findPreference("carLogo").performClick();
            HeadUnit.idle();
            assertTrue(screen(unit) instanceof FragmentCarLogoSetting);
        }
    }

    @Test
    public void aLearnedWheelKeySendsItsActionAndTheDefaultButtonClearsIt() throws Exception {
        try (HeadUnit unit = HeadUnit.start()) {
            LinkBox box = session(unit);
            openSettings(unit).findPreference("contorlLearn").performClick();
            HeadUnit.idle();

            // Clicking the previous-song button makes it the learning target, shown by its blue
            // icon.
            unit.activity().findViewById(R.id.learn_btn_prev_song).performClick();
            assertEquals(R.mipmap.previous_song_blue, background(unit, R.id.learn_btn_prev_song));
            // Pressing media-next while a target is selected binds that key to previous-song
            // instead of sending it on. The green icon and the default button's changed icon show
            // the binding took.
            press(unit, KeyEvent.KEYCODE_MEDIA_NEXT);
            assertEquals(R.mipmap.previous_song_green, background(unit, R.id.learn_btn_prev_song));
            assertEquals(R.mipmap.default_setting, background(unit, R.id.learn_btn_default_setting));

            // learnSetting is a private listener read by reflection and called with a throwaway
            // View. After it runs, the learn target is 0, so the next press is handled as a normal
            // key rather than being learned.
            View.OnClickListener learn = ReflectionHelpers.getField(screen(unit), "learnSetting");
            learn.onClick(new View(unit.activity()));
            assertEquals(0, SteelingWheelControl.getInstance(unit.activity()).getLearnTargetActionCode());

            // Media-next now reaches the box as KEY_EVENT_MEIDA_PRE, because the learned binding
            // is used in place of its default KEY_EVENT_MEIDA_NEXT.
            press(unit, KeyEvent.KEYCODE_MEDIA_NEXT);
            assertTrue(HeadUnit.runUntil(() -> box.count(CarLinkMsgType.MSG_KEYEVENT) == 1, 5000));
            assertEquals(SteelingWheelControl.KEY_EVENT_MEIDA_PRE, keycode(box, 0));

            // The default-setting button drops the learned binding: previous-song goes back to its
            // plain icon, and the default button goes back to its day/night icon.
            unit.activity().findViewById(R.id.learn_btn_default_setting).performClick();
            assertEquals(R.mipmap.previous_song, background(unit, R.id.learn_btn_prev_song));
            assertEquals(R.mipmap.default_setting_day_night, background(unit, R.id.learn_btn_default_setting));
        }
    }

    @Test
    public void aTappedCarLogoReachesTheBox() throws Exception {
        try (HeadUnit unit = HeadUnit.start()) {
            LinkBox box = session(unit);
            openSettings(unit).findPreference("carLogo").performClick();
            HeadUnit.idle();

            FlexboxLayout logos = unit.activity().findViewById(R.id.car_logo_flexboxLayout);
            // Taps the second logo in the flexbox; index 1 needs at least two logos.
            logos.getChildAt(1).performClick();
            assertTrue(HeadUnit.runUntil(() -> box.count(CarLinkMsgType.MSG_SETPARAM_TO_DEVICE) == 1, 5000));
            CarLinkSetParam param = CarLinkSetParam.parseFrom(box.received(CarLinkMsgType.MSG_SETPARAM_TO_DEVICE).get(0).payload);
            // The logo goes out as parameter 1. Its name is the view's tag, which must equal the
            // string parameter under equals(), and the int parameter is 0.
            assertEquals(1, param.getParamid());
            assertEquals(logos.getChildAt(1).getTag(), param.getStringparam());
            assertEquals(0, param.getIntparam());
        }
    }

    @Test
    public void theServicePostsANotificationThatOpensTheApp() {
        // No box is plugged in: starting HeadUnit is enough to have exactly one notification
        // posted.
        try (HeadUnit unit = HeadUnit.start()) {
            NotificationManager manager = (NotificationManager) unit.app.getSystemService(Context.NOTIFICATION_SERVICE);
            List<Notification> notifications = shadowOf(manager).getAllNotifications();
            assertEquals(1, notifications.size());
            // The saved intent of the notification's PendingIntent must be an activity intent
            // whose component is MainActivity.
            Intent opens = shadowOf(notifications.get(0).contentIntent).getSavedIntent();
            assertTrue(shadowOf(notifications.get(0).contentIntent).isActivityIntent());
            assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());
        }
    }

    /**
     * Calls keyDown directly, bypassing the activity, and compares the application's broadcast
     * list before and after. If nothing was added it returns null. Otherwise it returns the newest
     * broadcast's "keycode" extra, whatever that broadcast's action, with 0 when the extra is
     * missing. For example, a list growing from 3 to 4 intents yields the 4th intent's extra.
     */
    private static Integer sentAction(SteelingWheelControl control, int keyCode) {
        int before = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size();
        control.keyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        return sent.size() == before ? null : sent.get(sent.size() - 1).getIntExtra("keycode", 0);
    }

    @Test
    public void wheelKeysMapByDefaultBindToOneActionOnlyAndKeycodeZeroIsNeverLearned() {
        // This test does not use HeadUnit, so it clears the singleton itself. getInstance then
        // builds a new control with no bindings left over from earlier tests.
        ReflectionHelpers.setStaticField(SteelingWheelControl.class, "steelingWheelControl", null);
        SteelingWheelControl control = SteelingWheelControl.getInstance(RuntimeEnvironment.getApplication());
        // Each row is {Android key code, expected "keycode" extra}. Three keys share 21, three
        // share 20, and the four play/pause/stop keys each get their own value.
        int[][] defaults = {
                {KeyEvent.KEYCODE_MEDIA_PREVIOUS, 21}, {KeyEvent.KEYCODE_DPAD_UP, 21}, {KeyEvent.KEYCODE_DPAD_LEFT, 21},
                {KeyEvent.KEYCODE_MEDIA_NEXT, 20}, {KeyEvent.KEYCODE_DPAD_DOWN, 20}, {KeyEvent.KEYCODE_DPAD_RIGHT, 20},
                {KeyEvent.KEYCODE_MEDIA_PLAY, 16}, {KeyEvent.KEYCODE_MEDIA_STOP, 18},
                {KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, 19}, {KeyEvent.KEYCODE_MEDIA_PAUSE, 17}};
        for (int[] mapping : defaults) {
            assertEquals(Integer.valueOf(mapping[1]), sentAction(control, mapping[0]));
        }
        // A key with no default binding sends no broadcast at all, so sentAction returns null
        // rather than 0.
        assertNull(sentAction(control, KeyEvent.KEYCODE_A));

        // F1 is learned first for previous-song and then for next-song. Only the later binding
        // remains: next is set, previous no longer is, and F1 sends 20. So one physical key drives
        // at most one action.
        control.setLearnTargetActionCode(SteelingWheelControl.KEY_EVENT_MEIDA_PRE);
        control.keyDown(KeyEvent.KEYCODE_F1, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F1));
        control.setLearnTargetActionCode(SteelingWheelControl.KEY_EVENT_MEIDA_NEXT);
        control.keyDown(KeyEvent.KEYCODE_F1, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F1));
        assertTrue(control.isSetting(SteelingWheelControl.KEY_EVENT_MEIDA_NEXT));
        assertFalse(control.isSetting(SteelingWheelControl.KEY_EVENT_MEIDA_PRE));
        assertEquals(Integer.valueOf(20), sentAction(control, KeyEvent.KEYCODE_F1));

        control.setLearnTargetActionCode(SteelingWheelControl.KEY_EVENT_CALL_ACCEPT);
        // Key code 0 is refused while a target is selected: keyDown returns false, call-accept
        // gets no binding, and the target stays as it was.
        assertFalse(control.keyDown(0, new KeyEvent(KeyEvent.ACTION_DOWN, 0)));
        assertFalse(control.isSetting(SteelingWheelControl.KEY_EVENT_CALL_ACCEPT));
        assertEquals(SteelingWheelControl.KEY_EVENT_CALL_ACCEPT, control.getLearnTargetActionCode());
    }

    @Test
    public void setParamNeedsAPositiveIdAndAnIntParam() throws Exception {
        try (HeadUnit unit = HeadUnit.start()) {
            LinkBox box = session(unit);
            // Three bundles go out in this order: paramId 0, one with no intParam, and one valid
            // bundle whose string parameter is empty. Only the valid one should reach the box.
            Bundle noId = new Bundle();
            noId.putInt("paramId", 0);
            noId.putString("stringParam", "audi");
            noId.putInt("intParam", 0);
            Bundle noInt = new Bundle();
            noInt.putInt("paramId", 1);
            noInt.putString("stringParam", "audi");
            Bundle valid = new Bundle();
            valid.putInt("paramId", 2);
            valid.putString("stringParam", "");
            valid.putInt("intParam", 5);
            for (Bundle bundle : new Bundle[] {noId, noInt, valid}) {
                CarLinkBroadcast.sendBroadcast(unit.app, CarLinkBroadcast.ACTION_SET_PARAM, bundle);
            }
            // Waits for the first MSG_SETPARAM_TO_DEVICE frame to arrive.
            assertTrue(HeadUnit.runUntil(() -> box.count(CarLinkMsgType.MSG_SETPARAM_TO_DEVICE) == 1, 5000));
            // The condition is never true, so this just runs the looper for about 200 ms and its
            // false result is ignored. It gives a late frame from a refused bundle time to show up
            // before the count is checked again.
            HeadUnit.runUntil(() -> false, 200);
            assertEquals(1, box.count(CarLinkMsgType.MSG_SETPARAM_TO_DEVICE));
            CarLinkSetParam param = CarLinkSetParam.parseFrom(box.received(CarLinkMsgType.MSG_SETPARAM_TO_DEVICE).get(0).payload);
            // The frame is the third bundle's: id 2 with int 5, so the empty string parameter did
            // not stop it.
            assertEquals(2, param.getParamid());
            assertEquals(5, param.getIntparam());
        }
    }
}
