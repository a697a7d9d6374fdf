package com.syvilor.carlink;

/**
 * A Wi-Fi network that was chosen for the box before. The signal is the level of the same BSSID
 * in the latest scan results, or empty when the box did not see it.
 */
public class WIFIHistoryInfo {
    private String mSsid;
    private String mBssid;
    private String mPwd;
    private String mSingal;

    public WIFIHistoryInfo(String ssid, String bssid, String pwd, String singal) {
        mSsid = ssid;
        mBssid = bssid;
        mPwd = pwd;
        mSingal = singal;
    }

    public String getSsid() {
        return mSsid;
    }

    public String getBssid() {
        return mBssid;
    }

    public String getPwd() {
        return mPwd;
    }

    public String getSingal() {
        return mSingal;
    }
}
