/*
 * Runs the board game's main loop on its own thread: each pass reads the touch state that the
 * engine's fields hold, moves the camera, the striker or the aim, steps the physics for all 20
 * pieces, and hands the turn on once motion stops. It shares arrays with GameEngine and
 * GameRenderer by reference (positions, speeds, presence counters, saved cameras), so writes made
 * here are read there. Within one pass, moving pieces go from speeds to tentative positions in
 * newposx/newposy, then through collisionHandling, then finishspeedup for cushions and friction,
 * and back into the renderer. Camera pans, disk placement and piece returns are blocking
 * animations that sleep between steps and stop early once done is set.
 */
package com.welnovia.carrom3D;

import java.io.ObjectOutputStream;
import java.util.Locale;

public class GameController extends Thread {
    /**
     * Tick length in milliseconds for the main loop and for each animation step, so a 20-step
     * animation lasts about 400 ms and a 10-step one about 200 ms.
     */
    static final int SLEEP_TIME = 20;    
    /**
     * Turns the aim length, after the 0.045 dead zone is removed, into striker speed per tick: the
     * largest aim of 0.375 gives (0.375 - 0.045) × 0.33 ≈ 0.109 per tick.
     */
    static final float SHOOT_DIST_SPEED_FACTOR = 0.33F;
    /**
     * Becomes alpha in collisionHandling when the striker is the first piece of a colliding pair;
     * it weights the other piece's share of momentum and energy.
     */
    static final float WEIGHT_FACTOR = 0.4F;
    
    /**
     * The fixCamera value last applied here; when it differs from engine.fixCamera, run saves the
     * current view and realigns the camera.
     */
    boolean trackFixedCamera;
    /**
     * Set once the aim has gone past the 0.045 dead zone during the current aim; only after that
     * does pulling back inside the dead zone bring up the cancel cross.
     */
    boolean diskEscapedThreashold = false;
    /**
     * Longest aim vector reached during the current aim; readyCross points the cancel cross from
     * it. It is reset to zero after every shot or cancel.
     */
    float lastHighShootingX = 0;
    float lastHighShootingY = 0;
    
    /**
     * Friction amounts subtracted from a speed's magnitude once per tick by applyFriction and by
     * the path preview in readyArrows; the striker uses the smaller value and so rolls further.
     */
    final float DISK_FRICTION = 0.001F;
    final float PIECES_FRICTION = 0.0018F;
    /**
     * Subtracted from the weighted sum of squared speeds at each contact in collisionHandling; it
     * is also the constant term of the quadratic that splits the speeds.
     */
    final float HIT_ENERGY_LOSS = 0.00001F;
    final float BORDER_ENERGY_LOSS_SQR = 0.01F;
    
    /**
     * Two degrees in radians: the turn applied to the pieces per drag event while the player
     * rotates the pieces.
     */
    final float PIECES_ROTATE_ANGLE = (float) (2F * Math.PI / 180F);        
    final float MIN_SPEED_AT_HOLE = 0.0036F;

    /**
     * sendToNetwork counts calls up to this limit before sending a state message, so a message
     * goes out on every 51st tick, about once a second.
     */
    final int NETWORK_SEND_LIMIT = 50;    
    final int NETWORK_PING_SEND_LIMIT = 50;
    /**
     * Tick counters for the periodic state send and the ping; sendShotToNetwork sets both to zero
     * so counting starts again after a shot.
     */
    int networkCounter = 0;
    int networkPingCounter = 0;
    /**
     * Flags set by run when the pieces were rotated, the striker moved, or the aim changed;
     * sendToNetwork sends at most one of them per send, in that order, and clears only the one it
     * sends.
     */
    boolean nt_rotatedPieces = false;
    boolean nt_diskMoved = false;
    boolean nt_shootingMoved = false;
    
    /**
     * The table-top state last applied; run compares it with gameConfig.tableTop each tick to
     * enter or leave the table-top view. The second field is the current ping interval, which
     * grows as pings are sent.
     */
    boolean trackTableTop = false;
    int network_ping_send_limit = NETWORK_PING_SEND_LIMIT;
    
    /**
     * Working slot for a striker position: callers store a wanted spot, findPlaceToDisk moves it
     * to a free one, and callers read it back.
     */
    float currentDiskxpos = 0;
    float currentDiskypos = 0;
    /**
     * View index (0 or 1) whose saved camera was applied last; the value -1 makes
     * adjustPlayerChange apply the saved camera of the current view.
     */
    int lastCameraChangedDir = -1;
    
    /**
     * Outputs of findangles (float) and finddangles (double): cosine and sine of the signed angle
     * from the first vector to the second. collisionHandling reads the double pair right after it
     * calls finddangles.
     */
    float costheta = 1.0F;
    float sintheta = 0.0F;
    double cosdtheta;
    double sindtheta;
    
    /**
     * Spare buffers for up to 16 aim-line segments; readyArrows fills them and then swaps them
     * with the renderer's arrays, so the renderer is handed a filled set by a reference swap and
     * these fields get the old arrays back for reuse.
     */
    float arrowX[] = new float[16];
    float arrowY[] = new float[16];
    float arrowAngle[] = new float[16];
    float arrowLen[] = new float[16];
    
    GameEngine engine;
    GameRenderer renderer;     
    /**
     * Speeds and saved per-player states below are the engine's own arrays, taken by reference in
     * the constructor; newspeed and newpos are this class's private per-tick scratch.
     */
    float speedx[];        /* current speed in x-axis */
    float speedy[];        /* current speed in y-axis */
    float newspeedx[];    /* new computed speed in x-axis */
    float newspeedy[];    /* new computed speed in y-axis */
    /**
     * Tentative positions for the current tick as doubles; collisionHandling corrects them for
     * contacts, and finishspeedup bounces them off cushions and copies them to the renderer as
     * floats.
     */
    double newposx[];    /* holds the new position of pieces */
    double newposy[];
    /**
     * Per-player striker spot and camera settings saved at the end of each turn;
     * adjustPlayerChange reads them to restore a player's view and striker place when their turn
     * comes again.
     */
    float lastPlayedDiskPosx[];        /* position of the last played disk */
    float lastPlayedDiskPosy[];        /* position of the last played disk */
    float lastPlayedCameraAnglex[];    /* last played camera angle */
    float lastPlayedCameraAngley[];    /* last played camera angle */
    float lastPlayedCameraScale[];     /* last played camera scale */
    float lastPlayedCameraDisp[];    /* last played camera eye displacement */
    /**
     * These three arrays are allocated here with four slots; run fills slots 0 and 1 only when
     * playerCount is not 4.
     */
    boolean lastPlayedCameraRatateXFirst[]; /* start with x rotation */
    float lastPlayedCameraUpZ[]; /* last player's Z view vector */
    float lastPlayedCameraUpY[]; /* last player's Y view vector */

    // variables for sorting and finding dists
    int sortedItems[];
    /**
     * Scratch for collisionHandling: piece indices ordered by squared distance from the striker's
     * tentative position, with the distances alongside.
     */
    float sortedDists[];

    /**
     * Set by done() from another thread and read here; volatile makes that write visible to the
     * loop and to every animation loop that checks it.
     */
    volatile boolean done = false;    
    
    /* constructor */    
    GameController (GameEngine engine){
        // Takes the engine's arrays by reference rather than copying them, so speeds, striker
        // spots and camera settings written by this thread are the engine's own values, and
        // whatever the engine holds now is the starting state.
        this.engine = engine;
        this.renderer = this.engine.renderer;
        speedx = this.engine.speedx;
        speedy = this.engine.speedy;
        // Sized for 20 pieces: index 0 is the striker, 1 the red piece, 2–10 the whites and 11–19
        // the blacks, as the scoring in run and finishGame treats them.
        newspeedx = new float[20];
        newspeedy = new float[20];
        newposx = new double[20];
        newposy = new double[20];        
        lastPlayedDiskPosx = this.engine.lastPlayedDiskPosx;
        lastPlayedDiskPosy = this.engine.lastPlayedDiskPosy;
        lastPlayedCameraAnglex = this.engine.lastPlayedCameraAnglex;
        lastPlayedCameraAngley = this.engine.lastPlayedCameraAngley;
        lastPlayedCameraScale = this.engine.lastPlayedCameraScale;
        lastPlayedCameraDisp = this.engine.lastPlayedCameraDisp;
        lastPlayedCameraRatateXFirst = new boolean[4];
        lastPlayedCameraUpZ = new float[4];
        lastPlayedCameraUpY = new float[4];
            
        sortedItems = new int[20];
        // Slot 0 is never rewritten: collisionHandling fills and sorts only slots 1–19, so the
        // striker is always the first item its pair scan visits.
        sortedItems[0] = 0;
        sortedDists = new float[20];
        sortedDists[0] = 0;
        
        done = false;
    }

    // interfaces called from outside      
    public void done() {    
        // Only raises the flag; the main loop and animation loops see it at their next check, and
        // sleepMe then stops sleeping.
        done = true;    
    }

