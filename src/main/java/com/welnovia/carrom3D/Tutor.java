/*
 * Plays scripted tutorial animations on a background thread by writing directly into the
 * renderer's simulated finger, striker, camera and view fields and into a few gameEngine flags.
 * run picks one of four scripts from engine.step. Each script alternates captions sent through
 * engine.fragment with timed pauses and small motion helpers. Every helper interpolates values
 * over a number of steps, sleeping 20 ms per step through sleepMe, so motion speed follows the
 * step counts. The renderer and game engine share these fields, and the script waits on
 * piecesMoving, aboutToCancel and boardDoubleTapState, which other code must change for it to go
 * on.
 */
package com.welnovia.carrom3D;

class Tutor extends Thread{
	TuteEngine engine;
	TuteRenderer renderer;
	/**
	 * Written by done() from another thread and read in sleepMe; volatile so the change is seen
	 * without locking.
	 */
	volatile boolean done;
	
	Tutor(TuteEngine engine){
		this.engine = engine;
		// Cached once, so the engine's renderer must already be set when the Tutor is built; all
		// later motion writes go to this instance.
		renderer = engine.renderer;
		done = false;
		
	}
	
	/**
	 * engine.step 0, 1 and 2 choose steps one to three, and any other value, negatives included,
	 * falls to doStep4. step is read only once, so changing it later does not switch scripts.
	 */
	public void run(){
		
		if( engine.step == 0){
			doStep1();
		}else if( engine.step == 1){
			doStep2();
		}else if ( engine.step == 2){
			doStep3();
		}else{
			doStep4();
		}
	}
	
