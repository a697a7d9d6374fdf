/*
 * Builds two lists when its view is made, the remembered networks and the box's scan results, and
 * refills both through refresh whenever a scan-results broadcast arrives. Tapping a remembered
 * network connects with its stored password; tapping a scan result first asks for one in a dialog.
 * connect sends the choice through the service binder, stores it in preferences and refreshes, so
 * the new entry shows up in the remembered list.
 */
package com.syvilor.carlink.ui.fragments;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.syvilor.carlink.CarLinkBroadcast;
import com.syvilor.carlink.LinkService;
import com.syvilor.carlink.R;
import com.syvilor.carlink.WIFIHistoryInfo;
import com.syvilor.carlink.WIFIHistoryListAdapter;
import com.syvilor.carlink.WIFIScanResult;
import com.syvilor.carlink.WIFIScanResultListAdapter;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Chooses the Wi-Fi network that the box joins: the networks chosen before, and the box's scan
 * results. A chosen network goes to the box with its password and is remembered, by BSSID, in the
 * "WIFIHistory" preferences.
 */
public class FragmentWIFISetting extends Fragment {
    private static final String TAG = "FragmentWIFISetting";
    /**
     * Static and set by MainActivity once the service is bound; null until then, and shared by
     * every instance.
     */
    private static Handler mMainHander;
    private static LinkService.LocalBinder mServiceBinder;

    /**
     * Refilled in place by refresh, after which the adapters are notified.
     */
    private final List<WIFIHistoryInfo> mHistory = new ArrayList<>();
    private final List<WIFIScanResult> mScanResults = new ArrayList<>();
    private WIFIHistoryListAdapter mHistoryAdapter;
    private WIFIScanResultListAdapter mScanResultAdapter;

    public static FragmentWIFISetting newInstance() {
        return new FragmentWIFISetting();
    }

    public static void setBindDatas(Handler handler, LinkService.LocalBinder serviceBinder) {
        mMainHander = handler;
        mServiceBinder = serviceBinder;
    }

    private final BroadcastReceiver mScanResultsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refresh();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_wifi_setting, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mHistoryAdapter = new WIFIHistoryListAdapter(mHistory, getContext());
        ListView historyList = view.findViewById(R.id.wifi_history_list);
        historyList.setAdapter(mHistoryAdapter);
        historyList.setOnItemClickListener((parent, item, position, id) -> {
            WIFIHistoryInfo info = mHistory.get(position);
            // A remembered network is joined with its stored password, without asking.
            connect(info.getSsid(), info.getBssid(), info.getPwd());
        });

        mScanResultAdapter = new WIFIScanResultListAdapter(mScanResults, getContext());
        ListView scanList = view.findViewById(R.id.wifi_scan_list);
        scanList.setAdapter(mScanResultAdapter);
        scanList.setOnItemClickListener((parent, item, position, id) -> askPassword(mScanResults.get(position)));

        // Registered per view and unregistered in onDestroyView.
        ContextCompat.registerReceiver(getContext(), mScanResultsReceiver,
                new IntentFilter(CarLinkBroadcast.ACTION_CARLINK_WIFI_SCAN_RESULTS), ContextCompat.RECEIVER_NOT_EXPORTED);
        // Fills both lists before the first broadcast comes.
        refresh();
    }

    @Override
    public void onDestroyView() {
        getContext().unregisterReceiver(mScanResultsReceiver);
        super.onDestroyView();
    }

    /**
     * Reloads the box's latest scan results and the remembered networks, each with the level of
     * its BSSID in those results.
     */
    private void refresh() {
        // With no binder the scan list stays empty and every remembered network gets an empty
        // signal.
        mScanResults.clear();
        if (null != mServiceBinder) {
            mScanResults.addAll(mServiceBinder.getNetWorkScannerResults());
        }

        mHistory.clear();
        // Every key in these preferences is taken as a BSSID and its value as JSON with ssid and
        // pwd, the form connect writes.
        for (Map.Entry<String, ?> entry : preferences().getAll().entrySet()) {
            try {
                JSONObject network = new JSONObject(entry.getValue().toString());
                String singal = "";
                // The loop does not stop at a match, so a BSSID listed twice takes the last level;
                // a level of -45 becomes the text "-45".
                for (WIFIScanResult result : mScanResults) {
                    if (result.getBssid().equals(entry.getKey())) {
                        singal = String.valueOf(result.getLevel());
                    }
                }
                mHistory.add(new WIFIHistoryInfo(network.getString("ssid"), entry.getKey(), network.getString("pwd"), singal));
            } catch (JSONException e) {
                // Only this entry is skipped; the others still load.
                Log.e(TAG, "bad remembered network: " + entry.getKey());
            }
        }
        // String.compareTo is case-sensitive, so "Zeta" sorts before "alpha".
        Collections.sort(mHistory, (a, b) -> a.getSsid().compareTo(b.getSsid()));

        mHistoryAdapter.notifyDataSetChanged();
        mScanResultAdapter.notifyDataSetChanged();
    }

    private void askPassword(WIFIScanResult result) {
        final EditText password = new EditText(getContext());
        password.setHint(R.string.wifi_password);
        // Masks the typed characters.
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        new AlertDialog.Builder(getContext())
                .setTitle(result.getSsid())
                .setView(password)
                .setPositiveButton(android.R.string.ok,
                        (dialog, which) -> connect(result.getSsid(), result.getBssid(), password.getText().toString()))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void connect(String ssid, String bssid, String password) {
        // Without a binder nothing is sent and nothing is remembered.
        if (null == mServiceBinder) {
            Log.e(TAG, "null == mServiceBinder");
            return;
        }
        mServiceBinder.setConnectNetWork(ssid, bssid, password);
        try {
            JSONObject network = new JSONObject().put("ssid", ssid).put("pwd", password);
            // Stored after sending, whatever the box then does; a later choice with the same BSSID
            // overwrites this one. apply updates the in-memory preferences at once, so the refresh
            // below already sees the entry.
            preferences().edit().putString(bssid, network.toString()).apply();
        } catch (JSONException e) {
            Log.e(TAG, "network not remembered: " + ssid);
        }
        refresh();
    }

    private SharedPreferences preferences() {
        // refresh reads every entry of this file as a remembered network.
        return getContext().getSharedPreferences("WIFIHistory", Context.MODE_PRIVATE);
    }
}
