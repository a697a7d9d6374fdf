/*
 * Maps steering-wheel key codes to media and call action codes, and on each key press either
 * learns a pairing or dispatches an action. Learned pairs are kept in the private
 * SharedPreferences file "SteelingWheelControl": the key is the action code as a decimal string
 * and the int value is the wheel key code. keyDown sends the press to learn while a target action
 * is set. Otherwise it looks the key up, falls back to built-in defaults and broadcasts the
 * action. A successful learn or clear notifies the single registered SettingChangeListener.
 */
package com.calrorel.carlink;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import com.syvilor.carlink.CarLinkBroadcast;

import java.util.Map;

/**
 * 功能：方控学习类
 */

public class SteelingWheelControl{
    private final String TAG = "SteelingWheelControl";
    /**
     * The only instance; getInstance keeps the context passed on the first call, and later calls
     * ignore the context they pass.
     */
    private static SteelingWheelControl steelingWheelControl;
    private SettingChangeListener settingChangeListener;
    private Context mContext;
    public static final int DEFAULT_SETTING = -1;
    public static final int KEY_EVENT_MEIDA_PLAY = 16;
    public static final int KEY_EVENT_MEIDA_PAUSE = 17;
    public static final int KEY_EVENT_MEIDA_STOP = 18;
    public static final int KEY_EVENT_MEIDA_TOGGLE_PAUSE_PLAY = 19;

    public static final int KEY_EVENT_MEIDA_NEXT = 20;
    public static final int KEY_EVENT_MEIDA_PRE = 21;
    public static final int KEY_EVENT_CALL_ACCEPT = 48;
    public static final int KEY_EVENT_CALL_REJECT = 49;

    /**
     * The voice action reuses the platform HOME key code rather than a value from the 16–49 media
     * and call block above.
     */
    public static final int KEY_EVENT_VOICE = KeyEvent.KEYCODE_HOME;
    /**
     * Action code currently waiting to be learned; 0, which equals KeyEvent.KEYCODE_UNKNOWN, means
     * normal dispatch mode.
     */
    private int learnTargetActionCode  = 0;

    private SteelingWheelControl(Context context) {
        mContext = context;
    }


    public static SteelingWheelControl getInstance(Context context) {
        if (steelingWheelControl == null){
            steelingWheelControl = new SteelingWheelControl(context);
        }
        return steelingWheelControl;
    }

    /** 获取学习的目标操作的keycode*/
    public int getLearnTargetActionCode(){
        return learnTargetActionCode;
    }

    /** 设置等待学习的目标操作,设置为0，则为取消学习*/
    public void setLearnTargetActionCode(int learnTargetActionCode) {
        this.learnTargetActionCode = learnTargetActionCode;
    }
    /** 方向盘按下的消息*/

    public boolean keyDown(int keycode, KeyEvent event){
        // Returns true in dispatch mode even when sendMediaAction finds no action and sends
        // nothing; in learn mode the result is whether the pairing was committed.
        if (learnTargetActionCode == 0){
            sendMediaAction(keycode,event);
            return true;
        }else {
            return learn(keycode,event);
        }
    }

