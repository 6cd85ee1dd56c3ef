/*
 * Listens on an RFCOMM service record and hands each message to a UnicastListener together with
 * the sending device. Connections are served one at a time: accept, read a single serialized
 * object, pass it on, close, then accept the next. closeMe sets done and closes the server socket,
 * which makes a blocked accept throw so that the loop ends.
 */
package com.welnovia.carrom3D;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.UUID;

// What UnicastServer is for WiFi: takes the invitations and their answers over Bluetooth.
class BTUnicastServer extends Thread {
	/**
	 * BTUnicastClient connects with this same UUID, so both sides must keep it.
	 */
	static final String SERVICE_NAME = "carromthreedmgt";
	static final UUID SERVICE_UUID = UUID.fromString("6E3A1B52-8C0D-4F2E-9B7A-3D5C2E1F0A94");

	/**
	 * Stays null if listening failed; run then ends at once.
	 */
	BluetoothServerSocket serverSocket;
	UnicastListener listener;
	/**
	 * Written by closeMe on another thread and read by the loop, hence volatile.
	 */
	volatile boolean done;

	public BTUnicastServer(UnicastListener listener) {
		this.listener = listener;
		done = false;
		try {
			serverSocket = BluetoothAdapter.getDefaultAdapter()
					.listenUsingRfcommWithServiceRecord(SERVICE_NAME, SERVICE_UUID);
		} catch (Exception e) {}
	}

	public void run() {
		while (!done && serverSocket != null) {
			BluetoothSocket connection = null;
			try {
				connection = serverSocket.accept();
				// Every class and proxy lookup is refused, so only a String, which serialization
				// writes without a class lookup, can be read; any other object throws and drops
				// the connection.
				ObjectInputStream in = new ObjectInputStream(connection.getInputStream()) {
					@Override
					protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
						throw new InvalidClassException(desc.getName());
					}
					@Override
					protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
						throw new InvalidClassException("proxy");
					}
				};
				String strIn = (String) in.readObject();
				// The listener runs on this thread, so a slow listener delays the next accept.
				listener.listen(strIn, connection.getRemoteDevice());
				in.close();
				connection.close();
			} catch (Exception e) {
				// Only this connection is closed and the loop goes on; when accept itself failed,
				// connection is null and the error from close is swallowed.
				try {
					connection.close();
				} catch (Exception e2) {}
			}
		}
	}

	void closeMe() {
		done = true;
		// Interrupting alone does not end a blocked accept; closing the server socket does.
		interrupt();
		try {
			serverSocket.close();
		} catch (Exception e) {}
	}
}
