package com.syvilor.carlink.ui.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.calrorel.carlink.decode.MyAutoFitTextureLayout;
import com.syvilor.carlink.IFrameDecodeNotify;
import com.syvilor.carlink.LinkService;
import com.syvilor.carlink.R;

/**
 * The screen that shows the box's video. Its texture view announces its Surface to the decoder,
 * touches go back to the box through the binder, and the decoded frame sizes reach the layout.
 * LinkService hands it the connect type and the video size it starts with.
 */
public class FragmentVideoAutoFixTexture extends Fragment implements View.OnTouchListener, IFrameDecodeNotify {
    private static Handler mMainHander;
    private static LinkService.LocalBinder mServiceBinder;

    private static int mCarLinkType;
    private static int mVideoInitWidth;
    private static int mVideoInitHeight;
    private static float mDisplayRatio;

    private MyAutoFitTextureLayout mVideoLayout;

    public static FragmentVideoAutoFixTexture newInstance() {
        return new FragmentVideoAutoFixTexture();
    }

    public static void setBindDatas(Handler handler, LinkService.LocalBinder serviceBinder) {
        mMainHander = handler;
        mServiceBinder = serviceBinder;
    }

    public static void setCarLinkType(int type) {
        mCarLinkType = type;
    }

    public static void setVideoInitSize(int width, int height, float displayRatio) {
        mVideoInitWidth = width;
        mVideoInitHeight = height;
        mDisplayRatio = displayRatio;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_video_auto_fix_texture, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mVideoLayout = view.findViewById(R.id.video_layout);
        mVideoLayout.setOnTouchListener(this);
        if (null != mServiceBinder) {
            mServiceBinder.setFrameNotify(this);
        }
    }

    @Override
    public void onDestroyView() {
        if (null != mServiceBinder) {
            mServiceBinder.setFrameNotify(null);
        }
        super.onDestroyView();
    }

    /**
     * x and y go to the box normalized to 0..65535 of the view's width and height.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (null == mServiceBinder || v.getWidth() == 0 || v.getHeight() == 0) {
            return false;
        }
        int x = Math.round(Math.max(0, Math.min(event.getX(), v.getWidth())) * 65535f / v.getWidth());
        int y = Math.round(Math.max(0, Math.min(event.getY(), v.getHeight())) * 65535f / v.getHeight());
        mServiceBinder.sendTouchEvent(event.getAction(), x, y);
        return true;
    }

    @Override
    public void onFrameSizeChange(int videoWidth, int videoHeight, int frameWidth, int frameHeight) {
        mVideoLayout.setVideoFrameSize(videoWidth, videoHeight, frameWidth, frameHeight);
    }

    /**
     * The decoder renders straight onto the Surface, so the planes are not drawn here.
     */
    @Override
    public void onFrameDecode(byte[] datas, byte[] uDatas, byte[] vDatas) {
    }
}
