/*
 * Sends one string to a bonded Bluetooth device on a background thread. The device is found by
 * address among the adapter's bonded devices, reached through an RFCOMM socket on
 * BTUnicastServer's service UUID, and sent the string as one serialized object. Failures reach
 * only the user, as toasts posted to the stored activity's UI thread.
 */
package com.welnovia.carrom3D;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.widget.Toast;

import java.io.ObjectOutputStream;

// What UnicastClient is for WiFi: sends one message to a paired Bluetooth device.
class BTUnicastClient {
	String address;
	Activity activity;

	BTUnicastClient(String address, Activity activity) {
		this.address = address;
		this.activity = activity;
	}

	/**
	 * Returns true as soon as the thread starts, so the result says nothing about delivery.
	 */
	boolean sendMessage(final String msg) {
		Thread connectThread = new Thread() {
			public void run() {
				BluetoothSocket socket = null;
				try {
					BluetoothDevice device = null;
					// Only bonded devices are searched and no discovery is run, so an unpaired
					// address ends in the not-paired toast.
					for (BluetoothDevice pairedDevice : BluetoothAdapter.getDefaultAdapter().getBondedDevices()) {
						if (pairedDevice.getAddress().equals(address)) {
							device = pairedDevice;
						}
					}
					if (device == null) {
						toast("The remote bluetooth device is no longer paired to your device.");
						return;
					}
					socket = device.createRfcommSocketToServiceRecord(BTUnicastServer.SERVICE_UUID);
					socket.connect();
					// The listener reads one object and casts it to String, so the message must go
					// as a serialized String, not as raw bytes.
					ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
					out.writeObject(msg);
					out.flush();
					out.close();
				} catch (Exception e) {
					toast("The message could not be sent to the remote bluetooth device.");
				}
				// Runs after a success or a failure alike; if the socket was never created, the
				// error from close is swallowed.
				try {
					socket.close();
				} catch (Exception e) {}
			}
		};
		connectThread.start();
		return true;
	}

	/**
	 * Toast must be shown on the UI thread, so this can be called from the connect thread.
	 */
	void toast(final String text) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
			}
		});
	}
}
