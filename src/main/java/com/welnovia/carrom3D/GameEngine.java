/*
 * Runs the state of a board game with a disk at index 0 and nineteen pieces. It turns screen
 * touches into board coordinates and into tap, drag, rotate and pinch flags, keeps turn and
 * scoring counters, and persists the whole board as one comma-separated string. start stops any
 * running GameController and resets values with initBeforeLoad. It then restores or resets the
 * pieces with loadPieces, creates a new controller, applies the config with initAfterLoad and
 * starts the controller. Piece positions and their state codes live in arrays on the renderer,
 * which this class reads and writes directly. stop saves the board, while unsaveStop marks the
 * save as empty.
 */
package com.welnovia.carrom3D;

import android.opengl.Matrix;
import android.util.Log;

import java.util.Date;

public class GameEngine {

	/**
	 * Key under which savePieces stores, and loadPieces reads, the serialised board.
	 */
	static final String DB_PIECES_KEY = "carromPieces";

	/**
	 * Drag threshold in density-independent units; onMove multiplies it by density, so at density
	 * 2 a finger must move more than 6 pixels on either axis before a drag starts.
	 */
	static final int MOUSE_MOVE_LIMIT = 3;

	/**
	 * Last drag position and its offset from the press point, set in onMove.
	 */
	float currentX;
	float currentY;
	float diffX;
	float diffY;

	int currentPlayer = 0;
	int playerCount = 2;

	boolean shootingProgress = false;

	/**
	 * Turn and scoring state; initBeforeLoad resets all of it, and all of it is written to and
	 * read from the save string.
	 */
	boolean changeTurn = true;
	int redPotState = 0;
	int currentTurnWhites = 0;
	int currentTurnBlacks = 0;
	int dueWhites = 0;
	int dueBlacks = 0;
	int pocketedWhites = 0;
	int pocketedBlacks = 0;
	boolean notPlayed = true;
	int breakAtempts = 3;
	boolean strokeHitSomewhere = false;

	int gameFinished = 0;
	boolean automatic = false;

	boolean piecesMoving = false;

	boolean fixCamera = true;
	int fixCameraSide = 0;

	/**
	 * Board drag state: onDown sets startMoving, and moving is set only once the drag passes the
	 * threshold.
	 */
	boolean moving = false;
	boolean startMoving = false;
	float startX;
	float startY;

	/**
	 * Disk-touch state. doubleTapState steps from 0 to 1 on a press, from 1 to 2 on a release
	 * within 500 ms, and from 2 to 3 on the next press within 500 ms; it falls back to 0 when a
	 * step is too slow.
	 */
	boolean diskTouched = false;
	boolean diskMoving = false;
	int doubleTapState = 0;
	long timeStamp = 0;
	float diskStartX;
	float diskStartY;
	float diskAbsX;
	float diskAbsY;
	float diskCurrentX;
	float diskCurrentY;

	/**
	 * Disk position that savePreprocessing restores when a save happens mid-drag.
	 */
	float lastLandedDiskX;
	float lastLandedDiskY;

	boolean middleTouched = false;
	boolean rotateTouched = false;
	boolean rightFromMiddle = false;

	/**
	 * Board double-tap state, with the same steps as doubleTapState plus a distance check against
	 * the first tap.
	 */
	int boardDoubleTapState = 0;
	long boardTimestap = 0;
	float boardTapx = 0;
	float boardTapy = 0;

	float placingDiskx;
	float placingDisky;
	boolean placingDisk = false;

	float scaleFactor = 0;
	boolean scaling = false;
	float lastScaleFactor = 1;

	/**
	 * Scratch buffers reused by unproject; rayX, rayY and rayZ carry both its input and its
	 * output.
	 */
	float[] modelMatrix = new float[16];
	float[] invertedMatrix = new float[16];
    float[] transformMatrix = new float[16];
    float[] normalizedInPoint = new float[4];
    float[] outPoint = new float[4];
    float rayX = 0;
    float rayY = 0;
    float rayZ = 0;
    ScoreUpadater updator = new ScoreUpadater(this);
    ToastDisplay toastDisplay = new ToastDisplay(this);
    GameFinishDisplay finishDisplay;

	SoundThread soundThread;

	float density;

	CarromDbAdapter dbAdapter;

	GameActivity.PlaceholderFragment gameFragment;
	GameRenderer renderer;

	GameConfig gameConfig;

	/**
	 * Offsets at 30 degrees used by resetPieces to build the hexagonal layout.
	 */
	static final float COS30 = 0.866025403784438646763723170753f;
	static final float SIN30 = 0.5f;

	/**
	 * Per-piece velocity, indexed like the renderer's 20 piece entries.
	 */
	float[] speedx;
	float[] speedy;

