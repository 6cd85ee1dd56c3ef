/*
 * Sends one String as a serialized Java object over a fresh TCP connection on its own thread.
 * sendMessage returns true once that thread starts; connection and write errors are dropped, and
 * both stream and socket are closed afterwards.
 */
package com.welnovia.carrom3D;

import java.io.ObjectOutputStream;
import java.net.Socket;

class UnicastClient{
	String ip;
	int port;
	
	UnicastClient(String ip,int port){		
		this.ip = ip;
		this.port = port;		
	}
	
	boolean sendMessage(final String msg){
		Thread connectThread = new Thread(){			
	          public void run(){	        
				Socket clientSocket = null;
				ObjectOutputStream out = null;
				try{
					clientSocket = new Socket(ip,port);
					out = new ObjectOutputStream(clientSocket.getOutputStream());
					out.flush();		
					out.writeObject(msg);
					out.flush();
				}catch(Exception e){}
				try{
					out.close();
				}catch(Exception e){}
				try{
					clientSocket.close();
				}catch(Exception e){}
	          }
		};
	    connectThread.start();
		return true;			
	}
}
