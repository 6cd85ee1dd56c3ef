/*
 * Callback for each received string; the TCP server passes null as dev.
 */
package com.welnovia.carrom3D;

import android.bluetooth.BluetoothDevice;

abstract class UnicastListener{
	abstract void listen(String stringIn,BluetoothDevice dev);	
}