	GameController controller;

	/**
	 * Per-player memory of disk position and camera angle, scale and displacement for up to four
	 * players, saved and restored with the board.
	 */
	float[] lastPlayedDiskPosx;
	float[] lastPlayedDiskPosy;
	float[] lastPlayedCameraAnglex;
	float[] lastPlayedCameraAngley;
	float[] lastPlayedCameraScale;
	float[] lastPlayedCameraDisp;
	
	/**
	 * Type code for a remote player; codes 1 to 3 create an AutoPlayer, and other codes leave the
	 * slot without an automatic player.
	 */
	static final int NETWORK_PLAYER_TYPE = 4;
	
	CarromPlayer autoPlayers[];
	int playerTypes[];

	/**
	 * Only stores collaborators and allocates arrays; game state is set up when start runs.
	 */
	public GameEngine(GameActivity.PlaceholderFragment gameFragment, 
					GameRenderer renderer, float density, 
					CarromDbAdapter dbAdapter,
					GameConfig gameConfig,
					SoundThread soundThread) {
		
		this.gameFragment = gameFragment;
		this.renderer = renderer;
		this.density = density;
		this.dbAdapter = dbAdapter;
		this.gameConfig = gameConfig;
		speedx = new float[20];
		speedy = new float[20];

		finishDisplay = new GameFinishDisplay(this);

		lastPlayedDiskPosx = new float[4];
		lastPlayedDiskPosy = new float[4];
		lastPlayedCameraAnglex = new float[4];
		lastPlayedCameraAngley = new float[4];
		lastPlayedCameraScale = new float[4];
		lastPlayedCameraDisp = new float[4];
		
		autoPlayers = new CarromPlayer[4];
		playerTypes = new int[4];
		this.soundThread = soundThread;
	}

	public void start() {

		// The previous controller thread must finish before state is reset under it; exceptions
		// from join are ignored.
		if (controller != null) {
			controller.done();
			try {
				controller.join();
			}
			catch (Exception e) {}
		}
		
		scaling = false;
		moving = false;
		
		// Order matters: loadPieces overwrites the defaults set by initBeforeLoad, and
		// initAfterLoad derives counts and the moving flag from what was loaded.
		initBeforeLoad(true);
		loadPieces();
		controller = new GameController(this);
		initAfterLoad(true);

		renderer.updateEye(0, 0, 0, 0);

		controller.start();
	}

	/**
	 * Clears input state via initValues and then the turn state, gives every piece state 4 with
	 * zero speed, and seeds the default disk spot per player; the two-player branch also seeds
	 * camera angles of -30 and 30.
	 */
	void initBeforeLoad(boolean withView) {
		
		if (withView)
			renderer.initView();
		
		initValues();
		
		currentPlayer = 0;
		shootingProgress = false;
		renderer.shootingMode = false;
		notPlayed = true;
		renderer.showArcs = false;
		changeTurn = true;
		redPotState = 0;
		currentTurnBlacks = 0;
		currentTurnWhites = 0;
		dueBlacks = 0;
		dueWhites = 0;
		
		placingDisk = false;
		strokeHitSomewhere = false;
		breakAtempts = 3;
		gameFinished = 0;
		renderer.shootingX = 0;
		renderer.shootingY = 0;
		fixCamera = true;
		piecesMoving = false;

		for (int i=0; i<20; ++i) {
			
			speedx[i] = 0;
			speedy[i] = 0;
			
			renderer.presents[i] = 4;
		}
		
		if (playerCount == 4) {
			lastPlayedDiskPosx[0] = 0.000f;
			lastPlayedDiskPosy[0] = -0.619f;
			
			lastPlayedDiskPosx[1] = 0.619f;
			lastPlayedDiskPosy[1] = 0.000f;
			
			lastPlayedDiskPosx[2] = 0.000f;
			lastPlayedDiskPosy[2] = 0.619f;
			
			lastPlayedDiskPosx[3] = -0.619f;
			lastPlayedDiskPosy[3] = 0.000f;
		}
		else {
			
			lastPlayedDiskPosx[0] = 0.000f;
			lastPlayedDiskPosy[0] = -0.619f;
			lastPlayedDiskPosx[1] = 0.000f;
			lastPlayedDiskPosy[1] = 0.619f;
			
			lastPlayedCameraAnglex[0] = -30f;
			lastPlayedCameraAngley[0] = 0f;
			lastPlayedCameraScale[0] = 1f;
			lastPlayedCameraDisp[0] = 0;
			
			lastPlayedCameraAnglex[1] = 30f;
			lastPlayedCameraAngley[1] = 0f;
			lastPlayedCameraScale[1] = 1f;
			lastPlayedCameraDisp[1] = 0;
		}
	}
	