	/**
	 * Demonstrates shooting mode: entering it by double tap, aiming and firing, the return to
	 * moving mode, shooting straight from a second tap, cancelling by retracting, and leaving the
	 * mode by double taps.
	 */
	void doStep2(){				
		engine.fragment.setQuickMessage("Double tap to change the striker to the 'SHOOTING' mode");		
		sleepMe(120);
				
		doubleTap();
		// Forced true rather than relying on doubleTap's toggle, so the demo shows shooting mode
		// whatever state the renderer was in.
		renderer.shootingMode = true;
		liftZ(5);
		
		
		engine.fragment.setQuickMessage("The striker becomes yellow in 'SHOOTING' mode");
		sleepMe(10);
		liftFinger(20);
		sleepMe(10);
			
		sleepMe(120);
		
		engine.fragment.setQuickMessage("Aim using the arrow and shoot");	
		sleepMe(100);	
		touchDisk(20);
		sleepMe(20);
		// This is a relative move: over 20 steps the finger and the shooting vector each gain
		// 0.0084375 in x and -0.015625 in y per step, taking about 400 ms.
		moveForShooting(0.16875f, -0.3125f, 20);
		sleepMe(30);
		
		liftZ(5);
		// The aimed vector stays in place with readyToShoot set and diskMoving cleared before the
		// finger lifts away. The loop below polls piecesMoving, which this class never sets, so
		// the next caption waits until it clears.
		renderer.shootingMode = true;
		renderer.readyToShoot = true;
		
		engine.gameEngine.diskMoving = false;
					
		sleepMe(30);
				
		liftFinger(20);
		sleepMe(20);		
				
		while( engine.gameEngine.piecesMoving ){
			sleepMe(10);
		}
		sleepMe(10);
		engine.fragment.setQuickMessage("After a shooting, striker come back to the 'MOVING' mode");
		sleepMe(100);
		
		touchDisk(20);
		sleepMe(20);
		
		// Slides the striker and finger together to x = -0.2715 over 40 steps, about 800 ms, then
		// snaps both exactly there.
		moveDisk(-0.2715f, 40, true);		
		sleepMe(10);
		
		liftFinger(20);
    	sleepMe(20);
		
		    	
		sleepMe(10);
		engine.fragment.setQuickMessage("Aim the second tap to shoot directly from 'MOVING' mode");
		sleepMe(150);
		
		doubleTap();
				
		renderer.shootingMode = true;
		moveForShooting(-0.135f, -0.25f, 20);
		sleepMe(30);
		
		liftZ(5);
		renderer.shootingMode = true;
		renderer.readyToShoot = true;
		engine.gameEngine.diskMoving = false;
		
		
			
		sleepMe(30);
				
		liftFinger(20);		
		sleepMe(50);		
				
		while( engine.gameEngine.piecesMoving ){
			sleepMe(10);
		}
		sleepMe(10);
		engine.fragment.setQuickMessage("Retract the shot to cancel");
		sleepMe(100);
		
		doubleTap();
				
		renderer.shootingMode = true;
		// Pulls back and then pushes forward by the same amounts, so shootingX and shootingY end
		// near zero, which is the retracted shot the caption describes.
		moveForShooting(-0.135f, -0.25f, 20);
		sleepMe(20);
		moveForShooting(0.135f, 0.25f, 20);
		sleepMe(20);
		
		liftFinger(20);
		renderer.shootingMode = true;
		renderer.readyToShoot = true;		
		engine.gameEngine.diskMoving = false;
				
		// Polls until other code clears aboutToCancel. The flags are then set back to moving mode
		// here.
		while( renderer.aboutToCancel ){
			sleepMe(20);
		}
		
		renderer.aboutToCancel = false;
		renderer.shootingMode = false;
		renderer.readyToShoot = false;
		engine.gameEngine.diskMoving = true;
							
		sleepMe(10);
		engine.fragment.setQuickMessage("Double Tap to change the mode");
		sleepMe(100);
		
		doubleTap();		
		liftZ(5);
		sleepMe(10);
		liftFinger(20);
	
				
		sleepMe(50);
		engine.fragment.setQuickMessage("Double Tap again (or press 'Back' button) to change the mode");
		sleepMe(100);
		
	
		doubleTap();		
		liftZ(5);
		sleepMe(10);
		liftFinger(20);
		
		engine.fragment.setQuickMessage("Back to the 'MOVING' mode");
		
		sleepMe(50);
		touchDisk(20);
		sleepMe(20);
		
		moveDisk(0.362f, 40, true);		
		sleepMe(20);
		
		liftFinger(20);
    	sleepMe(10);
    	
    	sleepMe(50);
		engine.fragment.setQuickMessage("Press Next to Continue..");
	}
	
