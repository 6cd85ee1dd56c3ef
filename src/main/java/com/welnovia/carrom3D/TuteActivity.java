/*
 * Runs a three-step tutorial. The activity only inflates its layout; the nested fragment owns an
 * OpenGL surface, a TuteEngine, a SoundThread, and the text and button views. Each resume opens
 * the database, loads the config and, when the device reports OpenGL ES 2.0, builds fresh sound
 * and engine objects and starts the engine. Each pause closes the database, waits for any step
 * transition, stops the engine and releases the sounds. Next and Prev change the step and run the
 * camera move and replay on a background thread, which is joined before another one starts.
 */
package com.welnovia.carrom3D;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ConfigurationInfo;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

public class TuteActivity extends FragmentActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tute);
	}

	/**
	 * A placeholder fragment containing a simple view.
	 */
	public static class PlaceholderFragment extends Fragment implements View.OnClickListener{

		/**
		 * Stays null unless secondaryOnResume found ES 2.0 support; onResume and onPause use it as
		 * the signal that the engine and sound objects exist.
		 */
		TuteEngine tuteEngine;

		SoundThread soundThread;
		GameSurfaceView mGLSurfaceView;


		TuteRenderer renderer;
		TextView titleText;
		TextView contentText;
		TextView quickText;
		Button moreText;

		/**
		 * True while the full tip text is shown in place of the short quick text.
		 */
		boolean showText = false;

		/**
		 * The current step transition; it is joined before a new one starts and on pause, so only
		 * one runs at a time.
		 */
		Thread cameraThread;

		AlertDialog alertDialog = null;

		/**
		 * False only while onClickReplay stops and re-prepares the engine.
		 */
		boolean showAlert = true;
		CarromDbAdapter dbAdapter = null;

		GameConfig gameConfig;

		public PlaceholderFragment() {
			
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {

			View rootView = inflater.inflate(
					R.layout.fragment_tute, container, false);
			
			mGLSurfaceView = (GameSurfaceView) rootView.findViewById(R.id.gl_surface_view);
			titleText = (TextView) rootView.findViewById(R.id.title_text);
			contentText = (TextView) rootView.findViewById(R.id.content_text);
			quickText = (TextView) rootView.findViewById(R.id.quick_text);
			moreText = (Button) rootView.findViewById(R.id.button_more_text);


			// Check if the system supports OpenGL ES 2.0.
			final ActivityManager activityManager = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
			final ConfigurationInfo configurationInfo = activityManager.getDeviceConfigurationInfo();
			// reqGlEsVersion keeps the major version in its upper 16 bits, so 0x20000 means 2.0.
			final boolean supportsEs2 = configurationInfo.reqGlEsVersion >= 0x20000;

			if (supportsEs2)
			{
				// Request an OpenGL ES 2.0 compatible context.
				mGLSurfaceView.setEGLContextClientVersion(2);

				// 8 bits for each of red, green, blue and alpha, a 16-bit depth buffer and no
				// stencil; together with the translucent format this lets the surface have
				// transparent pixels.
				mGLSurfaceView.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
				mGLSurfaceView.getHolder().setFormat(PixelFormat.TRANSLUCENT);
				renderer = new TuteRenderer(getActivity());
				mGLSurfaceView.setRenderer(renderer);

				contentText.setMovementMethod(new ScrollingMovementMethod());

				// Listeners are attached only on ES 2.0 devices, so on other devices the buttons
				// do nothing.
				rootView.findViewById(R.id.button_prev).setOnClickListener(this);
				rootView.findViewById(R.id.button_skip).setOnClickListener(this);
				rootView.findViewById(R.id.button_restart).setOnClickListener(this);
				rootView.findViewById(R.id.button_next).setOnClickListener(this);
				rootView.findViewById(R.id.button_more_text).setOnClickListener(this);

			}


			return rootView;
		}


		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.button_restart: onClickReplay(v); break;
			case R.id.button_prev: onClickPrev(v); break;
			case R.id.button_skip: onClickSkip(v); break;
			case R.id.button_next: onClickNext(v); break;
			case R.id.button_more_text: onClickText(v); break;
			}
		}

		@Override
		public void onResume() {

			// super.onResume is called inside secondaryOnResume, so the engine starts only after
			// the setup there.
			secondaryOnResume();

			if (tuteEngine != null)
				tuteEngine.start();

		}

		@Override
		public void onPause() {
			super.onPause();
			if (tuteEngine != null)
				mGLSurfaceView.onPause();

			if (dbAdapter != null) dbAdapter.close();
			dbAdapter = null;

			getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

			// Waits for a running transition before the engine stops and its sound pool is
			// released below.
			if (cameraThread != null) {
				try {
					cameraThread.join();
				} catch (InterruptedException e) {}
			}
			if (tuteEngine != null) {
				tuteEngine.stop();

				// Setting done ends the SoundThread loop; release then frees the pool, so a new
				// SoundThread is built on the next resume.
				soundThread.done = true;
				soundThread.release();
			}

			if (alertDialog != null) {
				try {
					alertDialog.dismiss();
				} catch (Exception e) {}
				alertDialog = null;
			}

		}


		void secondaryOnResume()
		{
			super.onResume();

			dbAdapter = new CarromDbAdapter(getActivity());
			dbAdapter.open();

			gameConfig = new GameConfig(dbAdapter);
			gameConfig.loadConfigs();


			final ActivityManager activityManager = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
			final ConfigurationInfo configurationInfo = activityManager.getDeviceConfigurationInfo();
			final boolean supportsEs2 = configurationInfo.reqGlEsVersion >= 0x20000;

			if (!supportsEs2)
			{
				showGraphicsError();
			}
			else
			{

				mGLSurfaceView.onResume();
				showText = false;
				contentText.setVisibility(View.INVISIBLE);

				soundThread = new SoundThread(getActivity(), gameConfig);

				getActivity().getWindow().addFlags(
						WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
						WindowManager.LayoutParams.FLAG_FULLSCREEN);

				// Cleared so that a later join does not wait on a thread from before the pause.
				cameraThread = null;
				tuteEngine = new TuteEngine(this, soundThread);
				// The quick variant starts at step 3; for that step updateContent leaves the title
				// unchanged and the content empty.
				if (getActivity() instanceof QuickTuteActivity)
					tuteEngine.step = 3;

				updateContent();	
				updateButtons();

				DisplayMetrics displaymetrics = new DisplayMetrics();
				getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
				int height = displaymetrics.heightPixels;
				// Sets a bottom margin of half the screen height, for example 960 px on a
				// 1920-px-tall display; if the params are not RelativeLayout's, the cast fails and
				// the margin is left as it was.
				try {
					RelativeLayout.LayoutParams l= (RelativeLayout.LayoutParams)quickText.getLayoutParams();
					l.setMargins(0, 0, 0, height/2); 
				} catch (Exception e) {}

				alertDialog = null;
				showAlert = true;
			}
		}
		void showGraphicsError()
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage("Unable to load the graphics in the game. Please retry restartintg the app. We apologize for the inconvenience!");
			builder.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
			Button b = alert.getButton(DialogInterface.BUTTON_POSITIVE);
			if (b != null) 
				b.setBackgroundResource(R.drawable.dialog_button);
			return;
		}

		public void onClickNext(View v)
		{
			// Step 2 is the last tip, so Next leaves the tutorial instead of advancing.
			if (tuteEngine.step == 2) {
				showToast("There are no more tutorials. Continuing to the game");
				getActivity().finish();
				return;
			}
			// The step changes before the join, and the text updates after it; the quick text
			// stays hidden until the new step is playing.
			tuteEngine.step ++;
			if (cameraThread != null) {
				try {
					cameraThread.join();
				} catch (InterruptedException e) {}
			}
			updateContent();
			quickText.setVisibility(View.INVISIBLE);

			// Runs off the UI thread because stopping, moving the camera and preparing happen in
			// sequence. Only the final visibility change is posted back to the UI thread.
			cameraThread = new Thread () {
				@Override
				public void run() {
					tuteEngine.stop();
					tuteEngine.moveCameraBackward();
					tuteEngine.prepare();
					tuteEngine.resetCameraBackward();
					tuteEngine.play();
					tuteEngine.fragment.getActivity().runOnUiThread(new Runnable() {
						@Override public void run ()
						{
							quickText.setVisibility(View.VISIBLE);
						}
					});
				}
			};
			cameraThread.start();
		}

		public void onClickPrev(View v)
		{
			// Step 0 is the lower bound; Prev does nothing there apart from the toast.
			if (tuteEngine.step == 0) {
				showToast("There are no previous tutorial.");
				return;
			}
			tuteEngine.step --;
			if (cameraThread != null) {
				try {
					cameraThread.join();
				} catch (InterruptedException e) {}
			}
			updateContent();
			quickText.setVisibility(View.INVISIBLE);
			// Mirrors onClickNext, using the forward camera moves.
			cameraThread = new Thread () {
				@Override
				public void run() {
					tuteEngine.stop();
					tuteEngine.moveCameraForward();
					tuteEngine.prepare();
					tuteEngine.resetCameraForward();
					tuteEngine.play();
					tuteEngine.fragment.getActivity().runOnUiThread(new Runnable() {
						@Override public void run ()
						{
							quickText.setVisibility(View.VISIBLE);
						}
					});
				}
			};
			cameraThread.start();
		}

		public void onClickSkip(View v)
		{
			getActivity().finish();
		}

		public void onClickReplay(View v)
		{
			// Replay runs on the calling thread, with showAlert false only around stop and
			// prepare.
			showAlert = false;
			tuteEngine.stop();
			tuteEngine.prepare();
			showAlert = true;
			tuteEngine.play();
		}

		public void onClickText(View v)
		{
			showText = !showText;
			updateButtons();
		}

		/**
		 * Swaps between the full text and the quick text and moves the More/Less button below
		 * whichever view is showing; if the button's params are not RelativeLayout's, it is not
		 * moved.
		 */
		void updateButtons()
		{
			if (showText) {
				contentText.setVisibility(View.VISIBLE);
				quickText.setVisibility(View.INVISIBLE);
				moreText.setText("Less Text");
				try {
					RelativeLayout.LayoutParams l= (RelativeLayout.LayoutParams)moreText.getLayoutParams();
					l.addRule(RelativeLayout.BELOW, R.id.content_text);
				} catch (Exception e) {}
			} else {
				contentText.setVisibility(View.INVISIBLE);
				quickText.setVisibility(View.VISIBLE);
				moreText.setText("More Text");
				try {
					RelativeLayout.LayoutParams l= (RelativeLayout.LayoutParams)moreText.getLayoutParams();
					l.addRule(RelativeLayout.BELOW, R.id.title_text);
				} catch (Exception e) {}
			}
		}
		/**
		 * Posts to the UI thread, so it can be called from engine threads; errors from setting the
		 * text are swallowed.
		 */
		void setQuickMessage (final String message)
		{
			getActivity().runOnUiThread(new Runnable() {
				@Override public void run ()
				{
					try {
						quickText.setText(message);
					} catch (Exception e) {}
				}

			});
		}
		void showToast(String toast)
		{
			Toast.makeText(getActivity(), toast, Toast.LENGTH_SHORT).show();
		}
		/**
		 * Maps steps 0 to 2 to the three tips; any other step keeps the old title and clears the
		 * content.
		 */
		void updateContent()
		{
			String content = "";
			if (tuteEngine.step == 0) {
				titleText.setText("Tip (1/3) - Preparation");
				content = getResources().getString(R.string.tip1);
			} else  if (tuteEngine.step == 1) {
				titleText.setText("Tip (2/3) - Shooting");
				content = getResources().getString(R.string.tip2);
			} else  if (tuteEngine.step == 2) {
				titleText.setText("Tip (3/3) - Change View");
				content = getResources().getString(R.string.tip3);
			}
			contentText.setText(content);
		}

		/**
		 * Builds the dialog on the UI thread. The positive button finishes the activity and the
		 * negative one replays the step; the dialog is kept in alertDialog so that onPause can
		 * dismiss it.
		 */
		void showFinishAlert()
		{
			getActivity().runOnUiThread(new Runnable() {
				@Override public void run ()
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(tuteEngine.fragment.getActivity());
					builder.setMessage("Great!. Now Take me to the Game...");
					builder.setPositiveButton(R.string.togame, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							getActivity().finish();
						}
					});
					builder.setNegativeButton(R.string.replay, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							onClickReplay(null);
						}
					});
					try {
						alertDialog = builder.create();
						alertDialog.show();
						// The buttons exist only once the dialog is shown, so they are styled
						// after show and null-checked.
						Button b = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
						if (b != null) 
							b.setBackgroundResource(R.drawable.dialog_button);
						b = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
						if (b != null) 
							b.setBackgroundResource(R.drawable.dialog_button);
					} catch (Exception e) {}
				}
			});
		}

	}


}
