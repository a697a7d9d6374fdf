/*
 * Drives steering-wheel key learning. Five buttons each carry a key-event code as their tag, and
 * tapping one makes that code the learn target in SteelingWheelControl; a sixth button clears all
 * learned settings. initButtonsStatus repaints every button from the control's state: blue for the
 * current target, green for a key already learned, plain otherwise. It enables the clear button
 * only when at least one non-target key is learned. The control's change callback repaints again,
 * and the target is reset to 0 on pause and on destroy.
 */
package com.syvilor.carlink.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.calrorel.carlink.SteelingWheelControl;
import com.syvilor.carlink.R;

public class FragmentControlLearn extends Fragment {
    private static final String TAG =  "FragmentControlLearn";

    private TextView prevSongBtn;
    private TextView nextSongBtn;
    private TextView callBtn;
    private TextView endCallBtn;
    private TextView voiceBtn;
    private TextView defaultSettingBtn;

    /**
     * Set in onViewCreated; every listener and lifecycle method below uses it, so none of them may
     * run before the view exists.
     */
    private SteelingWheelControl swControl;

    private Context mContext = getContext();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_control_learn, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The change listener repaints the button fields, so a callback has to wait until
        // initButtons below has filled them.
        swControl = SteelingWheelControl.getInstance(getContext());
        swControl.setSettingChangeListener(settingChangeListener);

        initButtons();

