package com.welnovia.carrom3D;

import java.io.ObjectOutputStream;
import java.net.Socket;

class UnicastClient{
	Socket clientSocket;
	ObjectOutputStream out;
	String ip;
	int port;
	
	UnicastClient(String ip,int port){		
		this.ip = ip;
		this.port = port;		
	}
	
	boolean sendMessage(final String msg){
		Thread connectThread = new Thread(){			
	          public void run(){	        
				try{
					clientSocket = new Socket(ip,port);
					out = new ObjectOutputStream(clientSocket.getOutputStream());
					out.flush();		
					out.writeObject(msg);
					out.flush();
				}catch(Exception e){}
				try{
					out.close();
					clientSocket.close();
				}catch(Exception e){}
	          }
		};
	    connectThread.start();
		return true;			
	}
}