    //the Main Loop
    @Override
    public void run() { 
        // Speed-up for sliding the striker: it grows by 2 on each sideways change (1, 3, 5, 7, 9),
        // halves on a baseline nudge, and goes back to 1 after 500 ms with no change, when not
        // dragging, or after a shot.
        int diskMoveMultiplier = 1;
        long lastDiskChanged = 0;
        boolean changingPlayer = false;
        int changingPlayerIndex = 0;
        // A turn change waits until changingPlayerIndex, pre-incremented each tick, exceeds this
        // limit, i.e. 23 ticks (about 460 ms) after all motion has stopped.
        int changingPlayerLimit = 22;
        
        //initial setup        
        for (int i = 0; i < 20; i++)     {
            // Seeds the tentative positions from the renderer so that pieces which do not move on
            // the first tick keep their places.
            newposx[i] = renderer.xposPieces[i];
            newposy[i] = renderer.yposPieces[i];
            renderer.zRaised[i] = false;
        }
        // For the two-view layouts, both views rotate about x first, with the up vector's Z set to
        // -1 for view 0 and +1 for view 1.
        if (engine.playerCount != 4) {
            lastPlayedCameraRatateXFirst[0] = true;
            lastPlayedCameraUpZ[0] = -1F;
            lastPlayedCameraUpY[0] = 0F;
            lastPlayedCameraRatateXFirst[1] = true;
            lastPlayedCameraUpZ[1] = 1F;
            lastPlayedCameraUpY[1] = 0F;
        }
        renderer.aboutToCancel = false;
        // The landed striker spot starts at the current player's saved spot until a move or
        // placement changes it.
        engine.lastLandedDiskX = lastPlayedDiskPosx[engine.currentPlayer];
        engine.lastLandedDiskY = lastPlayedDiskPosy[engine.currentPlayer];
        lastCameraChangedDir = -1;
        trackFixedCamera = engine.fixCamera;
        
        // With transition false and lastCameraChangedDir at -1, adjustPlayerChange only fixes the
        // x angle's sign and applies the current view's saved camera.
        adjustPlayerChange (false, true); // bring to the last position without animation
        boolean diskJustMoved = false;
        diskEscapedThreashold = false;
        renderer.arrowReady =  false;
        lastHighShootingX = 0;
        lastHighShootingY = 0;
        networkCounter = 0;
        networkPingCounter = 0;
        network_ping_send_limit = NETWORK_PING_SEND_LIMIT;
        nt_rotatedPieces = false;
        nt_diskMoved = false;
        nt_shootingMoved = false;
        // If table-top is already on at start, the camera is flattened at once without animating.
        trackTableTop = (engine.gameFragment != null && engine.gameConfig != null && engine.gameConfig.tableTop);
        if (trackTableTop) {
            setTableTop(false);
        }

        // One pass per tick until done() or a finished game; passes that run an animation block
        // for its whole length before the closing sleep.
        while ((!done) && (engine.gameFinished == 0)) {
            // Guide arcs show only before the first stroke and only while player 0's type is 0;
            // they are hidden as soon as the game has been played.
            if (engine.notPlayed && !renderer.showArcs && engine.playerTypes[0] == 0) {
                renderer.showArcs = true;
            }
            if (!engine.notPlayed && renderer.showArcs) {
                renderer.showArcs = false;
            }

            // In a network game the loop idles until the fragment reports it is ready, skipping
            // all input and physics.
            if ((engine.gameConfig != null) && engine.gameConfig.isPlayingNetwok && (!engine.gameFragment.controllerReadyToGo)) {
                sleepMe (SLEEP_TIME);
                continue;
            }
            
            boolean tableTop;
            if ((engine.gameFragment != null) && (engine.gameConfig != null) && engine.gameConfig.tableTop) {
                tableTop = true;
            } else {
                tableTop = false;
            }          

            int tableTopCameraView = -1;
            boolean adjustViewChange = false;

            // establish table top
            if (tableTop && !trackTableTop && (engine.gameFragment != null) && (engine.gameConfig != null)) {
                // Entering table-top: the camera is fixed on the current player's side, that side
                // becomes the front player, the camera is flattened over 20 ticks, and the saved x
                // angles of both views become 0 so later restores stay flat.
                engine.gameConfig.frontPlayer = engine.currentPlayer;
                engine.fixCameraSide = engine.currentPlayer;  // camera must be fixed
                engine.fixCamera = true;                
                trackTableTop = tableTop;
                adjustViewChange = true;
                setTableTop(true);
                lastPlayedCameraAnglex[0] = 0;
                lastPlayedCameraAnglex[1] = 0;
                
            // remove table top
            } else if (!tableTop && trackTableTop && (engine.gameFragment != null) && (engine.gameConfig != null)) {
              // Leaving table-top: camera fixability comes back from the config and the side the
              // table-top view faced is kept; if both player types are 0 the camera goes free,
              // otherwise it fixes on side 1 when player 1's type is 0, else on side 0.
              engine.fixCamera = engine.gameConfig.cameraFixability;
              tableTopCameraView = engine.fixCameraSide;
              if ((engine.playerTypes[0] == 0) && 
                  (engine.playerTypes[1] == 0)) {
                engine.fixCamera = false;
              } else if (engine.playerTypes[1] == 0) {
                  engine.fixCameraSide = 1;
              } else {
                  engine.fixCameraSide = 0;
              }
              trackTableTop = tableTop;
              // Default tilts return: -30 for view 0 and +30 for view 1. If the camera stays on
              // the table-top side it only tilts back; if the side changes, adjustViewChange makes
              // the align step below pan to it.
              lastPlayedCameraAnglex[0] = -30F;
              lastPlayedCameraAnglex[1] = 30F;
              
              // consider fixed cameras
              int currentView = engine.currentPlayer;
              if (engine.fixCamera) {
                  currentView = engine.fixCameraSide;
              }
              if (tableTopCameraView == currentView) {
                  if (tableTopCameraView == 0) {
                      unsetTableTop (true, -30F);
                  } else {
                      unsetTableTop (true, 30F);
                  }
              } else {   // smooth pan movement
                  adjustViewChange = true;
              }
            }
            
            
            // align camera if fixCamera changed or table top similar table view changed
            if ((trackFixedCamera != engine.fixCamera) || adjustViewChange) {
                // The view being left is picked from the old trackFixedCamera value (or the
                // table-top side) and its current camera is saved before switching. Example:
                // camera fixed on side 1 is freed while player 0 is up, so slot 1 gets the current
                // camera and adjustPlayerChange pans to slot 0's settings.
                int currentView = engine.currentPlayer;
                if (trackFixedCamera) {
                    currentView = engine.fixCameraSide;
                }
                if (tableTopCameraView != -1) {
                    currentView = tableTopCameraView;
                }
                lastCameraChangedDir = currentView;
                lastPlayedCameraAnglex[currentView] = renderer.xangle;
                lastPlayedCameraAngley[currentView] = renderer.yangle;
                lastPlayedCameraScale[currentView] = renderer.scale;
                lastPlayedCameraDisp[currentView] = renderer.eyedisp;
                trackFixedCamera = engine.fixCamera;
                adjustPlayerChange (true, true);
            }
            
            // The save above wrote the flat table-top angle into that view's slot; putting -30 and
            // 30 back keeps the flat angle from being restored later.
            if (tableTopCameraView != -1) {
                lastPlayedCameraAnglex[0] = -30F;
                lastPlayedCameraAnglex[1] = 30F;
            }
            
            // handle the screen move if the shoooing is not in progress            
            if (!engine.shootingProgress || engine.automatic || engine.gameFragment == null) {
            
                // handle singletap
                if (engine.boardDoubleTapState == 3) {
                    // A single board tap toggles zoom; see animateScale.
                    animateScale();
                }
                
                // pan on screen if not in shooting mode    
                if (engine.moving && ((engine.diffX != 0) || (engine.diffY != 0))) {
                    // rotate pieces if the rotate touched
                    if (engine.rotateTouched && !engine.automatic) {
                        // A drag becomes ±2°: vertical drags decide the sign, flipped right of the
                        // middle, and horizontal drags decide it, flipped in the upper half of the
                        // screen, so the turn follows the finger around the board.
                        float angle = 0;
                        if (Math.abs (engine.diffY) >= Math.abs(engine.diffX)) {
                            if (engine.rightFromMiddle) {
                                engine.diffY = -engine.diffY;
                            }
                            if (engine.diffY > 0) {
                                angle = PIECES_ROTATE_ANGLE;
                            } else if (engine.diffY < 0 ){
                                angle = -PIECES_ROTATE_ANGLE;
                            }                        
                        } else {
                            if (engine.currentY < (renderer.screenHeight / 2.0F)) {
                                engine.diffX = - engine.diffX;
                            }
                            if (engine.diffX > 0) {
                                angle = PIECES_ROTATE_ANGLE;
                            } else if (engine.diffX < 0) {
                                angle = -PIECES_ROTATE_ANGLE;
                            }                        
                        }
                        // Rotates pieces 2–19 about the board centre by adding the angle through
                        // the angle-sum formulas. Example: a piece at (0.1, 0) turned by 2° goes
                        // to about (0.0999, 0.0035). The striker and the red piece stay put.
                        for (int i = 2; i < 20; i++) {
                            float ox = renderer.xposPieces[i];
                            float oy = renderer.yposPieces[i];
                            double len = Math.sqrt(ox * ox + oy * oy);
                            double cosa = ox / len;
                            double sina = oy / len;
                            double cosb = Math.cos(angle);
                            double sinb = Math.sin(angle);
                            double cosab = cosb * cosa - sinb * sina;
                            double sinab = sinb * cosa + cosb * sina;
                            renderer.xposPieces[i] = (float) (len * cosab);
                            renderer.yposPieces[i] = (float) (len * sinab);
                        }                        
                        // arcAngle is kept in degrees for the renderer, so the radian step is
                        // converted before it is added.
                        renderer.arcAngle += angle * (180F / (float) Math.PI);  // add to arc angle
                        // Consumes the drag and moves the start to the current touch, so the next
                        // event carries only new motion.
                        engine.diffY = 0;
                        engine.diffX = 0;
                        engine.startX = engine.currentX;
                        engine.startY = engine.currentY;
                        nt_rotatedPieces = true;
                    } else {
                        // otherwise move the screen
                        int xdiff = 0;
                        int ydiff = 0;
                        float eyediff = 0;
                        if (((!trackFixedCamera) && (engine.currentPlayer == 0)) || 
                            (trackFixedCamera && (engine.fixCameraSide == 0))) {
                            if (Math.abs (engine.diffY) >= Math.abs(engine.diffX)) {
                                if (!tableTop) {
                                    if ((engine.diffY < 0) && (renderer.xangle > -80)) {
                                        xdiff -= 3;
                                    } else if ((engine.diffY > 0) && (renderer.xangle < 0)) {
                                        xdiff += 3;
                                    }                                    
                                }
                            } else {
                                if (engine.middleTouched) {
                                    if ((engine.diffX > 0) && (renderer.eyedisp < 0.7)) {
                                        eyediff += 0.05;                                        
                                    } else if ((engine.diffX < 0) && (renderer.eyedisp > -0.7)) {
                                        eyediff -= 0.05;
                                    }                                    
                                } else {
                                    if (engine.currentY < (renderer.screenHeight / 2.0F)) {
                                        engine.diffX = - engine.diffX;
                                    }
                                    if ((engine.diffX > 0) && (renderer.yangle < 35)) {
                                        ydiff += 2;
                                    } else if ((engine.diffX < 0) && (renderer.yangle > -35)) {                                     
                                        ydiff -= 2;                                     
                                    }
                                }
                            }
                        } else if (((!trackFixedCamera) && (engine.currentPlayer == 1)) ||
                            (trackFixedCamera && (engine.fixCameraSide == 1) && (engine.playerCount == 2))) {
                            if (Math.abs (engine.diffY) >= Math.abs(engine.diffX)) {
                                if (!tableTop) {
                                    if ((engine.diffY < 0) && (renderer.xangle < 80)) {
                                        xdiff += 3;
                                    } else if ((engine.diffY > 0) && (renderer.xangle > 0)) {
                                        xdiff -= 3;
                                    }                               
                                }
                            } else {
                                if (engine.middleTouched) {
                                    if ((engine.diffX < 0) && (renderer.eyedisp < 0.7)) {
                                        eyediff += 0.05;
                                    } else if ((engine.diffX > 0) && (renderer.eyedisp > -0.7)) {
                                        eyediff -= 0.05;
                                    }                                    
                                } else {
                                    if (engine.currentY < (renderer.screenHeight / 2.0F)) {
                                        engine.diffX = - engine.diffX;
                                    }
                                    if ((engine.diffX > 0) && (renderer.yangle < 35)) {
                                        ydiff += 2;
                                    } else if ((engine.diffX < 0) && (renderer.yangle > -35)) {
                                        ydiff -= 2;
                                    }
                                }
                            }
                        }
                        // updateEye takes the y-angle change first and the x-angle change second,
                        // then scale and eye shift; with no view matched, all four are zero.
                        renderer.updateEye (ydiff, xdiff, 0, eyediff);
                        engine.diffY = 0;
                        engine.diffX = 0;
                        engine.startX = engine.currentX;
                        engine.startY = engine.currentY;
                    }
                }
                
                // zoom out or in
                if (engine.scaling) {
                    // A pinch gives only direction: each event moves the scale by 0.05 within
                    // about 0.8 to 1.6, and scaleFactor is reset to 1 so it takes a new event to
                    // move again.
                    float scalediff = 0;
                    if (engine.scaleFactor > 1) {
                        if (renderer.scale < 1.6F) {
                            scalediff = 0.05F;
                        }
                    } else if (engine.scaleFactor < 1){
                        if (renderer.scale > 0.8) {
                            scalediff = -0.05F;
                        }
                    }
                    engine.scaleFactor = 1.0F;
                    renderer.updateEye (0, 0, scalediff, 0);
                } 
                
                // move the disk forward / backward
                float diskCurrentX = engine.diskCurrentX;
                float diskCurrentY = engine.diskCurrentY;
                float diskStartX = engine.diskStartX;
                float diskStartY = engine.diskStartY;
                
                // Auto players plan only between shots.
                if (!engine.shootingProgress) {
                    if (engine.autoPlayers[engine.currentPlayer] != null) {
                        engine.autoPlayers[engine.currentPlayer].strategize();
                    }
                }
                if (renderer.shootingMode) {
                    if (engine.diskMoving) {
                        if (!renderer.aboutToCancel){
                            boolean diskXChanged = false;
                            boolean diskYChanged = false;
                            float shootingX = renderer.shootingX;
                            float shootingY = renderer.shootingY;
                            // With the screen still, each aim axis follows 0.75 × the drag once
                            // the drag passes 0.01 and while that axis is inside ±0.375. Example:
                            // a drag of 0.2 to the right sets shootingX to 0.15.
                            if (!engine.automatic) {
                                // avoid shooting simulation while the screen is in motion
                                if ((!engine.moving) && (!engine.scaling)) {
                                    if ((diskCurrentX - diskStartX > 0.01) && (shootingX < 0.375F)) {
                                        shootingX = (diskCurrentX - diskStartX) * 0.75F;
                                        diskXChanged = true;
                                    } else if ((diskCurrentX - diskStartX < -0.01/diskMoveMultiplier) && (shootingX > -0.375F)) {
                                        shootingX = (diskCurrentX - diskStartX) * 0.75F;
                                        diskXChanged = true;
                                    }
                                    if ((diskCurrentY - diskStartY > 0.01) && (shootingY < 0.375F)) {
                                        shootingY = (diskCurrentY - diskStartY) * 0.75F;
                                        diskYChanged = true;
                                    } else if ((diskCurrentY - diskStartY < -0.01) && (shootingY > -0.375F)) {
                                        shootingY = (diskCurrentY - diskStartY) * 0.75F;
                                        diskYChanged = true;
                                    }
                                } else {
                                    // During a pan or pinch the aim comes straight from the drag
                                    // and is pulled onto a circle of radius 0.375. Example: a drag
                                    // of (0.6, 0.8) gives (0.45, 0.6), length 0.75, scaled to
                                    // (0.225, 0.3).
                                    shootingX = (diskCurrentX - diskStartX) * 0.75F;
                                    shootingY = (diskCurrentY - diskStartY) * 0.75F;
                                    float dist = shootingX * shootingX + shootingY * shootingY;
                                    if (!(dist < 0.375F * 0.375F)) {
                                        dist = (float) Math.sqrt(dist);
                                        shootingX = 0.375F * shootingX / dist;
                                        shootingY = 0.375F * shootingY / dist;
                                    }
                                    renderer.shootingX = shootingX;                            
                                    diskXChanged = true;
                                    diskYChanged = true;
                                }
                            }

                            // On any change, or in automatic play, the aim is clamped to 0.375,
                            // published, turned into arrows, and the shot is armed. Below 0.045 it
                            // is in the dead zone and shows the cancel cross only if the aim had
                            // left the dead zone earlier; above it, the longest aim is remembered
                            // for that cross.
                            if (diskXChanged || diskYChanged || engine.automatic) {
                                if (diskMoveMultiplier < 8) {                            
                                    diskMoveMultiplier = diskMoveMultiplier+2;                            
                                }
                                float dist = (float) Math.sqrt(shootingX * shootingX + shootingY * shootingY);                        
                                if (dist > 0.375F) {
                                    shootingX = shootingX * 0.375F / dist;
                                    shootingY = shootingY * 0.375F / dist;
                                }                        
                                renderer.shootingX = shootingX;
                                renderer.shootingY = shootingY;
                                readyArrows();
                                renderer.readyToShoot = true;
                                if (dist < 0.045F) {
                                    if (diskEscapedThreashold) {
                                        renderer.aboutToCancel = readyCross();
                                    } else {
                                        renderer.aboutToCancel = false;
                                    }
                                } else {
                                    renderer.aboutToCancel = false;
                                    diskEscapedThreashold = true;
                                    if ((dist * dist) >
                                        (lastHighShootingX * lastHighShootingX + lastHighShootingY * lastHighShootingY)) {
                                        lastHighShootingX = shootingX;              
                                        lastHighShootingY = shootingY;
                                    }
                                }
                                nt_shootingMoved = true;
                            }
                        }
                    } else if (renderer.readyToShoot) {  // shoot
                        readyArrows();
                        float dist = (float) Math.sqrt(renderer.shootingX * renderer.shootingX + renderer.shootingY * renderer.shootingY);
                        // Only an aim longer than the dead zone fires, and the dead zone is taken
                        // off before the speed is worked out. Example: aim (0, 0.2) shrinks to (0,
                        // 0.155), giving a striker speed of (0, -0.051) per tick, opposite to the
                        // pull.
                        if (dist >= 0.045F) {
                            // send the shot to the network peer
                            sendShotToNetwork();
                            renderer.shootingX = renderer.shootingX - (renderer.shootingX * 0.045F / dist);
                            renderer.shootingY = renderer.shootingY - (renderer.shootingY * 0.045F / dist);
                            speedx[0] = -renderer.shootingX * SHOOT_DIST_SPEED_FACTOR;
                            speedy[0] = -renderer.shootingY * SHOOT_DIST_SPEED_FACTOR;
                            float speed = (float) Math.sqrt(speedx[0] * speedx[0] + speedy[0] * speedy[0]);
                            if (speed != 0) {
                                engine.soundThread.playD(speed);
                                // Animates the pulled-back aim snapping to the striker at shot
                                // speed, one step per tick; the last partial step sleeps only its
                                // fraction of a tick. Example: pos 0.155 and speed 0.0512 take
                                // three full ticks, then 20 × 0.0014 / 0.0512 ≈ 0.5 ms, which the
                                // long cast turns into 0.
                                while (!done) {
                                    float pos = (float) Math.sqrt(renderer.shootingX * renderer.shootingX + renderer.shootingY * renderer.shootingY);
                                    if (pos - speed < 0) {  // for the last step
                                        float sleep_time = (SLEEP_TIME * pos) / speed;
                                        sleepMe((long) sleep_time);
                                        break;
                                    }
                                    sleepMe (SLEEP_TIME);
                                    renderer.shootingX += speedx[0];
                                    renderer.shootingY += speedy[0];
                                }

                                // Marks the shot as under way and saves this player's shooting
                                // spot, which adjustPlayerChange uses to set the striker back at
                                // their next turn.
                                engine.shootingProgress = true;
                                lastPlayedDiskPosx[engine.currentPlayer] = renderer.xposPieces[0];
                                lastPlayedDiskPosy[engine.currentPlayer] = renderer.yposPieces[0];
                                engine.piecesMoving = true;
                            }
                        } else {
                            // Letting go inside the dead zone leaves shooting mode without a shot.
                            renderer.shootingMode = false;  // cancel the shooting mode
                        }
                        // Aim state is cleared whether the shot fired or not, ready for the next
                        // aim.
                        renderer.readyToShoot = false;
                        renderer.arrowReady = false;
                        renderer.shootingX = 0;
                        renderer.shootingY = 0;
                        lastHighShootingX = 0;
                        lastHighShootingY = 0;
                        diskMoveMultiplier = 1;
                        renderer.aboutToCancel = false;
                        diskEscapedThreashold = false;
                        engine.strokeHitSomewhere = false;
                    } else if (renderer.aboutToCancel) { // cancel shooting
                        // Letting go with the cancel cross shown: aim state is cleared but
                        // shooting mode stays on.
                        renderer.readyToShoot = false;
                        renderer.arrowReady = false;
                        renderer.shootingX = 0;
                        renderer.shootingY = 0;
                        lastHighShootingX = 0;
                        lastHighShootingY = 0;
                        diskMoveMultiplier = 1;
                        renderer.aboutToCancel = false;
                        diskEscapedThreashold = false;
                        engine.piecesMoving = false;
                    }
                } else {
                    // Sliding the striker works only with two players. Each drag step past 0.01 /
                    // multiplier moves x by 0.001 × multiplier; once the multiplier is 8 or more,
                    // x follows 1.8 × the drag instead, clamped to ±0.543. Example: multiplier 5
                    // and a drag of 0.003 passes the 0.002 threshold and moves x by 0.005.
                    if (engine.diskMoving && !engine.automatic) { // move the actual disk
                        long currentTime = System.currentTimeMillis();
                        boolean diskXChanged = false;
                        float xpos = renderer.xposPieces[0];
                        float ypos = renderer.yposPieces[0];
                        if (engine.playerCount == 2) { // implement this later for multiplayers
                            if ((diskCurrentX - diskStartX > 0.01 / diskMoveMultiplier) && (xpos < 0.543F)) {                        
                                if (diskMoveMultiplier >= 8) {
                                    xpos = xpos + 1.8F * (diskCurrentX - diskStartX);
                                } else {
                                    xpos = (float) (xpos + 0.001 * diskMoveMultiplier);
                                }
                                if (xpos > 0.543F) {
                                    xpos = 0.543F;
                                }
                                diskXChanged = true;
                            } else if ((diskCurrentX - diskStartX < -0.01 / diskMoveMultiplier) && (xpos > -0.543F)) {
                                if (diskMoveMultiplier >= 8) {
                                    xpos = xpos + 1.8F * (diskCurrentX - diskStartX);
                                } else {
                                    xpos = (float) (xpos - 0.001 * diskMoveMultiplier);
                                }
                                if (xpos < -0.543F) {
                                    xpos = -0.543F;
                                }
                                diskXChanged = true;
                            }
                        }
                        // Moving diskStartX to the current touch makes each bit of drag count
                        // once.
                        if (diskXChanged) {
                            engine.diskStartX = diskCurrentX;
                            if (diskMoveMultiplier < 8) {
                                diskMoveMultiplier = diskMoveMultiplier+2;
                            }
                            lastDiskChanged = currentTime;
                        }

                        // Nudges along y stay in the player's baseline band, -0.64 to -0.599 for
                        // player 0 and 0.599 to 0.64 for player 1, 0.001 per step; a y move halves
                        // the multiplier, so sideways speed-up fades.
                        boolean diskYChanged = false;
                        if (engine.playerCount == 2) {
                            if (engine.currentPlayer == 0) {
                                if ((diskCurrentY - diskStartY > 0.01) && (ypos < -0.59900004F)) {
                                    ypos = (float) (ypos + 0.001);
                                    diskYChanged = true;
                                } else if ((diskCurrentY - diskStartY < -0.01) && (ypos > -0.64000005F)) {
                                    ypos = (float) (ypos - 0.001);
                                    diskYChanged = true;
                                }
                            } else {
                                if ((diskCurrentY - diskStartY < -0.01) && (ypos > 0.59900004F)) {
                                    ypos = (float) (ypos - 0.001);
                                    diskYChanged = true;
                                } else if ((diskCurrentY - diskStartY > 0.01) && (ypos < 0.64000005F)) {
                                    ypos = (float) (ypos + 0.001);
                                    diskYChanged = true;
                                }
                            }
                        }
                        if (diskYChanged) {
                            engine.diskStartY = diskCurrentY;
                            if (diskMoveMultiplier > 1) {
                                diskMoveMultiplier = diskMoveMultiplier / 2;
                            }
                            lastDiskChanged = currentTime;
                        }
                        // The striker is shown raised while its centre is closer than 0.108 to any
                        // on-board piece, and the landed spot is then left unchanged, so it still
                        // holds the last free spot.
                        if (diskXChanged || diskYChanged) {
                            float radius = 0.10800001F;
                            radius = radius * radius;
                            boolean conflict = false;
                            for (int i = 1; i < 20; i++) {
                                if ((renderer.presents[i] == 4) &&
                                    (distsq(xpos, ypos, renderer.xposPieces[i], renderer.yposPieces[i]) < radius)) {
                                    conflict = true;
                                    break;
                                }
                            }
                            if (conflict) {
                                renderer.zRaised[0] = true;
                            } else {
                                renderer.zRaised[0] = false;
                                engine.lastLandedDiskX = xpos;
                                engine.lastLandedDiskY = ypos;
                            }
                            renderer.xposPieces[0] = xpos;
                            renderer.yposPieces[0] = ypos;
                            nt_diskMoved = true;
                        }
                        // After 500 ms with no striker change the multiplier falls back to 1.
                        if ((currentTime - lastDiskChanged) > 500) {
                            diskMoveMultiplier = 1;
                        }
                        diskJustMoved = true;
                    } else {
                        diskMoveMultiplier = 1;
                    }

                    // On release after a slide, findPlaceToDisk moves the striker to the nearest
                    // free spot along its line and that spot becomes the landed one.
                    if (!engine.diskMoving && diskJustMoved) {
                        diskJustMoved = false;
                        renderer.zRaised[0] = false;
                        currentDiskxpos = renderer.xposPieces[0];
                        currentDiskypos = renderer.yposPieces[0];
                        findPlaceToDisk();
                        engine.lastLandedDiskX = currentDiskxpos;
                        engine.lastLandedDiskY = currentDiskypos;
                        renderer.xposPieces[0] = engine.lastLandedDiskX;
                        renderer.yposPieces[0] = engine.lastLandedDiskY;
                        nt_diskMoved = true;
                    }
                }            
            }

            // handle placing disk (only dimisional, place, not change turn)
            if (!engine.automatic && engine.placingDisk && !renderer.shootingMode) {
                // A tap on the current player's baseline region (|x| under 0.606 and |y| between
                // 0.4415 and 0.7975 on their side) moves the striker's x to the tap; y stays where
                // it was.
                boolean placeIt = false;
                float diskyBorder = 0.606F;
                float upBorder = 0.44150004F;
                float downBorder = 0.7975001F;
                if (engine.playerCount != 4) {
                    if ((engine.currentPlayer == 1) && 
                        (engine.placingDiskx > -diskyBorder) && (engine.placingDiskx < diskyBorder) &&
                        (engine.placingDisky > upBorder) && (engine.placingDisky < downBorder)) {
                        placeIt = true;
                    } else if ((engine.currentPlayer == 0) && 
                        (engine.placingDiskx > -diskyBorder) && (engine.placingDiskx < diskyBorder) &&
                        (engine.placingDisky < -upBorder) && (engine.placingDisky > -downBorder)) {
                        placeIt = true;
                    }
                }
                
                if (placeIt) {
                    currentDiskxpos = engine.placingDiskx;
                    currentDiskypos = renderer.yposPieces[0];                    
                    placeDisk();                    
                    nt_diskMoved = true;
                }
            }
            // The placement request is cleared every tick, used or not.
            engine.placingDisk = false;

            //handle current movement
            boolean stillFalling = false;
            // presents counts down from 4 (on the board) to 0 (gone); values 1 to 3 are the
            // falling animation, one step per tick, and count as motion so the turn cannot end
            // mid-fall.
            for (int i = 0; i < 20; i++) {
                if (renderer.presents[i] != 0) {
                    if (renderer.presents[i] < 4) {
                        stillFalling = true;
                        renderer.presents[i]--;
                    } else {   // on board handling                    
                        // Pocket test: the nearest corner hole is at ±0.837 on each axis, and a
                        // piece whose centre is within 0.0315 of it falls. Example: a piece at
                        // (0.82, 0.83) is about 0.0184 away, so it snaps to the hole, stops, and
                        // starts falling.
                        float maxDistSq = 0.0315F * 0.0315F;
                        float hx;
                        float hy;
                        float px = renderer.xposPieces[i];
                        float py = renderer.yposPieces[i];
                        if (px >= 0) {
                            hx = 0.9F - 0.063F;
                        } else {
                            hx = -0.9F + 0.063F;
                        }
                        if (py >= 0) {
                            hy = 0.9F - 0.063F;
                        } else {
                            hy = -0.9F + 0.063F;
                        }
    
                        if ((hx != 0) && (hy != 0)) {
                            float dist = distsq(hx, hy, px, py);
                            if (dist < maxDistSq) {
                                float speed = (float) Math.sqrt(engine.speedx[i] * engine.speedx[i] + engine.speedy[i] * engine.speedy[i]);
                                if (i == 0) {                                
                                    engine.soundThread.playDhole(speed);
                                } else {
                                    engine.soundThread.playPhole(speed);
                                }
                                renderer.presents[i]--;
                                renderer.xposPieces[i] = hx;
                                renderer.yposPieces[i] = hy;
                                engine.speedx[i] = 0.0F;
                                engine.speedy[i] = 0.0F;
                                // increase scores and other counters
                                if (engine.playerCount != 4) {
                                    // A red going in while redPotState is 0 sets it to 1 and keeps
                                    // the turn; a white keeps the turn for player 0 and a black
                                    // for player 1, and both turn and total counts go up either
                                    // way.
                                    if ((i == 1) && (engine.redPotState == 0)) {
                                        engine.changeTurn = false;
                                        engine.redPotState = 1;
                                    } else if ((i >= 2) && (i <= 10)) {
                                        if (engine.currentPlayer == 0) {
                                            engine.changeTurn = false;
                                        }
                                        engine.currentTurnWhites++;
                                        engine.pocketedWhites++;
                                        engine.updateScorePanel();
                                    } else if ((i >= 11) && (i < 20)) {
                                        if (engine.currentPlayer == 1) {
                                            engine.changeTurn = false;
                                        }
                                        engine.currentTurnBlacks++;
                                        engine.pocketedBlacks++;
                                        engine.updateScorePanel();
                                    }
                                }                            
                                stillFalling = true;
                            }
                        }
                    }
                }
            }

            // Pieces off the board or at rest keep their positions; each moving on-board piece
            // advances by its speed. Any moving piece above index 1 marks the stroke as having hit
            // something, which the break rule reads.
            boolean mayCollide = false;
            for (int i = 0; i < 20; i++) {
                if (renderer.presents[i] != 4) {
                    newposx[i] = renderer.xposPieces[i];
                    newposy[i] = renderer.yposPieces[i];
                    newspeedx[i] = speedx[i];
                    newspeedy[i] = speedy[i];
                } else {
                    if ((speedx[i] == 0) && (speedy[i] == 0)) {
                        newposx[i] = renderer.xposPieces[i];
                        newposy[i] = renderer.yposPieces[i];
                        newspeedx[i] = speedx[i];
                        newspeedy[i] = speedy[i];
                    } else {
                        newposx[i] = renderer.xposPieces[i] + speedx[i];
                        newposy[i] = renderer.yposPieces[i] + speedy[i];
                        newspeedx[i] = speedx[i];
                        newspeedy[i] = speedy[i];
                        if (i > 1) {
                            engine.strokeHitSomewhere = true;
                        }
                        mayCollide = true;
                    }
                }
            }

            // collision handling
            if (mayCollide) { // check only if on board
                // Contacts are only checked when something on the board moved; afterwards only
                // pieces still moving get cushion bounce and friction.
                collisionHandling();

                // finishing up
                for (int i = 0; i < 20; i++) {
                    if ((newspeedx[i] != 0) || (newspeedy[i] != 0)) {
                        finishspeedup (i);
                    }
                }
            }                

            // turn change handling
            boolean movingAnything = false;
            // The shot is still going while any piece moves faster than 0.001 or is mid-fall.
            if (stillFalling || mayCollide) {
                for (int i = 0; i < 20; i++) {
                    float newspeedi = (float) Math.sqrt(newspeedx[i] * newspeedx[i] + newspeedy[i] * newspeedy[i]);
                    if (newspeedi > 0.001 || (renderer.presents[i] != 0 && 
                        renderer.presents[i] != 4)) {
                        movingAnything = true;
                    }
                }
            }                
            if (!movingAnything) {              
                // start the turn change sequence
                if (engine.shootingProgress && !changingPlayer) {
                    // Motion has stopped after a shot: all speeds are zeroed and the 23-tick
                    // countdown to the turn change starts.
                    changingPlayer = true;
                    changingPlayerIndex = 0;
                    for (int i = 0; i < 20; i++) {
                        speedx[i] = newspeedx[i] = 0;
                        speedy[i] = newspeedy[i] = 0;
                    }
                }                
                
                // reset to go-line after all movements have ceased
                if (!engine.shootingProgress && !changingPlayer && !engine.automatic
                        && engine.playerCount != 4) { // implement this later for multiplayers
                    // Between shots the striker is clamped back onto the current player's baseline
                    // band and into x of ±0.543.
                    if (engine.currentPlayer == 0) {
                        if (renderer.yposPieces[0] < -0.64000005F) {
                            renderer.yposPieces[0] = -0.64000005F;
                        } else if (renderer.yposPieces[0] > -0.59900004F) {
                            renderer.yposPieces[0] = -0.59900004F;
                        }
                    } else {
                        if (renderer.yposPieces[0] > 0.64000005F) {
                            renderer.yposPieces[0] = 0.64000005F;
                        } else if (renderer.yposPieces[0] < 0.59900004F) {
                            renderer.yposPieces[0] = 0.59900004F;
                        }
                    }
                    if (renderer.xposPieces[0] > 0.543F) {
                        renderer.xposPieces[0] = 0.543F;
                    } else if (renderer.xposPieces[0] < -0.543F) {
                        renderer.xposPieces[0] = -0.543F;
                    }
                }
            }
            
            // if the turn changing process is going on
            if (changingPlayer && (++changingPlayerIndex > changingPlayerLimit)) {
                // The countdown has run out: shooting ends and the camera of the view just played
                // is saved for that view's next turn.
                changingPlayer = false;
                engine.shootingProgress = false;
                renderer.showArcs = false;

                int playerIndex = engine.currentPlayer;
                int currentView = playerIndex;
                if (trackFixedCamera) {
                    currentView = engine.fixCameraSide;
                }
                lastPlayedCameraAnglex[currentView] = renderer.xangle;
                lastPlayedCameraAngley[currentView] = renderer.yangle;
                lastPlayedCameraScale[currentView] = renderer.scale;
                lastPlayedCameraDisp[currentView] = renderer.eyedisp;

                // A striker not fully on the board was pocketed: a penalty is owed, and a red
                // pocketed during this turn (state 1) goes back on the board at once.
                boolean penalties = (renderer.presents[0] < 4);
                if (penalties) {
                    engine.showToast ("Penalizing for pocketing the striker.");
                    checkPenalties(playerIndex);
                    if (engine.redPotState == 1) {
                        replacePiece (1);
                        engine.redPotState = 0;
                    }
                }
                // A red pocketed now (1) or on the previous turn (2) is covered when the same
                // player also pocketed one of their own pieces this turn; player 0 sets state 3
                // and player 1 sets state 13, both of which finishGame counts as covered (3 or
                // more).
                if (((engine.redPotState == 1) || 
                     (engine.redPotState == 2)) &&
                     (engine.playerCount != 4)) {
                    if ((playerIndex == 0) && 
                        (engine.currentTurnWhites > 0)) {
                        engine.redPotState = 3;
                        engine.showToast ("Queen is covered.");
                    } else if ((playerIndex == 1) && 
                        (engine.currentTurnBlacks > 0)) {
                        engine.redPotState = 13;
                        engine.showToast ("Queen is covered.");
                    }                        
                }

                if ((playerIndex == 0) && (engine.currentTurnBlacks > 0) &&
                    (engine.currentTurnWhites == 0)) {
                    engine.showToast ("Pockected opposite piece" + (engine.currentTurnBlacks > 1 ? "s" : "") + ".");
                }
                if ((playerIndex == 1) && (engine.currentTurnBlacks == 0) &&
                    (engine.currentTurnWhites > 0)) {
                    engine.showToast ("Pockected opposite piece" + (engine.currentTurnWhites > 1 ? "s" : "") + ".");
                }

                // With a UI fragment the game-end check runs first; otherwise an uncovered red
                // from the previous turn (2) goes back on the board, and a red just pocketed (1)
                // moves to 2, giving the player one more shot to cover it.
                if (engine.gameFragment != null) {
                    engine.updateScorePanel();
                    finishGame();
                    if (engine.gameFinished != 0) {
                        engine.recordGameFinished();
                        engine.showGameFinished(false);
                        done = true;
                        continue;
                    }
                    if (engine.redPotState == 2){
                        replacePiece(1);
                        engine.redPotState = 0;
                    } else if (engine.redPotState == 1) {
                        engine.redPotState = 2;
                        String piece = "white";
                        if (playerIndex == 1) {
                            piece = "black";
                        }
                        engine.showToast ("Pocket a " + piece + " piece to cover the Queen in this shot.");
                    }
                    // Dues from this and earlier turns are paid by returning pieces; see
                    // performPenalties.
                    performPenalties();
                    engine.updateScorePanel();
                    // Before the first stroke, a shot that touched no piece uses up one break
                    // attempt and keeps the turn while attempts remain; once none are left, or any
                    // stroke hits, the game counts as played.
                    if (engine.notPlayed && !engine.strokeHitSomewhere) {
                        engine.breakAtempts--;
                        if (engine.breakAtempts > 0) {
                            engine.changeTurn = false;
                            engine.showToast ("Retry the break. " + engine.breakAtempts + " attempt" + (engine.breakAtempts > 1 ? "s" : "") + " left.");
                        } else {
                            engine.notPlayed = false;
                        }
                    }
                    if (engine.strokeHitSomewhere) {
                        engine.notPlayed = false;
                    }
                    // The turn passes unless something this shot kept it, cycling 0, 1, 0 with two
                    // players.
                    if (engine.changeTurn) {
                        engine.currentPlayer = (playerIndex + 1) % engine.playerCount;
                    }
                }
                // The striker goes back on the board, and adjustPlayerChange pans to the next
                // player's saved camera and slides the striker to their last spot.
                renderer.presents[0] = 4;
                engine.doubleTapState = 0;
                renderer.shootingMode = false;
                adjustPlayerChange(true, false);
                // changeTurn is reset only after adjustPlayerChange, which pans the camera only
                // while it is true, so a kept turn leaves the camera still.
                engine.changeTurn = true;
                engine.currentTurnBlacks = engine.currentTurnWhites = 0;
                if (engine.gameFragment != null) {
                    engine.updateAutoPlayerChange();
                }
                for (int i = 0; i < engine.playerCount; i++) {
                    if (engine.autoPlayers[i] != null) {
                        engine.autoPlayers[i].reset();
                    }
                }
                engine.piecesMoving = false;
            }

            // shooting mode change by double tap
            if (engine.doubleTapState == 3) {
                // A double tap toggles shooting mode and clears the aim and the multiplier.
                renderer.shootingMode = !renderer.shootingMode;
                engine.doubleTapState = 0;
                diskMoveMultiplier = 1;
                renderer.shootingX = 0;
                renderer.shootingY = 0;
            }
            
            // push the state to the network peer
            if ((this.engine.gameConfig != null) && this.engine.gameConfig.isPlayingNetwok) {
                // Called every tick; sendToNetwork decides itself when to send state or a ping.
                sendToNetwork();
            }
            
            //sleep for a while
            sleepMe (SLEEP_TIME);
        }
    }
    