	/**
	 * Demonstrates view control: dragging to move the camera, double-tap zoom, pinch zoom,
	 * horizontal rotation, vertical tilt, and changing the view with a second finger while aiming,
	 * ending with a shot.
	 */
	void doStep3(){
		
		// The finger's position at script start. The finger returns to this rest point between
		// demonstrations.
		float fingerRestX=renderer.fingerX;
		float fingerRestY=renderer.fingerY;
		
		engine.fragment.setQuickMessage("Drag from the middle of the board to move it.");
		sleepMe(100);
		
		moveFinger(0,0,0.16f,30);
		sleepMe(20);
		
		// Interpolates eyedisp to 0.3 over 40 steps while the finger stays down, and back to 0
		// after the lift; each step calls updateEye.
		moveCameraBackward(0.3f,40);
		sleepMe(10);
		
		liftZ(5);
		sleepMe(30);
		
		putZ(5);
		sleepMe(10);
		
		
		moveCameraBackward(0,40);
		liftZ(5);
		moveFinger(fingerRestX,fingerRestY,0.31f,30);
		sleepMe(10);
		
		engine.fragment.setQuickMessage("Double Tap the board to Zoom In.");
		sleepMe(50);
		
		moveFinger(-0.5f,-0.3f,0.31f,30);
		sleepMe(20);
		
		doubleTapBoard();
		// The tap itself is only animated. These fields record it at x = -0.5, the finger's
		// position, and state 3 is then polled until other code changes it.
		engine.gameEngine.boardTapx = -0.5f;
		engine.gameEngine.boardDoubleTapState = 3;
		while( engine.gameEngine.boardDoubleTapState == 3 ){
			sleepMe(20);
		}
		sleepMe(10);	
		engine.fragment.setQuickMessage("Double Tap again to Zoom Out.");
		sleepMe(10);
		
		doubleTapBoard();
		engine.gameEngine.boardTapx = -0.5f;
		engine.gameEngine.boardDoubleTapState = 3;
		while( engine.gameEngine.boardDoubleTapState == 3 ){	
			sleepMe(20);
		}		
		sleepMe(10);
		
		moveFinger(fingerRestX,fingerRestY,0.31f,30);
		sleepMe(10);
		
				
		moveFinger(fingerRestX,fingerRestY,0.31f,30);
		sleepMe(10);
		// The second finger is hidden and parked off to the left at hover height before being
		// shown, so it appears from a known place.
		renderer.finger2=false;
		renderer.finger2X = -1.5f;
		renderer.finger2Y = 0;
		renderer.finger2Z = 0.31f;
		
		engine.fragment.setQuickMessage("Or just pinch to Zoom In / Out.");
		renderer.finger2=true;
		sleepMe(50);
		
	        // Moves both fingers toward each other over 30 steps. A withZoom of 0 leaves scale
	        // alone.
	        multiTouchMove(0.1f,-0.2f,-0.2f,-0.1f,30,0);
			sleepMe(10);
			
	        multiTouchLift(0.16f,0.16f,5);			
			sleepMe(5);
			
			// The fingers spread while scale moves to 1.3; from a scale of 1.0 that is 0.03 per
			// step over 10 steps. multiTouchMove does not snap to its targets at the end.
			multiTouchMove(0.1f,-0.5f,-0.5f,-0.1f,10,1.3f);
			sleepMe(25);
			
			sleepMe(30);
			
			sleepMe(5);
			
			multiTouchMove(0.1f,-0.2f,-0.2f,-0.1f,10,1.0f);
			sleepMe(25);
			
	        multiTouchLift(0.31f,0.31f,5);			
			sleepMe(10);
			
			// Returns the first finger to rest and the second off screen at x = -1.5 before hiding
			// it.
			multiTouchMove(fingerRestX,fingerRestY,-1.5f,0,30,0);
			renderer.finger2=false;
			sleepMe(30);
		
		
		
		
		engine.fragment.setQuickMessage("Drag the board horizontally to rotate.");
		sleepMe(50);
		
		moveFinger(0.3f,-0.4f,0.31f,30);
		putZ(3);
		
		// Rotates yangle to -20 while dragging the finger to x = -0.3; the second call brings
		// yangle back to 0.
		rotateBoard(-20,-0.3f,40);
		
		liftZ(3);
		sleepMe(50);
		
		putZ(3);
		rotateBoard(0,0.3f,40);
		
		sleepMe(10);
		
		liftZ(3);
		sleepMe(10);
		moveFinger(fingerRestX,fingerRestY,0.31f,30);
		sleepMe(10);
		
		engine.fragment.setQuickMessage("Drag the board vertically to tilt.");
		sleepMe(50);	
		
		moveFinger(-0.5f,-0.1f,0.31f,30);	
		putZ(3);
		
		// Tilts xangle to 0 while the finger drags to y = -0.7; the tiltBoard call below returns
		// xangle to -30.
		tiltBoard(0,-0.7f,30);
		liftZ(3);
		sleepMe(50);
		
		putZ(3);
		tiltBoard(-30,-0.1f,30);
		sleepMe(10);
		
		liftZ(3);
		sleepMe(10);
		moveFinger(fingerRestX,fingerRestY,0.31f,30);
		sleepMe(10);
		
					
		engine.fragment.setQuickMessage("While aiming, use the other finger(s) to change view.");
		sleepMe(50);
				
		// Enters shooting mode and aims. The second finger then rotates and tilts the view through
		// rotateBoard2 and tiltBoard2 while the first finger holds the aim.
		doubleTap();
		
		renderer.shootingMode = true;		
		moveForShooting(0.135f, -0.25f, 20);
		sleepMe(30);
		
		renderer.finger2X = -1.5f;
		renderer.finger2Y = 0;
		renderer.finger2Z = 0.31f;
		renderer.finger2=true;
		
		//move the other finger		
		multiTouchMove(renderer.fingerX,renderer.fingerY,-0.6f,-0.4f,30,0);
		sleepMe(10);
			
		// multiTouchLift(0.16, 0.16) presses both fingers down, and (0.16, 0.31) raises only the
		// second, so the first keeps touching the striker throughout.
		multiTouchLift(0.16f,0.16f,3);		
		rotateBoard2(20,-0.3f,40);		
		multiTouchLift(0.16f,0.31f,3);		
		sleepMe(10);
		
		multiTouchLift(0.16f,0.16f,3);				
		rotateBoard2(0,-0.6f,40);
		
		sleepMe(10);
		multiTouchLift(0.16f,0.31f,3);
				
		sleepMe(50);
		multiTouchLift(0.16f,0.16f,3);
		sleepMe(10);
		
		tiltBoard2(0,-0.8f,30);
		sleepMe(10);		
		
		multiTouchLift(0.16f,0.31f,3);
				
		sleepMe(50);
		multiTouchLift(0.16f,0.16f,3);
		sleepMe(10);
		
		tiltBoard2(-30,-0.4f,30);
		sleepMe(10);
		
		multiTouchLift(0.16f,0.31f,3);
		sleepMe(10);
						
		multiTouchMove(renderer.fingerX,renderer.fingerY,-1.5f,0,30,0);
		renderer.finger2=false;
		sleepMe(30);		
				
		liftZ(5);
		renderer.shootingMode = true;
		renderer.readyToShoot = true;		
		engine.gameEngine.diskMoving = false;				
		sleepMe(30);
		moveFinger(fingerRestX,fingerRestY,0.31f,30);
		sleepMe(50);
		
		while( engine.gameEngine.piecesMoving ){
			sleepMe(10);
		}
		
		engine.fragment.setQuickMessage("Press Next/Quit to finish..");
		
	}
	
