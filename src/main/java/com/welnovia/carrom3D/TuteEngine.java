/*
 * Runs a scripted tutorial on a GameEngine built around the fragment's renderer. start() puts the
 * engine in automatic mode with the eye reset, then prepare() and play() both dispatch on step.
 * prepare resets the pieces, sets the first piece's x and moves the finger model beside it. play
 * clears the renderer's aiming flags, then starts a Tutor and, for every step but the first, a
 * GameController registered on the engine. stop() ends and joins those helpers, and the camera
 * methods animate renderer.eyedisp in timed increments.
 */
package com.welnovia.carrom3D;

public class TuteEngine
{
	/**
	 * Selects the tutorial variant: 0, 1 and 2 pick the first three prepare/play pairs and any
	 * other value picks the fourth; this class reads it but never changes it after construction.
	 */
	int step = 0;
	
	GameEngine gameEngine;
	
	/**
	 * Total eye displacement of one camera sweep, covered in increments of CAMERA_DIST / 15, about
	 * 0.133 each.
	 */
	float CAMERA_DIST = 2.0f;
	
	TuteActivity.PlaceholderFragment fragment;
	TuteRenderer renderer;
	GameController controller;
	Tutor tutor;
	
	static final float FINGER_REST_HEIGHT = 0.2f;
	static final float FINGER_TOUCH_HEIGHT = 0.05f;
	static final float FINGER_REST_DIST = -0.3f;
	static final float FINGER_TOUCH_DIST = -0.14f;
	
	TuteEngine(TuteActivity.PlaceholderFragment fragment, SoundThread sthread)
	{
		this.fragment = fragment;
		renderer = fragment.renderer;
		gameEngine = new GameEngine(null, renderer, 0.0f, null, null, sthread);
		step = 0;
	}
	
	void start()
	{
		gameEngine.initBeforeLoad(true);
		gameEngine.automatic = true;
		renderer.updateEye(0.0f, 0.0f, 0.0f, 0.0f);
		gameEngine.notPlayed = false;
		prepare();
		play();
	}
	
	void prepare()
	{
		if (step == 0)
			prepareStep1();
		else if (step == 1)
			prepareStep2();
		else if (step == 2)
			prepareStep3();
		else
			prepareStep4();
	}
	
	void play()
	{
		renderer.shootingMode = false;
		renderer.readyToShoot = false;
		gameEngine.diskMoving = true;
		renderer.aboutToCancel = false;
		renderer.arrowReady = false;
		renderer.finger2 = false;
		if (step == 0)
			playStep1();
		else if (step == 1)
			playStep2();
		else if (step == 2)
			playStep3();
		else
			playStep4();
	}
	
	void prepareStep1()
	{
		gameEngine.resetPieces();
		renderer.xposPieces[0] = 0.2715f;
		resetFinger(renderer.xposPieces[0]);
	}
	
	void playStep1()
	{
		// The first step has no GameController, so only the Tutor drives it.
		controller = null; tutor = new Tutor(this); tutor.start();
	}
	
	void prepareStep2()
	{
		gameEngine.resetPieces();
		renderer.xposPieces[0] = 0.362f;
		resetFinger(renderer.xposPieces[0]);
	}
	
	void playStep2()
	{
		controller = new GameController(gameEngine); gameEngine.controller = controller; controller.start();
		tutor = new Tutor(this); tutor.start();
	}
	
	void prepareStep3()
	{
		gameEngine.resetPieces();
		renderer.xposPieces[0] = 0.362f;
		resetFinger(renderer.xposPieces[0]);
	}
	
	void playStep3()
	{
		controller = new GameController(gameEngine); gameEngine.controller = controller; controller.start();
		tutor = new Tutor(this); tutor.start();		
	}
	
	void prepareStep4()
	{
		gameEngine.resetPieces();
		renderer.xposPieces[0] = -0.362f;
		resetFinger(renderer.xposPieces[0]);
	}
	