    /**
     * Sleeps only while not done; an interrupt just ends the sleep early and is otherwise ignored,
     * leaving the loop to check done.
     */
    void sleepMe (long time) {
        if (!done) {
            try {
                sleep (time);
            } catch (InterruptedException e) {          
            } 
        }
    }
    
    /**
     * Searches outward along the striker's line in steps of 0.01, trying +offset then -offset, for
     * a spot at least 0.108 from every on-board piece (index 1 and up) and outside the cut zones
     * near each end; the first free spot is written back. y never changes. Only two-player games
     * search; if nothing is free, the clamped x is kept.
     */
    void findPlaceToDisk() {
        float xs[] = renderer.xposPieces;
        float ys[] = renderer.yposPieces;
        if (currentDiskxpos > 0.543F) {
            currentDiskxpos = 0.543F;
        }
        if (currentDiskxpos < -0.543F) {
            currentDiskxpos = -0.543F;
        }

        float newxpos;
        float newypos;

        float radius = 0.10800001F;
        radius = radius * radius;
        float cutRadius = 0.09900001F;

        boolean failed = true;
        int j = 0;
        while (failed && engine.playerCount == 2) {
            
            /* keeps on checking for overlapping neghbour places - expand till you find a way */
            float offset = j * 0.01F;

            if (engine.playerCount == 2) {
                /* out of area condition */
                if ((currentDiskxpos + offset > 0.543F) && (currentDiskxpos - offset < -0.543F)) {
                    // Stops once both +offset and -offset lie past the ends of the line; starting
                    // from x 0, that happens at offset 0.55, the 56th pass.
                    break;
                }

                /*** start by giving one increasing offset from the x-pos line ***/
                /* first on the increasing side */
                newxpos = currentDiskxpos + offset;
                // At offset 0 the same spot is checked on both sides, so the start spot is tried
                // first.
                newypos = currentDiskypos;

                boolean cut;
                // Cut zones are x in (-0.523, -0.444) and (0.444, 0.523), where -0.444 = -0.543 +
                // 0.099; spots there are skipped, while the stretch from 0.523 to 0.543 is
                // allowed.
                if (((newxpos > -0.523F) && (newxpos < -0.543F + cutRadius)) ||
                    ((newxpos < 0.523F) && (newxpos > 0.543F - cutRadius))) {
                    cut = true;
                } else {
                    cut = false;
                }

                if ((newxpos < 0.543F) && !cut) { // not on the cut area
                    boolean conflict = false;
                    for (int i = 1; i < 20; i++) {
                        if ((renderer.presents[i] == 4) &&
                            (distsq (newxpos, newypos, xs[i], ys[i]) < radius)) {
                            conflict = true;
                            break;
                        }
                    }
                    if (!conflict) {
                        currentDiskxpos = newxpos;
                        currentDiskypos = newypos;
                        break;
                    }
                }

                /* next on the decreasing side */
                newxpos = currentDiskxpos - offset;
                // The mirrored check on the decreasing side, with the same distance and cut-zone
                // rules.
                newypos = currentDiskypos;

                boolean cut1;
                if (((newxpos > -0.523F) && (newxpos < -0.543F + cutRadius)) ||
                    ((newxpos < 0.523F) && (newxpos > 0.543F - cutRadius))) {
                    cut1 = true;
                } else {
                    cut1 = false;
                }

                if ((newxpos > -0.543F) && !cut1) { // not on the cut area
                    boolean conflict = false;
                    for (int i = 1; i < 20; i++) {
                        if ((renderer.presents[i] == 4) &&
                            (distsq (newxpos, newypos, xs[i], ys[i]) < radius)) {
                            conflict = true;
                            break;
                        }                                
                    }
                    if (!conflict) {
                        currentDiskxpos = newxpos;
                        currentDiskypos = newypos;
                        break;
                    }
                }
            }
            j++;
        }    
    }
    
