/*
 * Fills one row per position with the name, address and device text of the matching entry, reusing
 * a recycled row view when one is passed in.
 */
package com.welnovia.carrom3D;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

// The rows of the network dialog's list of discovered devices.
class NetworkAdapter extends ArrayAdapter<NetworkEntry> {

	/**
	 * The same list handed to the superclass; getView reads entries from it by position.
	 */
	private List<NetworkEntry> items;
	private int resource;

	public NetworkAdapter(Context context, int resource, List<NetworkEntry> items) {
		super(context, resource, items);
		this.items = items;
		this.resource = resource;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			// A recycled row is reused as it is and only its texts are overwritten; a new row is
			// inflated without a parent.
			v = LayoutInflater.from(getContext()).inflate(resource, null);
		}

		NetworkEntry entry = items.get(position);
		// A null entry leaves the row's old texts, which on a recycled view belong to another
		// entry.
		if (entry != null) {
			((TextView) v.findViewById(R.id.network_name)).setText(entry.name);
			((TextView) v.findViewById(R.id.network_ip)).setText(entry.ip);
			((TextView) v.findViewById(R.id.network_device)).setText(entry.device);
		}
		return v;
	}
}