	/**
	 * Derives state that is not saved directly: pocketed counts come from pieces in state 0, with
	 * indices 2 to 10 counted as whites and 11 to 19 as blacks. piecesMoving is set if any piece
	 * in state 4 still has speed. With withConfigUpdates the method also rebuilds the players and
	 * camera settings from gameConfig.
	 */
	void initAfterLoad(boolean withConfigUpdates) {
		
		renderer.arrowWidth = (float)(gameConfig.guidingWidth)/(float)(1000);
		
		pocketedWhites = 0;
		for (int i=2; i<=10; ++i)
			if (renderer.presents[i] == 0)
				++pocketedWhites;
		pocketedBlacks = 0;
		for (int i=11; i<=19; ++i)
			if (renderer.presents[i] == 0)
				++pocketedBlacks;
		
		for (int i=0; i<20; ++i)
			if (renderer.presents[i] == 4) {

				// Compares the squared speed, so 0.001 means a speed of about 0.0316; speeds of
				// 0.03 on both axes give 0.0018 and count as moving.
				float speedsq = (speedx[i])*(speedx[i]) + (speedy[i])*(speedy[i]);
				
				if (speedsq > 0.001) {
					piecesMoving = true;
					break;
				}
			}
		
		gameFragment.updateScorePanelIndirect();
		if (gameFinished != 0)
			showGameFinished(false);
		
		if (withConfigUpdates) {
			
			// Only the first playerCount slots are rebuilt; the other slots keep their earlier
			// values.
			for (int i=0; i<playerCount; ++i) {
				
				playerTypes[i] = gameConfig.getPlayerType(i);
				
				if (playerTypes[i] == NETWORK_PLAYER_TYPE) {
					networkPlayer = new NetworkPlayer(this, i, playerTypes[i]);
					autoPlayers[i] = networkPlayer;
				}
				else if (playerTypes[i] > 0 && playerTypes[i] < 4)
					autoPlayers[i] = new AutoPlayer(this, i, playerTypes[i]);
				else
					autoPlayers[i] = null;
			}
	
			gameConfig.gameInProgress = true;
			updateAutoPlayerChange();
	
			// With two type-0 players the camera is never fixed; otherwise it faces the type-0
			// side. Table-top mode or a network opponent then overrides that side.
			fixCamera = gameConfig.cameraFixability; 
			
			if (playerTypes[0] == 0 && playerTypes[1] == 0)
				fixCamera = false;
			else if (playerTypes[1] == 0)
				fixCameraSide = 1;
			else
				fixCameraSide = 0;
			
			if (gameConfig.tableTop) {
				fixCamera = true;
				fixCameraSide = gameConfig.frontPlayer;
				lastPlayedCameraAnglex[0] = 0;
				lastPlayedCameraAnglex[1] = 0;
			}
			
			if (gameConfig.isPlayingNetwok) {
				if (playerTypes[0] == NETWORK_PLAYER_TYPE)
					fixCameraSide = 1;
				else 	if (playerTypes[1] == NETWORK_PLAYER_TYPE)
					fixCameraSide = 0;
			}
			
			renderer.showArrows = gameConfig.hideArrow ? false : true; 
		}
	}
	
	/**
	 * automatic is true for any nonzero player type, network players included.
	 */
	void updateAutoPlayerChange() {
		
		if (playerTypes[currentPlayer] > 0)
			automatic = true;
		else
			automatic = false;
	}
	
	
	
	/**
	 * Joins the controller thread before saving, so the save is written only after that thread has
	 * ended.
	 */
	public void stop() {
		
		if (controller != null) {
			controller.done();
			try {
				controller.join();
			}
			catch (Exception e) {}
		}
		
		savePieces();
		finishDisplay.hide();

		controller = null;
	}
	
	/**
	 * Like stop, but stores "0", which loadPieces treats as no saved game, so the next start
	 * resets the board.
	 */
	public void unsaveStop() {
		if (controller != null) {
			controller.done();
			try {
				controller.join();
			}
			catch (Exception e) {}
		}
		
		unsavePieces();
		finishDisplay.hide();

		controller = null;
	}

	/**
	 * Resets every touch and scaling flag plus several game counters, and sets playerCount back to
	 * 2.
	 */
	void initValues() {
		
		diskTouched = false;
		diskMoving = false;
		doubleTapState = 0;
		timeStamp = 0;
		
		middleTouched = false;
		rotateTouched = false;
		rightFromMiddle = false;
		
		boardDoubleTapState = 0;
		boardTimestap = 0;
		boardTapx = 0;
		boardTapy = 0;
		
		placingDisk = false;
		scaleFactor = 0;
		scaling = false;
		lastScaleFactor = 1;
		
		breakAtempts = 3;
		strokeHitSomewhere = false;
		gameFinished = 0;
		automatic = false;
		piecesMoving = false;
		currentPlayer = 0;
		playerCount = 2;
		renderer.readyToShoot = false;
		renderer.showArrows = true;
	}