    /**
     * Moves the camera and striker to the current view's saved state. With transition, the
     * striker's target comes from the player's last shooting spot through findPlaceToDisk; in
     * two-player games a 20-tick animation pans the camera (only if the turn changes and the view
     * differs from the last one applied) and slides the raised striker unless firstTime. The saved
     * camera is then set exactly.
     */
    void adjustPlayerChange (boolean transition, boolean firstTime) {
        int currentView = engine.currentPlayer;
        if (trackFixedCamera) {
            currentView = engine.fixCameraSide;
        }
        int steps = 20;
        // View 0 keeps a negative x angle and view 1 a positive one; saved angles with the wrong
        // sign are flipped before use.
        if (lastPlayedCameraAnglex[0] > 0) {  // correct inconsistency
            lastPlayedCameraAnglex[0] = -lastPlayedCameraAnglex[0];
        }
        if (lastPlayedCameraAnglex[1] < 0) {  // correct inconsistency
            lastPlayedCameraAnglex[1] = -lastPlayedCameraAnglex[1];
        }
        
        // bring the disk to the place where it stopped last
        if (transition) {
            // Starts from where this player last shot, not from where the striker is now.
            currentDiskxpos = lastPlayedDiskPosx[engine.currentPlayer];
            currentDiskypos = lastPlayedDiskPosy[engine.currentPlayer];
            findPlaceToDisk();
            if (engine.playerCount == 2) {
                // Each step is one twentieth of the way to a target built from the saved camera:
                // yangle turns by 180° plus the saved y angle, and the x angle and eye shift head
                // for the negated saved values. Example: current yangle 0 and saved 10 give 9.5°
                // per step. The saved values are assigned exactly afterwards.
                float yangleDiff = (180F - renderer.yangle + lastPlayedCameraAngley[currentView]) / steps;
                float xangleDiff = (-lastPlayedCameraAnglex[currentView] - renderer.xangle) / steps;
                float scaleDiff = (lastPlayedCameraScale[currentView] - renderer.scale) / steps;
                float eyeDiff = (-lastPlayedCameraDisp[currentView] - renderer.eyedisp) / steps;
                float xposdiff = (currentDiskxpos - renderer.xposPieces[0]) / steps;
                float yposdiff = (currentDiskypos - renderer.yposPieces[0]) / steps;
                if (!firstTime) {
                    renderer.zRaised[0] = true;
                }
                for (int i = 0; i < steps; i++) {
                    if (done) {
                        break;
                    }
                    // The camera pans only when the turn changes and the view differs from the one
                    // last applied; the striker slide does not depend on that.
                    if (engine.changeTurn && (lastCameraChangedDir != currentView)) {
                        renderer.updateEye(yangleDiff, xangleDiff, scaleDiff, eyeDiff);
                    }
                    if (!firstTime) {
                        renderer.xposPieces[0] += xposdiff;
                        renderer.yposPieces[0] += yposdiff;
                    }
                    sleepMe (SLEEP_TIME);
                }
            }

            // Snaps to the exact target, since the float steps may fall short or the loop may be
            // cut short by done.
            if (!firstTime) {
                renderer.xposPieces[0] = currentDiskxpos;
                renderer.yposPieces[0] = currentDiskypos;
                renderer.zRaised[0] = false;
            }
            engine.lastLandedDiskX = currentDiskxpos;
            engine.lastLandedDiskY = currentDiskypos;
        }

        // just correct the angle if it is inconsistent already
        if ((currentView == 0) && (renderer.xangle > 0)) {
            // An x angle with the wrong sign for the view is flipped at once, without animation.
            renderer.xangle = -renderer.xangle;
            renderer.updateEye(0, 0, 0, 0);
        } else if ((currentView == 1) && (renderer.xangle < 0)) {
            renderer.xangle = -renderer.xangle;
            renderer.updateEye(0, 0, 0, 0);
        }
        // A different view gets its full saved camera, including rotation order and up vector, and
        // is recorded as the last one applied.
        if (lastCameraChangedDir != currentView) {
            renderer.xangle = lastPlayedCameraAnglex[currentView];
            renderer.yangle = lastPlayedCameraAngley[currentView];
            renderer.scale = lastPlayedCameraScale[currentView];
            renderer.eyedisp = lastPlayedCameraDisp[currentView];
            renderer.rotateXFirst = lastPlayedCameraRatateXFirst[currentView];
            renderer.upZ = lastPlayedCameraUpZ[currentView];
            renderer.upY = lastPlayedCameraUpY[currentView];
            renderer.updateEye(0, 0, 0, 0);
            lastCameraChangedDir = currentView;
        }
    }