        swControl.showAllSettingLog();
    }

    //初始化按钮监听
    private void initButtonsListener() {
        prevSongBtn.setOnClickListener(learnSetting);
        nextSongBtn.setOnClickListener(learnSetting);
        callBtn.setOnClickListener(learnSetting);
        endCallBtn.setOnClickListener(learnSetting);
        voiceBtn.setOnClickListener(learnSetting);

        defaultSettingBtn.setOnClickListener(clearSetting);
    }

    //初始化按钮状态
    private void initButtonsStatus() {
        int btnTag, settingCode;
        int settingBtnCount = 0;

        // The code being learned right now; onPause and onDestroy set it to 0.
        settingCode = swControl.getLearnTargetActionCode();

        try{
            /*上一曲按钮*/
            btnTag = (int) prevSongBtn.getTag();
            // The target check comes first. A key being relearned shows blue and is not counted in
            // settingBtnCount, even if it was learned before.
            if (btnTag == settingCode){
                prevSongBtn.setBackgroundResource(R.mipmap.previous_song_blue);
            }
            else if (swControl.isSetting(btnTag)) {
                settingBtnCount++;
                prevSongBtn.setBackgroundResource(R.mipmap.previous_song_green);
            }
            else {
                prevSongBtn.setBackgroundResource(R.mipmap.previous_song);
            }

            /*下一曲按钮*/
            btnTag = (int) nextSongBtn.getTag();
            if (btnTag == settingCode){
                nextSongBtn.setBackgroundResource(R.mipmap.next_song_blue);
            }
            else if (swControl.isSetting(btnTag)) {
                settingBtnCount++;
                nextSongBtn.setBackgroundResource(R.mipmap.next_song_green);
            }
            else {
                nextSongBtn.setBackgroundResource(R.mipmap.next_song);
            }

            /*通话按钮*/
            btnTag = (int) callBtn.getTag();
            if (btnTag == settingCode){
                callBtn.setBackgroundResource(R.mipmap.call_blue);
            }
            else if (swControl.isSetting(btnTag)) {
                settingBtnCount++;

                callBtn.setBackgroundResource(R.mipmap.call_green);
            }
            else {
                callBtn.setBackgroundResource(R.mipmap.call);
            }

            /*结束按钮*/
            btnTag = (int) endCallBtn.getTag();
            if (btnTag == settingCode){
                endCallBtn.setBackgroundResource(R.mipmap.end_call_blue);
            }
            else if (swControl.isSetting(btnTag)) {
                settingBtnCount++;
                endCallBtn.setBackgroundResource(R.mipmap.end_call_green);
            }
            else {
                endCallBtn.setBackgroundResource(R.mipmap.end_call);
            }

            /*语音按钮*/
            btnTag = (int) voiceBtn.getTag();
            if (btnTag == settingCode){
                voiceBtn.setBackgroundResource(R.mipmap.micophone_blue);
            }
            else if (swControl.isSetting(btnTag)) {
                settingBtnCount++;
                voiceBtn.setBackgroundResource(R.mipmap.micophone_green);
            }
            else {
                voiceBtn.setBackgroundResource(R.mipmap.micophone);
            }

            /*初始方控设置按钮*/
            if (settingBtnCount > 0){
                defaultSettingBtn.setBackgroundResource(R.mipmap.default_setting);
                defaultSettingBtn.setEnabled(true);
            }
            else {
                defaultSettingBtn.setBackgroundResource(R.mipmap.default_setting_day_night);
                defaultSettingBtn.setLinksClickable(false);
                defaultSettingBtn.setEnabled(false);
            }
        }
        catch (IllegalArgumentException e) {
            e.printStackTrace();
            Log.e(TAG,"方控学习的按钮的tag错误");
        }
    }

    //初始化按钮的TAG
    private void initButtonsTag() {
        // Boxing the codes as Integer lets initButtonsStatus and learnSetting unbox them with a
        // plain int cast.
        prevSongBtn.setTag(Integer.valueOf(SteelingWheelControl.KEY_EVENT_MEIDA_PRE));
        nextSongBtn.setTag(Integer.valueOf(SteelingWheelControl.KEY_EVENT_MEIDA_NEXT));
        callBtn.setTag(Integer.valueOf(SteelingWheelControl.KEY_EVENT_CALL_ACCEPT));
        endCallBtn.setTag(Integer.valueOf(SteelingWheelControl.KEY_EVENT_CALL_REJECT));
        voiceBtn.setTag(Integer.valueOf(SteelingWheelControl.KEY_EVENT_VOICE));
        // The default button's tag is set too, though clearSetting does not read it.
        defaultSettingBtn.setTag(Integer.valueOf(SteelingWheelControl.DEFAULT_SETTING));
    }

    //初始化按钮
    private void initButtons() {
        // Like the logo screen, the lookups go through the activity and need the layout already
        // attached.
        prevSongBtn = getActivity().findViewById(R.id.learn_btn_prev_song);
        nextSongBtn = getActivity().findViewById(R.id.learn_btn_next_song);
        callBtn = getActivity().findViewById(R.id.learn_btn_call);
        endCallBtn = getActivity().findViewById(R.id.learn_btn_end_call);
        voiceBtn = getActivity().findViewById(R.id.learn_btn_voice);

        defaultSettingBtn = getActivity().findViewById(R.id.learn_btn_default_setting);

        // Tags must exist before initButtonsStatus reads them; listeners are attached last, once
        // the buttons show their state.
        initButtonsTag();
        initButtonsStatus();
        initButtonsListener();
    }

    private View.OnClickListener learnSetting = new View.OnClickListener() {
        public void onClick(View v) {
            int learningCode;

            try{
                // A tag that cannot be cast stops the click here, leaving the learn target
                // unchanged.
                learningCode = (int)v.getTag();
            }
            catch (Exception e){
                e.printStackTrace();
                Log.e(TAG, "所点击的View，tag值有误");
                return;
            }

            // Tapping the key that is already the target just sets the same code again.
            swControl.setLearnTargetActionCode(learningCode);

            // Repainting right away shows the new blue target without waiting for a change
            // callback.
            initButtonsStatus();
        }
    };

    private View.OnClickListener clearSetting = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only failure is logged. The buttons are not repainted here but on the next
            // onSettingChange, click or resume.
            if(!swControl.clearAllSettings()) {
                Log.e(TAG, "方控学习恢复出厂设置失败");
            }
        }
    };


    SteelingWheelControl.SettingChangeListener settingChangeListener = new SteelingWheelControl.SettingChangeListener() {
        @Override
        public void onSettingChange() {
            // Each reported change repaints every button and logs the full set of learned keys.
            initButtonsStatus();
            swControl.showAllSettingLog();
        }
    };

    @Override
    public void onPause() {
        // Clearing the target before pausing stops a key press from being learned while this
        // screen is hidden.
        swControl.setLearnTargetActionCode(0);

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The target was cleared on pause, so the buttons are drawn again.
        initButtonsStatus();
    }

    @Override
    public void onDestroy() {
        swControl.setLearnTargetActionCode(0);
        // The control outlives this screen, so it keeps no listener on its views.
        swControl.setSettingChangeListener(null);

        super.onDestroy();
    }
}
