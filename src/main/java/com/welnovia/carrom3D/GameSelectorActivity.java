/*
 * Lets the user choose the two players for a game, start or resume a local game, and set up a
 * two-device game over Wi-Fi or Bluetooth. The activity only inflates its layout, and the nested
 * fragment does the rest. Each onResume opens the database, loads GameConfig, fills the player
 * spinners and starts a Bluetooth or unicast server with a NetworkMgtListener bound to the
 * fragment; onPause saves the config and tears all of that down again. Stored player ids, spinner
 * rows and player types are converted by getSelectedId, getPlayerId and getPlayerType. The
 * invitation dialog's spinners go through two row-mapping lists that are rebuilt on every resume
 * and every invitation.
 */
package com.welnovia.carrom3D;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * Hosts the fragment through its layout; it holds no state of its own.
 */
public class GameSelectorActivity extends FragmentActivity{

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_game_selector);


	}

	
	/**
	 * Owns the selection screen's state: the database adapter and GameConfig opened in onResume,
	 * the network servers and dialogs, and the two spinners. Everything opened in onResume is
	 * released in onPause, so the fields only hold live objects while the fragment is resumed.
	 */
	public static class PlaceholderFragment extends Fragment implements View.OnClickListener {

		CarromDbAdapter dbAdapter;
		GameConfig gameConfig;
		Spinner playerSpinner1;
		Spinner playerSpinner2;
		MulticastServer multicastServer;
		MulticastClient multicastClient;
		/**
		 * Cleared on resume and pause; nothing in this class reads it.
		 */
		boolean networkWaitingState=false;
		int networkWaitingOppositionTurn=0;
		UnicastServer unicastServer;
		AlertDialog invitationDialog;
		AlertDialog waitingDialog;
		/**
		 * Each entry is a main-spinner row for one row of the non-network invitation spinner, so
		 * getPlayerId can turn it into a player id.
		 */
		List<Integer> networkLessPlayerToPlayerId=new ArrayList<Integer>();
		/**
		 * Same mapping for the network-only invitation spinner.
		 */
		List<Integer> networkedPlayerToPlayerId=new ArrayList<Integer>();
		NetworkDialog networkDialog;
		BTUnicastServer btunicastServer;
		WaitingThread waitingThread;
		/**
		 * Slot waiting on a Bluetooth enable request, or -1 when none is pending.
		 */
		int btTurn;
		BTNetworkDialog btnetworkDialog;
		/**
		 * Request codes for startActivityForResult; only REQUEST_ENABLE_BT is matched in
		 * onActivityResult.
		 */
		final int REQUEST_ENABLE_BT=100;
		final int REQUEST_ENABLE_DISCOVER_BT=101;

		public PlaceholderFragment() {

		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.fragment_game_selector,
					container, false);

			playerSpinner1=(Spinner) rootView.findViewById(R.id.player1_spinner);
			playerSpinner2=(Spinner) rootView.findViewById(R.id.player2_spinner);

			View b = rootView.findViewById(R.id.button_play);
			b.setOnClickListener(this);

			b = rootView.findViewById(R.id.button_manage_players);
			b.setOnClickListener(this);

			b = rootView.findViewById(R.id.button_scorecard);
			b.setOnClickListener(this);
			
			b = rootView.findViewById(R.id.button_swap_players);
			b.setOnClickListener(this);

			AppRater.app_launched(getActivity());

			return rootView;
		}

		/**
		 * Every button in the layout is routed here by view id. An id with no case is ignored.
		 */
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.button_play:
				onClickPlay(v);
				break;
			case R.id.button_manage_players:
				onClickSettings(v);
				break;
			case R.id.button_scorecard:
				onClickScores(v);
				break;
			case R.id.button_swap_players:
				onClickSwapPlayers(v);
				break;

			}
		}
		
		@Override
		public void onResume() {
			super.onResume();
			// A new adapter is opened on every resume because onPause closes the old one and sets
			// it to null.
			dbAdapter = new CarromDbAdapter(getActivity());
			dbAdapter.open();
			gameConfig = new GameConfig(dbAdapter);
			gameConfig.loadConfigs();
			// The mapping lists are rebuilt here because playerNames may have changed on the
			// settings screen.
			networkLessPlayerToPlayerId=new ArrayList<Integer>();
			getNetworklessSpinnerValues();
			networkedPlayerToPlayerId=new ArrayList<Integer>();
			getNetworkedSpinnerValues();
			// showResumeAlert must run before resetNetworkPlayers and the isPlayingNetwok reset,
			// because it captures player ids, gameId and the network flag so its Yes button can
			// restore them.
			showResumeAlert();
			resetNetworkPlayers();
			gameConfig.isPlayingNetwok=false;
			// The spinners are filled only after the reset, so they show the reset selection.
			loadValuesToSpinner();
			showAddNewPlayer();

			// Only one transport listens at a time: a Bluetooth server, or a multicast client plus
			// a unicast server on startingPort+PORT_DIFF, the same port the invitation replies are
			// sent to.
			NetworkMgtListener networkMgtListener=new NetworkMgtListener(this, gameConfig);
			if(gameConfig.useBluetooth){
				btunicastServer=new BTUnicastServer(networkMgtListener);
				btunicastServer.start();
			}else{
				multicastClient=new MulticastClient(gameConfig);
				multicastClient.start();
				unicastServer=new UnicastServer(gameConfig.startingPort+UnicastServer.PORT_DIFF, networkMgtListener, true, gameConfig);
				unicastServer.start();
			}
			// Dialog and waiting-thread references from an earlier resume are dropped, and btTurn
			// goes back to -1 (no pending Bluetooth request).
			networkDialog=null;

			invitationDialog=null;
			btTurn=-1;
			btnetworkDialog=null;
			networkWaitingState=false;
			waitingThread=null;
		}

		@Override
		public void onDestroy(){
			super.onDestroy();
		}
		/**
		 * Undoes onResume. Threads with a done flag are only signalled, while the servers are
		 * closed and dropped.
		 */
		public void onPause(){
			super.onPause();			
			// GameConfig was built on dbAdapter, so configs are saved before the adapter is closed
			// further down.
			gameConfig.saveConfigs();
			if(multicastServer!=null){
				multicastServer.done=true;
			}
			if(multicastClient!=null){
				multicastClient.done=true;
			}

			if(unicastServer!=null){
				unicastServer.closeMe();
				unicastServer=null;
			}

			if(dbAdapter!=null){
				dbAdapter.close();
			}

			if(networkDialog!=null){
				networkDialog.close();
			}

			if(btunicastServer!=null){
				btunicastServer.closeMe();
				btunicastServer=null;
			}
			if(btnetworkDialog!=null){
				btnetworkDialog.close();
			}
			dbAdapter=null;

			if(waitingThread!=null){
				waitingThread.done=true;
				waitingThread=null;
			}
			if(waitingDialog!=null){
				waitingDialog.dismiss();
			}
			// Clearing these makes the next showWaitingForDialog start without an old dialog to
			// dismiss.
			waitingDialog=null;
			networkWaitingState=false;
		}

		public void onClickSettings(View view){
			Intent i = new Intent(getActivity(), SettingsActivity.class);
			startActivity(i);
		}

		public void onClickScores(View v){
			Scoreboard scoreboard = new Scoreboard(getActivity(), dbAdapter);
			scoreboard.show();		
		}
		
		/**
		 * Swapping is refused while either slot holds a network player, because that slot's role
		 * is fixed by the connection.
		 */
		public void onClickSwapPlayers(View view){
			if(gameConfig.getPlayerType(0)==GameEngine.NETWORK_PLAYER_TYPE || gameConfig.getPlayerType(1)==GameEngine.NETWORK_PLAYER_TYPE){
				Toast.makeText(getActivity(), "Swapping players are not allowed with network players.", Toast.LENGTH_SHORT).show();
			}else{
				int tmp=gameConfig.player[0];
				gameConfig.player[0]=gameConfig.player[1];
				gameConfig.player[1]=tmp;
				// Moving the spinners to the swapped ids lets their listeners see the new rows.
				loadSpinners();
			}
		}
		
		/**
		 * Moves both spinners to the rows of the current player ids. Example with 3 named players:
		 * id 1 gives row 1, and id -2 gives row 3-(-2+1) = 4.
		 */
		void loadSpinners(){
			int selected1=getSelectedId(gameConfig.player[0]);
			playerSpinner1.setSelection(selected1);
			int selected2=getSelectedId(gameConfig.player[1]);
			playerSpinner2.setSelection(selected2);		
		}

		/**
		 * A gameId of -1 marks a fresh board; frontPlayer 0 puts slot 0 first.
		 */
		public void initFreshBoard(){
			gameConfig.gameId=-1;
			gameConfig.frontPlayer=0;
		}

		/**
		 * Starts a local game. A network player still selected here means no connection was made,
		 * so the user is sent back to reselect instead.
		 */
		public void onClickPlay(View view){
			try{
				if(gameConfig.getPlayerType(0)==GameEngine.NETWORK_PLAYER_TYPE || gameConfig.getPlayerType(1)==GameEngine.NETWORK_PLAYER_TYPE){
					showNoNetworkConf();
				}else{
					// Writes "0" under the pieces key, the same write done when a resume is
					// declined or an invitation is accepted.
					dbAdapter.addValue(GameEngine.DB_PIECES_KEY,"0");
					initFreshBoard();
					Intent i = new Intent(getActivity(), GameActivity.class);
					startActivity(i);
				}
			}catch(Exception e){

			}
		}

		/**
		 * Replaces any network player with a default before explaining why play was refused, so
		 * the spinners show a playable pair.
		 */
		void showNoNetworkConf(){
			resetNetworkPlayers();
			loadSpinners();
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage("The network player is not connected. Reselect the network player to setup the connection.");
			builder.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
				}
			});
			AlertDialog dialog 	=	builder.create();
			dialog.show();
			Button b 			= 	dialog.getButton(AlertDialog.BUTTON_POSITIVE);
			if(b!=null){
				b.setBackgroundResource(R.drawable.dialog_button);
			}
		}

		/**
		 * Both spinners use the same value list, so a row index means the same player in each. The
		 * listeners are attached after the selection is set.
		 */
		void loadValuesToSpinner(){
			List<String> values		=	getSpinnerValues();
			ArrayAdapter<String> 
			spinnerArrayAdapter1	=	new ArrayAdapter<String>(getActivity(),android.R.layout.simple_spinner_item,values);
			spinnerArrayAdapter1	.	setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); 
			playerSpinner1			.	setAdapter(spinnerArrayAdapter1);

			ArrayAdapter<String> 
			spinnerArrayAdapter2	=	new ArrayAdapter<String>(getActivity(),android.R.layout.simple_spinner_item,values);
			spinnerArrayAdapter2	.	setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); 
			playerSpinner2			.	setAdapter(spinnerArrayAdapter2);

			int selected1=getSelectedId(gameConfig.player[0]);
			playerSpinner1.setSelection(selected1);
			int selected2=getSelectedId(gameConfig.player[1]);
			playerSpinner2.setSelection(selected2);

			playerSpinner1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				public void onItemSelected(AdapterView<?> arg0, View arg1, int row,
						long arg3) {
					// A non-network pick is saved right away. A network pick is stored but not
					// saved, and the connection setup starts for that slot.
					if(getPlayerType(row)!=GameEngine.NETWORK_PLAYER_TYPE){
						gameConfig.player[0]=getPlayerId(row);
						gameConfig.saveConfigs();
					}else{
						gameConfig.player[0]=getPlayerId(row);
						prepareNetworkDialog(0);
					}
				}
				public void onNothingSelected(AdapterView<?> arg0) {
				}
			});

			playerSpinner2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				public void onItemSelected(AdapterView<?> arg0, View arg1, int row,
						long arg3) {
					if(getPlayerType(row)!=GameEngine.NETWORK_PLAYER_TYPE){
						gameConfig.player[1]=getPlayerId(row);
						gameConfig.saveConfigs();
					}else{
						gameConfig.player[1]=getPlayerId(row);
						prepareNetworkDialog(1);
					}
				}
				public void onNothingSelected(AdapterView<?> arg0) {
				}
			});		
		}

		/**
		 * Returns the names shown in the player spinners
		 * @return player names followed by the basic players
		 */

		private  List<String>  getSpinnerValues(){
			List<String> values			=	new ArrayList<String>();

			int i=0;

			for(i=0;i<gameConfig.playerNames.size();i++){
				values.add(gameConfig.playerNames.get(i));
			}		

			for(i=0;i<gameConfig.basicPlayers.length-1;i++){
				values.add(gameConfig.basicPlayers[i]);
			}
			return values;
		}

		/**
		 * Builds the local-player list for an invitation: named players that are not of the
		 * network type, then all basicPlayers but the last two. The mapping stores each entry's
		 * main-spinner row. Example: names A, B (network), C give values A, C, basicPlayers[0]...
		 * and mapping 0, 2, 3...; row 2 maps to 3, and getPlayerId(3) is -1.
		 */
		private  List<String>  getNetworklessSpinnerValues(){
			List<String> values			=	new ArrayList<String>();
			networkLessPlayerToPlayerId.clear();

			int i=0;
			int counter=0;

			for(i=0;i<gameConfig.playerNames.size();i++){
				if(gameConfig.playerTypes.get(i)!=GameEngine.NETWORK_PLAYER_TYPE){
					values.add(gameConfig.playerNames.get(i));
					networkLessPlayerToPlayerId.add(counter);
				}
				// The counter advances for every named player, skipped or not, so it stays equal
				// to the main-spinner row.
				counter++;
			}		

			for(i=0;i<gameConfig.basicPlayers.length-2;i++){
				values.add(gameConfig.basicPlayers[i]);
				networkLessPlayerToPlayerId.add(counter++);
			}

			return values;
		}

		/**
		 * Builds the remote-player list: named network-type players, then the single basicPlayers
		 * entry at NETWORK_PLAYER_TYPE. That entry's main row is n + NETWORK_PLAYER_TYPE, so
		 * getPlayerType on that row returns NETWORK_PLAYER_TYPE.
		 */
		private  List<String>  getNetworkedSpinnerValues(){
			List<String> values			=	new ArrayList<String>();
			networkedPlayerToPlayerId.clear();

			int i=0;
			int counter=0;

			for(i=0;i<gameConfig.playerNames.size();i++){
				int playerType=gameConfig.playerTypes.get(i);
				if(playerType==GameEngine.NETWORK_PLAYER_TYPE){
					values.add(gameConfig.playerNames.get(i));
					networkedPlayerToPlayerId.add(counter);
				}
				counter++;
			}

			values.add(gameConfig.basicPlayers[GameEngine.NETWORK_PLAYER_TYPE]);
			networkedPlayerToPlayerId.add(counter + GameEngine.NETWORK_PLAYER_TYPE);

			return values;
		}

		/**
		 * turn is the slot given to the network player, so the check looks at the other slot, the
		 * one that stays on this device. A non-zero type there needs the user's confirmation
		 * before the network dialog opens.
		 */
		void prepareNetworkDialog(final int turn){
			int currentPlayerType=0;
			if(turn==0){
				currentPlayerType=gameConfig.getPlayerType(1);
			}else if(turn==1){
				currentPlayerType=gameConfig.getPlayerType(0);
			}

			final Activity activity			=	getActivity();

			// Type 0 goes straight to the network dialog; any other type asks first.
			if(currentPlayerType!=0){
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setMessage("Player playing in this device is an automatic machine. Do you want to continue?");
				builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						showNetworkDialog(turn);
						loadSpinners();
					}
				});
				builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						try{
							Toast.makeText(activity, "Change the non-network player to the desired player to play in this device.", Toast.LENGTH_SHORT).show();
							// Declining clears the network selection so the spinner does not keep
							// a player that has no connection.
							resetNetworkPlayers();
							loadSpinners();
						}catch(Exception e){

						}
					}
				});
				AlertDialog dialog 	=	builder.create();
				dialog.show();
				applyDialogButtonTheme(dialog);
			}else{
				showNetworkDialog(turn);
			}


		}

		/**
		 * Android delivers this result before onResume, so btTurn still holds the slot set by
		 * showNetworkDialog, and the Bluetooth dialog can open for it before onResume resets
		 * btTurn.
		 */
		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {

			if (requestCode == REQUEST_ENABLE_BT) {
				if(resultCode == Activity.RESULT_OK){
					Toast.makeText(getActivity(), "Bluetooth is turned on. You can manually turn off bluetooth from android settings "
							+ "After you finish using it.", Toast.LENGTH_SHORT).show();	

					if(btnetworkDialog!=null){
						btnetworkDialog.close();
					}

					// btTurn stays -1 unless a Bluetooth enable request came from
					// showNetworkDialog.
					if(btTurn!=-1){
						btnetworkDialog			=	new BTNetworkDialog(this, gameConfig, btTurn);
						btnetworkDialog			.	show();
					}

					// The Bluetooth server is restarted only if one exists. join waits for the old
					// thread to end before a new one takes its place.
					if(gameConfig.useBluetooth){
						if(btunicastServer!=null){
							btunicastServer.closeMe();
							try {
								btunicastServer.join();
							} catch (InterruptedException e) {

							}
							NetworkMgtListener networkMgtListener=new NetworkMgtListener(this, gameConfig);
							btunicastServer=new BTUnicastServer(networkMgtListener);
							btunicastServer.start();
						}
					}

				}
			}


		}




		/**
		 * Picks the transport: Wi-Fi unless useBluetooth is set. A device without a Bluetooth
		 * adapter falls back to Wi-Fi and clears useBluetooth, which onPause then saves.
		 */
		void showNetworkDialog(final int turn){
			boolean showWifiNetworkDialog=false;
			if(!gameConfig.useBluetooth){
				showWifiNetworkDialog=true;
			}
			if(gameConfig.useBluetooth){
				BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
				// If the adapter is null, then Bluetooth is not supported
				if (mBluetoothAdapter == null) {
					showWifiNetworkDialog=true;
					gameConfig.useBluetooth=false;
				}else{
					// If Bluetooth is off, the system enable request is shown, and the dialog is
					// opened later from onActivityResult using btTurn.
					if (!mBluetoothAdapter.isEnabled()) {
						Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
						startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
						btTurn=turn;
					}else{

						// Any open dialog of the same kind is closed first so only one is shown.
						if(btnetworkDialog!=null){
							btnetworkDialog.close();
						}
						btnetworkDialog			=	new BTNetworkDialog(this, gameConfig, turn);
						btnetworkDialog			.	show();
					}
				}
			}

			if(showWifiNetworkDialog){
				if(networkDialog!=null){
					networkDialog.close();
				}
				networkDialog			=	new NetworkDialog(this, gameConfig, turn);
				networkDialog			.	show();

			}

		}

		/**
		 * Moves a network player out of each slot. Slot 0 gets named player 0, or id -1
		 * (basicPlayers[0], type 0) when there are no names; slot 1 gets id -2 (basicPlayers[1],
		 * type 1).
		 */
		void resetNetworkPlayers(){
			if(gameConfig.getPlayerType(0)==GameEngine.NETWORK_PLAYER_TYPE){
				if(gameConfig.playerNames.size()>0){
					gameConfig.player[0]=0;
				}else{
					gameConfig.player[0]=-1;
				}
			}
			if(gameConfig.getPlayerType(1)==GameEngine.NETWORK_PLAYER_TYPE){
				gameConfig.player[1]=-2;
			}
		}

		/**
		 * Needs a dialog that has already been shown, because AlertDialog.getButton returns null
		 * until then. The null checks cover a missing button.
		 */
		void applyDialogButtonTheme(AlertDialog dialog){
			try{
				Button b 			= 	dialog.getButton(AlertDialog.BUTTON_POSITIVE);
				if(b!=null){
					b.setBackgroundResource(R.drawable.dialog_button);
				}
				b 					= 	dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
				if(b!=null){
					b.setBackgroundResource(R.drawable.dialog_button);
				}
			}catch(Exception e){
			}
		}

		/**
		 * Turns a stored player id into a main-spinner row: ids 0 and above are named-player rows,
		 * and negative id -k lands on row n+k-1. Example with n=2: id -1 gives row 2.
		 */
		int getSelectedId(int player){
			int selected=0;
			if(player>=0){
				selected=player;
			}else if(player<0){
				selected=gameConfig.playerNames.size()-(player+1);
			}
			return selected;
		}

		/**
		 * Inverse of getSelectedId. Rows below n are named-player ids, and row n+k becomes id
		 * -(k+1). Example with n=2: row 3 gives -2.
		 */
		int getPlayerId(int selected){
			int player;
			if(selected<gameConfig.playerNames.size()){
				player=selected;
			}else{
				player=-(selected-gameConfig.playerNames.size()+1);
			}
			return player;
		}

		/**
		 * Named rows take their stored type. A basic-player row's type is its offset past the
		 * names, so row n+k has type k, matching id -(k+1).
		 */
		int getPlayerType(int selected){
			int playerType;
			if(selected<gameConfig.playerNames.size()){
				playerType=gameConfig.playerTypes.get(selected);
			}else{
				playerType=selected-gameConfig.playerNames.size();
			}
			return playerType;
		}

		/**
		 * Asks for a first player only when no named players exist. An empty name only shows a
		 * toast; the button still closes the dialog, so the prompt comes back on the next resume.
		 */
		void showAddNewPlayer(){
			final Activity activity			=		getActivity();

			if(gameConfig.playerNames.size()<=0){
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				LayoutInflater inflater=getActivity().getLayoutInflater();
				final View customView=inflater.inflate(R.layout.dialog_new_player, null);
				builder.setView(customView);
				builder.setPositiveButton(R.string.add, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						EditText nameText=(EditText) customView.findViewById(R.id.username);
						String name=nameText.getText().toString();
						name=name.trim();
						if("".equals(name)){
							Toast.makeText(activity, "Name should be non-empty.", Toast.LENGTH_SHORT).show();
						}else{
							// The new player gets type 0 and becomes slot 0. The spinners are
							// reloaded because their value lists are now stale.
							gameConfig.addPlayer(name, 0);
							gameConfig.player[0]=0;
							gameConfig.saveConfigs();
							Toast.makeText(activity, name + " is added as a player.", Toast.LENGTH_SHORT).show();
							loadValuesToSpinner();
						}
					}
				});
				AlertDialog dialog 	=	builder.create();
				dialog.show();
				applyDialogButtonTheme(dialog);

			}

		}

		/**
		 * Offers to resume when a game is in progress or a finished board still has a gameId. The
		 * ids are captured first because gameId is cleared at the end and onResume resets network
		 * players right after this returns.
		 */
		void showResumeAlert(){
			final int player0=gameConfig.player[0];
			final int player1=gameConfig.player[1];
			final int gameId=gameConfig.gameId;
			final boolean isPlayingNetwork=gameConfig.isPlayingNetwok;

			if(gameConfig.gameInProgress || gameId!=-1){
				final Activity activity			=	getActivity();
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				if(gameConfig.gameInProgress){
					builder.setMessage("Game is in progress. Do you want to resume it?");
				}else{
					LayoutInflater inflater				=		activity.getLayoutInflater();

					View customView=inflater.inflate(R.layout.dialog_game_results, null);
					builder.setView(customView);

					String msg="Do you want to resume the last game board?";


					TextView textMessage=(TextView) customView.findViewById(R.id.textMessage);
					textMessage.setText(msg);
					TextView textResults=(TextView) customView.findViewById(R.id.textResults);


					TextView playera=(TextView) customView.findViewById(R.id.playera);
					TextView playerb=(TextView) customView.findViewById(R.id.playerb);
					TextView scorea=(TextView) customView.findViewById(R.id.scorea);
					TextView scoreb=(TextView) customView.findViewById(R.id.scoreb);

					if(gameConfig!=null){
						// Total games is score1+score2. Example: 2 and 3 show "(5 games)", with
						// slot 1's name first marked "(leads)" in bold, score 3, then slot 0 in
						// italics with score 2.
						int matches=gameConfig.score1+gameConfig.score2;
						if(matches==1){
							textResults.setText("Results of the board: (1 game)");
						}else{
							textResults.setText("Results of the board: (" + matches + " games)");
						}					
						if(gameConfig.score1>gameConfig.score2){
							playera.setText(gameConfig.getPlayerName(0) + " (leads)");
							playerb.setText("" + gameConfig.getPlayerName(1));
							scorea.setText("" + gameConfig.score1);
							scoreb.setText("" + gameConfig.score2);
							playera.setTypeface(null, Typeface.BOLD);
							scorea.setTypeface(null, Typeface.BOLD);
							playerb.setTypeface(null, Typeface.ITALIC);
							scoreb.setTypeface(null, Typeface.ITALIC);
						}else if(gameConfig.score2>gameConfig.score1){
							playera.setText(gameConfig.getPlayerName(1) + " (leads)");
							playerb.setText("" + gameConfig.getPlayerName(0));
							scorea.setText("" + gameConfig.score2);
							scoreb.setText("" + gameConfig.score1);
							playera.setTypeface(null, Typeface.BOLD);
							scorea.setTypeface(null, Typeface.BOLD);
							playerb.setTypeface(null, Typeface.ITALIC);
							scoreb.setTypeface(null, Typeface.ITALIC);
						}else{
							playera.setText(gameConfig.getPlayerName(0) + " (ties)");
							playerb.setText(gameConfig.getPlayerName(1) + " (ties)");
							scorea.setText("" + gameConfig.score1);
							scoreb.setText("" + gameConfig.score2);
							playera.setTypeface(null, Typeface.NORMAL);
							scorea.setTypeface(null, Typeface.NORMAL);
							playerb.setTypeface(null, Typeface.NORMAL);
							scoreb.setTypeface(null, Typeface.NORMAL);
						}
					}
				}
				builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Restores the values captured above, which onResume's reset steps have
						// overwritten by the time this button is pressed.
						gameConfig.player[0]	=	player0;
						gameConfig.player[1]	=	player1;
						gameConfig.gameId		=	gameId;
						gameConfig.isPlayingNetwok=isPlayingNetwork;

						Intent i = new Intent(activity, GameActivity.class);
						startActivity(i);
					}
				});
				builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Declining discards the saved game as well as the in-progress flag.
						gameConfig.gameInProgress=false;
						gameConfig.gameId=-1;
						dbAdapter.addValue(GameEngine.DB_PIECES_KEY,"0");
					}
				});
				AlertDialog dialog 	=	builder.create();
				dialog.show();
				applyDialogButtonTheme(dialog);			
			}
			// Runs whether or not a dialog is shown, so only the Yes button can bring the old
			// gameId back.
			gameConfig.gameId	=	-1;
		}

		/**
		 * turn is the slot this device plays. The local slot's spinner lists non-network players
		 * and the other slot's spinner lists network players, swapped when turn is 1. Calling the
		 * value builders here also refreshes the mapping lists that the listeners read.
		 */
		void showInivitationDialog(final String name, final String remoteIp, final int turn, final String model, final BluetoothDevice remoteDevice, final String token){
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			LayoutInflater inflater=getActivity().getLayoutInflater();
			final View customView=inflater.inflate(R.layout.dialog_accept, null);
			builder.setView(customView);

			TextView textView					=	(TextView) 		customView	.	findViewById(R.id.text_message);
			TextView playerView					=	(TextView) 		customView	.	findViewById(R.id.playerx_label);
			Spinner spinner						=	(Spinner)		customView	.	findViewById(R.id.playerx_spinner);
			TextView playerView2				=	(TextView) 		customView	.	findViewById(R.id.playerx_label2);
			Spinner spinner2					=	(Spinner)		customView	.	findViewById(R.id.playerx_spinner2);

			List<String> values						=		getNetworklessSpinnerValues();			
			List<String> values2					=		getNetworkedSpinnerValues();

			if(turn==1){
				List<String> tmp=values;
				values=values2;
				values2=tmp;
			}

			ArrayAdapter<String> 
			spinnerArrayAdapter		=	new ArrayAdapter<String>(getActivity(),android.R.layout.simple_spinner_item,values);
			spinnerArrayAdapter		.	setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); 
			spinner					.	setAdapter(spinnerArrayAdapter);

			ArrayAdapter<String> 
			spinnerArrayAdapter2	=	new ArrayAdapter<String>(getActivity(),android.R.layout.simple_spinner_item,values2);
			spinnerArrayAdapter2	.	setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); 
			spinner2				.	setAdapter(spinnerArrayAdapter2);

			spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				public void onItemSelected(AdapterView<?> arg0, View arg1, int row,
						long arg3) {
					try{
						if(turn==0){
							// The row is first mapped to a main-spinner row and then turned into a
							// player id. A row outside the mapping list ends in the caught
							// exception and leaves the slot unchanged.
							gameConfig.player[0]=getPlayerId(networkLessPlayerToPlayerId.get(row));
						}else{
							gameConfig.player[0]=getPlayerId(networkedPlayerToPlayerId.get(row));
						}
					}catch(Exception e){

					}
				}
				public void onNothingSelected(AdapterView<?> arg0) {
				}
			});

			spinner2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				public void onItemSelected(AdapterView<?> arg0, View arg1, int row,
						long arg3) {
					try{
						if(turn==1){
							gameConfig.player[1]=getPlayerId(networkLessPlayerToPlayerId.get(row));
						}else{
							gameConfig.player[1]=getPlayerId(networkedPlayerToPlayerId.get(row));
						}
					}catch(Exception e){

					}
				}
				public void onNothingSelected(AdapterView<?> arg0) {
				}
			});		


			String remoteLocation		=	getRemoteLocationString(remoteIp, model);




			textView.setText(name 
					+ remoteLocation 
					+ " is inviting you to play Carrom 2017 Pro. You "
					+ "will be playing for " + (turn==0?"white":"black") + ".");

			// The local spinner starts at getSelectedId for the current player, or row 0 if that
			// slot's type is non-zero. The network spinner always starts at row 0.
			if(turn==0){
				playerView.setText("You");
				playerView2.setText("Network");
				int selected=getSelectedId(gameConfig.player[0]);
				if(gameConfig.getPlayerType(0)!=0){
					selected=0;
				}
				spinner.setSelection(selected);
				spinner2.setSelection(0);
			}else if(turn==1){
				playerView2.setText("You");
				playerView.setText("Network");
				int selected=getSelectedId(gameConfig.player[1]);
				if(gameConfig.getPlayerType(1)!=0){
					selected=0;
				}
				spinner2.setSelection(selected);
				spinner.setSelection(0);
			}



			final PlaceholderFragment fragment=this;
			builder.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// The reply "3,<token>" goes to the inviter over the same transport: its
					// Bluetooth address, or its IP on startingPort+PORT_DIFF.
					gameConfig.networkToken	=	token;
					if(gameConfig.useBluetooth){
						BTUnicastClient client=new BTUnicastClient(remoteDevice.getAddress(), fragment.getActivity());
						String msg="3," + gameConfig.networkToken;
						client.sendMessage(msg);
					}else{
						UnicastClient client=new UnicastClient(remoteIp, gameConfig.startingPort+UnicastServer.PORT_DIFF);
						String msg="3," + gameConfig.networkToken;
						client.sendMessage(msg);
					}

					// Over Bluetooth, this waits one second on the UI thread before the game
					// starts.
					if(gameConfig.useBluetooth){
						try{
							Thread.sleep(1000);
						}catch(Exception e){

						}
					}

					Toast.makeText(fragment.getActivity(), "The game with " + name + remoteLocation + " is starting...", Toast.LENGTH_SHORT).show();
					gameConfig.remoteIp			=	remoteIp;
					// This device joins as the guest side of a network game on a fresh board.
					gameConfig.isNetwokHost		=	false;
					gameConfig.isPlayingNetwok	=	true;							
					dbAdapter.addValue(GameEngine.DB_PIECES_KEY,"0");
					Intent i = new Intent(fragment.getActivity(), GameActivity.class);
					fragment.startActivity(i);
				}
			});
			builder.setNegativeButton(R.string.reject, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// The reply "4" is sent over the same transport, and the network selection is
					// then cleared.
					if(gameConfig.useBluetooth){
						BTUnicastClient client=new BTUnicastClient(remoteDevice.getAddress(), fragment.getActivity());
						String msg="4";
						client.sendMessage(msg);
					}else{
						UnicastClient client=new UnicastClient(remoteIp, gameConfig.startingPort+UnicastServer.PORT_DIFF);
						String msg="4";
						client.sendMessage(msg);						
					}

					try{
						resetNetworkPlayers();
						loadSpinners();
					}catch(Exception e){

					}
				}
			});


			// Only one invitation dialog is kept; an earlier one is dismissed first.
			if(invitationDialog!=null){
				try{
					invitationDialog.dismiss();
				}catch(Exception e){

				}
			}
			invitationDialog		=	builder.create();
			invitationDialog		.	show();
			applyDialogButtonTheme(invitationDialog);

		}

		/**
		 * Shows a waiting dialog driven by a WaitingThread. The thread is started only after the
		 * dialog is shown and handed to it, so the thread can reach its dialog once it runs.
		 * Cancel signals the thread through done and clears the network players.
		 */
		void showWaitingForDialog(final String name, final String remoteIp, final String model){
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			LayoutInflater inflater=getActivity().getLayoutInflater();
			final View customView=inflater.inflate(R.layout.dialog_waiting, null);
			builder.setView(customView);

			TextView textView=(TextView) customView.findViewById(R.id.wating_message);

			waitingThread	=	new WaitingThread(this, textView, name, remoteIp, model);

			builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					waitingThread.done=true;
					try{
						resetNetworkPlayers();
						loadSpinners();
					}catch(Exception e){

					}
				}
			});

			if(waitingDialog!=null){
				try{
					waitingDialog.dismiss();
				}catch(Exception e){

				}
			}
			waitingDialog=builder.create();
			waitingDialog.show();
			applyDialogButtonTheme(waitingDialog);				

			waitingThread.dialog=waitingDialog;

			waitingThread.start();
		}

		void showVersionNotCompatibleDialog(){
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage("Carrom 2017 Pro apps running in the two devices are not compatible."
					+ " Update both the devices to the latest version to play in the network.");
			builder.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {

				}
			});
			AlertDialog dialog 	=	builder.create();
			dialog.show();
			applyDialogButtonTheme(dialog);
		}

		String getRemoteLocationString(String remoteIp, String model){
			String location="";

			if(remoteIp==null && model!=null){
				location	=	"(@" + model + ")";
			}else if(remoteIp!=null && model==null){
				location	=	"(@" + remoteIp + ")";
			}else if(remoteIp!=null && model!=null){
				location	=	"(@" + remoteIp + "-" + model + ")";
			}

			return location;
		}		

	}

}