    /**
     * Flattens the camera's x angle to 0, optionally over 20 ticks; the final assignment makes the
     * end exact even if done cut the animation short.
     */
    void setTableTop(boolean transition) {
        if (transition) {
            int steps = 20;
            // Step is computed from the current angle; e.g. from -30 it is +1.5° per tick.
            float xangleDiff = (0 - renderer.xangle) / steps;
            for (int i = 0; i < steps; i++) {
                if (done) {
                    break;
                }
                renderer.updateEye(0, xangleDiff, 0, 0);
                sleepMe (SLEEP_TIME);
            }
        }
        renderer.xangle = 0F;
        renderer.updateEye(0, 0, 0, 0);
    }

    /**
     * Tilts back from flat to resetAngle, optionally over 20 ticks, then sets the angle exactly.
     */
    void unsetTableTop(boolean transition, float resetAngle) {
        if (transition) {
            int steps = 20;
            // The step assumes the angle starts at 0, as setTableTop leaves it; e.g. -30 gives
            // -1.5° per tick.
            float xangleDiff = resetAngle / steps;
            for (int i = 0; i < steps; i++) {
                if (done) {
                    break;
                }
                renderer.updateEye(0, xangleDiff, 0, 0);
                sleepMe (SLEEP_TIME);
            }
        }
        renderer.xangle = resetAngle;
        renderer.updateEye(0, 0, 0, 0);
    }

    /**
     * Bounces a piece off the cushions at 0.9 minus its radius (0.063 for the striker, 0.045
     * otherwise), mirrors the overshoot back inside and reverses that speed component shifted by
     * 0.01, then plays a wall sound for on-board pieces, applies friction, and publishes speed and
     * position.
     */
    void finishspeedup (int i) {  // fiishing up
        float radius = 0.045F;
        if (i == 0) {
            radius = 0.063F;
        }
        float boundry = 0.9F - radius;
        boolean hitBoundry = false;
        float wallSpeed = 0;
        // Example: a piece at x 0.86 with speed 0.02 crosses the 0.855 boundary; it is put at 0.85
        // and its x speed becomes -0.01.
        if (newposx[i] > boundry) {
            newposx[i] = boundry - (newposx[i] - boundry);
            newspeedx[i] = -newspeedx[i] + 0.01F;
            wallSpeed = -newspeedx[i];
            hitBoundry = true;
        } else if (newposx[i] < -boundry) {
            newposx[i] = -boundry + (-boundry - newposx[i]);
            newspeedx[i] = -newspeedx[i] - 0.01F;
            wallSpeed = newspeedx[i];
            hitBoundry = true;
        }
        if (newposy[i] > boundry) {
            newposy[i] = boundry - (newposy[i] - boundry);
            newspeedy[i] = -newspeedy[i] + 0.01F;
            wallSpeed = -newspeedy[i];
            hitBoundry = true;
        } else if (newposy[i] < -boundry) {
            newposy[i] = -boundry + (-boundry - newposy[i]);
            newspeedy[i] = -newspeedy[i] - 0.01F;
            wallSpeed = newspeedy[i];
            hitBoundry = true;
        }
        // When both axes hit, the y-axis speed is the one used for the sound.
        if (hitBoundry && (renderer.presents[i] == 4)) {
            if (i == 0) {
                engine.soundThread.playDwall(wallSpeed);
            } else {
                engine.soundThread.playPwall(wallSpeed);
            }
        }
        // Friction comes after the bounce and before publishing, so the renderer and the next tick
        // see the slowed speed.
        applyFriction(i);
        speedx[i] = newspeedx[i];
        speedy[i] = newspeedy[i];
        renderer.xposPieces[i] = (float) newposx[i];
        renderer.yposPieces[i] = (float) newposy[i];
    }