	/**
	 * Demonstrates moving the striker by dragging it to each end and back, then by tapping points
	 * on its line.
	 */
	void doStep1(){		
		engine.fragment.setQuickMessage("Drag to move the striker");		
		sleepMe(100);
			
		touchDisk(20);
		sleepMe(20);
		
		// Moves from the striker's current x to -0.543 over 40 steps, then to 0.543 over 50, with
		// the finger travelling along.
		moveDisk(-0.543f, 40, true);		
		sleepMe(10);
		
		moveDisk(0.543f,50,true);		
		sleepMe(10);		
		
    	liftFinger(20);
    	sleepMe(30);
    	
    	engine.fragment.setQuickMessage("Or Tap the board");
    	sleepMe(50);
    	
    	// Each tap lowers the finger onto the striker line at the given x. The striker alone then
    	// slides there over 10 steps (withFinger false), and liftZ raises the finger in place.
    	tapDiskline(0f,30);
	    moveDisk(0f,10,false);
	    sleepMe(20);
	    liftZ(2);
	    tapDiskline(-0.543f,30);
	    moveDisk(-0.543f,10,false);
	    sleepMe(20);
	    liftZ(2);
	    tapDiskline(0.2715f,30);
	    moveDisk(0.2715f,10,false);
	    sleepMe(20);
	    liftFinger(20);

	    engine.fragment.setQuickMessage("Press Next to Continue..");
				
	}
	
