package com.welnovia.carrom3D;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;

/**
 * Sends PREFIX plus the given text to the group port every 2 seconds until done is set.
 */
class MulticastServer extends Thread {
	volatile boolean done = false;
    // IP Address of Multicast group
    // all adapters hear UDP that is broadcast to group address
    final static String GROUP_IP = "225.4.5.6";
    final static String PREFIX = "Carrom3D#";
    final static int GROUP_PORT_DIFF = 0;

    String message = null;
    int startingPort;
    
    public MulticastServer(String msg, GameConfig g) {
    	this.message = PREFIX + msg;
    	
    	// add spaces at the end to match message size
    	for (int i = this.message.length(); i < 32; i++ ){
    		this.message += " ";
    	}
    	this.startingPort = g.startingPort;
    	this.done = false;
    }

    public void run() {
    	MulticastSocket messageSocket;
    	try{
        // No port is given because this socket only sends.
        messageSocket = new MulticastSocket();
    	} catch (IOException i) {	return; }

        while(!done) {
            try {
                // send the datagram to the multicast group
                byte data[] = message.getBytes();
                InetAddress group = InetAddress.getByName(GROUP_IP);
                DatagramPacket temp = new DatagramPacket(data, data.length, group, startingPort + GROUP_PORT_DIFF);
                messageSocket.send(temp);
                try {
        		    // broadcast every 2 secs
        			Thread.sleep(2000);
        		} catch (InterruptedException e) { }

            } catch (IOException i) { }
        }

        messageSocket.close();
    }

}