	/**
	 * Chooses between disk and board gestures. The disk branch runs only for a press near the
	 * disk, and not while a manual player is ready to shoot; every other press is a board press.
	 */
	public void onDown(float x, float y) {
		
		getWorldCoords(x, y);
		
		// the striker counts as touched only within a squared distance of 0.031751998
		if ((renderer.readyToShoot && !automatic) 
			 || 	
			 !((rayX - renderer.xposPieces[0]) * (rayX - renderer.xposPieces[0]) 
			 + 
			 (rayY - renderer.yposPieces[0]) * (rayY - renderer.yposPieces[0]) 
			 <= 0.031751998f)) {

			// A second board press counts only within 500 ms and at a squared distance below 0.1
			// from the first tap; taps at (0, 0) and (0.2, 0.2) give 0.08 and qualify.
			if (boardDoubleTapState == 2) {
				long currentTime = System.currentTimeMillis();
				if (currentTime - boardTimestap < 500 && 
					  (rayX - boardTapx) * (rayX - boardTapx) 
						+ 
					  (rayY - boardTapy) * (rayY - boardTapy) < 0.1)
					boardDoubleTapState = 3;
				else
					boardDoubleTapState = 0;
			}
			// A fresh press, or a second press that was just reset to 0, starts a new double-tap
			// sequence here.
			if (boardDoubleTapState == 0) {
				boardTapx = rayX;
				boardTapy = rayY;
				boardTimestap = System.currentTimeMillis();
				boardDoubleTapState = 1;
			}
			
			// A completed double tap skips the centre, rotate and drag setup.
			if (boardDoubleTapState != 3) {
				
				// squared radii of the board centre and of the rotation ring
				if ((rayX * rayX + rayY * rayY) 
					<= 0.041006256f)
					middleTouched = true;
				else if (notPlayed == true 
						 && (rayX * rayX + rayY * rayY) 
							 <= 0.14630626f){

					// Records which half was pressed; onMove keeps it updated while rotating.
					if (rayX > 0)
						rightFromMiddle = true;
					else
						rightFromMiddle = false;
					
					rotateTouched = true;
				}
				
				startX = x;
				startY = y;
				startMoving = true;
			}
		}
		else {
			diskStartX = rayX;
			diskStartY = rayY;
			
			diskAbsX = x;
			diskAbsY = y;
			// In automatic mode the press position is still recorded, but the disk is not marked
			// as touched.
			if (!automatic)
				diskTouched = true;
			if (doubleTapState == 2) {
				long currentTime = System.currentTimeMillis();
				if (currentTime - timeStamp < 500)
					doubleTapState = 3;
				else
					doubleTapState = 0;
			}
			if (doubleTapState == 0) {
				timeStamp = System.currentTimeMillis();
				doubleTapState = 1;
			}
		}
	}

	public void onMove(float x, float y, int pointerCount) {
		
		// && binds tighter than ||, so a drag is accepted with pointerCount 0 when not ready to
		// shoot, with pointerCount 1 when ready, or always in automatic mode. In each case it also
		// has to pass the threshold.
		if ((pointerCount == 0 && !renderer.readyToShoot || pointerCount == 1 && renderer.readyToShoot || automatic) 
				&& startMoving 
				&&	(Math.abs(x - startX) > MOUSE_MOVE_LIMIT * density
						||
					 Math.abs(y - startY) > MOUSE_MOVE_LIMIT * density)) {
			
			diffX = x - startX;
			diffY = y - startY;

			currentX = x;
			currentY = y;

			if (!moving)
				moving = true;
			
			if (rotateTouched) {
				getWorldCoords(x, y);
				
				if (rayX > 0)
					rightFromMiddle = true;
				else
					rightFromMiddle = false;
			}
		}
		
		// A disk drag tracks the finger in board coordinates; diskMoving stays false for automatic
		// players.
		if (pointerCount == 0 && diskTouched) {
			getWorldCoords(x, y);
			
			diskCurrentX = rayX;
			diskCurrentY = rayY;
			if (!automatic)
				diskMoving = true;
		}
	}
	
