/*
 * Dialog for sound options: a seek bar bound directly to the device's music stream volume, and a
 * mute checkbox stored in gameConfig.muted. The constructor only builds the dialog. show()
 * displays it, reads the current volume and mute state into the controls, and attaches listeners
 * that apply changes immediately, so the Close button needs no action.
 */
package com.welnovia.carrom3D;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;

public class SoundSettings {
	private SeekBar volumeSeekbar = null;
	private AudioManager audioManager = null;
	AlertDialog dialog;
	Activity activity;
	View customView;
	GameConfig gameConfig;

	public SoundSettings(Activity activity, GameConfig gameConfig) {
		this.activity = activity;
		this.gameConfig = gameConfig;

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);

		LayoutInflater inflater = activity.getLayoutInflater();
		customView = inflater.inflate(R.layout.dialog_sound_settings, null);
		builder.setView(customView);

		builder.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {

			}
		});

		dialog = builder.create();
	}


	public void show(){
		dialog.show();

		Button b = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
		if (b != null){
			b.setBackgroundResource(R.drawable.dialog_button);
		}

		// Makes the hardware volume keys adjust the music stream while this activity is in front,
		// which is the same stream the seek bar controls.
		activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		initVolumeControl();

		CheckBox checkbox = (CheckBox)customView.findViewById(R.id.checkBox1);

		// The stored state is loaded into the checkbox before this call attaches its listener.
		checkbox.setChecked(gameConfig.muted);

		checkbox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				gameConfig.muted = isChecked;
			}
		});

	}


	private void initVolumeControl() {
		try {

			volumeSeekbar = (SeekBar) customView.findViewById(R.id.seekBar1);

			audioManager = (AudioManager) activity.getSystemService(
					Context.AUDIO_SERVICE);


			// The bar's range matches the stream's own volume steps, so each progress value maps
			// one to one onto a volume level.
			volumeSeekbar.setMax(audioManager
					.getStreamMaxVolume(AudioManager.STREAM_MUSIC));

			volumeSeekbar.setProgress(audioManager
					.getStreamVolume(AudioManager.STREAM_MUSIC));

			// Attached after setProgress, so the initial value is not written back; after that,
			// every change sets the volume with flags 0, which asks for no system volume UI.
			volumeSeekbar
			.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
					audioManager.setStreamVolume(
							AudioManager.STREAM_MUSIC, progress, 0);
				}
			});
		} catch (Exception e) {
			// A failure here only skips the volume control, and the rest of the dialog still
			// works.
			e.printStackTrace();
		}
	}

}
