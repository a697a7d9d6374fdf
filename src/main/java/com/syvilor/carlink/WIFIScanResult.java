package com.syvilor.carlink;

/**
 * One network of the box's scan list. The box sends each as a line in wpa_supplicant's
 * scan_results form: bssid, frequency, signal level in dBm, flags and ssid, separated by tabs.
 */
public class WIFIScanResult {
    private String mBssid = "";
    private String mSsid = "";
    private int mLevel = 0;

    /**
     * A line without five fields, or with a level that is not a number, leaves the SSID empty, so
     * the list drops it.
     */
    public WIFIScanResult(String info) {
        String[] items = info.split("\t", 5);
        if (items.length == 5) {
            try {
                mLevel = Integer.parseInt(items[2].trim());
                mBssid = items[0];
                mSsid = items[4];
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
    }

    public String getSsid() {
        return mSsid;
    }

    public String getBssid() {
        return mBssid;
    }

    public int getLevel() {
        return mLevel;
    }
}
