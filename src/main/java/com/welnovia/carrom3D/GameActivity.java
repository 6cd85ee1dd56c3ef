/*
 * Runs one carrom board screen: an activity that hosts a single game fragment, which wires OpenGL
 * ES 2.0 rendering, touch and pinch input, overlay buttons and the score panel to a GameEngine,
 * and optionally links two devices over TCP or Bluetooth RFCOMM. onResume builds the config, sound
 * thread, engine and socket thread in that order, and onPause tears them down again, so each
 * visible period gets a fresh engine. A background thread either hosts (accept, check a token,
 * send a board dump) or joins (connect, send the token), then reads numbered string messages and
 * hands them to the engine's network player. UI changes requested from that thread are posted to
 * the UI thread.
 */
package com.welnovia.carrom3D;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

/**
 * Activity shell whose only logic is routing the back key to the game fragment once that fragment
 * has registered itself in childFragment.
 */
public class GameActivity extends FragmentActivity {

	/**
	 * Set by the fragment's onCreateView only when the device supports OpenGL ES 2.0, so it stays
	 * null otherwise and back presses use the default behaviour.
	 */
	PlaceholderFragment childFragment = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_game);
		

	}

	@Override
	public void onBackPressed() {
		try {
			// The fragment gets the first chance to consume the key; only when it reports false
			// (or is absent) does the activity close normally.
			if (childFragment == null || !childFragment.onBackPressed()){
				super.onBackPressed();
			}
		}
		catch (Exception e){
			// Any failure inside the fragment's handler falls back to the default back action
			// rather than swallowing the key.
			super.onBackPressed();
		}
		
	}
	
	/**
	 * Forwards pinch gestures to the engine: begin and end bracket the gesture, and each onScale
	 * passes the incremental factor reported by the detector, for example 1.05 while spreading
	 * fingers.
	 */
	static class GameScaleGuestureListener extends
			ScaleGestureDetector.SimpleOnScaleGestureListener {
		PlaceholderFragment gameFragment = null;

		public GameScaleGuestureListener(PlaceholderFragment frg){
			gameFragment = frg;
		}

		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			gameFragment.engine.onScale(detector.getScaleFactor());
			// Returning true tells the detector the factor was consumed, so the next factor is
			// measured from the current span rather than accumulated.
			return true;
		}

		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			gameFragment.engine.startScale();
			return true;
		}

		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {
			gameFragment.engine.stopScale();
		}
	}

	/**
	 * Game screen: owns the views, the engine, the sound thread and all network sockets and
	 * streams, and is the monitor for sending, receiving and closing.
	 */
	public static class PlaceholderFragment extends Fragment implements View.OnClickListener {

		/**
		 * Offset added to the configured starting port, so a starting port of 5000 gives a game
		 * port of 5002 on both host and client.
		 */
		static final int PORT_DIFF = 2;
		ScoreBoardDbAdapter scoreDbAdapter = null;
		CarromDbAdapter dbAdapter = null;
		GameConfig gameConfig = null;
		ServerSocket serverSocket = null;
		Socket socket = null;
		BluetoothServerSocket btserverSocket = null;
		BluetoothSocket btsocket = null;
		/**
		 * Written by the UI thread in onPause and read in every socket loop, hence volatile; true
		 * makes all connect, accept and read loops stop.
		 */
		volatile boolean doneSockets = false;
		Thread socketThread = null;
		ObjectInputStream inputStream = null;
		ObjectOutputStream outputStream = null;
		/**
		 * Cleared by the host thread while the initial board dump is being sent and set again
		 * afterwards.
		 */
		boolean controllerReadyToGo = true;

		GameEngine engine;
		Random generator;
		private GameSurfaceView mGLSurfaceView;

		ScaleGestureDetector scaleGestureDetector;

		TextView whiteScoreView;
		TextView blackScoreView;
		ImageView redView1;
		ImageView redView2;
		Button hideShowButton;
		Button restartButton;
		Button newButton;
		Button tuteButton;
		Button soundButton;
		Button viewButton;
		Button quickButton;
		GameRenderer gameRenderer;
		SoundThread soundThread;
		RelativeLayout buttonLayout;
		RelativeLayout player1Score;
		RelativeLayout player2Score;
		ImageView leftArrowView;
		ImageView rightArrowView;
		TextView player1Label;
		TextView player2Label;
		boolean hideShowStatus = false;
		
		/**
		 * True only when onResume reached the full setup path; onPause uses it to decide whether
		 * the engine, sockets and sound exist to be torn down.
		 */
		boolean thingsLoaded;

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.fragment_game, container,
					false);

			mGLSurfaceView = (GameSurfaceView) rootView
					.findViewById(R.id.gl_surface_view);

			whiteScoreView = (TextView) rootView.findViewById(R.id.player1Whites);
			blackScoreView = (TextView)rootView.findViewById(R.id.player2Blacks);
			redView1 = (ImageView)rootView.findViewById(R.id.image1Red);
			redView2 = (ImageView)rootView.findViewById(R.id.image2Red);
			leftArrowView = (ImageView)rootView.findViewById(R.id.imageLeftArrow);
			rightArrowView = (ImageView)rootView.findViewById(R.id.imageRightArrow);
			
			player1Label = (TextView) rootView.findViewById(R.id.player1Label);
			player2Label = (TextView) rootView.findViewById(R.id.player2Label);

			ActivityManager activityManager = (ActivityManager) getActivity()
					.getSystemService(Context.ACTIVITY_SERVICE);
			ConfigurationInfo configurationInfo = activityManager
					.getDeviceConfigurationInfo();

			// reqGlEsVersion packs the major version in the high 16 bits, so 0x20000 means ES 2.0;
			// below that no renderer or listeners are attached.
			final boolean supportsEs2 = configurationInfo.reqGlEsVersion >= 0x20000;
			if (supportsEs2) {
				// Request an OpenGL ES 2.0 compatible context.
				mGLSurfaceView.setEGLContextClientVersion(2);

				// 8-bit RGBA color buffer with a 16-bit depth buffer.
				mGLSurfaceView.setEGLConfigChooser(8, 8, 8, 8, 16, 0);

				// Translucent surface format lets layouts behind the GL view show through
				// transparent pixels.
				mGLSurfaceView.getHolder().setFormat(
						PixelFormat.TRANSLUCENT);

				gameRenderer = new GameRenderer(getActivity());
				mGLSurfaceView.setRenderer(gameRenderer);

				FrameLayout layout = (FrameLayout) rootView
						.findViewById(R.id.frameLayout);
				// Touches go to the frame layout around the GL view, not the GL view itself, and
				// are all routed through onFrameTouchEvent.
				layout.setOnTouchListener(new View.OnTouchListener() {

					@Override
					public boolean onTouch(View v, MotionEvent event) {
						return onFrameTouchEvent(event);
					}
				});
				
				rootView.findViewById(R.id.button_hide_show).setOnClickListener(this);
				rootView.findViewById(R.id.button_restart).setOnClickListener(this);
				rootView.findViewById(R.id.button_new).setOnClickListener(this);
				rootView.findViewById(R.id.button_view).setOnClickListener(this);
				rootView.findViewById(R.id.button_sound).setOnClickListener(this);
				rootView.findViewById(R.id.button_tutorial).setOnClickListener(this);
				rootView.findViewById(R.id.button_quick).setOnClickListener(this);
				
				rootView.findViewById(R.id.buttonNextGame).setOnClickListener(this);
				rootView.findViewById(R.id.buttonNewBoard).setOnClickListener(this);

				((GameActivity)getActivity()).childFragment = this;
				
			}

			return rootView;
		}

		@Override
		public void onClick(View v) {
			
			switch (v.getId()) {
				case R.id.button_hide_show:
					onClickHideShow(v);
					break;
				case R.id.button_restart:
					onClickRestart(v);
					break;
				case R.id.button_new:
					onClickNew(v);
					break;
				case R.id.button_view:
					onClickView(v);
					break;
				case R.id.button_sound:
					onClickSound(v);
					break;
				case R.id.button_tutorial:
					onClickTutorial(v);
					break;
				case R.id.button_quick:
					onClickQuick(v);
					break;
				case R.id.buttonNextGame:
					onClickNextGame(v);
					break;
				case R.id.buttonNewBoard:
					onClickNewBoard(v);
					break;
				default:
					
					break;
			}
			
		}

		@Override
		public void onResume() {
			super.onResume();
			// Any results box left from before the pause is hidden again, which also re-enables
			// touches and the hide/show button.
			showResults = false;
			
			// initPrimaryButtons must run before hideResultsBox and anything else that hides
			// buttons, because it fills the button fields those methods dereference.
			initPrimaryButtons();
			hideResultsBox();
			dbAdapter = new CarromDbAdapter(getActivity());
			dbAdapter.open();
			// Configs are loaded from the database each resume and saved back in onPause, so
			// changes made in other activities are picked up here.
			gameConfig = new GameConfig(dbAdapter);
			gameConfig.loadConfigs();
			
			ActivityManager activityManager = (ActivityManager) getActivity()
					.getSystemService(Context.ACTIVITY_SERVICE);
			ConfigurationInfo configurationInfo = activityManager
					.getDeviceConfigurationInfo();

			final boolean supportsEs2 = configurationInfo.reqGlEsVersion >= 0x20000;
			// The ES check is repeated here because onCreateView skipped all wiring on such
			// devices; thingsLoaded stays false so onPause only closes the database.
			if (!supportsEs2) {
				showGraphicsError();
				thingsLoaded = false;
			}
			else if (gameConfig.veryFirstTime){
				
				// The flag is cleared before leaving, and onPause saves it, so when the tutorial
				// returns, the next onResume takes the normal path below.
				gameConfig.veryFirstTime = false;
				thingsLoaded = false;
				Intent i = new Intent(getActivity(), QuickTuteActivity.class);
				startActivity(i);
				
			}else{
				
				scoreDbAdapter = new ScoreBoardDbAdapter(getActivity());
				scoreDbAdapter.open();
				hideShowStatus = false;
				thingsLoaded = true;
				
				mGLSurfaceView.onResume();
				// Keeps the screen on and fullscreen while the game runs; onPause clears only the
				// keep-on flag.
				getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_FULLSCREEN);
		        
		        scaleGestureDetector = new ScaleGestureDetector(getActivity(),
						new GameScaleGuestureListener(this));
		        initPlayerLabels();
				
		        initButtons();
		        // Seeded per resume; used by the socket threads for retry delays.
		        generator = new Random(System.currentTimeMillis());
		        soundThread = new SoundThread(getActivity(), gameConfig);
		        controllerReadyToGo = true;
				// The engine must exist before startSockets, which reads engine.networkPlayer and
				// whose threads call into the engine.
				engine = new GameEngine(this, gameRenderer, getResources().getDisplayMetrics().density, dbAdapter, gameConfig, soundThread);
				engine.start();
				// Counters and the stop flag are reset so a new connection starts numbering
				// messages from 1.
				doneSockets = false;
				msgCounter = 0;
				sentCounter = 0;
				startSockets();
		        
			}

		}

		@Override
		public void onPause() {
			super.onPause();
			// Saved before the branch, so the first-run flag cleared in onResume is persisted even
			// when nothing else was loaded.
			gameConfig.saveConfigs();
			
			if (!thingsLoaded){
				if (dbAdapter != null){
					dbAdapter.close();
				}
				dbAdapter = null;
			}
			else{
				// Teardown order: stop rendering, raise the stop flag, then close sockets, which
				// makes blocked accept or readObject calls throw so the socket thread sees the
				// flag and exits, and only then stop the engine those threads use.
				mGLSurfaceView.onPause();
				doneSockets = true;
				soundThread.done = true;
				getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				closeSockets();
				engine.stop();
				engine = null;
				soundThread.release();
				if (dbAdapter != null){
					dbAdapter.close();
				}
				dbAdapter = null;
				if (scoreDbAdapter != null){
					scoreDbAdapter.close();
				}
				scoreDbAdapter = null;
				
		        
			}

		}
		
		
		/**
		 * While true, the results overlay is visible and onFrameTouchEvent and onClickHideShow
		 * ignore input.
		 */
		boolean showResults = false;
		
		void hideResultsBox(){
			showResults = false;
			RelativeLayout overlayLayout = (RelativeLayout) getView().findViewById(R.id.overlay_layout);
			overlayLayout.setVisibility(View.INVISIBLE);
			ScrollView resultLayout = (ScrollView) getView().findViewById(R.id.result_layout);
			resultLayout.setVisibility(View.INVISIBLE);
			
			// invalidate failures are ignored; visibility has already been changed either way.
			try{
				overlayLayout.invalidate();
				resultLayout.invalidate();
			}catch (Exception e){}
		}
		
		void showResultsBox(){

			showResults = true;
			RelativeLayout overlayLayout = (RelativeLayout) getView().findViewById(R.id.overlay_layout);
			overlayLayout.setVisibility(View.VISIBLE);
			ScrollView resultLayout = (ScrollView) getView().findViewById(R.id.result_layout);
			resultLayout.setVisibility(View.VISIBLE);
			// The overlay buttons are collapsed so they do not sit over the results box.
			hideButtons();			
			try{
				overlayLayout.invalidate();
				resultLayout.invalidate();
			}catch (Exception e){}
		}
		
		/**
		 * Starts the following game with swapped sides; the network player index sent to the peer
		 * is 0 when player 0 is the network type after the swap, otherwise 1, giving a message
		 * such as "20#0".
		 */
		public void onClickNextGame(View v){
			engine.unsavePieces();
			engine.swapPlayers();
			int networkPlayer = 1;
			if(engine.gameConfig.getPlayerType(0) == GameEngine.NETWORK_PLAYER_TYPE){
				networkPlayer = 0;
			}
			// Labels are refreshed after swapPlayers so the names follow the new sides.
			engine.gameFragment.initPlayerLabels();
			engine.start();
	        System.gc();
	        if (engine.gameConfig.isPlayingNetwok){
	        	ObjectOutputStream outputStream = engine.gameFragment.outputStream;
	        	if (outputStream != null){
	        		try {
	        			engine.gameFragment.sendOutMessage("20#" + networkPlayer);
					} catch (Exception e) {
						// A failed send drops the connection; the socket thread will then
						// reconnect.
						engine.gameFragment.closeSockets();
					}
	        	}
	        }	
	        hideResultsBox();
		}
		
		/**
		 * Same as the New button: discards the game and closes this activity.
		 */
		public void onClickNewBoard(View v){
			engine.gameFragment.onClickNew(v);
		}
		
		
		void showGraphicsError(){
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			String message = "Unable to load the graphics in the game. Please retry restartintg the app. We apologize for the inconvenience!";

			builder.setMessage(message);
			builder.setPositiveButton(R.string.close,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							// Do nothing.
						}
					});
			AlertDialog dialog = builder.create();
			dialog.show();
			Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
			if (b != null) {
				b.setBackgroundResource(R.drawable.dialog_button);
			}
			
		}
		
		
		
		/**
		 * Always returns true so the layout keeps receiving the rest of each gesture, and every
		 * engine or detector exception is swallowed.
		 */
		public boolean onFrameTouchEvent(MotionEvent motionEvent) {
			
			if (showResults){
				return true;
			}
			
			try {
				boolean thisLocked = false;
				// Single-finger input, or any input once the renderer is ready to shoot, drives
				// the engine with the first pointer; getAction is compared unmasked, so
				// ACTION_DOWN and ACTION_UP here only match the first finger going down and the
				// last one lifting.
				if (motionEvent.getPointerCount() == 1
						|| gameRenderer.readyToShoot) {
					if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
						engine.onDown(motionEvent.getX(), motionEvent.getY());
					}

					if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
						engine.onUp(motionEvent.getX(), motionEvent.getY(), 0,
								true);
					}

					if (motionEvent.getPointerCount() <= 2) {
						if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
							engine.onMove(motionEvent.getX(),
									motionEvent.getY(), 0);
						}
					}
				}
				
				// lockOrientation, when set, disables the two-finger and pinch branches below.
				if(engine.gameConfig != null){
					thisLocked = engine.gameConfig.lockOrientation;
				}
				
				// With exactly two fingers while aiming, the second finger (index 1) gets its own
				// down, move and up calls with pointer id 1; the masked action code is needed
				// because ACTION_POINTER_DOWN carries the pointer index in its upper bits.
				if (gameRenderer.readyToShoot && motionEvent.getPointerCount() == 2 && !engine.automatic && !thisLocked) {
					int action = motionEvent.getAction();
					int actionCode = action & MotionEvent.ACTION_MASK;
					if (actionCode == MotionEvent.ACTION_POINTER_DOWN) {
						if (motionEvent.getActionIndex() == 1) {
							engine.onDown(motionEvent.getX(1),
									motionEvent.getY(1));
						}
					}
					if (actionCode == MotionEvent.ACTION_POINTER_UP) {
						engine.onUp(motionEvent.getX(1), motionEvent.getY(1), 1, true);
						
					}

					if (actionCode == MotionEvent.ACTION_MOVE) {
						
						engine.onMove(motionEvent.getX(1), motionEvent.getY(1),
								1);
					}

				} else if (gameRenderer.readyToShoot && !engine.automatic
						|| motionEvent.getPointerCount() <= 1) {
					if (gameRenderer.readyToShoot
							&& motionEvent.getPointerCount() > 2 && !thisLocked) {
						engine.onUp(motionEvent.getX(), motionEvent.getY(), 1, false);
						scaleGestureDetector.onTouchEvent(motionEvent);
					}	
				} else {
					
						// Remaining case: several fingers while not ready to shoot or during
						// automatic play, so any first-pointer drag is cancelled (last argument
						// false) and the fingers act as a pinch.
						engine.onUp(motionEvent.getX(), motionEvent.getY(), 0,
								false);
					
					scaleGestureDetector.onTouchEvent(motionEvent);
					
				} 

			} catch (Exception e) {

			}

			// Return true to indicate that the event has been handled.
			return true;
		}

		
		/**
		 * Names longer than seven characters are cut, for example "Champion1" shows as "Champio";
		 * a null name falls back to Player1 or Player2.
		 */
		void initPlayerLabels(){
			
			String name = gameConfig.getPlayerName(0);
			if (name == null){
				name = "Player1";
			}else if (name.length() > 7){
				name = name.substring(0,7);
			}
			player1Label.setText(name);
			name = gameConfig.getPlayerName(1);
			if (name == null){
				name = "Player2";
			}else if (name.length() > 7){
				name = name.substring(0,7);
			}
			player2Label.setText(name);
			
		}
		
		/**
		 * Caches the buttons and panels from the inflated view; must run before hideButtons,
		 * showButton, setScoreboardShowHide or updateScorePanel are used.
		 */
		void initPrimaryButtons(){
			hideShowButton = (Button) getView().findViewById(R.id.button_hide_show);
			restartButton = (Button) getView().findViewById(R.id.button_restart);
			newButton = (Button) getView().findViewById(R.id.button_new);
			quickButton = (Button) getView().findViewById(R.id.button_quick);
			tuteButton = (Button) getView().findViewById(R.id.button_tutorial);
			soundButton = (Button)getView().findViewById(R.id.button_sound);
			viewButton = (Button)getView().findViewById(R.id.button_view);
			buttonLayout = (RelativeLayout) getView().findViewById(R.id.button_layout);
			player1Score = (RelativeLayout) getView().findViewById(R.id.player1_score);
			player2Score = (RelativeLayout) getView().findViewById(R.id.player2_score);
			hideButtons();
		}
		
		void initButtons() {
			
			// Scoreboard mode and arrow visibility are both re-applied from gameConfig, so calling
			// this after settings change updates the screen.
			setScoreboardShowHide();				
			setArrowShowHide();
			
		}

		/**
		 * Back first closes the open button menu, then leaves shooting mode if the player is
		 * aiming with nothing moving and no cancel pending; only when neither applies does it
		 * return false so the activity closes.
		 */
		public boolean onBackPressed() {
			boolean handled = false;
			
			try{
				if (hideShowStatus){
					handled = true;
					hideButtons();
				}else if (engine != null && engine.renderer != null && engine.controller != null
						&& engine.renderer.shootingMode && !engine.automatic && !engine.renderer.aboutToCancel && ! engine.piecesMoving) {
					handled = true;
					engine.renderer.shootingMode = false;
				}
			}
			catch (Exception e){
				// Any failure while checking engine state reports the key as unhandled, letting
				// the activity close.
				handled = false;
			}
			return handled;
		}
		
		/**
		 * hideShowStatus mirrors whether the six menu buttons are visible; the hide/show button
		 * itself stays visible and only changes its label.
		 */
		void hideButtons(){
			
			restartButton.setVisibility(View.INVISIBLE);
			newButton.setVisibility(View.INVISIBLE);
			quickButton.setVisibility(View.INVISIBLE);
			tuteButton.setVisibility(View.INVISIBLE);
			soundButton.setVisibility(View.INVISIBLE);
			viewButton.setVisibility(View.INVISIBLE);
			try{
				hideShowButton.setText(getResources().getString(R.string.show_text));
			}catch (Exception e){
				
			}
			hideShowStatus = false;
		}
		
		void showButton(){
			
			restartButton.setVisibility(View.VISIBLE);
			newButton.setVisibility(View.VISIBLE);
			quickButton.setVisibility(View.VISIBLE);
			tuteButton.setVisibility(View.VISIBLE);
			soundButton.setVisibility(View.VISIBLE);
			viewButton.setVisibility(View.VISIBLE);
			try{
				hideShowButton.setText(getResources().getString(R.string.hide_text));
			}catch (Exception e){
				
			}
			hideShowStatus = true;
		}
		
		
		/**
		 * Ignored while the results box is shown, so the menu cannot be opened over it.
		 */
		public void onClickHideShow(View view) {
			if (showResults){
				return;
			}				
			if (hideShowStatus){
				hideButtons();
			}
			else{
				showButton();
			}
			
			
		}

		//Restart button click event listener
		public void onClickRestart(View view) {
			try{
				// A network game cannot be restarted locally, since the peer's board would no
				// longer match.
				if (gameConfig.isPlayingNetwok){
					showToast("You can not restart a network game.");
					return;
				}
				else{
					hideButtons();
					// unsaveStop then start gives a fresh board in the same engine instance.
					engine.unsaveStop();
					engine.start();
			        System.gc();
				}
				
			}catch (Exception e){}
		}
		
		/**
		 * Discards the saved pieces, marks the game as unsaved with gameId -1, tells a network
		 * peer with "30#NULL", then finishes the activity; each stage has its own catch so the
		 * activity still finishes when an earlier stage fails.
		 */
		public void onClickNew(View view) {
			try{
				engine.unsavePieces();
				gameConfig.gameId = -1;
				if (engine.gameConfig.isPlayingNetwok){
		        	ObjectOutputStream outputStream = engine.gameFragment.outputStream;
		        	if (outputStream != null){
		        		try {
		        			engine.gameFragment.sendOutMessage("30#NULL");
						} catch (Exception e) {
							engine.gameFragment.closeSockets();
						}
		        	}
		        }	
			}catch (Exception e){
				
			}
			
			try{
				getActivity().finish();
			}
			catch (Exception e){
				
			}
			
		}
		
		

		/**
		 * hideScoreboard selects one of three layouts: 1 hides both score panels, 2 shows compact
		 * 38 dp panels without name labels, any other value shows 70 dp panels with labels; for
		 * example at density 2.0 the panels are 76 px or 140 px tall.
		 */
		void setScoreboardShowHide(){

			try{
				if (gameConfig.hideScoreboard == 1){
					player1Score.setVisibility(View.INVISIBLE);
					player2Score.setVisibility(View.INVISIBLE);
				}else if (gameConfig.hideScoreboard == 2){
					int targetHeightDP = (int)(38 * getResources().getDisplayMetrics().density);
					player1Score.getLayoutParams().height = targetHeightDP;
					player2Score.getLayoutParams().height = targetHeightDP;
					player1Score.setVisibility(View.VISIBLE);
					player2Score.setVisibility(View.VISIBLE);
					
					TextView player1Label = (TextView) getView().findViewById(R.id.player1Label);
					TextView player2Label = (TextView) getView().findViewById(R.id.player2Label);
					player1Label.setVisibility(View.INVISIBLE);
					player2Label.setVisibility(View.INVISIBLE);
					
					// requestLayout is needed because the height is changed on the existing
					// LayoutParams object rather than through setLayoutParams.
					player1Score.requestLayout();
					player2Score.requestLayout();
					player1Label.invalidate();
					player2Label.invalidate();
					
				}else{
					int targetHeightDP = (int)(70 * getResources().getDisplayMetrics().density);
					player1Score.getLayoutParams().height = targetHeightDP;
					player2Score.getLayoutParams().height = targetHeightDP;
					player1Score.setVisibility(View.VISIBLE);
					player2Score.setVisibility(View.VISIBLE);
					TextView player1Label = (TextView) getView().findViewById(R.id.player1Label);
					TextView player2Label = (TextView) getView().findViewById(R.id.player2Label);
					player1Label.setVisibility(View.VISIBLE);
					player2Label.setVisibility(View.VISIBLE);
					player1Score.requestLayout();
					player2Score.requestLayout();
					player1Label.invalidate();
					player2Label.invalidate();
				}
			}catch (Exception e){}

		}
		
		/**
		 * Does nothing before the engine and renderer exist; on resume it runs before the engine
		 * is created, so the renderer reads the setting elsewhere at that point.
		 */
		void setArrowShowHide(){
			if (engine != null && engine.renderer != null){
				engine.renderer.showArrows = !gameConfig.hideArrow;
			}
			
		}
		
		
		
		public void onClickSound(View view) {
			SoundSettings soundS = new SoundSettings(getActivity(), gameConfig);
			soundS.show();
			hideButtons();
		}
		
		public void onClickView(View view) {
			// The view dialog receives the engine and this fragment so its changes can be applied
			// to the running game.
			ViewSettings viewS = new ViewSettings(getActivity(), gameConfig, engine, this);
			viewS.show();
			hideButtons();
		}
		
		public void onClickTutorial(View view) {
			
			Intent i = new Intent(getActivity(), TuteActivity.class);
			startActivity(i);
			
		}
		
		public void onClickQuick(View view) {
			
			Intent i = new Intent(getActivity(), QuickTuteActivity.class);
			startActivity(i);
			
			
		}
		
		/**
		 * Lets callers on any thread update the score panel; the work is posted to the UI thread
		 * and its exceptions are dropped.
		 */
		void updateScorePanelIndirect(){
			getActivity().runOnUiThread(new Runnable() {
				  public void run() {
					  try{
						  updateScorePanel();
					  }catch (Exception e){
						  
					  }
				    
				  }
				});
		}
		
		/**
		 * A positive due count is shown struck through in place of the pocketed count; when
		 * nothing is due the pocketed count is shown and the strike flag is cleared with a bit
		 * mask so other paint flags survive.
		 */
		void updateScorePanel() {
			if (engine.dueWhites > 0) {
				whiteScoreView.setText(engine.dueWhites +"");
				whiteScoreView.setPaintFlags(whiteScoreView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
			} else {
				whiteScoreView.setText(engine.pocketedWhites +"");
				whiteScoreView.setPaintFlags(whiteScoreView.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
			}

			if (engine.dueBlacks > 0) {
				blackScoreView.setText(engine.dueBlacks+"");
				blackScoreView.setPaintFlags(blackScoreView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
			} else {
				blackScoreView.setText(engine.pocketedBlacks+"");
				blackScoreView.setPaintFlags(blackScoreView.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
			}

			// redPotState 3 shows the first red icon, 13 the second, and any other value hides
			// both.
			if (engine.redPotState == 3) {
				redView1.setVisibility(View.VISIBLE);
				redView2.setVisibility(View.INVISIBLE);
			} else if (engine.redPotState == 13) {
				redView1.setVisibility(View.INVISIBLE);
				redView2.setVisibility(View.VISIBLE);
			} else {
				redView1.setVisibility(View.INVISIBLE);
				redView2.setVisibility(View.INVISIBLE);
			}
			
			// currentPlayer 1 points the right arrow and swaps which panel uses the highlighted
			// background; any other value marks player 1's side.
			if (engine.currentPlayer == 1){
				leftArrowView.setVisibility(View.INVISIBLE);
				rightArrowView.setVisibility(View.VISIBLE);				
				player1Score.setBackgroundResource(R.drawable.white_scores);
				player2Score.setBackgroundResource(R.drawable.hblack_scores);
			}
			else{
				leftArrowView.setVisibility(View.VISIBLE);
				rightArrowView.setVisibility(View.INVISIBLE);
				
				player1Score.setBackgroundResource(R.drawable.hwhite_scores);
				player2Score.setBackgroundResource(R.drawable.black_scores);
			}
		}
		
		/**
		 * Only a network game with a network player starts a thread; the host runs the accept loop
		 * and the client the connect loop.
		 */
		void startSockets(){
			if (gameConfig.isPlayingNetwok){
        		if (engine.networkPlayer != null){
        			serverSocket = null;
    				socket = null;
    				btserverSocket = null;
    				btsocket = null;
        			doneSockets = false;
        			if (gameConfig.isNetwokHost){
        				startServerLoop();
        			}else{
        				startClientLoop();
        			}
        		}
        	}
		}
		
		/**
		 * Sleeps between 100 and 1099 ms, since nextInt(1000) yields 0 to 999; used as the
		 * back-off before every retry.
		 */
		void sleepRandomeTime(){
			int timeout = generator.nextInt(1000) + 100;
			try {
				Thread.sleep(timeout);
			} catch (InterruptedException e) {
				// Do nothing
			}
		}
		
		/**
		 * Callable from socket threads; the toast is posted to the UI thread and the activity is
		 * captured first.
		 */
		void showToast(String toast){
			final Activity activity = getActivity();
			getActivity().runOnUiThread(new Runnable() {
			     public void run() {
			    	 try{
			    		 Toast.makeText(activity, toast, 
			    				 Toast.LENGTH_SHORT).show();
			    	 }catch (Exception e){
			    		 
			    	 }
			         
			        }
			});
		}
		
		/**
		 * Posted to the UI thread; the single button discards the saved game and finishes the
		 * activity.
		 */
		void showNetworkClosedDialog(){
			
			final PlaceholderFragment fragment = this;
			getActivity().runOnUiThread(new Runnable() {
			     public void run() {
			    	 try{
			    		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
						String message = "The network player has left the board...";

						builder.setMessage(message);
						builder.setPositiveButton(R.string.new_board,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int id) {
										try{
											fragment.engine.unsavePieces();
											gameConfig.gameId = -1;
										}catch (Exception e){}
										try{
											fragment.getActivity().finish();
										}catch (Exception e){}
									}
								});
						AlertDialog dialog = builder.create();
						dialog.show();
						Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
						if (b != null) {
							b.setBackgroundResource(R.drawable.dialog_button);
						}
			    	 }
			    	 catch (Exception e ){
			    		 
			    	 }
			    	 				 
			        }
			});
			
		}
		
		void showToastLong(String toast){
			final Activity activity = getActivity();
			getActivity().runOnUiThread(new Runnable() {
			     public void run() {
			    	 try{
			    		 Toast.makeText(activity, toast, 
			    				 Toast.LENGTH_LONG).show();
			    	 }catch (Exception e){
			    		 
			    	 }
			        }
			});
		}
		
		/**
		 * Host side over TCP: binds the game port, blocks in accept for one peer, then closes the
		 * listener so no second peer can join; bind or accept failures close everything, back off
		 * and retry until doneSockets is set.
		 */
		void getServerSocket(){
			serverSocket = null;
			socket = null;			
			while (! doneSockets){
				try{
					serverSocket = new ServerSocket(gameConfig.startingPort + PORT_DIFF);
				}
				catch (Exception e){
					showToast("Failed in establishing the connection.");
					closeSockets();
					sleepRandomeTime();
					continue;
				}
				try {
					socket = serverSocket.accept();
					serverSocket.close();
				} catch (IOException e2) {
					closeSockets();
					sleepRandomeTime();
					continue;
				}
				break;
			}
		}
		
		/**
		 * Host side over Bluetooth: same accept-one-peer loop on an RFCOMM service record; with no
		 * adapter or Bluetooth off it returns with btsocket still null, so the caller's stream
		 * step fails and the outer loop retries.
		 */
		void getBTServerSocket(){
			btserverSocket = null;
			btsocket = null;
			while (!doneSockets) {
				try{
					// Getting the Bluetooth adapter
					BluetoothAdapter mBluetoothAdapter = BluetoothAdapter
							.getDefaultAdapter();
					if (mBluetoothAdapter == null) {
						return;
					}
					if (!mBluetoothAdapter.isEnabled()) {
						showToast("Make sure bluetooth is turned on while playing in bluetooth network.");
						return;
					}

					UUID uuid = UUID
							.fromString("DBA92C97-4107-4344-90A2-054AE7FE950C");
					btserverSocket = mBluetoothAdapter
							.listenUsingRfcommWithServiceRecord(
									"carromthreed", uuid);
				} catch (Exception e) {
					showToast("Failed in establishing the connection.");
					closeSockets();
					sleepRandomeTime();
					continue;
				}
				try {
					btsocket = btserverSocket.accept();
					btserverSocket.close();
				} catch (IOException e2) {
					closeSockets();
					sleepRandomeTime();
					continue;
				}
				break;
			}
		}
		
		/**
		 * Client side over TCP: keeps trying to connect to remoteIp on the game port with random
		 * back-off until it succeeds or doneSockets is set, showing the connecting dialog
		 * meanwhile.
		 */
		void getClientSocket(){
			socket = null;
			showProgressDialog();
			while (! doneSockets){
				try{
					socket = new Socket(gameConfig.remoteIp, gameConfig.startingPort + PORT_DIFF);
				}catch (Exception e){
					sleepRandomeTime();
					continue;
				}
				break;
			}
			hideProgressDialog();
		}
		
		/**
		 * Client side over Bluetooth: remoteIp holds the host's device address, which must match a
		 * bonded device; socket creation falls back to the reflective createRfcommSocket on
		 * channel 1, and connect failures close and retry.
		 */
		void getBTClientSocket(){
			btsocket = null;
			showProgressDialog();
			while (!doneSockets) {
				try {
					BluetoothDevice device = null;
					// Getting the Bluetooth adapter
					BluetoothAdapter mBluetoothAdapter = BluetoothAdapter
							.getDefaultAdapter();
					if (mBluetoothAdapter == null) {
						return;
					}
					if(!mBluetoothAdapter.isEnabled()) {
						showToast("Make sure bluetooth is turned on while playing in bluetooth network.");
						return;
					}
					
					Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
					// If there are paired devices
					if (pairedDevices.size() > 0) {
					    // Loop through paired devices
					    for (BluetoothDevice pairedDevice : pairedDevices) {
					        if(pairedDevice.getAddress().equals(gameConfig.remoteIp)){
					        	device = pairedDevice;
					        	break;
					        }
					    }
					}
					
					// An unbonded host cannot be reached, so the method returns with btsocket null
					// and the caller retries from its outer loop.
					if (device == null){
						showToast("The remote bluetooth device is no longer paired to your device.");
						return;
					}
					
					
					try {
						UUID uuid = UUID
								.fromString("DBA92C97-4107-4344-90A2-054AE7FE950C");
						btsocket = device
								.createRfcommSocketToServiceRecord(uuid);
					} catch (Exception e) {
						// Fall back to the hidden createRfcommSocket method
						try {
							Method m;
							m = device.getClass().getMethod(
									"createRfcommSocket", int.class);
							btsocket = (BluetoothSocket) m.invoke(device, 1);

						} catch (Exception e2) {
							sleepRandomeTime();
							continue;
						}
					}
					
					
					// Discovery is cancelled before connecting because an active discovery slows
					// an RFCOMM connection.
					mBluetoothAdapter.cancelDiscovery();
					
					try {
						btsocket.connect();
					} catch (IOException e2) {
						try {
							btsocket.close();
						} catch (IOException e) {

						}
						closeSockets();
						sleepRandomeTime();
						continue;
					}
					
					
					break;
				} catch (Exception e) {
					
				}				
				// Reached only through the outer catch, so an unexpected failure in one attempt is
				// followed by a delay and another attempt.
				sleepRandomeTime();
			}
			hideProgressDialog();
		}
		
		// Returns true if opening the streams failed.
		boolean getStreamsFromSocket(){
			// Picks the Bluetooth or TCP socket according to useBluetooth; a null socket counts as
			// failure.
			boolean failed = false;
			if (gameConfig.useBluetooth) {
				if (btsocket == null) {
					failed = true;
				} else {
					try {
						outputStream = new ObjectOutputStream(btsocket.getOutputStream());
						// The output stream is created and flushed before the input stream because
						// the ObjectInputStream constructor blocks until it reads the header the
						// peer's ObjectOutputStream writes; opening input first on both ends would
						// wait forever.
						outputStream.flush();
						inputStream = openMessageInputStream(btsocket.getInputStream());
					} catch (IOException e3) {
						failed = true;
					}
				}
			} else {
				if (socket == null) {
					failed = true;
				} else {
					try {
						outputStream = new ObjectOutputStream(socket.getOutputStream());
						outputStream.flush();
						inputStream = openMessageInputStream(socket.getInputStream());
					} catch (IOException e3) {
						failed = true;
					}
				}
			}
			
			return failed;
		}
		
		// Messages are plain strings; no class descriptors are accepted from the peer.
		private ObjectInputStream openMessageInputStream(InputStream in) throws IOException {
			// resolveClass and resolveProxyClass reject every descriptor, so readObject can still
			// return strings, which need no class lookup, while any other serialized object fails
			// with InvalidClassException and the read loops treat that as a dropped connection.
			return new ObjectInputStream(in) {
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
					throw new InvalidClassException(desc.getName(), "Unexpected class in message stream");
				}

				@Override
				protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
					throw new InvalidClassException("Unexpected proxy class in message stream");
				}
			};
		}
		
		void startServerLoop(){
			
			// Host loop: connect, check the token, wait for the board to settle, send the dump,
			// then read messages until the link fails, and start over until doneSockets is set.
			socketThread = new Thread(){
				
				public void run(){
					
					try {
						while (!doneSockets){
							showProgressDialog();
							
							if (gameConfig.useBluetooth) {
								getBTServerSocket();
							} else {
								getServerSocket();
							}
							
							boolean failed = getStreamsFromSocket();
							if (failed){
								closeSockets();
								sleepRandomeTime();
								continue;
							}
							
							try {
								String inputString = (String) inputStream.readObject();
								// The first message must be "token|" followed by the configured
								// networkToken, for example "token|4821"; limit 2 keeps any
								// further bars in the second part, and a mismatch drops the peer
								// and waits for another.
								String[] mssg = inputString.split("\\|", 2);
								
								if (mssg.length != 2 || !"token".equals(mssg[0]) || !mssg[1].equals(String.valueOf(gameConfig.networkToken))){
									closeSockets();
									sleepRandomeTime();
									continue;
								}
							} catch (Exception e2) {
								closeSockets();
								sleepRandomeTime();
								continue;
							}
							
							
							engine.networkPlayer.resetQueue();
							
							// Polls with random sleeps until no shot is in progress and pieces
							// have stopped, so the dump reflects a resting board.
							while(true){
								if (!engine.shootingProgress && (engine.controller == null || ! engine.piecesMoving)){
									break;
								}
								
								sleepRandomeTime();
							}
							
							// Counters restart so the dump goes out as message 1 and the client's
							// first expected number is also 1.
							msgCounter = 0;
							sentCounter = 0;
							engine.networkPlayer.resetQueue();
							
							controllerReadyToGo = false;
							String dump = engine.remoteDump();
							try {
								sendOutMessage(dump);
							} catch (Exception e5) {
								closeSockets();
								sleepRandomeTime();
								continue;
							}
							controllerReadyToGo = true;
							
							hideProgressDialog();
							while (!doneSockets) {
								try {									
									String inputString = (String) inputStream.readObject();
									// A message whose whole text is "ignore" is skipped;
									// everything else must pass the numbering check in
									// recieveInMessage or the connection is dropped.
									if (!"ignore".equals(inputString)) {
										recieveInMessage(inputString);
									}
								} catch (Exception e) {
									closeSockets();
									sleepRandomeTime();
									break;
								}

							}
						}
					}
					catch (Exception e){
						
					}
				}
			};
			socketThread.start();
				
		}
		
		/**
		 * msgCounter counts messages accepted from the peer and sentCounter messages sent; both
		 * reset to 0 on each new connection.
		 */
		int msgCounter = 0;
		int sentCounter = 0;
		/**
		 * Prefixes each message with the next sequence number, so the third send of "20#1" writes
		 * "3|20#1"; synchronized with closeSockets and recieveInMessage so the stream is not
		 * closed or replaced mid-write.
		 */
		public synchronized void sendOutMessage(String msg) throws Exception{
			try{
				sentCounter++;
				String newmsg = sentCounter + "|" + msg;
				outputStream.writeObject(newmsg);
				outputStream.flush();
			}catch (Exception e){
				throw e;
			}
			
		}
		
		/**
		 * Splits off the leading number and requires it to be exactly one more than the last
		 * accepted one: after two messages, "3|20#1" passes "20#1" to the network player, while a
		 * repeat of "2|..." throws and the read loop drops the connection.
		 */
		public synchronized void recieveInMessage(String msg) throws Exception {
			try {
				String[] mssgs = msg.split("\\|");
				int comingNum = Integer.parseInt(mssgs[0]);
				if (comingNum == 0) {
					engine.networkPlayer.resetQueue();
				}

				if (comingNum != msgCounter + 1) {
					throw new RuntimeException();
				}
				engine.networkPlayer.processInput(mssgs[1]);
				msgCounter++;
			} catch (Exception e) {
				throw e;
			}
		}
		
		/**
		 * Client loop: connect, open streams, send the token as an unnumbered first message, then
		 * feed every received message to recieveInMessage until a failure, and reconnect until
		 * doneSockets is set.
		 */
		void startClientLoop(){

			socketThread = new Thread(){
				public void run(){
					try {
						while (! doneSockets){
							
							if (gameConfig.useBluetooth) {
								getBTClientSocket();
							} else {
								getClientSocket();
							}
							
							boolean failed = getStreamsFromSocket();
							if (failed){
								closeSockets();
								sleepRandomeTime();
								continue;
							}
							
							// The token is written directly rather than through sendOutMessage, so
							// it carries no sequence number and sentCounter is not advanced.
							outputStream.writeObject("token|" + gameConfig.networkToken);
							
							msgCounter = 0;
							sentCounter = 0;
							engine.networkPlayer.resetQueue();

							while (!doneSockets) {
								try {									
									String inputString = (String) inputStream.readObject();
									recieveInMessage(inputString);
								} catch (Exception e) {
									closeSockets();
									sleepRandomeTime();
									break;
								}

							}	
						}
						
					}catch (Exception e){
						
					}
				}
			};
			socketThread.start();
		}
		
		/**
		 * Only a client in a network game sends the "ignore" keep-alive; a missing stream or
		 * failed send closes the sockets so the client loop reconnects.
		 */
		public void pingServer(){
			if (gameConfig.isPlayingNetwok){
				if (!gameConfig.isNetwokHost ){
					ObjectOutputStream outputStream = engine.gameFragment.outputStream;
					if (outputStream == null){
						engine.gameFragment.closeSockets();
					}
		        	if (outputStream != null){
		        		try {
		        			engine.gameFragment.sendOutMessage("ignore");
						} catch (Exception e) {
							engine.gameFragment.closeSockets();
						}
		        	}
		        }	
			}
		}
		
		/**
		 * Closes only the socket pair that matches useBluetooth; failures are ignored, and nulling
		 * the streams makes later callers such as pingServer see the connection as gone.
		 */
		synchronized void closeSockets(){
			
			
			if (inputStream != null){
				try {
					inputStream.close();
					inputStream = null;
				} catch (IOException e) {
					
				}
			}
			
			if (outputStream != null){
				try {
					outputStream.close();
					outputStream = null;
				} catch (IOException e) {
				}
			}
			
			if (gameConfig.useBluetooth){
				if (btserverSocket != null){
					try {
						btserverSocket.close();
					} catch (IOException e) {
					}
				}
				if (btsocket != null){
					try {
						btsocket.close();
						btsocket = null;
					} catch (IOException e) {
					}
				}
			}else{
				if (serverSocket != null){
					try {
						serverSocket.close();
					} catch (IOException e) {
					}
				}
				if (socket != null){
					try {
						socket.close();
						socket = null;
					} catch (IOException e) {
					}
				}
			}
			
		}
		
		// Connecting dialog
				AlertDialog myProgressDialog = null;

				/**
				 * Called from socket threads, so it posts to the UI thread; any earlier dialog is
				 * dismissed first so only one stays open, and its text depends on whether this
				 * device hosts.
				 */
				public void showProgressDialog() {
					final Activity activity = getActivity();
					getActivity().runOnUiThread(new Runnable() {
						public void run() {
							try {
								if (myProgressDialog != null) {
									try{
										myProgressDialog.dismiss();
									}catch (Exception e){}
								}
								String message = null;
								
								if (gameConfig.isNetwokHost){
									message = "Waiting for network player to connect...";
								}else{
									message = "Connecting to the network game host...";
								}
								
								AlertDialog.Builder builder = new AlertDialog.Builder(
										engine.gameFragment.getActivity());

								LayoutInflater inflater = activity.getLayoutInflater();
								View customView = inflater.inflate(R.layout.dialog_waiting, null);
								builder.setView(customView);
								
								TextView textView = (TextView)customView.findViewById(R.id.wating_message);
								textView.setText(message);
								
								builder.setNegativeButton(R.string.cancel,
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												// Cancelling the wait discards the saved game and
												// leaves the board screen.
												engine.unsavePieces();			
												engine.gameFragment.getActivity().finish();
											}
										});
								myProgressDialog = builder.create();
								myProgressDialog.show();
								Button b = myProgressDialog.getButton(AlertDialog.BUTTON_POSITIVE);
								if (b != null) {
									b.setBackgroundResource(R.drawable.dialog_button);
								}
								
								b = myProgressDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
								if (b != null) {
									b.setBackgroundResource(R.drawable.dialog_button);
								}
							} catch (Exception e) {

							}
						}
					});
				}

				/**
				 * Dismisses and clears the connecting dialog on the UI thread; does nothing when
				 * none is open.
				 */
				public void hideProgressDialog() {
					getActivity().runOnUiThread(new Runnable() {
						public void run() {
							try {
								if (myProgressDialog != null) {
									myProgressDialog.dismiss();
									myProgressDialog = null;
								}

								
							} catch (Exception e) {

							}
						}
					});
				}
				// Connecting dialog completes.

	}
	
	
}
