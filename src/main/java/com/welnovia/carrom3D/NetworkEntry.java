/*
 * Holds one discovered peer's name, IP address and device model.
 */
package com.welnovia.carrom3D;

class NetworkEntry {
	String name;
	String ip;
	String device;
}
