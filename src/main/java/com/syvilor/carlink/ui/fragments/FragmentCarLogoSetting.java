/*
 * Turns each image in the logo flexbox into a selectable car logo. Tapping one dims it as the
 * current choice and restores the one dimmed before. It then broadcasts a set-param request that
 * carries the tapped view's tag as the logo name. init runs from onViewCreated because it finds
 * the flexbox through the activity, and the click listener updates the highlight before it sends
 * the broadcast.
 */
package com.syvilor.carlink.ui.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.google.android.flexbox.FlexboxLayout;
import com.syvilor.carlink.CarLinkBroadcast;
import com.syvilor.carlink.R;

public class FragmentCarLogoSetting extends Fragment {
    private final static String TAG = "FragmentCarLogoSetting";
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_car_logo_setting, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        init();
    }

    private ImageView selectedLogo;

    private void init() {
        // The lookup goes through the activity, not the fragment's view, so the inflated layout
        // must already be attached; onViewCreated is the earliest point that holds.
        FlexboxLayout flexboxLayout = getActivity().findViewById(R.id.car_logo_flexboxLayout);
        int count = flexboxLayout.getChildCount();
        for (int i = 0; i < count; i++){
            // Every child is cast to ImageView, so any other kind of child view here throws
            // ClassCastException.
            ImageView child = (ImageView)flexboxLayout.getChildAt(i);

            child.setOnClickListener(settingCarLogo);
        }
    }

    View.OnClickListener settingCarLogo = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            updateHighLight(v);

            // The logo name comes from the view's tag; a child with no tag set throws
            // NullPointerException at toString.
            sendCarLogoSetting(v.getTag().toString());
        }
    };

    private void sendCarLogoSetting(String carName){
        Bundle bundle = new Bundle();

        // The three bundle values go unchanged to CarLinkBroadcast under the set_param action;
        // paramId is always 1 and intParam is always 0 from this screen.
        bundle.putInt("paramId", 1);
        bundle.putString("stringParam", carName);
        bundle.putInt("intParam", 0);

        CarLinkBroadcast.sendBroadcast(getContext(), "com.syvilor.carlink.broadcast.action.carlink.set_param", bundle);
    }

    private void updatePreference(String carName){
        Context context = getContext();
        SharedPreferences.Editor editor = context.getSharedPreferences("carLogo", Context.MODE_PRIVATE).edit();
        editor.putString("carLogo", carName);
        // commit writes synchronously on the calling thread and returns whether the write
        // succeeded.
        editor.commit();

    }

    private void updateHighLight(View selectedView){
        if (null == selectedView) return;

        // Only one logo stays dimmed. The previous one goes back to full opacity 255 before the
        // new one drops to 60, and on the first tap there is nothing to restore.
        if (null != selectedLogo) {
            selectedLogo.setImageAlpha(255);
        }

        selectedLogo = (ImageView)selectedView;
        selectedLogo.setImageAlpha(60);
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
    }
}
