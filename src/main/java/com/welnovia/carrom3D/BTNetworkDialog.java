/*
 * Fills the inherited network dialog with the devices bonded to the local Bluetooth adapter, then
 * sends an invitation to the one the user picks. Clicking a row copies that device's address into
 * the address field. The invite button reads the field and records the address and a fresh token
 * in gameConfig. It then marks the activity as waiting, sends a comma-separated invite through a
 * BTUnicastClient, and replaces this dialog with the waiting dialog.
 */
package com.welnovia.carrom3D;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Build;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.security.SecureRandom;

// What NetworkDialog is for WiFi: lists the paired Bluetooth devices and invites one of them.
class BTNetworkDialog extends NetworkDialog {

	public BTNetworkDialog(GameSelectorActivity.PlaceholderFragment a, GameConfig g, int t) {
		super(a, g, t);
	}

	@Override
	public void show() {
		dialog.show();
		activity.applyDialogButtonTheme(dialog);
		networkList = (ListView) customView.findViewById(R.id.filled_list);
		emptyList = (TextView) customView.findViewById(R.id.empty_list);
		inviteButton = (Button) customView.findViewById(R.id.button_invite);
		editIP = (EditText) customView.findViewById(R.id.edit_ip);

		customView.findViewById(R.id.button_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				activity.resetNetworkPlayers();
				activity.loadSpinners();
			}
		});

		final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		((TextView) customView.findViewById(R.id.ip_textview)).setText(adapter.getName());

		// Each bonded device becomes one row whose ip field holds its Bluetooth hardware address,
		// the value the invite is later sent to.
		for (BluetoothDevice device : adapter.getBondedDevices()) {
			NetworkEntry entry = new NetworkEntry();
			entry.name = device.getName();
			entry.ip = device.getAddress();
			entry.device = "Bluetooth";
			networkLines.add(entry);
		}
		emptyList.setText("No paired devices. Pair the other device in the bluetooth settings first.");
		// Only one of the list and the message is visible: with no bonded devices, only the
		// message shows.
		networkList.setVisibility(networkLines.isEmpty() ? View.INVISIBLE : View.VISIBLE);
		emptyList.setVisibility(networkLines.isEmpty() ? View.VISIBLE : View.INVISIBLE);

		listAdapter = new NetworkAdapter(activity.getActivity(), R.layout.row_network, networkLines);
		networkList.setAdapter(listAdapter);
		networkList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				// arg2 is the clicked row's position, which is also its index in networkLines, the
				// list the adapter renders.
				editIP.setText(networkLines.get(arg2).ip);
			}
		});

		inviteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.loadSpinners();
				String address = editIP.getText().toString().trim();
				// The address comes from an editable field, so an entry that is empty after
				// trimming is refused before any state is changed.
				if ("".equals(address)) {
					Toast.makeText(activity.getActivity(), "Select a paired device to invite.",
							Toast.LENGTH_SHORT).show();
					return;
				}
				// the client side of the session looks the paired device up by it
				gameConfig.remoteIp = address;

				String name = "Network Player";
				// For turn 0 the invite carries player 1's name, and for turn 1 player 0's; any
				// other turn keeps the default name.
				if (turn == 0) {
					name = gameConfig.getPlayerName(1);
				} else if (turn == 1) {
					name = gameConfig.getPlayerName(0);
				}
				activity.networkWaitingOppositionTurn = turn;
				activity.networkWaitingState = true;

				// The token is a fixed prefix, a bar and a random int, for example "v1.15|-4821".
				// It is kept in gameConfig as well as sent.
				String token = "v1.15" + "|" + new SecureRandom().nextInt();
				gameConfig.networkToken = token;
				// Fields in order: message type 2, this adapter's address, name, turn, device
				// model and token. Commas in the model become dashes so the model stays a single
				// field.
				String msg = "2," + adapter.getAddress() + "," + name + "," + turn + ","
						+ Build.MODEL.replaceAll(",", "-") + "," + token;
				new BTUnicastClient(address, activity.getActivity()).sendMessage(msg);

				dialog.dismiss();
				String oppositionName = "network player";
				// The opponent's display name comes from the listed devices. A typed address with
				// no matching row keeps "network player", and if several rows match, the last one
				// wins.
				for (NetworkEntry entry : networkLines) {
					if (address.equals(entry.ip)) {
						oppositionName = entry.name;
					}
				}
				activity.showWaitingForDialog(oppositionName, address, null);
			}
		});
	}
}