	/**
	 * A short recap: drag, double tap into shooting mode, aim and shoot, then show the finish
	 * alert after the pieces stop, if the fragment's showAlert is set.
	 */
	void doStep4(){
		engine.fragment.setQuickMessage("Drag to move the striker");		
		sleepMe(100);
			
		touchDisk(20);
		sleepMe(20);
		
		moveDisk(0.362f, 40, true);		
		sleepMe(10);
		
		liftFinger(20);
    	sleepMe(30);
    	
    	engine.fragment.setQuickMessage("Double tap to change the striker to the 'SHOOTING' mode");		
		sleepMe(50);
		
		doubleTap();						
		renderer.shootingMode = true;		
		liftZ(5);
		sleepMe(20);
				
		engine.fragment.setQuickMessage("The striker becomes yellow in 'SHOOTING' mode");
		liftFinger(20);
		sleepMe(10);
	    
		sleepMe(70);
		engine.fragment.setQuickMessage("Aim using the arrow and shoot");
	    sleepMe(50);	
		touchDisk(20);
		sleepMe(20);
		moveForShooting(0.16875f, -0.3125f, 20);
		sleepMe(60);
		liftZ(5);
		renderer.shootingMode = true;
		renderer.readyToShoot = true;		
		engine.gameEngine.diskMoving = false;					
		sleepMe(30);
		liftFinger(20);
		sleepMe(20);
		
		while( engine.gameEngine.piecesMoving ){
			sleepMe(10);
		}
		
		sleepMe(30);
		if( engine.fragment.showAlert ){
			engine.fragment.showFinishAlert();
		}	
		
		
	}
		
	
	/**
	 * Hovers over the striker, touches, lifts and touches again, then toggles shootingMode and
	 * resets the aim. readyToShoot and aboutToCancel become false, diskMoving true, and the
	 * shooting vector is zeroed. The finger is left down at touch height.
	 */
	void doubleTap(){
		pointToDisk(20);
		sleepMe(10);
		touchDisk(5);
		sleepMe(5);
		
		liftZ(5);
    	sleepMe(10);
    	touchDisk(5);
    	
    	renderer.shootingMode = !renderer.shootingMode;
		renderer.readyToShoot = false;			
		engine.gameEngine.diskMoving = true;
		renderer.aboutToCancel = false;
		renderer.shootingX = 0;
		renderer.shootingY = 0;
    	
		
		
		sleepMe(5);
	}
	
	/**
	 * Two press-and-lift cycles at the finger's current x and y. No game state changes here, so
	 * callers set boardTapx and boardDoubleTapState themselves.
	 */
	void doubleTapBoard(){
		sleepMe(10);
		
		
		putZ(5);
		sleepMe(5);
    	
    	liftZ(5);
    	sleepMe(5);
    	
    	putZ(5);
		sleepMe(5);
    	
    	liftZ(5);		
	}
	
	/**
	 * Here x and y are totals added to the current finger position and shooting vector, not
	 * targets, and there is no final snap. The shooting flags are set first so every step is drawn
	 * as aiming.
	 */
	void moveForShooting(float x,float y,int steps){
		renderer.shootingMode = true;
		renderer.readyToShoot = true;			
		engine.gameEngine.diskMoving = true;
		renderer.aboutToCancel = false;
		
		float xdiff = x/steps;
		float ydiff = y/steps;
		for(int i=0;i<steps;i++){
			renderer.fingerX += xdiff;
			renderer.fingerY += ydiff;			
			renderer.shootingX += xdiff;
			renderer.shootingY += ydiff;
			sleepMe(1);
		}
	}
	
	/**
	 * The finger targets the striker (piece 0) shifted -0.14 in y, at height 0.16, the touching
	 * height. pointToDisk uses 0.31, the hover height.
	 */
	void touchDisk(int steps){
		float targetX = renderer.xposPieces[0];
		float targetY = renderer.yposPieces[0]+(-0.14f);		
		float targetZ = 0.16f;		
		moveFinger(targetX,targetY,targetZ,steps);
	}
	