    /** 学习保存 参数 keyCode方控键盘上的实体键盘代码,event 方控键盘的原始事件*/
    private boolean learn(int ctrKeyCode, KeyEvent event){
        if (event == null){
            Log.e(TAG,"learn : event == null ;");
            return false;
        }
        // A 0 on either side could not be told apart from "not found" in findActionKeyCode and
        // isSetting, so it is never stored.
        if (learnTargetActionCode == 0  || ctrKeyCode == 0){
            Log.e(TAG,"learn : learnTargetActionCode == KeyEvent.KEYCODE_UNKNOWN || keyCode == KeyEvent.KEYCODE_UNKNOWN");
            return false;
        }


        SharedPreferences sharedPreferences = mContext.getSharedPreferences("SteelingWheelControl",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        /** 如果存在已经设置过的该键值，则先清除*/
        int  actionKeycode = findActionKeyCode(ctrKeyCode);
        if (actionKeycode != 0){
            editor.remove(String.valueOf(actionKeycode));
        }
        /** 将新值保存*/
        editor.putInt(String.valueOf(learnTargetActionCode),ctrKeyCode);
        // commit writes synchronously and reports success; on failure learn mode stays active, so
        // the next press retries the same target.
        boolean isSuc = editor.commit();
        if (isSuc){
            // Leaves learn mode, so the following presses are dispatched normally.
            learnTargetActionCode = KeyEvent.KEYCODE_UNKNOWN;
            if (settingChangeListener != null){
                settingChangeListener.onSettingChange();
            }
        }
        return  isSuc;
    }

    /** 发送媒体控制广播*/
    private void sendMediaAction(int ctrKeyCode ,KeyEvent event){
        if (event == null){
            Log.e(TAG,"sendMediaAction : event == null ;");
            return;
        }
        // Learned mappings are checked before getDefaultActionKeycode, so a learned key overrides
        // its default meaning.
        int actionKeycode = findActionKeyCode(ctrKeyCode);

        if (actionKeycode == 0){
            actionKeycode = getDefaultActionKeycode(ctrKeyCode);
        }
        if (actionKeycode == 0){
            Log.w(TAG,"没有找到该键对应的操作。方控键keyCode = " +ctrKeyCode + " ; actionKeyCode = " + actionKeycode);
            return;
        }
        Log.i(TAG,"sendBroadcast actionKeycode = "+actionKeycode);
        Bundle bundle = new Bundle();
        bundle.putInt("keycode",actionKeycode);
        // Every broadcast carries keystate -1 together with the resolved action code under
        // "keycode".
        bundle.putInt("keystate",-1);
        CarLinkBroadcast.sendBroadcast(mContext,"com.syvilor.carlink.broadcast.action.carlink.media_keyevent",bundle);
    }

    /** 查询方控keyCode对应的操作码，没有则返回0*/
    private int findActionKeyCode(int ctrKeyCode){
        SharedPreferences sharedPreferences = mContext.getSharedPreferences("SteelingWheelControl",Context.MODE_PRIVATE);
        Map<String,?> maps = sharedPreferences.getAll();
        // Returns the first action whose stored wheel code matches; getAll gives no fixed order,
        // but learn keeps at most one match per wheel key.
        for(String key : maps.keySet()){
            int  value = sharedPreferences.getInt(key,0);
            if (value  == ctrKeyCode){
                // Keys are written only as String.valueOf of an int action code, so parsing the
                // key gives that action code back.
                return Integer.parseInt(key);
            }
        }
        return 0;
    }

    /** 初始化学习信息
     *  21 KEYCODE_DPAD_LEFT  -> 前一曲
     *  22 KEYCODE_DPAD_RIGHT -> 下一曲
     * */
    public void initlearn(){
        // Overwrites the entries "21" and "20" directly; unlike learn, it neither removes other
        // actions bound to these wheel keys nor notifies the listener.
        SharedPreferences sharedPreferences = mContext.getSharedPreferences("SteelingWheelControl",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        /** 上一曲*/
        editor.putInt(String.valueOf(KEY_EVENT_MEIDA_PRE), KeyEvent.KEYCODE_DPAD_LEFT);
        /** 下一曲*/
        editor.putInt(String.valueOf(KEY_EVENT_MEIDA_NEXT), KeyEvent.KEYCODE_DPAD_RIGHT);
        editor.commit();
    }

    /** 判断方控的方控键值是否已经关联特定的媒体事件  */
    public boolean isSetting (int actionKeycode){
        SharedPreferences sharedPreferences = mContext.getSharedPreferences("SteelingWheelControl",Context.MODE_PRIVATE);
        // Checks by action code, not by wheel key: after initlearn, isSetting(20) reads "20" -> 22
        // and returns true.
        return sharedPreferences.getInt(String.valueOf(actionKeycode),0) != 0;
    }

    /** 清空所有已经学习的事件*/
    public boolean clearAllSettings(){
        // Leaves learn mode before committing, so a pending target is dropped even if the commit
        // fails.
        learnTargetActionCode = KeyEvent.KEYCODE_UNKNOWN;
        SharedPreferences sharedPreferences = mContext.getSharedPreferences("SteelingWheelControl",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.clear();
        boolean isSuc = editor.commit();
        if (isSuc){
            if (settingChangeListener != null){
                settingChangeListener.onSettingChange();
            }
        }
        return isSuc;
    }

    /** 设置参数有变化监听*/
    public interface SettingChangeListener {
        void onSettingChange();
    }

    public void setSettingChangeListener(SettingChangeListener settingChangeListener) {
        this.settingChangeListener =settingChangeListener;
    }

    /** show 方控学习的场景*/
    public void showAllSettingLog(){
        SharedPreferences sharedPreferences = mContext.getSharedPreferences("SteelingWheelControl",Context.MODE_PRIVATE);
        Log.i(TAG,"【方控学习】已学习的操作：");
        Map<String,?> maps = sharedPreferences.getAll();
        for(String key : maps.keySet()){
            int  CtrKeycode = sharedPreferences.getInt(key,0);
            Log.i(TAG,"目标操作keycode："+key + " -> 方控键keycode："+CtrKeycode);
        }
    }
    /** 如果按键没有学习，返回按键默认的事件*/
    private int getDefaultActionKeycode(int ctrKeyCode){
        //上下翻
        if (ctrKeyCode == KeyEvent.KEYCODE_MEDIA_PREVIOUS || ctrKeyCode == KeyEvent.KEYCODE_DPAD_UP || ctrKeyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            // Up, left and previous all mean previous track, and down, right and next mean next
            // track; play, stop, play/pause and pause each map to their own action, and any other
            // key yields 0, so sendMediaAction drops it.
            return KEY_EVENT_MEIDA_PRE;
        }else if (ctrKeyCode ==  KeyEvent.KEYCODE_MEDIA_NEXT || ctrKeyCode == KeyEvent.KEYCODE_DPAD_DOWN || ctrKeyCode == KeyEvent.KEYCODE_DPAD_RIGHT){
            return KEY_EVENT_MEIDA_NEXT;
        }else if (ctrKeyCode == KeyEvent.KEYCODE_MEDIA_PLAY){
            return KEY_EVENT_MEIDA_PLAY;
        }else if (ctrKeyCode == KeyEvent.KEYCODE_MEDIA_STOP){
            return KEY_EVENT_MEIDA_STOP;
        }else if (ctrKeyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE){
            return KEY_EVENT_MEIDA_TOGGLE_PAUSE_PLAY;
        }else if (ctrKeyCode == KeyEvent.KEYCODE_MEDIA_PAUSE){
            return KEY_EVENT_MEIDA_PAUSE;
        }
        return 0;
    }
}
