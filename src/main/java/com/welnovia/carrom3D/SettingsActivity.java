/*
 * Settings screen whose fragment opens a CarromDbAdapter and loads a GameConfig on resume, and
 * saves that configuration and closes the adapter on pause. From its buttons the user opens
 * dialogs for players, network port, sound and view options. Every dialog receives the fragment's
 * gameConfig and changes its fields directly, so edits persist only when onPause calls
 * saveConfigs. PortSettings is the nested dialog for the starting port and the choice of Bluetooth
 * play.
 */
package com.welnovia.carrom3D;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

public class SettingsActivity extends FragmentActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
	}


    /**
     * Dialog that edits gameConfig.startingPort and gameConfig.useBluetooth; the values are
     * written back only when its single Close button is pressed.
     */
    static class PortSettings {
        AlertDialog dialog;
        Activity activity;
        View customView;
        GameConfig gameConfig;


        public PortSettings(final Activity activity, GameConfig gameConfig) {
            this.activity = activity;
            this.gameConfig = gameConfig;

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);

            LayoutInflater inflater = activity.getLayoutInflater();
            customView = inflater.inflate(R.layout.dialog_port_settings, null);
            builder.setView(customView);

            builder.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {


                    int prevPort = gameConfig.startingPort;
                    // Stays 0 when the field is empty or not a number, and the range check below
                    // rejects 0.
                    int port =0;

                    try{
                        EditText editText = (EditText)customView.findViewById(R.id.editPort);
                        String portStr = editText.getText().toString();
                        port = Integer.parseInt(portStr);
                    }
                    catch(Exception e){

                    }

                    // A rejected port leaves both the port and the Bluetooth choice unchanged; for
                    // example, typing 80 shows the toast and keeps the previous settings.
                    if(!(port < 65534 & port > 1024)){
                        Toast.makeText(activity, "Port number should be between 1025 and 65532.", Toast.LENGTH_LONG).show();
                    }
                    else{
                        gameConfig.startingPort = port;

                        // radioButton2 selects Bluetooth play, and any other selection turns
                        // Bluetooth off.
                        RadioButton radioButton = (RadioButton)customView.findViewById(R.id.radioButton2);

                        if(radioButton.isChecked()){
                            gameConfig.useBluetooth = true;
                        }
                        else{
                            gameConfig.useBluetooth = false;
                        }
                    }

                }
            });

            dialog = builder.create();
        }


        /**
         * The fields are filled after show(), so they reflect the current gameConfig each time the
         * dialog opens.
         */
        public void show(){
            dialog.show();

            Button b = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            if (b != null){
                b.setBackgroundResource(R.drawable.dialog_button);
            }

            final EditText editText = (EditText)customView.findViewById(R.id.editPort);
            final RadioButton radioButton1 = (RadioButton)customView.findViewById(R.id.radioButton1);
            final RadioButton radioButton2 = (RadioButton)customView.findViewById(R.id.radioButton2);

            BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            // getDefaultAdapter returns null on devices without Bluetooth, so the Bluetooth option
            // is disabled and the explanation text is replaced.
            if (mBluetoothAdapter == null) {
                // Device does not support Bluetooth
                radioButton2.setEnabled(false);

                TextView textView = (TextView)customView.findViewById(R.id.textView3);
                textView.setText("Your device doesn't have Bluetooth. Therefore bluetooth game play is not availble in your device.");
            }

            editText.setText("" + gameConfig.startingPort);
            radioButton1.setChecked(gameConfig.useBluetooth == false);
            radioButton2.setChecked(gameConfig.useBluetooth == true);

            Button resetButton = (Button)customView.findViewById(R.id.button_reset);
            resetButton.setOnClickListener(new Button.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reset only changes the fields, to port 4446 with Bluetooth off; nothing is
                    // stored until Close is pressed.
                    editText.setText("4446");
                    radioButton1.setChecked(true);
                    radioButton2.setChecked(false);
                }
            });
        }

    }


	/**
	 * A placeholder fragment containing a simple view.
	 */
	public static class PlaceholderFragment extends Fragment implements View.OnClickListener {

		/**
		 * These are recreated in every onResume and released in onPause.
		 */
		CarromDbAdapter dbAdapter;
		GameConfig gameConfig;
		PlayerManagerDialog playerManager = null;


		public PlaceholderFragment() {
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.fragment_settings, container, false);

			//adding listeners for buttons
			rootView.findViewById(R.id.button_back).setOnClickListener(this);
			rootView.findViewById(R.id.button_manage_players).setOnClickListener(this);
			rootView.findViewById(R.id.button_port).setOnClickListener(this);
			rootView.findViewById(R.id.button_sound).setOnClickListener(this);
			rootView.findViewById(R.id.button_view).setOnClickListener(this);

			return rootView;
		}

		@Override
		public void onClick(View v) {
			// All five buttons share this listener and are told apart by view id.
			switch(v.getId()){
			case R.id.button_view:onClickView(v); break;
			case R.id.button_sound:onClickSound(v); break;
			case R.id.button_back:onClickBack(v); break;
			case R.id.button_manage_players:onClickManagePlayers(v); break;
			case R.id.button_port:onClickPorts(v); break;
			}
		}


		@Override
		public void onResume() {
			super.onResume();
			// A new adapter and config are built on each resume, so the values are reloaded from
			// the database every time the fragment comes back.
			dbAdapter = new CarromDbAdapter(getActivity());
			dbAdapter.open();

			gameConfig = new GameConfig(dbAdapter);
			gameConfig.loadConfigs();

			// Created here rather than on each click, so that onPause can hide this same instance.
			playerManager = new PlayerManagerDialog(getActivity(), gameConfig);

		}


		@Override
		public void onPause() {
			super.onPause();

			// The config is saved before dbAdapter is closed, because the GameConfig was built on
			// that adapter.
			playerManager.hide();

			gameConfig.saveConfigs();
			if (dbAdapter != null){
				dbAdapter.close();
			}

		}


		public void onClickBack(View v){
			this.getActivity().finish();
		}

		public void onClickPorts(View v){
			// Each click builds a new dialog bound to the current gameConfig.
			PortSettings portSettings = new PortSettings(getActivity(), gameConfig);
			portSettings.show();
		}

		public void onClickManagePlayers(View v){
			playerManager.show();
		}

		public void onClickSound(View v){
			SoundSettings soundSettings = new SoundSettings(getActivity(), gameConfig);
			soundSettings.show();
		}

		public void onClickView(View v){
			ViewSettings viewSettings = new ViewSettings(getActivity(), gameConfig, null, null);
			viewSettings.show();
		}

	}

}