	void pointToDisk(int steps){
		float targetX = renderer.xposPieces[0];
		float targetY = renderer.yposPieces[0]+(-0.14f);		
		float targetZ = 0.31f;				
		moveFinger(targetX,targetY,targetZ,steps);
	}
	
	/**
	 * Same y and height as touchDisk but with a chosen x, so the finger lands on the striker's
	 * line away from the striker.
	 */
	void tapDiskline(float x,int steps){
		float targetX = x;
		float targetY = renderer.yposPieces[0]+(-0.14f);		
		float targetZ = 0.16f;
		moveFinger(targetX,targetY,targetZ,steps);
	}
	
	
	void liftZ(int steps){
		float targetX = renderer.fingerX;
		float targetY = renderer.fingerY;		
		float targetZ = 0.31f;				
		moveFinger(targetX,targetY,targetZ,steps);
	}
	
	void putZ(int steps){
		float targetX = renderer.fingerX;
		float targetY = renderer.fingerY;		
		float targetZ = 0.16f;				
		moveFinger(targetX,targetY,targetZ,steps);
	}
	
	/**
	 * Moves off by -0.3 in both x and y while rising to hover height, taking the finger clear of
	 * what it touched.
	 */
	void liftFinger(int steps){
		float targetX = renderer.fingerX+(-0.3f);
		float targetY = renderer.fingerY+(-0.3f);		
		float targetZ = 0.31f;		
		moveFinger(targetX,targetY,targetZ,steps);
	}
	
	
	
	/**
	 * Linear interpolation: each offset is the remaining distance divided by steps, e.g. 0.15 down
	 * over 5 steps gives 0.03 per 20 ms step. The final assignment removes float drift. With steps
	 * 0 the loop is skipped and the finger jumps straight to the target.
	 */
	void moveFinger(float targetX,float targetY,float targetZ,int steps){
		float xOffset = (targetX - renderer.fingerX)/steps;
		float yOffset = (targetY - renderer.fingerY)/steps;
		float zOffset = (targetZ - renderer.fingerZ)/steps;		
		for(int i=0;i<steps;i++){
			renderer.fingerX += xOffset;
			renderer.fingerY += yOffset;
			renderer.fingerZ += zOffset;			
			if( steps > 0 ){
				sleepMe(1);
			}
		}
		renderer.fingerX = targetX;
		renderer.fingerY = targetY;			
		renderer.fingerZ = targetZ; 								
	}
	
	/**
	 * Moves striker piece 0 along x only; the finger follows only when withFinger is true. Both
	 * are snapped to targetX at the end.
	 */
	void moveDisk(float targetX,int steps,boolean withFinger){
		float xOffset = (targetX - renderer.xposPieces[0])/steps;		
		for(int i=0;i<steps;i++){
			if( withFinger )
				renderer.fingerX += xOffset;
			renderer.xposPieces[0] += xOffset;						
			if( steps > 0 ){
				sleepMe(1);
			}
		}
		if( withFinger )
			renderer.fingerX = targetX;
		renderer.xposPieces[0] = targetX;							
	}
		
	
	/**
	 * Sleeps steps × 20 ms, so sleepMe(100) is 2 s. Once done is set it returns at once. Any
	 * exception, an interrupt included, ends only the current sleep.
	 */
	void sleepMe(int steps){
		if( !done ){
			try{
				Thread.sleep(steps * 20 );
			}catch(Exception e){}
		}	
	}
	
	
	/**
	 * Interpolates eyedisp toward place, calling updateEye each step. There is no final snap, so
	 * eyedisp ends at the sum of the increments.
	 */
	public void moveCameraBackward(float place,int steps){		
		float distDiff = (place - renderer.eyedisp)/steps;
		for(int i=0;i<steps;i++){
			renderer.eyedisp += distDiff;			    
			renderer.updateEye(0,0,0,0);
			sleepMe(1);
		}
		renderer.updateEye(0,0,0,0);
	}
	