    /**
     * Takes a fixed amount off the speed's magnitude while keeping its direction; a speed at or
     * below the friction, or one left under 0.001, stops the piece.
     */
    void applyFriction (int i) {  // friction handling
        float friction = PIECES_FRICTION;
        if (i == 0) {
            friction = DISK_FRICTION;
        }
        // Example: a striker speed of 0.05 becomes 0.049, a scale of 0.98 applied to both
        // components.
        float newspeedi = (float) Math.sqrt(newspeedx[i] * newspeedx[i] + newspeedy[i] * newspeedy[i]);
        float fricspeedi = newspeedi - friction;
        float fricfactor;
        if (fricspeedi <= 0) {
            fricfactor = 0;
        } else {
            fricfactor = fricspeedi / newspeedi;
        }
        newspeedx[i] = newspeedx[i] * fricfactor;
        newspeedy[i] = newspeedy[i] * fricfactor;
        if ((float) Math.sqrt(newspeedx[i] * newspeedx[i] + newspeedy[i] * newspeedy[i]) < 0.001) {
            newspeedx[i] = 0;
            newspeedy[i] = 0;
        }
    }
    
    /**
     * Resolves contacts between on-board pieces in the tentative positions. Pieces are taken in
     * order of distance from the striker, and up to 20 passes repeat while a pass finds a pair
     * that overlaps with some relative motion. Each such pair is rewound to the moment of contact,
     * its speeds are split along the line of centres with an energy loss, and both pieces are
     * advanced again for the same time. One sound at the end reflects the hardest contact and the
     * contact count.
     */
    void collisionHandling() {
        boolean foundSomething = true;
        int soundCount = 0;
        float soundSpeed = 0;

        // now collisions
        int i;

        // Off-board pieces get 10, above any on-board squared distance (at most about 6.5 across
        // the board), so they sort to the end.
        for (i = 1; i < 20; i++) {
            if (renderer.presents[i] != 4) {
                sortedDists[i] = 10F;
            } else {
                sortedDists[i] = (float) distdsq(newposx[i], newposy[i], newposx[0], newposy[0]);
            }
            sortedItems[i] = i;
        }

        // Insertion sort of slots 1–19 by distance; j stops at 1, so slot 0 stays the striker.
        for (i = 2; i < 20; i++) {
            int tmpItem = sortedItems[i];
            float tmpDist = sortedDists[i];
            int j = i - 1;
            for (; j > 0; j--) {
                if (sortedDists[j] > tmpDist) {
                    sortedDists[j + 1] = sortedDists[j];
                    sortedItems[j + 1] = sortedItems[j];
                } else {
                    break;
                }
            }
            j++;
            if (j != i) {
                sortedDists[j] = tmpDist;
                sortedItems[j] = tmpItem;
            }
        }

        // A pass with no contact found ends the loop early.
        for (int k = 0; (k < 20) && foundSomething; k++) {
            foundSomething = false;
            float hitEnergyLoss = HIT_ENERGY_LOSS;

            for (int s = 0; s < 20; s++) {
                i = sortedItems[s];
                if (renderer.presents[i] == 4) {
                    // Contact distance is the sum of radii: 0.09 between two pieces and 0.108 when
                    // the striker (0.045 × 1.4) is involved.
                    float innerRadius = 0.045F;
                    float alpha = 1F;
                    if (i == 0) {
                        innerRadius *= 1.4F;
                        alpha = WEIGHT_FACTOR;
                    }
                    // Pairs are taken from the sorted list, so the striker pairs with every other
                    // piece first.
                    for (int t = s + 1; t < 20; t++) {
                        i = sortedItems[s];
                        int j = sortedItems[t];
                        if (renderer.presents[j] == 4) {
                            double mustdist = 0.045F + innerRadius;
                            double distsq = distdsq (newposx[i], newposy[i], newposx[j], newposy[j]);
                            if (distsq <= mustdist * mustdist) {
                                // If i is a resting piece other than the striker, the two swap so
                                // that i is the mover; v1 is then i's speed seen from j.
                                if ((i != 0) && ((newspeedx[i] == 0) && (newspeedy[i] == 0))) { // make i the moving piece
                                    int tmp = i;
                                    i = j;
                                    j = tmp;
                                }

                                // corrected colision
                                double v1x = newspeedx[i] - newspeedx[j];
                                double v1y = newspeedy[i] - newspeedy[j];
                                // Pairs with equal speeds are not approaching each other and do
                                // not count as a contact.
                                if ((Math.abs(v1x) < 1e-9) && (Math.abs(v1y) < 1e-9)) {
                                    continue; // parallel moving
                                }
                                double v1 = Math.sqrt(v1x * v1x + v1y * v1y);
                                foundSomething = true;

                                double cosalpha;
                                double sinalpha;
                                // alpha is the angle between the centre line i→j and the reversed
                                // relative path; with centres on top of each other it is taken as
                                // zero.
                                double px = newposx[j] - newposx[i];
                                double py = newposy[j] - newposy[i];
                                double p = Math.sqrt(px * px + py * py);
                                if (p > 0) {
                                    finddangles(px, py, -v1x, -v1y);
                                    cosalpha = cosdtheta;
                                    sinalpha = sindtheta;
                                } else {
                                    cosalpha = 1;
                                    sinalpha = 0;
                                }

                                // r is how far back along its relative path i must go to touch j,
                                // from |p + r·v̂| = q. Example: i heading straight at j with
                                // centres 0.08 apart and q 0.09 gives cosα = -1 and r = -0.08 +
                                // 0.09 = 0.01; cosβ is the cosine between the path and the centre
                                // line at touch, 1 head-on.
                                double q = mustdist;
                                double r = p * cosalpha + Math.sqrt(q * q - p * p * sinalpha * sinalpha);
                                double rx = r * v1x / v1;
                                double ry = r * v1y / v1;
                                double cosbeta = Math.sqrt(q * q - p * p * sinalpha * sinalpha) / q;

                                double nposxi = newposx[i] - rx;
                                double nposyi = newposy[i] - ry;

                                // j's speed u along the centre line solves momentum v2 = v1 - αu
                                // with energy v1² = v2² + αu² + loss, i.e. (α² + α)u² - 2αv1cosβ·u
                                // + loss = 0, taking the larger root. Head-on with equal pieces
                                // and no loss gives u = v1 and v2 = 0; with the striker (α = 0.4),
                                // u ≈ 1.43·v1 and v2 ≈ 0.43·v1.
                                double a = (alpha * alpha + alpha);
                                double b = -2 * alpha * v1 * cosbeta;
                                double c = hitEnergyLoss;

                                double bsq4ac = b * b - 4 * a * c;
                                // A negative discriminant is treated as zero, so one real root is
                                // still used.
                                if (bsq4ac > 0) {
                                    bsq4ac = Math.sqrt(bsq4ac);
                                } else {
                                    bsq4ac = 0;
                                }
                                double u2 = (-b + bsq4ac) / (2 * a);
                                // u2 points from i's contact position to j, along the line of
                                // centres at touch.
                                double ijx = newposx[j] - nposxi;
                                double ijy = newposy[j] - nposyi;
                                double ij = Math.sqrt(ijx * ijx + ijy * ijy);
                                double u2x = u2 * ijx / ij;
                                double u2y = u2 * ijy / ij;
                                double v2x = -alpha * u2x + v1x;
                                double v2y = -alpha * u2y + v1y;

                                // r / v1 is how many ticks ago the contact happened, capped at one
                                // tick. Example: r 0.01 and v1 0.05 rewind 0.2 of a tick.
                                double bttime = r / v1;
                                if (bttime > 1) {
                                    bttime = 1;
                                }

                                // collision sound
                                if (v1 > 0.01) {
                                    // Only contacts faster than 0.01 with a piece moving faster
                                    // than 0.01 count for sound; the loudest uses the speed along
                                    // the centre line.
                                    float speedi = (float) Math.sqrt(newspeedx[i] * newspeedx[i] + newspeedy[i] * newspeedy[i]);
                                    float speedj = (float) Math.sqrt(newspeedx[j] * newspeedx[j] + newspeedy[j] * newspeedy[j]);
                                    if ( (speedi > 0.01) || (speedj > 0.01) ) {
                                        soundCount++;
                                        float newSoundSpeed = (float) (v1 * cosbeta);
                                        if (soundSpeed < newSoundSpeed) {
                                            soundSpeed = newSoundSpeed;
                                        }
                                    }
                                }

                                // positions made correct                        
                                double btposxi = newposx[i] - newspeedx[i] * bttime;
                                // Each piece is rewound by its own pre-contact speed for the
                                // contact time, before its speed changes.
                                double btposyi = newposy[i] - newspeedy[i] * bttime;
                                double btposxj = newposx[j] - newspeedx[j] * bttime;
                                double btposyj = newposy[j] - newspeedy[j] * bttime;

                                float oldspeedxj = newspeedx[j];
                                float oldspeedyj = newspeedy[j];
                                float oldspeedxi = newspeedx[i];
                                float oldspeedyi = newspeedy[i];
                                // The split was worked out in j's frame, so j's old speed is added
                                // back to return to board speeds.
                                double newspeedxi = v2x + oldspeedxj;
                                double newspeedyi = v2y + oldspeedyj;
                                double newspeedxj = u2x + oldspeedxj;
                                double newspeedyj = u2y + oldspeedyj;
                                // expectedEnergy is the weighted sum of squared speeds before the
                                // contact minus the loss; the new speeds are scaled by √(expected
                                // / actual) so the sum matches, and a budget of zero or less stops
                                // both pieces.
                                double expectedEnergy = oldspeedxi * oldspeedxi + oldspeedyi * oldspeedyi +
                                    alpha * (oldspeedxj * oldspeedxj + oldspeedyj * oldspeedyj) - hitEnergyLoss;
                                double actualEnergy = newspeedxi * newspeedxi + newspeedyi * newspeedyi +
                                    alpha * (newspeedxj * newspeedxj + newspeedyj * newspeedyj);
                                if (expectedEnergy <= 0) {
                                    newspeedx[j] = newspeedy[j] = newspeedx[i] = newspeedy[i] = 0;
                                } else if (actualEnergy != 0) {
                                    double factor = expectedEnergy / actualEnergy;
                                    factor = Math.sqrt(factor);
                                    newspeedx[i] = (float) (newspeedxi * factor);
                                    newspeedy[i] = (float) (newspeedyi * factor);
                                    newspeedx[j] = (float) (newspeedxj * factor);
                                    newspeedy[j] = (float) (newspeedyj * factor);
                                }
                                newposx[i] = (float) (newspeedx[i] * bttime + btposxi);
                                newposy[i] = (float) (newspeedy[i] * bttime + btposyi);
                                newposx[j] = (float) (newspeedx[j] * bttime + btposxj);
                                newposy[j] = (float) (newspeedy[j] * bttime + btposyj);
                            }
                        }
                    }
                }
            }
        }

        // One sound per call, with a factor going from 1.0 for one contact to 2.0 for four or
        // more, e.g. 2 contacts give 1.33.
        if (soundCount > 0) {
            if (soundCount > 4) {
                soundCount = 4;
            }
            float factor = ((soundCount -1) / 3F) + 1;
            engine.soundThread.playDpiece (soundSpeed, factor);
        }
            
    }

    /**
     * Squared distance in float; callers compare it with squared radii and skip the square root.
     */
    float distsq (float x1, float y1, float x2, float y2) {
        return ((x1-x2)*(x1-x2) + (y1-y2) * (y1-y2));    
    }

