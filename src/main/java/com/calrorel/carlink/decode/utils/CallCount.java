/*
 * Counts calls per window of at least one second and logs the count, and paces or gates callers
 * against a stored timestamp. interval_tm and onTime share pre_tm, so using both on one instance
 * lets each reset the other's reference time.
 */
package com.calrorel.carlink.decode.utils;

import android.util.Log;

public class CallCount {
    long begin_tm = 0;
    String TAG = "CallCount";
    long call_count;

    public void calc(String logtag) {
        call_count++;
        // Zero marks the first call, which only starts the window, though the count already
        // includes it.
        if (begin_tm == 0) {
            begin_tm = System.currentTimeMillis();
        } else {
            long calc_tm = System.currentTimeMillis() - begin_tm;
            if (calc_tm >= 1000) {
                Log.i(TAG, logtag + " -calc 1000ms call_count====" + call_count);
                call_count = 0;
                begin_tm = System.currentTimeMillis();
            }
        }
    }

    long pre_tm = 0;

    public void interval_tm(int inter_ms) {
        if (pre_tm == 0) {
            pre_tm = System.currentTimeMillis();
        } else {
            int tm = (int) (System.currentTimeMillis() - pre_tm);
            // Sleeps the remainder: with inter_ms 40 and 15 ms elapsed it sleeps 25 ms, then
            // restarts pre_tm after waking.
            if (inter_ms > tm) {
                try {
                    Log.e(TAG, "interval_tm sleep 了");
                    Thread.sleep(inter_ms - tm);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            pre_tm = System.currentTimeMillis();
        }
    }

    public Boolean onTime(long inter_ms) {
        // The first call always passes and starts the timer.
        if (pre_tm == 0) {
            pre_tm = System.currentTimeMillis();
            return true;
        } else {
            long tm = System.currentTimeMillis() - pre_tm;
            if (tm >= inter_ms) {
                pre_tm = System.currentTimeMillis();
                return true;
            } else {
                return false;
            }
        }
    }
}
