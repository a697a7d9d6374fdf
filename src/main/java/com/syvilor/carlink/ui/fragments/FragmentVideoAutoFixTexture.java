package com.syvilor.carlink.ui.fragments;

import androidx.fragment.app.Fragment;

/**
 * The screen that shows the box's video. LinkService hands it the connect type and the video
 * size it starts with.
 */
public class FragmentVideoAutoFixTexture extends Fragment {
    private static int mCarLinkType;
    private static int mVideoInitWidth;
    private static int mVideoInitHeight;
    private static float mDisplayRatio;

    public static void setCarLinkType(int type) {
        mCarLinkType = type;
    }

    public static void setVideoInitSize(int width, int height, float displayRatio) {
        mVideoInitWidth = width;
        mVideoInitHeight = height;
        mDisplayRatio = displayRatio;
    }
}