	/**
	 * Drives yangle and the first finger's x together, snapping the finger but not yangle.
	 * tiltBoard does the same with xangle and fingerY, and the versions ending in 2 move the
	 * second finger.
	 */
	void rotateBoard(float angle,float targetX,int steps){
		float xOffset = (targetX - renderer.fingerX)/steps;		
		float distDiff = (angle - renderer.yangle)/steps;
		for(int i=0;i<steps;i++){
			renderer.yangle += distDiff;
			renderer.fingerX += xOffset;
			renderer.updateEye(0,0,0,0);
			sleepMe(1);
		}
		renderer.fingerX = targetX;
		renderer.updateEye(0,0,0,0);
	}
	
	void tiltBoard(float angle,float targetY,int steps){
		float yOffset = (targetY - renderer.fingerY)/steps;		
		float distDiff = (angle - renderer.xangle)/steps;
		for(int i=0;i<steps;i++){
			renderer.xangle += distDiff;
			renderer.fingerY += yOffset;
			renderer.updateEye(0,0,0,0);
			sleepMe(1);
		}
		renderer.fingerY = targetY;
		renderer.updateEye(0,0,0,0);
	}
	
	void rotateBoard2(float angle,float targetX,int steps){
		float xOffset = (targetX - renderer.finger2X)/steps;		
		float distDiff = (angle - renderer.yangle)/steps;
		for(int i=0;i<steps;i++){
			renderer.yangle += distDiff;
			renderer.finger2X += xOffset;
			renderer.updateEye(0,0,0,0);
			sleepMe(1);
		}
		renderer.finger2X = targetX;
		renderer.updateEye(0,0,0,0);
	}
	
	void tiltBoard2(float angle,float targetY,int steps){
		float yOffset = (targetY - renderer.finger2Y)/steps;		
		float distDiff = (angle - renderer.xangle)/steps;
		for(int i=0;i<steps;i++){
			renderer.xangle += distDiff;
			renderer.finger2Y += yOffset;
			renderer.updateEye(0,0,0,0);
			sleepMe(1);
		}
		renderer.finger2Y = targetY;
		renderer.updateEye(0,0,0,0);
	}
	
	/**
	 * A withZoom above zero also interpolates renderer.scale toward it and calls updateEye each
	 * step; zero or less leaves scale and the camera untouched.
	 */
	void multiTouchMove(float x1,float y1,float x2,float y2,int steps,float withZoom){	
		float x1Offset = (x1 - renderer.fingerX)/steps;
		float y1Offset = (y1 - renderer.fingerY)/steps;
		float x2Offset = (x2 - renderer.finger2X)/steps;
		float y2Offset = (y2 - renderer.finger2Y)/steps;
		
		float zoomDiff = (withZoom - renderer.scale)/steps;
		
		for(int i=0;i<steps;i++){
			renderer.fingerX += x1Offset;
			renderer.fingerY += y1Offset;
			renderer.finger2X += x2Offset;
			renderer.finger2Y += y2Offset;
			
			if( withZoom > 0 ){
				renderer.scale += zoomDiff;
				renderer.updateEye(0,0,0,0);	
			}			
			sleepMe(1);
		}
	}	
	
	/**
	 * Moves both fingers' heights toward z1 and z2 over the given steps, with no final snap.
	 */
	void multiTouchLift(float z1,float z2,int steps){
		float zOffset = (z1 - renderer.fingerZ)/steps;
		float z2Offset = (z2 - renderer.finger2Z)/steps;
		for(int i=0;i<steps;i++){
			renderer.fingerZ += zOffset;
			renderer.finger2Z += z2Offset;
			sleepMe(1);
		}
	}
	
	/**
	 * Only removes the pauses: the script still runs to its end, and its polling loops still wait
	 * for their flags.
	 */
	void done(){
		done = true;
	}
	
}
