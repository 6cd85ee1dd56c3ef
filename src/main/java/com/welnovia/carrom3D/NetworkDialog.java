/*
 * Builds and drives the dialog for inviting a network player. The constructor only inflates the
 * layout into an AlertDialog; show() must run before anything reads the view fields, because it is
 * where they are looked up. show() hands this dialog to the unicast listener so that discovered
 * peers fill networkLines, restarts the multicast announcer with the local IP, and wires the
 * cancel, invite and list-click handlers. Invite stops the announcer, stores the remote IP, turn
 * and a fresh token in gameConfig, sends a type-2 message by unicast and passes control to the
 * fragment's waiting dialog.
 */
package com.welnovia.carrom3D;

import android.app.AlertDialog;
import android.os.Build;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.security.SecureRandom;

public class NetworkDialog {

	View customView;
	AlertDialog dialog;
	NetworkAdapter listAdapter;
	ListView networkList;
	TextView emptyList;
	EditText editIP;
	Button inviteButton;
	/**
	 * Fragment that owns the multicast and unicast servers and the network waiting state this
	 * dialog changes.
	 */
	GameSelectorActivity.PlaceholderFragment activity;
	/**
	 * Seat sent in the invite; 0 and 1 also choose which player name goes out.
	 */
	int turn;
	GameConfig gameConfig;
	/**
	 * Shared by listAdapter and NetworkMgtListener, which appends to it on the UI thread; any
	 * change must be followed by notifyDataSetChanged.
	 */
	List<NetworkEntry> networkLines = new ArrayList<NetworkEntry>();
	
	public NetworkDialog(GameSelectorActivity.PlaceholderFragment a, GameConfig g, int t) {
		activity = a;
		turn = t;
		gameConfig = g;
		AlertDialog.Builder builder = new AlertDialog.Builder(activity.getActivity());
		customView = activity.getActivity().getLayoutInflater().
				inflate(R.layout.dialog_network, null);

		builder.setView(customView);
		dialog = builder.create();
	}
	
	/**
	 * Exceptions from dismiss are ignored, so close does nothing on a dialog that cannot be
	 * dismissed.
	 */
	public void close() {
		try{
			dialog.dismiss();
		} catch(Exception e) { }
	}

	public void show() {
		
		dialog.show();
		activity.applyDialogButtonTheme(dialog);
		// These fields stay null until show runs, and both the handlers below and
		// NetworkMgtListener read them.
		networkList = (ListView) customView.findViewById(R.id.filled_list);
		emptyList = (TextView) customView.findViewById(R.id.empty_list);
		inviteButton = (Button) customView.findViewById(R.id.button_invite);
		editIP = (EditText) customView.findViewById(R.id.edit_ip);

		Button buttonCancel = (Button) customView.findViewById(R.id.button_cancel);
		buttonCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// Cancel resets players and spinners, asks the announcer to stop (its loop ends
				// after its current 2-second sleep), and detaches the listener so later type-1
				// replies are dropped.
				activity.resetNetworkPlayers();
				activity.loadSpinners();
				if (activity.multicastServer != null)
					activity.multicastServer.done = true;
				if (activity.unicastServer != null)
					((NetworkMgtListener) activity.unicastServer.listener).dialog = null;
			}
		});
		// show local IP and register for responses
		TextView ipView = (TextView) customView.findViewById(R.id.ip_textview);
		final String ipAddress = NetworkUtils.getLocalIpAddress();
		ipView.setText(ipAddress);
		
		((NetworkMgtListener) activity.unicastServer.listener).dialog = this;
		
		// Requires activity.unicastServer to be set, since its listener was cast above. Any
		// announcer left by an earlier show is told to stop before it is replaced, so only one
		// keeps sending.
		if (activity.multicastServer != null)
			activity.multicastServer.done = true;
		
		// start broadcasting
		activity.multicastServer = new MulticastServer(
				ipAddress, gameConfig);
		activity.multicastServer.start();

		// The list stays hidden until the listener reports the first peer.
		networkList.setVisibility(View.INVISIBLE);
		emptyList.setVisibility(View.VISIBLE);
		
		// network invite
		inviteButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				activity.loadSpinners();
				if (activity.multicastServer != null)
					activity.multicastServer.done = true;
				String newIp = editIP.getText().toString();
				newIp = newIp.trim();
				
				// IP address validation
				if ("".equals(newIp) || "0.0.0.0".equals(newIp)) {
					Toast.makeText(activity.getActivity(),
							 "Select or entery valid IP to invite.",
							 Toast.LENGTH_SHORT).show();
					return;
				}
				
				gameConfig.remoteIp = newIp;
				
				// create unicast client and invite
            	                
            	String name = "Network Player";
				// The name of the other seat is sent: turn 0 sends player 1's name, turn 1 sends
				// player 0's, and any other turn keeps "Network Player".
				if (turn == 0) {
					name = gameConfig.getPlayerName(1);
				} else if (turn == 1) {
					name = gameConfig.getPlayerName(0);
				}
				
				// NetworkMgtListener acts on reply types 3, 4 and 5 only while this flag is true.
				activity.networkWaitingOppositionTurn = turn;
				activity.networkWaitingState = true;

				UnicastClient client = new UnicastClient(newIp, 
            			gameConfig.startingPort + UnicastServer.PORT_DIFF);
				String device = Build.MODEL;
				device = device.replaceAll(",", "-");

            	// The token is "v1.15|" plus a random int, for example "v1.15|-812". The receiver
            	// checks the part before "|", and an acceptance counts only if it echoes this
            	// stored token.
            	SecureRandom random = new SecureRandom();
            	int ranNum = random.nextInt(); 
            	String token = "v1.15" + "|" + ranNum;
            	gameConfig.networkToken = token;

            	// Fields are comma-separated and parsed by position, which is why commas in the
            	// device model are replaced.
            	String msg = "2," + ipAddress + "," + name + "," 
            			+ turn + "," + device + "," + token;
				client.sendMessage(msg);
				
        		dialog.dismiss();
    			
        		// show waiting for dialog
        		String oppositionName = "network player";
        		String oppositionModel = null;
        		// Name and model come from the discovered entry with the same IP; a typed IP that
        		// is not in the list keeps "network player" and a null model.
        		for (int i =0; i < networkLines.size(); i++) {
        			NetworkEntry entry = networkLines.get(i);
        			if (newIp.equals(entry.ip)) {
        				oppositionName = entry.name;
        				oppositionModel = entry.device;
        				break;
        			}
        		}
        		activity.showWaitingForDialog(oppositionName, 
        				newIp, oppositionModel);
				
			}
		});

		// choose ip from discovered list
		
		listAdapter = new NetworkAdapter(activity.getActivity(), R.layout.row_network, networkLines);
		networkList.setAdapter(listAdapter);
		networkList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// arg2 is the clicked row, which indexes the same list the adapter shows.
				NetworkEntry selectedEntry = networkLines.get(arg2);
				editIP.setText(selectedEntry.ip);
				
			}
		});

	}

}
