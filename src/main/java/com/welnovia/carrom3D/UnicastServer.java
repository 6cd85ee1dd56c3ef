/*
 * Listens on a TCP port and hands each received String to a UnicastListener, one connection at a
 * time. The constructor binds at config.startingPort + PORT_DIFF. If binding fails, providerSocket
 * stays null and the loop never runs. Each connection carries a single serialized String. closeMe
 * sets done and closes the socket, which makes the blocking accept throw so the loop can exit.
 */
package com.welnovia.carrom3D;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.net.ServerSocket;
import java.net.Socket;

class UnicastServer extends Thread{
	static final int PORT_DIFF = 1;
	
	ServerSocket providerSocket;
	UnicastListener listener;		
	boolean byMessage;	
	int port;	
	volatile boolean done;	
	
	
	
	public UnicastServer(int port,UnicastListener listener,boolean byMessage,GameConfig config){		
			
		this.listener = listener;
		this.byMessage = byMessage;
				
		int listenPort;
				
		done = false;
		listenPort = config.startingPort + PORT_DIFF;
		try{						
			providerSocket = new ServerSocket(listenPort);
			
		}catch(Exception e){}
	}
	
	
	
	public void run(){
		if( byMessage ){
			listenByMessage();
		}
	}
	
	void listenByMessage(){
			
		while(!done && providerSocket != null){
			Socket connection = null;
			try{												
				connection = providerSocket.accept();				
				if( listener != null ){						
					ObjectInputStream in = new ObjectInputStream(connection.getInputStream()){
						@Override
						protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException{
							// Only java.lang.String may be deserialized; any other class or a
							// proxy class makes readObject throw, and the catch below closes the
							// connection.
							if( !String.class.getName().equals(desc.getName()) ){
								throw new InvalidClassException(desc.getName());
							}
							return super.resolveClass(desc);
						}
						@Override
						protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException{
							throw new InvalidClassException("proxy");
						}
					};
					String strIn = (String) in.readObject();
					listener.listen(strIn,null);						
					in.close();					
				}
				connection.close();
							
			}catch(Exception e){
				try{
					connection.close();
				}catch(Exception e2){}
			}
		}
		try{
			providerSocket.close();
		}catch(Exception e){}	
	}
	
	
	void closeMe(){
		done = true;
		try{
			providerSocket.close();
		}catch(Exception e){}
	}
	
}
