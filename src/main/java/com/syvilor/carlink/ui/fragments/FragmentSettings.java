/*
 * Settings screen built from root_preferences. The upgrade entry asks Bugly's Beta to check for an
 * upgrade, while the control-learn and car-logo entries post empty messages 17 and 18 to a static
 * handler set through setBindDatas. Any other click falls to the default handling.
 */
package com.syvilor.carlink.ui.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.syvilor.carlink.LinkService;
import com.syvilor.carlink.R;
import com.tencent.bugly.beta.Beta;

public class FragmentSettings extends PreferenceFragmentCompat {
    private static Handler mMainHander;
    private static LinkService.LocalBinder mServiceBinder;

    private final String TAG = "FragmentSettings";

    public static FragmentSettings newInstance() {
        return new FragmentSettings();
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.root_preferences, rootKey);
    }

    @Override
    public boolean onPreferenceTreeClick(Preference preference) {
        // Handled keys return true to consume the click, so the base class does not also act on
        // it.
        if("checkUpgrade".equals(preference.getKey())){
            Beta.checkUpgrade();
            Log.i("FragmentSetting", "当前版本 version: 1.0.5");
        }
        else if("contorlLearn".equals(preference.getKey())){
            if(null == mMainHander) {
                Log.e(TAG, "null == mMainHander");
            }

            // Requires setBindDatas to have stored a handler first; the check above only logs.
            mMainHander.sendEmptyMessage(17);
        }
        else if("carLogo".equals(preference.getKey())){
            if(null == mMainHander) {
                Log.e(TAG, "null == mMainHander");
            }

            mMainHander.sendEmptyMessage(18);
        }
        else {
            return super.onPreferenceTreeClick(preference);
        }

        return true;
    }

    /**
     * Both values are static, so one call serves every instance created afterwards.
     */
    public static void setBindDatas(Handler handler, LinkService.LocalBinder serviceBinder){
        mMainHander = handler;
        mServiceBinder = serviceBinder;
    }
}
