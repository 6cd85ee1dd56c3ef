/*
 * Handles comma-separated unicast messages whose first field picks the action: 1 adds a discovered
 * peer to the open NetworkDialog, 2 is an incoming invitation, 3 and 4 accept or reject our own
 * invitation, and 5 reports a version mismatch. View and dialog work is posted with runOnUiThread.
 * The dialog field is set by NetworkDialog.show and cleared on cancel.
 * fragment.networkWaitingState, set when we send an invitation, gates types 3 to 5. Any exception,
 * such as a message with too few fields, ends the call silently.
 */
package com.welnovia.carrom3D;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.view.View;
import android.widget.Toast;

class NetworkMgtListener extends UnicastListener {
	
	/**
	 * Replies over IP go to startingPort + UnicastServer.PORT_DIFF.
	 */
	int startingPort;
	GameSelectorActivity.PlaceholderFragment fragment;
    /**
     * Null while no dialog is open; type-1 messages are then dropped.
     */
    NetworkDialog dialog;
    
    
    public NetworkMgtListener(GameSelectorActivity.PlaceholderFragment f, 
    		GameConfig g) {
    	fragment = f;
    	this.startingPort = g.startingPort;
    }
    

    @Override
    void listen(String msg, BluetoothDevice device) {
    	GameConfig gameConfig = fragment.gameConfig;
    	
    	try {
    	String tokens[] = msg.split(",");
    	if (tokens == null || tokens.length == 0)
    		return;
    	// Type 1 is "1,ip,name,device", as sent by MulticastClient.
    	if ("1".equals(tokens[0])) {
    		final String newIp = tokens[1];
    		// Copied into a local so the runnables use the dialog seen at this check, even if the
    		// field is cleared later.
    		final NetworkDialog dialog = this.dialog;
    		
    		if (dialog == null)
    			return;
    		// check if IP address already exists
    		boolean found = false;
    		// Peers are matched by IP; a known IP only refreshes the list's visibility and adds
    		// nothing.
    		for (int i=0; i < dialog.networkLines.size(); i++ ) {
    			String ipAddress = dialog.networkLines.get(i).ip;
    			if (newIp.equals(ipAddress)) {
    				found = true;
    				break;
    			}
    		}
    		// only add if IP address does not exist
    		if (found) {
        		fragment.getActivity().runOnUiThread(new Runnable(){
    				@Override
					public void run() {
    					dialog.networkList.setVisibility(View.VISIBLE);
						dialog.emptyList.setVisibility(View.INVISIBLE);
						dialog.listAdapter.notifyDataSetChanged();

    				}});   
    			return;
    			}
    		
    		final String name = tokens[2];
    		final String model = tokens[3];    
    		final NetworkEntry entry = new NetworkEntry();
    		entry.name = name;
    		entry.ip = newIp;
    		entry.device = model;
    		fragment.getActivity().runOnUiThread(new Runnable(){
				@Override
				public void run() {
					dialog.networkLines.add(entry);
					String currentIP = dialog.editIP.getText().toString();
					if (dialog.networkLines.size() > 0 &&
							("".equals(currentIP) || "0.0.0.0".equals(currentIP))){
						dialog.editIP.setText(dialog.networkLines.get(0).ip);	
					}
					
					dialog.networkList.setVisibility(View.VISIBLE);
					dialog.emptyList.setVisibility(View.INVISIBLE);
					dialog.listAdapter.notifyDataSetChanged();
				}});   
			return; 
    	}
		// Type 2 is "2,ip,name,turn,device,token"; a turn that does not parse ends the call.
		if ("2".equals(tokens[0])) {
			final String remoteIp = tokens[1];
			final String name = tokens[2];
			final int turn = Integer.parseInt(tokens[3]);
			final String model = tokens[4];
			final String token = tokens[5];
			
			boolean versionCompatible = false;
			// Compatible only when the text before the first "|" equals "v1.15": "v1.15|42"
			// passes, while "v1.14|42" or a token without "|" fails.
			if (token.contains("|")){
				String[] parts = token.split("\\|");
				if (parts.length > 0 && parts[0] != null 
						&& parts[0].equals("v1.15")) {
					versionCompatible = true;
				}
			}
			
			String tempRemoteIp = remoteIp;
			// Over Bluetooth the reply goes to the sender's device address, not to the IP field.
			if (gameConfig.useBluetooth){
				tempRemoteIp = device.getAddress();
			}
			final String reallyRemoteIp = tempRemoteIp;
			
			// respond that the version is not compatible
			if (!versionCompatible) {
            	// An incompatible invite gets a "5" reply over the same transport and no dialog is
            	// shown.
            	String respMsg = "5";
            	if (gameConfig.useBluetooth) {
	            	BTUnicastClient client = new BTUnicastClient(device.getAddress(), 
	            			fragment.getActivity());
    				client.sendMessage(respMsg);
	            	} else {
	            	UnicastClient client = new UnicastClient(remoteIp, 
	            			this.startingPort + UnicastServer.PORT_DIFF);
	            	client.sendMessage(respMsg);
	            	}
				return;
			}
			
			fragment.getActivity().runOnUiThread(new Runnable(){
				@Override
				public void run() {
					
					fragment.showInivitationDialog(name, reallyRemoteIp, turn, model, device, 
							token);
				}});
			
			return;
		}
		if ("3".equals(tokens[0])) {
			// Type 3 counts only while waiting, and only if tokens[1] equals the stored token;
			// stale or foreign acceptances are ignored.
			if (fragment.networkWaitingState) {
				// network accepted
				// go to game activity
				String tempToken = tokens[1];
				if (tempToken == null || 
						!tempToken.equals(fragment.gameConfig.networkToken))
					return;
				// Clearing the waiting flag makes a repeated 3 do nothing. The waiting thread is
				// then stopped, "0" is stored under DB_PIECES_KEY and GameActivity starts.
				fragment.gameConfig.isNetwokHost = true;
				fragment.gameConfig.isPlayingNetwok = true;
				fragment.networkWaitingState = false;
				// indicate network connection made
		 		fragment.getActivity().runOnUiThread(new Runnable(){
					@Override
					public void run() {
						Toast.makeText(fragment.getActivity(),
								 "Network player has accepted your invitation to play Carrom 2017 Pro.",
								 Toast.LENGTH_SHORT).show();
					}});
		 		if (fragment.waitingThread != null)
		 			fragment.waitingThread.done = true;
		 		fragment.dbAdapter.addValue(GameEngine.DB_PIECES_KEY, "0");
		 		Intent i = new Intent(fragment.getActivity(), GameActivity.class);
		   	    fragment.startActivity(i);
			}
			return;
		}
		if ("4".equals(tokens[0])) {
			// rejected, return to network dialog
			if (fragment.networkWaitingState) {
				// On a rejection the waiting thread is stopped and the players reset, and the
				// spinners are reloaded on the UI thread.
				if (fragment.waitingThread != null)
		 			fragment.waitingThread.done = true;
				fragment.resetNetworkPlayers();
		 		fragment.getActivity().runOnUiThread(new Runnable(){
					@Override
					public void run() {
						fragment.loadSpinners();
						Toast.makeText(fragment.getActivity(),
								 "Network player has rejected your invitation to play Carrom 2017 Pro.",
								 Toast.LENGTH_SHORT).show();
					}});
			}
			return;
		}
		// Handled like type 4, but a version dialog is shown instead of a toast.
		if ("5".equals(tokens[0])) {
			// version not compatible, return to network dialog
			if (fragment.networkWaitingState) {
				if (fragment.waitingThread != null)
		 			fragment.waitingThread.done = true;
				fragment.resetNetworkPlayers();
		 		fragment.getActivity().runOnUiThread(new Runnable(){
					@Override
					public void run() {
						fragment.loadSpinners();
						fragment.showVersionNotCompatibleDialog();
					}});
			}
			return;
		}
    	
    	} catch (Exception e) { 
    	
    	} 
    	
    }

}
