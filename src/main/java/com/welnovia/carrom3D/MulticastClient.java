package com.welnovia.carrom3D;

import android.os.Build;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;

/**
 * Listens on the multicast group for announcements and answers each one from another device with a
 * type-1 unicast message carrying this device's IP, first player name and model.
 */
class MulticastClient extends Thread {

	volatile boolean done = false;
    // IP Address of Multicast group
    // all adapters hear UDP that is broadcast to group address
    final static String GROUP_IP = "225.4.5.6";
    /**
     * Zero offset, so the group port is the starting port itself; this must match
     * MulticastServer.GROUP_PORT_DIFF or announcements are never heard.
     */
    final static int GROUP_PORT_DIFF = 0;

    GameConfig gameConfig;
    int startingPort;

    public MulticastClient(GameConfig g) {
    	this.done = false;
    	this.gameConfig = g;
    	this.startingPort = g.startingPort;
    }

    public void run() {
    	MulticastSocket clientSocket = null;
    	InetAddress group = null;
    	try{
    	 // Create multicast socket at specific port
        clientSocket = new MulticastSocket(startingPort + GROUP_PORT_DIFF);
        
        
        // Get group address from string
        group = InetAddress.getByName(GROUP_IP);
        // Join the specified multicast group so that we get the data
        clientSocket.joinGroup(group);
    	} catch (IOException i) {
    		// If the socket cannot be opened or the group joined, the thread ends without
    		// listening.
    		if (clientSocket != null) clientSocket.close();
    		return;
    	}

        while (!done) {
            try {
                // We need a buffer made every time we read, since datagram
                // receive call will change it.
                byte buf[] = new byte[32];

                // make a packet, still empty
                // Receive will write the incoming bits onto the buffer
                DatagramPacket recv = new DatagramPacket(buf, buf.length);

                // Receive new datagram into the packet
                clientSocket.receive(recv);
                // Datagrams longer than the 32-byte buffer are cut off; trim drops the server's
                // space padding and the unused zero bytes of the buffer.
                String msg = new String(recv.getData());
                msg = msg.trim();
                if (msg.startsWith(MulticastServer.PREFIX)){
                	// if message received by same device ignore it
                	String newMsg = msg.substring(MulticastServer.PREFIX.length());
                	String localIp = NetworkUtils.getLocalIpAddress();
                	// The sender also hears its own announcement, so one naming this device's IP
                	// is skipped.
                	if (newMsg.equals(localIp))
                		continue;
                	// create unicast client and invite
                	UnicastClient client = new UnicastClient(newMsg, 
                			startingPort + UnicastServer.PORT_DIFF);
                	String name = "Network Player";
                	if (gameConfig.playerNames.size() > 0 ) {
                		name = gameConfig.playerNames.get(0);
                	}
                	String device = Build.MODEL;
                	// The reply fields are comma-separated, so a comma in the model name would
                	// split it into extra fields.
                	device = device.replaceAll(",", "-");
                	msg = "1," + localIp + "," + name+ "," + device ;
                	client.sendMessage(msg);
                	
                }
                // Any exception in a read is dropped and the loop goes on until done is set.
                try {
        		    // pause 100 msec between reads
        			Thread.sleep(100);
        		} catch (InterruptedException e) { }
            } catch (Exception e) {
            }

        }
        try {
        	clientSocket.leaveGroup(group);
            clientSocket.close();
        } catch (Exception e) {}
    }

}