    /**
     * Double version used by the collision code on the tentative positions.
     */
    double distdsq (double x1, double y1, double x2, double y2) {
        return ((x1-x2)*(x1-x2) + (y1-y2) * (y1-y2));    
    }

    /**
     * Straight-line distance as a float.
     */
    float dist (float x1, float y1, float x2, float y2) {
        return (float) Math.sqrt ((x1-x2)*(x1-x2) + (y1-y2) * (y1-y2));
    }

    /**
     * Cosine from the dot product and sine from the cross product, each divided by both lengths,
     * give the signed angle from the first vector to the second.
     */
    void findangles (float a1x, float a1y, float a2x, float a2y) {
        double s1 = Math.sqrt(a1x * a1x + a1y * a1y);
        double s2 = Math.sqrt(a2x * a2x + a2y * a2y);
        costheta = (float) ((a1x * a2x + a1y * a2y) / (s1 * s2));
        sintheta = (float) ((a1x * a2y - a2x * a1y) / (s1 * s2));
    }

    /**
     * Same as findangles with double inputs; the results go through float before they are stored.
     */
    void finddangles (double a1x, double a1y, double a2x, double a2y) {
        double s1 = Math.sqrt(a1x * a1x + a1y * a1y);
        double s2 = Math.sqrt(a2x * a2x + a2y * a2y);
        cosdtheta = (float) ((a1x * a2x + a1y * a2y) / (s1 * s2));
        sindtheta = (float) ((a1x * a2y - a2x * a1y) / (s1 * s2));
    }

    /**
     * Predicts the striker's path for the aim line using the same dead zone, speed factor,
     * friction and cushion bounce as a real shot, but no piece contacts. Each cushion hit ends a
     * straight segment from its start to the crossing point; a segment is stored as its length,
     * its angle in degrees, and its start point written in axes turned by that angle. The filled
     * arrays are then swapped into the renderer.
     */
    void readyArrows() {
        // preparing the data
        float draggedLen = (float) Math.sqrt(renderer.shootingX * renderer.shootingX + renderer.shootingY * renderer.shootingY);
        // An aim inside the dead zone shows no arrows.
        if (draggedLen >= 0.045F) {
            float startX = renderer.xposPieces[0];
            float startY = renderer.yposPieces[0];
            float dispX = startX;
            float dispY = startY;
            int count = 0;
            // Same dead-zone removal and speed factor as the real shot in run, so the preview
            // matches the shot.
            float adjustedShootingX = renderer.shootingX - (renderer.shootingX * 0.045F / draggedLen);
            float adjustedShootingY = renderer.shootingY - (renderer.shootingY * 0.045F / draggedLen);
            float dspeedX = -adjustedShootingX * GameController.SHOOT_DIST_SPEED_FACTOR;
            float dspeedY = -adjustedShootingY * GameController.SHOOT_DIST_SPEED_FACTOR;
            float friction = DISK_FRICTION;
            float radius = 0.063F;
            float boundry = 0.9F - radius;
            float endX = 0;
            float endY = 0;     

            // Steps one tick at a time until friction stops the preview striker.
            while ((dspeedX != 0) || (dspeedY != 0)) {
                dispX += dspeedX;
                dispY += dspeedY;

                boolean dirChanged = false;
                boolean zeroChanged = false;
                // The crossing point is found on the straight line from the segment start to the
                // overshoot point, at x equal to the boundary; the position and speed then bounce
                // just as in finishspeedup.
                if (dispX > boundry) {
                    endX = boundry;
                    // With no x extent the line cannot be interpolated, so the start's y is used
                    // and the segment is not recorded.
                    if (dispX == startX) {
                        endY = startY;
                        zeroChanged = true;
                    } else {
                        endY = (dispY - startY) * (endX - startX) / (dispX - startX) + startY;
                    }
                    dirChanged = true;
                    // The overshoot is mirrored back inside and the speed reversed with the 0.01
                    // shift, matching finishspeedup.
                    dispX = boundry - (dispX - boundry);
                    dspeedX = -dspeedX + 0.01F;
                } else if (dispX < -boundry) {
                    endX = -boundry;
                    if (dispX == startX) {
                        endY = startY;
                        zeroChanged = true;
                    } else {
                        endY = (dispY - startY) * (endX - startX) / (dispX - startX) + startY;
                    }
                    dirChanged = true;
                    dispX = -boundry + (-boundry - dispX);
                    dspeedX = -dspeedX - 0.01F;
                }
                if (dispY > boundry) {
                    endY = boundry;
                    if (dispY == startY) {
                        endX = startX;
                        zeroChanged = true;
                    } else {
                        endX = (dispX - startX) * (endY - startY) / (dispY - startY) + startX;
                    }
                    dirChanged = true;
                    dispY = boundry - (dispY - boundry);
                    dspeedY = -dspeedY + 0.01F;
                } else if (dispY < -boundry) {
                    endY = -boundry;
                    if (dispY == startY) {
                        endX = startX;
                        zeroChanged = true;
                    } else {
                        endX = (dispX - startX) * (endY - startY) / (dispY - startY) + startX;
                    }
                    dirChanged = true;
                    dispY = -boundry + (-boundry - dispY);
                    dspeedY = -dspeedY - 0.01F;
                }

                // friction handling
                float newspeedi = (float) Math.sqrt(dspeedX * dspeedX + dspeedY * dspeedY);
                // Same friction rule as applyFriction for the striker.
                float fricspeedi = newspeedi - friction;
                float fricfactor;
                if (fricspeedi <= 0) {
                    fricfactor = 0;
                } else {
                    fricfactor = fricspeedi / newspeedi;
                }
                dspeedX = dspeedX * fricfactor;
                dspeedY = dspeedY * fricfactor;
                // The preview stops when both speed components fall below 0.0001.
                if ((Math.abs(dspeedX) < 0.0001) && (Math.abs(dspeedY) < 0.0001)) {
                    dspeedX = 0;
                    dspeedY = 0;
                }

                // A segment is recorded only when a cushion was hit through a real line; a
                // zero-length segment is skipped and the start stays put.
                if (dirChanged && !zeroChanged) {   // direction has changed
                    float disp = (float) Math.sqrt(distsq(startX, startY, endX, endY));
                    if (disp == 0) {
                        continue; // ignore and recompute
                    }
                    arrowLen[count] = disp;
                    // The first segment starts at the striker's edge: its length loses the striker
                    // radius and its start moves 0.9 of the radius out along the direction.
                    if (count == 0) {
                        arrowLen[count] = arrowLen[count] - radius;
                    }
                    float cost = (endX - startX) / disp;
                    float sint = (endY - startY) / disp;
                    arrowAngle[count] = (float)(Math.acos(cost) * 180.0 / Math.PI);
                    if (sint < 0) {
                        arrowAngle[count] = -arrowAngle[count];
                    }

                    if (count == 0) {
                        startX += radius * cost * 0.9F;
                        startY += radius * sint * 0.9F;
                    }
                    // The start point is written in axes turned by the segment's angle: its
                    // component along the segment and across it.
                    double dist = Math.sqrt(startX * startX + startY * startY);
                    double costheta = startX / dist;
                    double sintheta = startY / dist;
                    double cosalpha = cost * costheta + sint * sintheta;
                    double sinalpha = cost * sintheta - sint * costheta;                    
                    arrowX[count] = (float) (dist * cosalpha);
                    arrowY[count] = (float) (dist * sinalpha);
                    count++;

                    startX = endX;
                    startY = endY;

                    // The arrays hold 16 segments, so the loop stops after 16 have been written.
                    if (count > 15) {
                        break;
                    }
                }
            }

            // The last segment runs from the last cushion hit to where the preview stopped.
            endX = dispX;
            endY = dispY;

            float disp = (float) Math.sqrt(distsq(startX, startY, endX, endY));
            // The last segment is shortened by the arrow head width and is added only while fewer
            // than 15 segments exist.
            if ((disp != 0) && (count < 15)) {     // last segment, leaving room for the arrow head
                arrowLen[count] = disp - renderer.arrowHeadWidth;
                if (count == 0) {
                    arrowLen[count] = arrowLen[count] - radius;
                }
                float cost = (endX - startX) / disp;
                float sint = (endY - startY) / disp;
                arrowAngle[count] = (float)(Math.acos(cost) * 180.0 / Math.PI);            
                if (sint < 0) {
                    arrowAngle[count] = -arrowAngle[count];
                }

                if (count == 0) {
                    startX += radius * cost * 0.9F;
                    startY += radius * sint * 0.9F;
                }
                double dist = Math.sqrt(startX * startX + startY * startY);
                double costheta = startX / dist;
                double sintheta = startY / dist;
                double cosalpha = cost * costheta + sint * sintheta;
                double sinalpha = cost * sintheta - sint * costheta;

                arrowX[count] = (float) (dist * cosalpha);
                arrowY[count] = (float) (dist * sinalpha);
                count++;
            }

            //swap
            float tmpArrowX[] = renderer.arrowX;
            // Swapping hands the renderer the filled arrays and keeps its old ones as the next
            // spare set.
            float tmpArrowY[] = renderer.arrowY;
            float tmpArrowAngle[] = renderer.arrowAngle;
            float tmpArrowLen[] = renderer.arrowLen;

            // arrowCount tells the renderer how many entries are valid; entries past it are left
            // over from earlier use.
            renderer.arrowX = arrowX;
            renderer.arrowY = arrowY;
            renderer.arrowAngle = arrowAngle;
            renderer.arrowLen = arrowLen;
            renderer.arrowCount = count;

            arrowX = tmpArrowX;
            arrowY = tmpArrowY;
            arrowAngle = tmpArrowAngle;
            arrowLen = tmpArrowLen;

            renderer.arrowReady = true;
        } else {
            renderer.arrowReady = false;
        }
    }

    /**
     * Places the cancel cross 0.2 ahead of the striker in the shot direction (opposite the longest
     * aim), as two arms at ±45° to that direction, each written in axes turned by its own angle as
     * in readyArrows. Returns false when no aim over 0.001 was recorded.
     */
    boolean readyCross() {
        float arrowLen = (float) Math.sqrt(lastHighShootingX * lastHighShootingX +
            lastHighShootingY * lastHighShootingY);
        if (arrowLen < 0.001) {
            return false; // cannot do anyting
        }
        // The shot direction is the reverse of the aim. Example: aim (0, 0.2) gives direction (0,
        // -1) and an angle of -90°.
        float cost = -lastHighShootingX / arrowLen;
        float sint = -lastHighShootingY / arrowLen;
        float arrowX = renderer.xposPieces[0];
        float arrowY = renderer.yposPieces[0];
        float arrowAngle = (float)(Math.acos(cost) * 180.0 / Math.PI);
        if (sint < 0) {
            arrowAngle = -arrowAngle;
        }
        // The cross centre sits 0.2 from the striker along the shot direction.
        arrowX += 0.2F * cost;
        arrowY += 0.2F * sint;
        float dist = (float) Math.sqrt(arrowX * arrowX + arrowY * arrowY);
        float costheta = arrowX / dist;
        float sintheta = arrowY / dist;
        // Scaling (cos - sin, sin + cos) by 0.707 turns the direction by +45°; (sin1, -cos1) turns
        // that by -90°, giving the second arm at -45°.
        float cost1 = 0.707F * (cost - sint);
        float sint1 = 0.707F * (sint + cost);
        float cost2 = sint1;
        float sint2 = -cost1;
        float cosalpha1 = costheta * cost1 + sintheta * sint1;
        float sinalpha1 = sintheta * cost1 - costheta * sint1;
        float cosalpha2 = costheta * cost2 + sintheta * sint2;
        float sinalpha2 = sintheta * cost2 - costheta * sint2;
        renderer.crossX1 = dist * cosalpha1;
        renderer.crossY1 = dist * sinalpha1;
        renderer.crossX2 = dist * cosalpha2;
        renderer.crossY2 = dist * sinalpha2;
        renderer.crossAngle = arrowAngle;
        return true;
    }

