/*
 * Shows Wi-Fi scan results in a list view, one row per result with SSID, BSSID and signal level.
 * It uses the same row layout and ViewHolder reuse as the history list.
 */
package com.syvilor.carlink;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class WIFIScanResultListAdapter extends BaseAdapter {
    private List<WIFIScanResult> mWIFIList = new ArrayList<>();
    private LayoutInflater mInflater;
    public WIFIScanResultListAdapter(List<WIFIScanResult> list, Context context) {
        // The list is held by reference, not copied, so changes to it appear once the list view
        // refreshes.
        mWIFIList = list;
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        // A null list counts as empty.
        return mWIFIList==null?0:mWIFIList.size();
    }

    @Override
    public Object getItem(int position) {
        // Positions past the end give null.
        if(position < mWIFIList.size()) {
            return mWIFIList.get(position);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if(convertView == null) {
            convertView = mInflater.inflate(R.layout.layout_wifi_list_item, null);
        }

        // The holder is built once per row view and stored in its tag, so recycled rows skip the
        // findViewById calls.
        ViewHolder holder=(ViewHolder)convertView.getTag();
        if(holder == null) {
            holder = new ViewHolder();
            holder.txtSSID = convertView.findViewById(R.id.txtSSID);
            holder.txtBSSID = convertView.findViewById(R.id.txtBSSID);
            holder.txtSignal = convertView.findViewById(R.id.txtSignal);
            convertView.setTag(holder);
        }

        WIFIScanResult info = (WIFIScanResult) getItem(position);
        if(holder.txtSSID != null)
            holder.txtSSID.setText(info.getSsid());
        if(holder.txtBSSID != null)
            holder.txtBSSID.setText(info.getBssid());
        if(holder.txtSignal != null) {
            // The level always has "db" appended, e.g. a level of -55 shows as -55db; unlike the
            // history list, there is no empty case.
            holder.txtSignal.setText(info.getLevel() + "db");
        }
        return convertView;
    }

    private class ViewHolder {
        TextView txtSSID, txtBSSID, txtSignal;
    }
}