	/**
	 * A plain tap becomes a disk placement request at the tapped board point: no drag, no disk
	 * press, not in shooting mode, and a real release. The drag flags are cleared afterwards.
	 */
	public void onUp(float x, float y, int pointerCount, boolean realUp) {
		
		if (startMoving) {
			
			if (pointerCount == 0 && !moving && !diskTouched && !renderer.shootingMode && realUp) {
				getWorldCoords(x, y);
				placingDiskx =  rayX;
				placingDisky =  rayY;
				placingDisk = true;
			}
			startMoving = false;
			moving = false;
			middleTouched = false;
			rotateTouched = false;
		}
		
		if (pointerCount == 0 && diskTouched){
			diskTouched = false;
			diskMoving = false;
			
			// A release within 500 ms of the first disk press arms the second tap (state 2).
			if (doubleTapState == 1) {
				long currentTime = System.currentTimeMillis();
				if (currentTime - timeStamp < 500)
					doubleTapState = 2;
				else
					doubleTapState = 0;
			}
		}
		
		if (boardDoubleTapState == 1) {
			long currentTime = System.currentTimeMillis();
			if (currentTime - boardTimestap < 500)
				boardDoubleTapState = 2;
			else
				boardDoubleTapState = 0;
		}
	}
	
	public void startScale() {
		
		scaleFactor = 1;
		lastScaleFactor = 1;
		scaling = true;
	}

	/**
	 * Keeps the latest pinch factor in both scaleFactor and lastScaleFactor.
	 */
	public void onScale(float factor) {
		
		if ((lastScaleFactor < 1 && factor > 1)
			||
			(lastScaleFactor > 1 && factor < 1)) {
			lastScaleFactor = 1;
		}
		
		scaleFactor = factor;
		lastScaleFactor = factor;
	}
	
	public void stopScale() {
	
		scaling = false;
	}
	
	/**
	 * Puts the disk at (0, -0.619), piece 1 at the centre, and the others in hexagonal rings with
	 * neighbour spacing 2 * radius = 0.09. For example, piece 4 lands at (-0.045, 0.0779) and
	 * piece 5 at (-0.09, 0.1559).
	 */
	void resetPieces() {
		
		float radius = 0.045f;
		
		renderer.xposPieces[0] = 0.0f;  renderer.yposPieces[0] = -0.619f;
		
		renderer.xposPieces[1] = 0.0f;  renderer.yposPieces[1] = 0.0f;
		renderer.xposPieces[2] = 2.0f * radius;  renderer.yposPieces[2] = 0.0f; 
		renderer.xposPieces[3] = 4.0f * radius;  renderer.yposPieces[3] = 0.0f;
		renderer.xposPieces[4] = - 2.0f * radius * SIN30;  renderer.yposPieces[4] = 2.0f * radius * COS30;
		renderer.xposPieces[5] = - 4.0f * radius * SIN30;  renderer.yposPieces[5] = 4.0f * radius * COS30;
		renderer.xposPieces[6] = - 2.0f * radius * SIN30;  renderer.yposPieces[6] = - 2.0f * radius * COS30;
		renderer.xposPieces[7] = - 4.0f * radius * SIN30;  renderer.yposPieces[7] = - 4.0f * radius * COS30;
		renderer.xposPieces[8] = - 4.0f * radius;  renderer.yposPieces[8] = 0.0f;
		renderer.xposPieces[9] = 4.0f * radius * SIN30;  renderer.yposPieces[9] = - 4.0f * radius * COS30;
		renderer.xposPieces[10] = 4.0f * radius * SIN30;  renderer.yposPieces[10] = 4.0f * radius * COS30;
		renderer.xposPieces[11] = 0.0f;  renderer.yposPieces[11] = 4.0f * radius * COS30;
		renderer.xposPieces[12] = 2.0f * radius * SIN30;  renderer.yposPieces[12] = 2.0f * radius * COS30;
		renderer.xposPieces[13] = 3.0f * radius;  renderer.yposPieces[13] = 2.0f * radius * COS30;
		renderer.xposPieces[14] = 0.0f;  renderer.yposPieces[14] = - 4.0f * radius * COS30;
		renderer.xposPieces[15] = 2.0f * radius * SIN30;  renderer.yposPieces[15] = - 2.0f * radius * COS30;
		renderer.xposPieces[16] = 3.0f * radius;  renderer.yposPieces[16] = - 2.0f * radius * COS30;
		renderer.xposPieces[17] = -3.0f * radius;  renderer.yposPieces[17] = 2.0f * radius * COS30;
		renderer.xposPieces[18] = -2.0f * radius;  renderer.yposPieces[18] = 0.0f;
		renderer.xposPieces[19] = -3.0f * radius;  renderer.yposPieces[19] = - 2.0f * radius * COS30;
	}
	