	void playStep4()
	{
		controller = new GameController(gameEngine); gameEngine.controller = controller; controller.start();
		tutor = new Tutor(this); tutor.start();		
	}
	
	/**
	 * Ends the Tutor first, then whichever controller gameEngine holds (not just this field), each
	 * with done() then join(), ignoring exceptions from the waits; clearing both references lets a
	 * later play() create new ones.
	 */
	void stop()
	{
		if (tutor != null)
		{
			if (tutor != null)
			{
				tutor.done();
				try { tutor.join(); } catch (Exception ex) {}
			}
		}
		tutor = null;
		controller = gameEngine.controller;
		if (controller != null)
		{
			controller.done();
			try { controller.join(); } catch (Exception ex) {}
		}
		
		controller = null;
		gameEngine.controller = null;
	}
	
	/**
	 * Places the finger 0.3 left of the piece; for step 0, x = -0.3 + 0.2715 = -0.0285, y =
	 * -0.919, and z ends at 0.05 + 0.11 = 0.16.
	 */
	void resetFinger(float xoffset)
	{
		positionFinger(-0.3f + xoffset, -0.919f, 0.05f);
	}
	
	void positionFinger(float x, float y, float z)
	{
		renderer.fingerX = x;
		renderer.fingerY = y;
		renderer.fingerZ = 0.11f + z;		
	}
	
	/**
	 * Raises eyedisp from 0 to 2.0 in 15 frames of 20 ms, then jumps to -2.0 + 0.133 = -1.867,
	 * where resetCameraForward starts; its 14 frames bring eyedisp back near 0 before it sets
	 * exactly 0 to drop rounding error. The backward pair mirrors this with signs flipped.
	 */
	public void moveCameraForward()
	{
		renderer.eyedisp = 0.0f;
		for (int index = 0; index < 15; index++)
		{
			renderer.eyedisp += CAMERA_DIST / 15.0f;
			renderer.updateEye(0.0f, 0.0f, 0.0f, 0.0f);
			sleepMe(1);
		}
		renderer.eyedisp = -CAMERA_DIST + CAMERA_DIST / 15.0f;
		renderer.updateEye(0.0f, 0.0f, 0.0f, 0.0f);
	}
	
	public void resetCameraForward()
	{
		renderer.eyedisp = -CAMERA_DIST + CAMERA_DIST / 15.0f;
		for (int index = 0; index < 14; index++)
		{
			renderer.eyedisp += CAMERA_DIST / 15.0f;
			renderer.updateEye(0.0f, 0.0f, 0.0f, 0.0f);
			sleepMe(1);
		}
		renderer.eyedisp = 0.0f;
		renderer.updateEye(0.0f, 0.0f, 0.0f, 0.0f);
	}
	
	public void moveCameraBackward()
	{
		renderer.eyedisp = 0.0f;
		for (int index = 0; index < 15; index++)
		{
			renderer.eyedisp -= CAMERA_DIST / 15.0f;
			renderer.updateEye(0.0f, 0.0f, 0.0f, 0.0f);
			sleepMe(1);
		}

		renderer.eyedisp = CAMERA_DIST - CAMERA_DIST / 15.0f;
		renderer.updateEye(0.0f, 0.0f, 0.0f, 0.0f);
	}
	
	public void resetCameraBackward()
	{
		renderer.eyedisp = CAMERA_DIST - CAMERA_DIST / 15.0f;
		for (int index = 0; index < 14; index++)
		{
			renderer.eyedisp -= CAMERA_DIST / 15.0f;
			renderer.updateEye(0.0f, 0.0f, 0.0f, 0.0f);
			sleepMe(1);
		}
		renderer.eyedisp = 0.0f;
		renderer.updateEye(0.0f, 0.0f, 0.0f, 0.0f);
	}
	
	/**
	 * Waits steps × 20 ms; an interrupt is caught and just ends the wait early.
	 */
	void sleepMe(int steps)
	{
		try { Thread.sleep(steps * 20); } catch (Exception ex) {}
	}
}