    /**
     * Finds a free spot from currentDiskxpos/ypos, slides the raised striker there over 10 ticks,
     * and sets the exact landed spot.
     */
    void placeDisk() {
        findPlaceToDisk();
        int steps = 10;    
        float xposdiff = (currentDiskxpos - renderer.xposPieces[0]) / steps;
        float yposdiff = (currentDiskypos - renderer.yposPieces[0]) / steps;
        renderer.zRaised[0] = true;
        for (int i = 0; i < steps; i++) {
            if (done) {
                break;
            }
            renderer.xposPieces[0] += xposdiff;
            renderer.yposPieces[0] += yposdiff;
            sleepMe (SLEEP_TIME);
        }
        renderer.zRaised[0] = false;
        engine.lastLandedDiskX = currentDiskxpos;
        engine.lastLandedDiskY = currentDiskypos;
        renderer.xposPieces[0] = engine.lastLandedDiskX;
        renderer.yposPieces[0] = engine.lastLandedDiskY;
    }

    /**
     * Puts a pocketed piece back on the board: at the centre if no other on-board piece is within
     * 0.09 (squared 0.0081), otherwise on rings of radius 0.01125, 0.0225, … tried at 20 angles
     * 18° apart until a spot is free. If every ring up to 0.9 is blocked, the centre is used
     * anyway.
     */
    void replacePiece (int piece) {
        float xs[] = renderer.xposPieces;
        float ys[] = renderer.yposPieces;
        boolean foundPlace = false;
        float cx = 0, cy = 0;    

        /* first check the center place */
        boolean blocked = false;
        // The piece itself is left out of the overlap check, since its stored position may still
        // be at a hole.
        for (int i = 0; i < 20; i++) {
            if ((i != piece) && (renderer.presents[i] == 4) && (distsq(cx, cy, xs[i], ys[i]) < 0.0081F)) {
                blocked = true;
                break;
            }
        }
        if (!blocked) {
            foundPlace = true;
        }

        // Up to 80 rings of 20 spots each are tried.
        float radius = 0.01125F; /* initial step */
        while (!foundPlace && (radius < 0.90000004F)) {
            float angle = 0;
            for (int j = 0; j < 20; j++) {
                cx = radius * (float) Math.cos(angle);
                cy = radius * (float) Math.sin(angle);

                /* check overlap */
                blocked = false;
                for (int i = 0; i < 20; i++) {
                    if ((i != piece) && (renderer.presents[i] == 4) && (distsq(cx, cy, xs[i], ys[i]) < 0.0081F)) {
                        blocked = true;
                        break;
                    }
                }
                if (!blocked) {
                    foundPlace = true;
                    break;
                }
                angle= (float) (angle + Math.PI * 0.1);
            }
            radius += 0.01125F;
        }

        if (!foundPlace) {
            cx = 0;
            cy = 0;
        }

        // move Z and position
        if (!done) {
            // presents climbs back to 4 one step per tick, the fall played in reverse, before the
            // raised piece slides to its spot over 20 ticks.
            while (renderer.presents[piece] < 4) {
                renderer.presents[piece]++;
                sleepMe (SLEEP_TIME);
            }

            renderer.zRaised[piece] = true;
            sleepMe (SLEEP_TIME);

            int steps = 20;
            float xdiff = (cx - xs[piece]) / steps;
            float ydiff = (cy - ys[piece]) / steps;
            for (int i = 0; i < steps; i++) {
                xs[piece] += xdiff;
                ys[piece] += ydiff;
                sleepMe (SLEEP_TIME);
            }
        }

        // final settings
        renderer.presents[piece] = 4;
        // The final spot is set exactly, even if done cut the animation short or skipped it.
        xs[piece] = cx;
        ys[piece] = cy;

        // sync new pos pieces
        newposx[piece] = cx;
        // The tentative position is kept in step with the renderer's.
        newposy[piece] = cy;
        renderer.zRaised[piece] = false;
    }

    /**
     * Charges one piece plus every own piece pocketed this turn: player 0 pocketing the striker
     * after 2 whites adds 3 to dueWhites. Games with 4 players are not charged here.
     */
    void checkPenalties (int lastPlayer) {
        // player penality
        if (engine.playerCount != 4) {
        if (lastPlayer == 0) {
                engine.dueWhites += engine.currentTurnWhites + 1;
            } else { // black player penality
                engine.dueBlacks += engine.currentTurnBlacks + 1;
            }
        }
    }

    /**
     * Pays dues by returning gone pieces (presents 0) in index order, one per due, until the dues
     * or the gone pieces run out; unpaid dues carry over to later turns.
     */
    void performPenalties() {
        for (int i = 2; (i < 11) && (engine.dueWhites > 0); i++) {
            if (renderer.presents[i] == 0) {
                replacePiece(i);
                engine.dueWhites--;
                if (engine.pocketedWhites > 0) {
                    engine.pocketedWhites--;
                }
                engine.updateScorePanel();
            }
        }
        for (int i = 11; (i < 20) && (engine.dueBlacks > 0); i++) {
            if (renderer.presents[i] == 0) {
                replacePiece(i);
                engine.dueBlacks--;
                if (engine.pocketedBlacks > 0) {
                    engine.pocketedBlacks--;
                }
                engine.updateScorePanel();
            }
        }
    }
    
    /**
     * Toggles zoom on a board tap: above 1.2 it goes back to 1.0 with a centred eye, otherwise it
     * zooms to 1.4 with the eye shifted opposite the tap's x, clamped to ±0.7. Example: a tap at x
     * 0.3 zooms to 1.4 with eye -0.3. It runs 20 steps, sets exact values, then clears the tap
     * state.
     */
    private void animateScale() {
        int steps = 20;
        float targetScale;
        boolean scaleIn = false;
        if (renderer.scale > 1.2F) {
            targetScale = 1.0F;
        } else {
            targetScale = 1.4F;
            scaleIn = true;
        }
        
        float eyeDisp;
        if (scaleIn) {
            eyeDisp = -engine.boardTapx;
            if (eyeDisp > 0.7F) { eyeDisp = 0.7F; }
            if (eyeDisp < -0.7F) { eyeDisp = -0.7F; }
        } else {
            eyeDisp = 0F;
        }
        float scalediff = (targetScale - renderer.scale) / steps;
        float eyediff = (eyeDisp - renderer.eyedisp) / steps;
        for (int i = 0; i < steps; i++) {
            if (done) {
                break;
            }
            renderer.updateEye (0, 0, scalediff, eyediff);
            sleepMe (SLEEP_TIME);
        }
        renderer.scale = targetScale;
        renderer.eyedisp = eyeDisp;
        renderer.updateEye (0, 0, 0, 0);
        engine.boardDoubleTapState = 0;
    }
    
    /**
     * Decides a finished game from counts of gone pieces (presents 0), not from the engine's
     * pocket counters: 1 means player 0 (white) wins and 2 means player 1 (black) wins. For player
     * 0, all blacks gone gives 2; all whites gone gives 1 if the red is covered (state 3 or more)
     * and 2 if not. Player 1 mirrors this.
     */
    private void finishGame() {
        int pocketedWhites = 0;
        for (int i = 2; i < 11; i++) {
            if (engine.renderer.presents[i] == 0) {
                pocketedWhites++;
            }
        }

        int pocketedBlacks = 0;
        for (int i = 11; i < 20; i++) {
            if (engine.renderer.presents[i] == 0) {
                pocketedBlacks++;
            }
        }

        if (engine.playerCount != 4) {
            if (engine.currentPlayer == 0) { // white player
                if (pocketedBlacks == 9) {
                    engine.gameFinished = 2;
                } else if ((pocketedWhites == 9) && (engine.redPotState >= 3)) {
                    engine.gameFinished = 1;
                } else if ((pocketedWhites == 9) && (engine.redPotState < 3)) {
                    engine.gameFinished = 2;
                }
            } else if (engine.currentPlayer == 1) { // black player
                if (pocketedWhites == 9) {
                    engine.gameFinished = 1;
                } else if ((pocketedBlacks == 9) && (engine.redPotState >= 3)) {
                    engine.gameFinished = 2;
                } else if ((pocketedBlacks == 9) && (engine.redPotState < 3)) {
                    engine.gameFinished = 1;
                }
            }
        }
    }

    /*
     1 - pieces rotated - 19
     2 - disk moved - 0
     3 - shooting moved
     10 - shot sent
     */
    void sendShotToNetwork () {
        // Sends only in network games and only for a turn played on this device; a remote player's
        // shot is not echoed back.
        if ((engine.gameConfig == null) || !engine.gameConfig.isPlayingNetwok) {
            return;
        }
        if (engine.playerTypes[engine.currentPlayer] == GameEngine.NETWORK_PLAYER_TYPE) {
            return;
        }
        // Resets both counters so periodic sending starts over after the shot.
        networkCounter = 0;
        networkPingCounter = 0;

        // Message layout: "10#x,y,aimX,aimY#" followed by the engine's full dump, with striker
        // position and aim formatted to eight decimals in US locale so the decimal mark is always
        // a dot.
        String pieces = "";
        String result;
        pieces = "10";
        result = String.format(Locale.US, "%.8f", renderer.xposPieces[0]);
        pieces += "#" + result;
        result = String.format (Locale.US, "%.8f", renderer.yposPieces[0]);
        pieces += "," + result;
        result = String.format(Locale.US, "%.8f", renderer.shootingX);
        pieces += "," + result;
        result = String.format(Locale.US, "%.8f", renderer.shootingY);
        pieces += "," + result;
        String dump = engine.remoteDump();
        pieces += "#" + dump;
        
        ObjectOutputStream outputStream = engine.gameFragment.outputStream;
        // A send failure closes the sockets; the game loop itself carries on.
        if (outputStream != null) {
            try {
                engine.gameFragment.sendOutMessage(pieces);
            } catch (Exception e){
                engine.gameFragment.closeSockets();
            }
        }
    }

    /**
     * Called once per tick in network games. Sends a state message on every 51st call during a
     * local turn, and pings with a growing gap: after 50, 100 and 200 calls, then every 400.
     */
    void sendToNetwork () {
        // When the count reaches the limit, a ping is due and the limit doubles until it reaches
        // 400, where it stays.
        boolean sendPing = false;
        if (networkPingCounter < network_ping_send_limit) {
            networkPingCounter++;
        } else {
            networkPingCounter = 0;
            if (network_ping_send_limit < 400) {
                network_ping_send_limit *= 2;
            }
            sendPing = true;
        }

        // During the remote player's turn only pings are sent.
        if (engine.playerTypes[engine.currentPlayer] == GameEngine.NETWORK_PLAYER_TYPE) {
            if (sendPing) {
                engine.gameFragment.pingServer();
            }
            return;
        }
        // Between state sends, a due ping still goes out.
        if (networkCounter < NETWORK_SEND_LIMIT) {
            networkCounter++;
            if (sendPing) {
                engine.gameFragment.pingServer();
            }
            return;
        }
        networkCounter = 0;

        // At most one update per send, rotated pieces first, then striker, then aim; flags not
        // sent wait for a later send. A rotation sends only piece 19's position, as "1#x,y".
        String pieces = null;
        String result;
        if (nt_rotatedPieces) {
            pieces = "1";
            result = String.format(Locale.US, "%.8f", renderer.xposPieces[19]);
            pieces += "#" + result;
            result = String.format (Locale.US, "%.8f", renderer.yposPieces[19]);
            pieces += "," + result;
            nt_rotatedPieces = false;
        } else if (nt_diskMoved) {
            pieces = "2";
            result = String.format(Locale.US, "%.8f", renderer.xposPieces[0]);
            pieces += "#" + result;
            result = String.format(Locale.US, "%.8f", renderer.yposPieces[0]);
            pieces += "," + result;
            nt_diskMoved = false;
        } else if (nt_shootingMoved) {
            pieces = "3";
            result = String.format(Locale.US, "%.8f", renderer.shootingX);
            pieces += "#" + result;
            result = String.format(Locale.US, "%.8f", renderer.shootingY);
            pieces += "," + result;
            nt_shootingMoved = false;
        }
        
        // A failed send closes the sockets, like in sendShotToNetwork.
        if (pieces != null) {
            ObjectOutputStream outputStream = engine.gameFragment.outputStream;
            if (outputStream != null) {
                try {
                    engine.gameFragment.sendOutMessage(pieces);
                } catch (Exception e){
                    engine.gameFragment.closeSockets();
                }
            }
        } else {
            // A due ping goes out only when no state message was sent this time.
            if (sendPing) {
                engine.gameFragment.pingServer();
            }
        }
    }    
}