	/**
	 * Casts the screen point into the scene at depth 0 and at depth 1, then intersects that
	 * segment with the plane y = 0.11. The board coordinates come back in rayX and rayY, with rayY
	 * set to the negated scene z.
	 */
	void getWorldCoords(float x, float y) {
		
		rayX = x;
		rayY = y;
		rayZ = 0;
		unproject();
		float near_x = rayX;
		float near_y = rayY;
		float near_z = rayZ;

		rayX = x; rayY = y; rayZ = 1;
		unproject();

		float far_x = rayX;
		float far_y = rayY;
		float far_z = rayZ;

		// intersect the touch ray with the board plane
		rayY = 0.11f;
		// Linear interpolation with t = (0.11 - near_y) / (far_y - near_y); near_y 1 and far_y -1
		// give t = 0.445.
		rayX = (rayY - near_y)/(far_y - near_y)*(far_x - near_x) + near_x;
		rayZ = (rayY - near_y)/(far_y - near_y)*(far_z - near_z) + near_z;
		rayY = -rayZ;
	}
	
	/**
	 * Maps rayX and rayY to normalised device coordinates, flipping y because screen rows grow
	 * downward, and maps the depth in rayZ from 0..1 to -1..1. The point then goes back through
	 * the inverse of projection times view, and the result replaces rayX, rayY and rayZ.
	 */
	public void unproject() {

		final float screenWidth = renderer.screenWidth;
		final float screenHeight = renderer.screenHeight;

		float oglTouchY = screenHeight - rayY;

		normalizedInPoint[0] = (rayX * 2.0f) / screenWidth - 1.0f;
		normalizedInPoint[1] = (oglTouchY * 2.0f) / screenHeight - 1.0f;
		normalizedInPoint[2] = (rayZ * 2.0f) - 1.0f;
		normalizedInPoint[3] = 1.0f;

		Matrix.multiplyMM(transformMatrix, 0, renderer.mViewMatrix, 0, modelMatrix, 0);
		Matrix.multiplyMM(transformMatrix, 0, renderer.mProjectionMatrix, 0,
				renderer.mViewMatrix, 0);

		Matrix.invertM(invertedMatrix, 0, transformMatrix, 0);

		Matrix.multiplyMV(outPoint, 0, invertedMatrix, 0, normalizedInPoint, 0);

		// A zero w is only logged; the division below still runs.
		if(outPoint[3] == 0.0) {
			Log.e("World coords", "ERROR!");
		}
       
		rayX= outPoint[0] / outPoint[3];
		rayY= outPoint[1] / outPoint[3];
		rayZ= outPoint[2] / outPoint[3];
    }
	
	/**
	 * Reads the save string. An absent, empty, "0" or unreadable entry, or one without exactly 139
	 * fields, resets the pieces instead.
	 */
	void loadPieces() {
		String s = "";
		
		try {
			s = dbAdapter.getValue(DB_PIECES_KEY);
		}
		catch (Exception e) {}
		
		if (s == null || "".equals(s) || "0".equals(s)) {
			resetPieces();
			return;
		}

		String sItems[] = s.split(",");

		// 139 fields = 1 marker + 40 positions + 40 speeds + 4 flags + 16 camera values + 1
		// notPlayed + 8 disk spots + 20 states + 6 turn values + 3 final values.
		if (sItems.length != 139) {
			resetPieces();
			return;
		}
		
		// Field 0 is the marker that savePieces writes, so reading starts at 1.
		int pos = 1;
		for (int i=0; i<20; ++i) {
			renderer.xposPieces[i] = Float.parseFloat(sItems[pos++]);
			renderer.yposPieces[i] = Float.parseFloat(sItems[pos++]);
		}
		for (int i=0; i<20; ++i) {
			speedx[i] = Float.parseFloat(sItems[pos++]);
			speedy[i] = Float.parseFloat(sItems[pos++]);
		}
		
		shootingProgress = "1".equals(sItems[pos++]);
		currentPlayer = Integer.parseInt(sItems[pos++]);
		playerCount = Integer.parseInt(sItems[pos++]);
		renderer.shootingMode = "1".equals(sItems[pos++]);
		
		for (int i=0; i<4; ++i) {
			lastPlayedCameraAnglex[i] = Float.parseFloat(sItems[pos++]);
			lastPlayedCameraAngley[i] = Float.parseFloat(sItems[pos++]);
			lastPlayedCameraScale[i] = Float.parseFloat(sItems[pos++]);
			lastPlayedCameraDisp[i] = Float.parseFloat(sItems[pos++]);
		}
		
		notPlayed =  "1".equals(sItems[pos++]);
		for (int i=0; i<4; ++i) {
			lastPlayedDiskPosx[i] = Float.parseFloat(sItems[pos++]);
			lastPlayedDiskPosy[i] = Float.parseFloat(sItems[pos++]);
		}
		for (int i=0; i<20; ++i) {
			renderer.presents[i] = Integer.parseInt(sItems[pos++]);
		}
		
		changeTurn = "1".equals(sItems[pos++]);
		redPotState = Integer.parseInt(sItems[pos++]);
		currentTurnWhites = Integer.parseInt(sItems[pos++]);
		currentTurnBlacks = Integer.parseInt(sItems[pos++]);
		dueWhites = Integer.parseInt(sItems[pos++]);
		dueBlacks = Integer.parseInt(sItems[pos++]);
		
		breakAtempts = Integer.parseInt(sItems[pos++]);
		strokeHitSomewhere = "1".equals(sItems[pos++]);
		gameFinished = Integer.parseInt(sItems[pos++]);
	}
	
	/**
	 * Writes the fields in exactly the order loadPieces reads them; adding or moving a field means
	 * changing both methods and the 139 count.
	 */
	void savePieces() {
		
		savePreprocessing();
		String s = "1";
		
		for (int i=0; i<20; ++i)
			s = s + "," + renderer.xposPieces[i] 
					+ "," + renderer.yposPieces[i];
		for (int i=0; i<20; ++i)
			s = s + "," + speedx[i] 
					+ "," + speedy[i];
		s = s + "," + (shootingProgress == true ? "1" : "0");
		s = s + "," + currentPlayer + "," + playerCount;
		s = s + "," + (renderer.shootingMode == true ? "1" : "0");
		
		for (int i=0; i<4; ++i) {
			s = s + "," + lastPlayedCameraAnglex[i]; 
			s = s + "," + lastPlayedCameraAngley[i]; 
			s = s + "," + lastPlayedCameraScale[i]; 
			s = s + "," + lastPlayedCameraDisp[i]; 
		}
		s = s + "," + (notPlayed == true ? "1" : "0");
		for (int i=0; i<4; ++i) {
			s = s + "," + lastPlayedDiskPosx[i]; 
			s = s + "," + lastPlayedDiskPosy[i]; 
		}
		for (int i=0; i<20; ++i) {
			s = s + "," + renderer.presents[i];
		}
		s = s + "," + (changeTurn == true ? "1" : "0");
		s = s + "," + redPotState;
		s = s + "," + currentTurnWhites;
		s = s + "," + currentTurnBlacks;
		s = s + "," + dueWhites;
		s = s + "," + dueBlacks;
		
		s = s + "," + breakAtempts;
		s = s + "," + (strokeHitSomewhere == true ? "1" : "0");
		s = s + "," + gameFinished;
		
		dbAdapter.addValue(DB_PIECES_KEY, s);
	}
	
	void savePreprocessing() {
		
		// Stores the live camera under the current player so it comes back on reload.
		lastPlayedCameraAnglex[currentPlayer] = renderer.xangle; 
		lastPlayedCameraAngley[currentPlayer] = renderer.yangle; 
		lastPlayedCameraScale[currentPlayer] = renderer.scale; 
		lastPlayedCameraDisp[currentPlayer] = renderer.eyedisp; 
		
		// If the disk is being dragged outside shooting mode, the saved position falls back to
		// where it last landed.
		if (!renderer.shootingMode && diskMoving) {
			renderer.xposPieces[0] = lastLandedDiskX;
			renderer.yposPieces[0] = lastLandedDiskY;
		}
	}
	
	void unsavePieces() {
		
		dbAdapter.addValue(DB_PIECES_KEY, "0");
		gameConfig.gameInProgress = false;
	}
	
	NetworkPlayer networkPlayer;
	
	/**
	 * Posts the score refresh to the UI thread; does nothing without a fragment.
	 */
	void updateScorePanel() {
		
		if (gameFragment != null)
			gameFragment.getActivity().runOnUiThread(updator);
	}
	
	void showToast(String toast) {
		
		// The text is set before posting, so the UI thread shows this toast.
		toastDisplay.setText(toast);
		if (gameFragment != null)
			gameFragment.getActivity().runOnUiThread(toastDisplay);
	}

	/**
	 * gameFinished 1 names player 0 the winner, and any other value names player 1. If uiThread is
	 * true the display runs directly; otherwise it is posted.
	 */
	void showGameFinished(boolean uiThread) {

		String winner;
		int playerType;

		if (gameFinished == 1) {
			winner = gameConfig.getPlayerName(0);
			playerType = playerTypes[0];
		}
		else {
			winner = gameConfig.getPlayerName(1);
			playerType = playerTypes[1];
		}
		finishDisplay.setWinner(winner, playerType);
		
		if (uiThread) {
			finishDisplay.run();
		}
		else
			gameFragment.getActivity().runOnUiThread(finishDisplay);

		gameConfig.gameInProgress = false;
	}
	
	/**
	 * Swaps the team ids, the scores and the front side between the two seats.
	 */
	void swapPlayers() {

		int tmpt = gameConfig.player[0];
		gameConfig.player[0] = gameConfig.player[1]; 
		gameConfig.player[1] = tmpt;
		
		int tmps = gameConfig.score1;
		gameConfig.score1 = gameConfig.score2; 
		gameConfig.score2 = tmps;
		
		if (gameConfig.frontPlayer == 0)
			gameConfig.frontPlayer = 1;
		else
			gameConfig.frontPlayer = 0;
	}
	
	/**
	 * Adds a win to the winner's score and stores the pair with the higher score first. gameId -1
	 * means no stored record yet, so scores restart at 0 and a new row is created. Scores 2 and 3
	 * are stored as 3 under player 1's name, then 2 under player 0's.
	 */
	void recordGameFinished() {
		
		if (gameConfig.gameId == -1) {
			gameConfig.score1 = 0;
			gameConfig.score2 = 0;
		}
		if (gameFinished == 1)
			++gameConfig.score1;
		else
			++gameConfig.score2;

		String name1 = gameConfig.getPlayerName(0);
		String name2 = gameConfig.getPlayerName(1);
		int score1 = gameConfig.score1;
		int score2 = gameConfig.score2;
		if (score2 >  score1) {
			score1 = gameConfig.score2;
			score2 = gameConfig.score1;
			name1 = gameConfig.getPlayerName(1);
			name2 = gameConfig.getPlayerName(0);
		}
		
		try {
			Date date = new Date();
			if (gameConfig.gameId == -1) { 
				gameFragment.scoreDbAdapter.createEntry(date, date, name1, name2, score1, score2);
				gameConfig.gameId = gameFragment.scoreDbAdapter.getMaxId();
			}
			else
				gameFragment.scoreDbAdapter.updateKey(gameConfig.gameId, date, name1, name2, score1, score2); 
		}
		catch (Exception e) {

			showToast("Failed to save the game board record...");
		}
		
		// Team statistics are recorded only when the teams differ; red is 0 when redPotState is 3,
		// 1 when it is 13, and 2 otherwise.
		int team1 = gameConfig.player[0];
		int team2 = gameConfig.player[1]; 
		if (team1 != team2){
			boolean team1won = false;
			int red = 2;
			if (gameFinished == 1)
				team1won = true;
			else if (gameFinished == 2)
				team1won = false;
			if (redPotState == 3)
				red = 0;
			else if (redPotState == 13)
				red = 1;
			gameConfig.addGame(team1, team2, team1won, red);
		}
	}

	/**
	 * Builds a snapshot prefixed with "0#". It holds the current player, notPlayed, red state,
	 * dues, break attempts and finish state, then x, y and state for each of the 20 pieces.
	 */
	String remoteDump() {
		
		String s = "0";
		
		s = s + "#" + currentPlayer;
		s = s + "," + (notPlayed == true ? "1" : "0");
		s = s + "," + redPotState;
		s = s + "," + dueWhites;
		s = s + "," + dueBlacks;
		s = s + "," + breakAtempts;
		s = s + "," + gameFinished;

		for (int i=0; i<20; ++i) {
			s = s + "," + renderer.xposPieces[i] 
					+ "," + renderer.yposPieces[i]
					+ "," + renderer.presents[i];
		}
		
		return s;
	}
	
	/**
	 * Applies a snapshot whose first field is the player index. It needs at least 7 + 20 * 3 = 67
	 * fields and an index below both playerCount and the number of player slots; otherwise it
	 * returns before changing any state.
	 */
	void remoteRestoe(String s) {
		
		String sItems[] = s.split(",");
		
		if (sItems.length < 7 + 20 * 3)
			return;
		
		int pos = 0;
		int player = Integer.parseInt(sItems[pos++]);
		if (player < 0 || player >= playerCount || player >= playerTypes.length)
			return;
		currentPlayer = player;
		notPlayed =  "1".equals(sItems[pos++]);
		redPotState = Integer.parseInt(sItems[pos++]);
		dueWhites = Integer.parseInt(sItems[pos++]);
		dueBlacks = Integer.parseInt(sItems[pos++]);
		breakAtempts = Integer.parseInt(sItems[pos++]);
		gameFinished = Integer.parseInt(sItems[pos++]);
		
		for (int i=0; i<20; ++i) {
			renderer.xposPieces[i] = Float.parseFloat(sItems[pos++]);
			renderer.yposPieces[i] = Float.parseFloat(sItems[pos++]);
			renderer.presents[i] = Integer.parseInt(sItems[pos++]);
		}
	}
}
