/*
 * Runs a computer carrom player one step per call to strategize, as a state machine that plans a
 * shot, pauses, slides the striker (piece 0) to its start point, pauses, animates the pull-back,
 * pauses, and then leaves the shot ready. Planning works backwards from a hole target point. It
 * finds the speed a candidate piece needs, then places the striker to hit it directly, through a
 * chain of up to three other pieces, or after border rebounds. The helpers pass results through
 * shared fields (speedx/speedy, the new* fields, xc/yc, sspeed*, accuX/accuY) that each caller
 * must read before the next helper call overwrites them. If no plan is found, the striker starts
 * at the middle of the base line and shoots straight at a candidate.
 */
package com.welnovia.carrom3D;

import java.util.Random;

public class AutoPlayer implements CarromPlayer 
{
	
	/**
	 * Chosen striker start point and launch velocity, written by findPlaceForDisk or the fallback
	 * in findPieceForHoles and read by the two animations.
	 */
	float diskposx;
	float diskposy;
	float diskspeedx;
	float diskspeedy;
	
	
	/*
	 * internal variables
	 */
	
	float speedx,speedy;
	
	/**
	 * Set by findSomeOtherPiece: position of the piece that must be struck next in a chain.
	 */
	float newx1,newy1;

	/**
	 * Base line endpoints from calculatePiecesRange; xc/yc is the striker start point that
	 * tagDiskPosition computes on that line.
	 */
	float xa,ya,xb,yb;
	float xc,yc;
	
	/**
	 * Inclusive index ranges into the renderer piece arrays for own and opponent pieces; set only
	 * for playerId 0 or 1.
	 */
	int smallPiece,largePiece;
	int smallPieceOpp,largePieceOpp;	

	
	/**
	 * Outputs of calculateSpeedAtBoarder (newx4, newy4, newv1, newcosbeta, newsinbeta), of
	 * findSomeOtherPiece (newu2, newcosalpha, newsinalpha) and of tagDiskPosition (sspeed*).
	 */
	float newcosbeta,newsinbeta,newv1;
	float newu2,newcosalpha,newsinalpha;
	float newx4,newy4;
	float sspeedx,sspeedy,sspeed;
	
	final int REDIR_START =4;
	

	/*
	 * internal state, member and private variables
	 */
	
	/* holes */
	float holesx[]={ -.063f, .063f,-.063f,.063f};
	/**
	 * For playerId 0 or 1 these are replaced by eight target points in calculatePiecesRange.
	 */
	float holesy[]={ .063f,.063f,-.063f,-.063f};
	/**
	 * Indices into holesx/holesy; shuffled only within 0..3 and within 4..7, so the four inner
	 * points are always tried before the four outer ones.
	 */
	int holesOrder[]={0,1,2,3,4,5,6,7};
	/**
	 * Current step of strategize, from 0 to 10; reset returns it to 0.
	 */
	int state=0;
	float residual=0.0f;
	/**
	 * Candidate piece ids; at most nine own pieces plus red are ever stored.
	 */
	int candidates[]=new int[16];
	int candidateCount=0;
	/**
	 * Spread of the random aim error; 0 means exact aim.
	 */
	int probLimit=0;

	float accuX,accuY;
	
	final float HOLE_RADIUS = .063f; 

	//pause
	int stepI=0;
	/**
	 * Shared counters for the pauses and both animations; each prepare method resets them.
	 */
	int steps=20;
	
	//move and shoot animation 
	float xoffset=0,yoffset=0;
	/**
	 * Final pull-back offset written to the renderer when the shooting motion ends.
	 */
	float totalShootingX,totalShootingY;
	
	GameEngine engine;
	GameController controller;
	GameRenderer renderer;
	int playerId;
	int playerType;	
	/**
	 * Extra term added in both collision speed formulas.
	 */
	float hitEnergyLoss;
	
	Random generator;
	
	AutoPlayer (GameEngine engine, int playerId, int playerType)
	{
		this.engine=engine;
		this.controller=engine.controller;
		this.renderer=engine.renderer;
		this.playerId=playerId;
		this.playerType=playerType;
		hitEnergyLoss = 1e-05f;
		// Must run before any planning because it fills the hole points and base line used by
		// findPieceForHoles.
		calculatePiecesRange();
		state = 0;
		
		generator = new Random(System.currentTimeMillis());
	}
	
	
	@Override
	public void strategize() 
	{
		// Acts only on this player's turn, so the state machine stays where it was during other
		// turns.
		if (engine.currentPlayer != playerId) return;
		
		// Even states prepare and advance at once; pauses and animations advance state themselves
		// when done. With preparePause(10), pauseIt moves on at the 11th call.
		if (state==0)
		{
			findPieceForHoles();
			preparePause(10);
			state++;
		}
		else if (state==1)
		{
			pauseIt();			
		}
		else if (state==2)
		{
			prepareDiskMoveAnimation();
			state++;
		}
		else if (state==3)
		{
			doDiskMoveAnimation();
		}
		else if (state==4)
		{
			preparePause(10);
			state++;			
		}
		else if (state==5)
		{
			pauseIt();			
		}
		else if (state==6)
		{
			prepareShootingMotion();
			state++;
		}		
		else if (state==7)
		{
			doShootingMotion();
		}
		else if (state==8)
		{
			preparePause(10);
			state++;			
		}
				
		else if (state==9)
		{
			pauseIt();			
		}
		else
		{
			doShooting();
		}
	}

	@Override
	public void reset() 
	{		
		// probLimit is not cleared here, so the accuracy cycle carries across turns.
		state = 0;
	}
	
	/*
	 * internal methods
	 */
	
	void findPieceForHoles()
	{
		//find candidates
		preProcess();
		
		boolean foundSomething = false;
		
		// Loop order gives priority to simpler shots: all direct shots for every point and
		// candidate come before any one-piece chain, and rebound variants (l >= 4) come last.
		for (int l = 0; l < 8 && !foundSomething; l++)
		for (int jx = 0; jx < 8 && !foundSomething; jx++)
		{
			int j=holesOrder[jx];
			float x2, y2;
			float x1,y1;
			float u2, cosalpha, sinalpha;
			x2=holesx[j];
			y2=holesy[j];
			for (int ix=0;ix<candidateCount && !foundSomething;ix++) 
			{
				int i=candidates[ix];
				// A value of 4 in presents marks a piece still on the board.
				if (renderer.presents[i]==4)
				{
					x1 = renderer.xposPieces[i];
					y1 = renderer.yposPieces[i];

					boolean noInbetween;
					//calculate whether it wont touch any 
					// other pieces
					
					
					noInbetween=isNoInbetween(x1, y1, x2, y2, i, -1, 
							0.045f);
						
					if (noInbetween)
					{
						//piece and hole found 						
						
						
						//determine path at (x1,y1) -> (x2, y2)
						//as from speed u2 to near zero

						
						//add an accuracy random error
						addAccuracy(x1,y1,x2,y2);	
						// The shifted point replaces the real piece position for the rest of
						// planning, so the striker aims at a slightly wrong contact point.
						x1=accuX;
						y1=accuY;
						
						// Works back from the hole point, where the piece should still move at
						// 0.0036, to the piece position, losing 0.0018 per step, so speedx/speedy
						// hold the speed the piece must start with.
						calculateBackSpeed(x2, y2, 0.0036f, 
								x1, y1, 
								0.0018f);
						
						u2  = (float)Math.sqrt(speedx*speedx+speedy*speedy);
						cosalpha = speedx/u2;
						sinalpha = speedy/u2;
						boolean foundDiskPlace=false;
						
						
						//l%4 is the number of pieces the shot passes through
						//before the target piece, l>=4 also allows border rebounds
						if (l==0||l==4)
						{
							foundDiskPlace = findPlaceForDisk(u2, cosalpha, sinalpha,
									x1, y1,								 
									i, 
									l==4);
						}
						else if (l==1||l==5)
						{
							// Piece k is tried as a pusher: findSomeOtherPiece checks that k can
							// send i along alpha at u2 and stores k's needed speed in the new*
							// fields, which findPlaceForDisk then uses for the striker.
							for (int k = 1; k < 20 && !foundDiskPlace; k++)
							{
								if (i!=k&&renderer.presents[k]==4)
								{
									float x5,y5;
									
									x5=renderer.xposPieces[k];
									y5=renderer.yposPieces[k];
									
									if (findSomeOtherPiece(u2, cosalpha, sinalpha, 
											x1, y1, x5, y5, i, k))
									{
										foundDiskPlace = findPlaceForDisk(newu2, newcosalpha, newsinalpha, 
												newx1, newy1, 										 
												k, 
												l==5);
									}
								}
								
								if (foundDiskPlace)
									break;
							}
						}
						else if (l==2||l==6 )
						{
							for (int k = 1; k < 20 && !foundDiskPlace; k++)
							if (i!=k&&renderer.presents[k]==4)
							{
								float x5,y5;
								
								x5=renderer.xposPieces[k];
								y5=renderer.yposPieces[k];
								
								if (findSomeOtherPiece(u2, cosalpha, sinalpha, 
										x1, y1, x5, y5, i, k))
								{
									//k's path, as newu2.. are set again for each p
									float ku2=newu2, kcosalpha=newcosalpha, ksinalpha=newsinalpha, kx1=newx1, ky1=newy1;
									for (int p=1;p<20&&!foundDiskPlace;p++)
										if (i!=p&&i!=k&&renderer.presents[p]==4)
									{
											float x6, y6;
											x6=renderer.xposPieces[p];
											y6=renderer.yposPieces[p];
											if (findSomeOtherPiece(ku2, kcosalpha, ksinalpha, 
												kx1, ky1, x6, y6, p, k))
										{
												
											foundDiskPlace = findPlaceForDisk(newu2, newcosalpha, newsinalpha, 
												newx1, newy1, 
												p, 
												l==6);
										}
									}
								}

								if (foundDiskPlace)
									break;
							}	
						}
						else
						{
							for (int k = 1; k < 20&&!foundDiskPlace; k++)
								if (i!=k&&renderer.presents[k]==4)
							{
									float x5,y5;
							
								x5=renderer.xposPieces[k];
								y5=renderer.yposPieces[k];
								if (findSomeOtherPiece(u2, cosalpha, sinalpha, 
										x1, y1, x5, y5, i, k))
								{
									//k's path, as newu2.. are set again for each p
									float ku2=newu2, kcosalpha=newcosalpha, ksinalpha=newsinalpha, kx1=newx1, ky1=newy1;
									for (int p = 1; p < 20 && !foundDiskPlace; p ++)
									{
										float x6,y6;
										if (i!=p&&i!=k&&renderer.presents[p]==4)
										{
											x6=renderer.xposPieces[p];
											y6=renderer.yposPieces[p];
											
											if (findSomeOtherPiece(ku2, kcosalpha, ksinalpha, 
													kx1, ky1, x6, y6, p, k))
											{
												//p's path, as newu2.. are set again for each q
												float pu2=newu2, pcosalpha=newcosalpha, psinalpha=newsinalpha, px1=newx1, py1=newy1;
												for (int q = 1; q < 20 && !foundDiskPlace; q++)
												{
													float x7,y7;
													if (i!=q&&i!=k&&i!=p&&renderer.presents[q]==4)
													{
														x7=renderer.xposPieces[q];
														y7=renderer.yposPieces[q];
														if (findSomeOtherPiece(pu2, pcosalpha, psinalpha, 
																px1, py1, x7, y7, q, p))
														{
															foundDiskPlace = 
																findPlaceForDisk(newu2, newcosalpha, newsinalpha, 
																		newx1, newy1, 
																		q, 
																		l==7);
															// Leaves only the q loop; the outer loops stop
															// through their !foundDiskPlace conditions.
															if (foundDiskPlace) break;
														}
													}														
												}
											}
										}													
									}
								}
							}
						}
						
						 if (foundDiskPlace)
						 {
							foundSomething=true;
							break;
						}
					}
				}
			}
			if (foundSomething)break;
		}
		
		if (foundSomething==false)
		{
			//coz no piece/hole found
			float dist;
			float costheta,sintheta;
			float xdispAndSpeed;
		
			//place disk in the middle of the base line
			controller.currentDiskxpos = (xa+xb)/2.0f;
			controller.currentDiskypos = (ya+yb)/2.0f;
			
			controller.findPlaceToDisk();
			
			diskposx = controller.currentDiskxpos;
			diskposy = controller.currentDiskypos;

			
			//shoot straight at the first candidate still on the board
			for (int ix=0;ix < candidateCount && foundSomething==false;ix++)
			{
				int i = candidates[ix];
				float x1,y1;
				
				if (renderer.presents[i]==4)
				{
					x1=renderer.xposPieces[i];
					y1=renderer.yposPieces[i];
				}
				else continue;
				
				//figure out speed
				dist = controller.dist(diskposx, diskposy, x1, y1);
				costheta = (x1-diskposx)/dist;
				sintheta = (y1-diskposy)/dist;
				// Same speed as the upper limit accepted in tagDiskPosition.
				xdispAndSpeed = 0.108899996f;
				diskspeedx = costheta * xdispAndSpeed;
				diskspeedy = sintheta * xdispAndSpeed;				
				
				break;
			}
		}	 
		 
	}
	
	
	
	
	void preProcess()
	{
		
		
	//first
	boolean redPotted=false;
	
	//red counts as potted in states 3 and 13
	if (engine.redPotState==3||engine.redPotState==13)
	{
		redPotted=true;
	}
	else
	{
		redPotted=false;
	}
	
	
	
	// When red counts as potted, only own pieces still on the board are candidates.
	if (redPotted)
	{
		//add candidates: all own pieces on the board
		candidateCount = 0;
		int j=0;		
		for (j = smallPiece; j <= largePiece; j++)
		{
			if (renderer.presents[j]==4)  candidates[candidateCount++]=j;
		}					
	}
	else //red not potted already
	{	
		/*
		 * count own pieces, if only one is left,
		 * the red piece is the only candidate
		 */
		int count=0;
		int i;		

		for (i = smallPiece; i <= largePiece; i ++)
			if (renderer.presents[i]==4)
			{
				count++;
			}		
		
		// With one own piece left and redPotState 0, red (id 1) becomes the only target.
		if (count==1&&engine.redPotState==0)
		{
			candidates[0] = 1;//red piece's id
			candidateCount = 1;
		}
		else 
		{	
			candidateCount = 0;
			for (i = smallPiece; i <= largePiece; i++)
			{
				if (renderer.presents[i]==4)  candidates[candidateCount++]=i;
			}
		
			if (count < 5)
			{
				//add RED
				int countOpp=0;
				for (int z = smallPieceOpp; z <= largePieceOpp; z ++)
					if (renderer.presents[z]==4) countOpp++;
			
				// Red is added only when fewer than five own pieces remain and there are no more
				// own pieces than opponent pieces: own 3 and opp 4 adds red; own 4 and opp 3 does
				// not.
				if (count-countOpp< 1)
				{
					candidates[candidateCount++]= 1;
				}
			}
		}
	}	
	
	
	//randomize candidate and hole order

	if (candidateCount != 0)
	{
		randomizeIntArray(candidates, 0, candidateCount - 1 );
		randomizeIntArray(holesOrder, 0, 3);
		randomizeIntArray(holesOrder, 4, 7);
		// Called once per planning with candidates, so each turn moves one step along the accuracy
		// cycle.
		initAccuracyProbabilities();
	}
	}	
	
	
	void initAccuracyProbabilities()
	{
		
		// Cycle for type 1: 64, 32, 16, 8, then 4 turns into 0, and the next call starts again at
		// 64; type 2 alternates 8 and 0.
		if (probLimit==0)
		{
			if (playerType==1)
				probLimit=64;
			else if (playerType==2)
				probLimit=8;
			else //other types are totally accurate
				probLimit=0;
		}
		else
		{
			probLimit/=2;			
			if (probLimit==4)
				probLimit=0;
		}		
		return;
	}
	
	void addAccuracy(float x, float y, float targetx, float targety)
	{
		if (probLimit==0)
		{//totally accurate
			accuX=x;
			accuY=y;
			return;
		}
		
		//pick a random offset
		int random = generator.nextInt();
		if (random < 0) random = -random;		
		random %= probLimit;		
		if (random >= probLimit/2)
			random -= probLimit;				
		
		//calculate direction
		float targetDist = controller.dist(x, y, targetx, targety);
		float costheta = (targetx - x)/targetDist;
		float sintheta = (targety - y)/targetDist;
		
		
		//shift perpendicular to the direction
		float offset = random * 0.045f /(probLimit * 1.4f);
		// (sin, -cos) is the aim direction turned by -90 degrees, so the shift is sideways to the
		// aim line.
		accuX = offset * sintheta + x;
		accuY = - offset * costheta + y;
		return;
	}
	
	void randomizeIntArray(int[] array, int startIndex, int endIndex)
	{
		for (int i = startIndex; i < endIndex; i ++)
		{
			int r = generator.nextInt();
			if (r < 0) r = -r;
			// Each position is swapped with a strictly later index in i+1..endIndex. With start 0
			// and end 3, position 0 swaps with 1, 2 or 3.
			int rindex = (r % (endIndex-i)) + (i+1);
			
			int tmp = array[i];
			array[i]=array[rindex];
			array[rindex]=tmp;
		}		
	}
	
	
	void calculatePiecesRange()
	{
		// Player 0 owns pieces 2..10 and player 1 owns 11..19. The point tables are mirrored, so
		// the same index means the same corner relative to each player. Inner points sit at 0.837,
		// which is 0.9 minus HOLE_RADIUS.
		if (playerId == 0 )
		{
			smallPiece = 2; //own small piece
			largePiece = 10; //own large piece			
			smallPieceOpp = 11; //opponent small piece
			largePieceOpp = 19;
			
			//target points for the holes
		    holesx = new float[]
		    { 
		    	0.83699995f, -0.83699995f, 0.83699995f, -0.83699995f,
		    	0.963f, -0.963f, 0.963f, -0.963f
		    };

		    holesy= new float[]
		    {		    	
		    	0.83699995f, 0.83699995f, -0.83699995f, -0.83699995f,
		    	0.963f, 0.963f, -0.963f, -0.963f
		    }; 
		    
		    xa=-0.543f;
			ya=-0.619f;
			xb=0.543f;
			yb=-0.619f;
			
		}
		else if (playerId == 1)
		{
			smallPiece = 11; //own small piece
			largePiece = 19; //own large piece
			smallPieceOpp = 2;
			largePieceOpp = 10;
			
			//target points for the holes
			holesx = new float[] 
		    {
		    	-0.83699995f, 0.83699995f, -0.83699995f, 0.83699995f,
		    	-0.963f, 0.963f, -0.963f, 0.963f
		    }; 

		    holesy = new float[]
		    {
		    	-0.83699995f, -0.83699995f, 0.83699995f, 0.83699995f,
		    	-0.963f, -0.963f, 0.963f, 0.963f
		    };
		    
		    // For player 1, xa > xb, which is why tagDiskPosition swaps its range tests for that
		    // player.
		    xa= 0.543f;
			ya= 0.619f;
			xb= -0.543f;
			yb= 0.619f;			
			
		}

				
	}

	
	/**
	 * Step size is distance per step, so the loop can overshoot the start point by up to one step.
	 * Example: tarspeed 0.0036, ACCELERATION 0.0018, distance 0.01: remaining distance goes to
	 * 0.0064, 0.001, then -0.0062, while speed grows to 0.0054, 0.0072 and 0.009, which is
	 * returned along the original direction.
	 */
	void calculateBackSpeed(float tarx, float tary, float tarspeed,
			float currentx, float currenty, float ACCELERATION)
	{
		float dist = controller.dist(tarx, tary, currentx, currenty);
		float cosx = (tarx-currentx)/dist;
		float sinx = (tary-currenty)/dist;
		float tarspeedx = tarspeed * cosx;
		float tarspeedy = tarspeed * sinx;
				
		//step backwards from the target, gaining the friction loss each step
		  while (dist > 0.0f)
		  {
			  tarx -= tarspeedx;
			  tary -= tarspeedy;
			  dist -= (float)Math.sqrt(tarspeedx*tarspeedx + tarspeedy*tarspeedy);
			  tarspeedx += ACCELERATION * cosx;
			  tarspeedy += ACCELERATION * sinx;
		  }
		  
		  this.speedx = tarspeedx;
		  this.speedy = tarspeedy;
	}
	
	
	boolean calculateSpeedAtBoarder(float x4, float y4, float cosbeta, 
			float sinbeta, float v1,
			 float ACCELERATION, float PIECE_RADIUS, int ignorePiece)
	{	
  	float cosx,sinx;
  	
  	cosx=cosbeta;
  	sinx=sinbeta;  
  	
  	float tarspeed = v1;
  	float tarspeedx = tarspeed * cosx;
  	float tarspeedy = tarspeed * sinx;
	float tarx,tary;
	tarx = x4;
	tary = y4;
	
	float boader = 0.9f - PIECE_RADIUS;
			//trace the path backwards until it rebounds from a border
  			boolean found=false;
  			float collPosx=0, collPosy=0;
  			
  			  
	  // Stepping back with a growing speed always reaches a border. The loop ends only when one is
	  // crossed, so found is always true below.
	  while (!found)
	  {
		  tarx -= tarspeedx;
		  tary -= tarspeedy;
		  tarspeedx += ACCELERATION * cosx;
		  tarspeedy += ACCELERATION * sinx;
		  collPosx = tarx;  
		  collPosy = tary;
		  
		  if (tarx > boader)
		  {  
			  // The point is mirrored inside and the velocity component flips with its size grown
			  // by 0.01, so forward in time the rebound loses speed. The other three border cases
			  // do the same.
			  tarx = boader - (tarx - boader);			  	
			  tarspeedx = - tarspeedx + 0.01f;
			  found=true;
		  }
		  else if (tarx < -boader)
		  {
			  tarx = -boader + (-boader - tarx);
			  tarspeedx = - tarspeedx - 0.01f;
			  found=true;
		  }
		  if (tary >= boader  )
		  {
			  tary = boader - (tary - boader);			  
			  tarspeedy = - tarspeedy + 0.01f;
			  found=true;
			  
		  }
		  else if (tary <= -boader)
		  {
			  tary = -boader + (-boader - tary);
			  tarspeedy = - tarspeedy - 0.01f;
			  found=true;
		  }

	  }
	 
	  if (found)
	  {
		  //test for others
		  if (!isNoInbetween(collPosx, collPosy, x4, y4, 
				  ignorePiece, -1, HOLE_RADIUS) )
			  return false;
		  
		  // The mirrored point and the velocity before the rebound become the next start for
		  // tracing back or for tagDiskPosition.
		  newx4 = tarx;
		  newy4 = tary;
		  

		  float tarspeedx0 = tarspeedx;
		  float tarspeedy0 = tarspeedy;
		  
		  
		  newv1 = (float)Math.sqrt(tarspeedx0*tarspeedx0+tarspeedy0*tarspeedy0);	
		  newcosbeta = tarspeedx0/newv1;		
		  newsinbeta = tarspeedy0/newv1;
	  }
	return found;	
	}
	
	
	/*
	 * typical collision test like in human player
	 */
	
	boolean isNoInbetween(float x1, float y1, float x2, float y2, 
			int allowedPiece1, int allowedPiece2, float PIECE_RADIUS)
 	{
		float len12=controller.dist(x1, y1, x2, y2);
		int k;
		float x3,y3,len13;		
		boolean noInbetween=true;
		
		
		// Index 0, the striker, is never tested, nor are the one or two allowed pieces.
		for (k = 1; k < 20 && noInbetween; k ++)
			if (allowedPiece1!=k && allowedPiece2 != k)
				if (renderer.presents[k] == 4)  
				{
					x3= renderer.xposPieces[k];
					y3= renderer.yposPieces[k];
					len13 = controller.dist(x1, y1, x3, y3);
					// The code uses controller.costheta/sintheta after findangles as the angle
					// between the path and the vector to piece k.
					controller.findangles(x2-x1, y2-y1, x3-x1,y3-y1);
					
					// Pieces whose projection lies behind the start by more than PIECE_RADIUS are
					// skipped; the next test skips pieces past the end.
					if (controller.costheta * len13 < -PIECE_RADIUS) continue;
					if ( (len13 - 0.045f - PIECE_RADIUS- 0.009000001f) * controller.costheta > len12) continue;
					
					float horizontalDist = controller.sintheta * len13;
					if (horizontalDist < 0) horizontalDist = - horizontalDist;
					// Blocking distance is 0.045 + PIECE_RADIUS + 0.009, for example 0.099 when
					// PIECE_RADIUS is 0.045.
					if (horizontalDist <  0.045f + PIECE_RADIUS + 0.009000001f)
						return false;
				}
		
		return noInbetween;
	}
	
	
	/*
	 * find a place for the disk on the base line so that it hits the piece
	 * at (x1,y1) with speed u2 in direction (cosalpha, sinalpha),
	 * trying cut angles in 1 degree steps and optionally border rebounds
	 */
		
	boolean findPlaceForDisk(
			float u2, float cosalpha, float sinalpha,
			float x1, float y1,		
			int allowedPiece, 
			boolean redirections)
	{
		float alpha;
		
		alpha = GameController.WEIGHT_FACTOR;
		float totalOffset = 0.108f;
		
		
		// Contact point: the striker centre 0.108 behind the piece, along the direction the piece
		// must travel.
		float x4 = x1 - totalOffset * cosalpha;
		float y4 = y1 - totalOffset * sinalpha;
		
		if (invalidPosition(x4, y4, HOLE_RADIUS))
		    return false;
		
		
		boolean foundDiskPlace=false;
		float cosbeta,sinbeta,v1;
		float externaloffset = 0.0f;
		boolean reverse=true; 
		
		
		while (!foundDiskPlace )
		{
			float costheta,sintheta;
			
			// Offsets run 0, +1, -1, +2, -2 degrees and so on; the test below ends the search once
			// the positive offset passes about 86 degrees.
			if (reverse==true)
			{
				externaloffset = -externaloffset;
			}
			else
			{			
				externaloffset = -externaloffset;
				externaloffset += Math.PI / 180.0;
			}
			//1 degree step, alternating sides
			if (reverse==true) reverse=false;
			else reverse=true;
					
			float delta =  externaloffset;
			
		//give up beyond about 86 degrees
		if (delta > 1.5009831567151233)
		{
			//quit..
			return foundDiskPlace;
		}
		
		float u0=u2 ;	
		
		costheta = (float)Math.cos(delta); 
		sintheta = (float)Math.sin(delta);
		
		// Striker speed at contact needed to give the piece u0 at cut angle delta, with alpha as
		// the weight factor. A larger angle needs more speed through the cosθ divisor.
		v1 = (alpha*alpha+alpha)*u0*u0+hitEnergyLoss ;
		v1/=  2*alpha*u0*costheta;
		
		
		//disk direction beta is alpha turned by theta
		cosbeta= cosalpha*costheta+sinalpha*sintheta;
		sinbeta=sinalpha*costheta-cosalpha*sintheta;
		
		if (redirections==true)
		{
			
			newx4=x4;
			newy4=y4;
			newcosbeta=cosbeta;
			newsinbeta=sinbeta;
			newv1=v1;
			boolean success=false;
			residual = 0;
			
			//up to 3 border rebounds
			for (int d=0;d<3&&!success;d++)
			{
				// Each pass traces one more rebound back from the last mirrored point. Only the
				// first pass ignores the target piece in its clearance check.
				if (!calculateSpeedAtBoarder(newx4, newy4, newcosbeta, newsinbeta, 
							newv1, 0.001f
						, HOLE_RADIUS, d==0?allowedPiece:-1))
					break;
				
				success=tagDiskPosition(newx4, newy4, newcosbeta, newsinbeta, newv1, -1);
			}
			if (!success)continue;
		}
		else 
		{
			residual = 0;
			boolean success = tagDiskPosition(x4, y4, cosbeta, sinbeta, v1,				
 				allowedPiece);
			if (!success) continue;
			
		}
		
		// Even a valid path is rejected if the start point overlaps a piece; the search then tries
		// the next angle.
		boolean thereIsInvalidity=invalidDiskPosition(xc, yc);
			
		
		if (!thereIsInvalidity)
		{
				diskposx=xc;
				diskposy=yc;
				diskspeedx=sspeedx;
				diskspeedy=sspeedy;
				return true;
		}
		
		}
		
		return foundDiskPlace;
	}
	
	
	/*
	 * use findSomeOtherPiece to check whether a piece can be used to push
	 * the piece at (x1,y1); returns false if it is unreachable.
	 * On success newx1, newy1, newu2, newcosalpha, newsinalpha are set.
	 */
	
	boolean findSomeOtherPiece(float u2, float cosalpha, float sinalpha,
							float x1, float y1,
							float x5, float y5, int allowedPiece, int allowedPiece2)	
	{
		float totalOffset=0.09f;
		
		// Point 0.09 behind the target, where the pushing piece's centre must be at contact.
		float x4 = x1 - totalOffset * cosalpha;
		float y4 = y1 - totalOffset * sinalpha;
		
			
		//reachable?
		if (invalidPosition(x4, y4, 0.045f))
		    return false;
		
		
		//find whether a piece is in the way?
		if (!isNoInbetween(x4, y4, x5, y5, allowedPiece, allowedPiece2 ,0.045f))
			return false;
		
		
		//hitwell enough
		float dist = controller.dist(x4, y4, x5, y5);
		float cosbeta = (x5-x4)/dist;
		float sinbeta = - (y5-y4)/dist;
		
		// Equals the cosine between the pusher's travel direction (from x5 toward x4) and alpha.
		// Below 0.5, meaning more than 60 degrees off, the push is rejected.
		float costheta = -cosalpha * cosbeta + sinalpha * sinbeta;		
		
		if (costheta<0.5)
			return false;
		
		
		float v1,alpha=1.0f;						
		// With alpha 1 this is about u2/costheta; at 60 degrees the pusher needs about twice the
		// target's speed.
		v1 = (alpha*alpha+alpha)*u2*u2 + hitEnergyLoss ;
		v1/=  2*alpha*u2*costheta;		
		calculateBackSpeed(x4, y4, v1, x5, y5, 0.0018f);				
		float newspeedx=speedx;
		float newspeedy=speedy;
		
		this.newu2=(float)Math.sqrt(newspeedx*newspeedx+newspeedy*newspeedy);
		this.newcosalpha=newspeedx/newu2;
		this.newsinalpha=newspeedy/newu2;		
		this.newx1=x5;
		this.newy1=y5;		
		
		return true;		
	}
	
	
	boolean tagDiskPosition(float x4, float y4, float cosbeta, float sinbeta, 
			float v1, 				
			int allowedPiece)
	{
		float cotbeta;
		
		
		// A direction parallel to the base line never crosses it.
		if (sinbeta==0) return false;
		
		cotbeta=cosbeta/sinbeta;		
		xc=0;
		yc=0;		
		//the base line is only used when not playing with 4 players
		if (engine.playerCount!=4)
		{
			yc=this.ya;
			// Crossing of the line through (x4,y4) along beta with y = ya; tdotv > 0 keeps only
			// crossings behind the contact point.
			xc=x4-((y4 - yc) * cotbeta);
			float 	tdotv = (x4-xc) * cosbeta + (y4-yc) * sinbeta;
			if (tdotv<=0) return false;//quit
		}	
		
		//reject points outside xa..xb and near its ends
		
		if (engine.playerCount!=4)
		{
			if (engine.currentPlayer==0)
			{
				if (xc>xb) return false;
				else if (xc<xa) return false;
				
				// Points within 0.099 of an end are rejected unless they lie within 0.02 of it.
				// For xb = 0.543, 0.50 is rejected and 0.53 accepted. The test uses
				// engine.currentPlayer rather than playerId.
				if (xc >xb -0.036000002f-HOLE_RADIUS) 
				{
					if (xc<xb-0.02)return false;					
				}
				else if (xc <xa +0.036000002f+HOLE_RADIUS)
					if (xc>xa+0.02)return false;
			}
			else
			{
				if (xc<xb) return false;
				else if (xc>xa) return false;
				
				if (xc >xa -0.036000002f-HOLE_RADIUS) 
				{
					if (xc<xa-0.02)return false;					
				}
				else if (xc <xb +0.036000002f+HOLE_RADIUS)
					if (xc>xb+0.02)return false;
			}
		}
		
		
		if (isNoInbetween(xc, yc, x4, y4, allowedPiece, -1, HOLE_RADIUS)==false)
			return false;
			// Speed the striker must start with at the base line, losing 0.001 per step on the way
			// to the contact point.
			calculateBackSpeed(x4, y4, v1, xc, yc, 0.001f);
			this.sspeedx=speedx;
			this.sspeedy=speedy;
			
			//if large speed then bad...
			sspeed=(float)Math.sqrt(sspeedx*sspeedx+sspeedy*sspeedy);
			if (sspeed>0.108899996f)
				return false;
			
		return true;
	}
	
	
	
	boolean invalidPosition(float x, float y, float RADIUS)
	{
		// True when the point lies outside the square of half-width 0.9 minus RADIUS.
		float boader = 0.9f - RADIUS;
		if (x > boader)
		{  								  	
			  return true;
		}
		else if (x < -boader)
		{
			  return true;
		}
		if (y > boader)
		{			  
			  return true;
			  
		}
		else if (y < -boader)
		{
			  return true;
		}
		
		return false;
	}
	
	boolean invalidDiskPosition(float tdiskposx, float tdiskposy)
	{
		int i;
		float dist;
		
		for (i = 1; i < 20; i ++)
		{
			if (renderer.presents[i]==4)
			{
				dist = controller.dist(tdiskposx, 
						tdiskposy, 
						renderer.xposPieces[i], 
						renderer.yposPieces[i]);
				
				// 0.108 is the centre distance used between striker and piece, so smaller means
				// overlap.
				if (dist < 0.10800001f)
					return true;
			}
		}
		return false;
	}
	
	void preparePause(int psteps)
	{
		steps=psteps;
		stepI=0;
	}
	
	void pauseIt()
	{
		stepI++;
		// Moves on after steps + 1 calls.
		if (stepI>steps)
			state++;
	}
			
	void prepareDiskMoveAnimation()
	{
		stepI=0;
		steps=50;
		// Per-step move over 50 steps; the striker is marked present and raised while it slides.
		xoffset = (diskposx - renderer.xposPieces[0])/steps;
		yoffset = (diskposy - renderer.yposPieces[0])/steps;							
		renderer.presents[0]=4;
		renderer.zRaised[0]=true;
		renderer.shootingMode=false;
	}
	
	void doDiskMoveAnimation()
	{
		stepI++;
		// On the last step the striker snaps to the exact target, so the rounding in repeated adds
		// does not remain.
		if (stepI>=steps)
		{
			renderer.zRaised[0]=false;
			renderer.xposPieces[0]=diskposx;
			renderer.yposPieces[0]=diskposy;
			state++;
			controller.nt_diskMoved=true;
		}
		else
		{
			renderer.xposPieces[0]+=xoffset;
			renderer.yposPieces[0]+=yoffset;
			controller.nt_diskMoved=true;
		}	
	}
	
	void prepareShootingMotion()
	{
		stepI=0;
		steps=50;
		renderer.shootingMode=true;
		renderer.readyToShoot=true;
		engine.diskMoving=true;
		renderer.aboutToCancel=false;								
		renderer.shootingX=0;
		renderer.shootingY=0;

		
		float speed=(float)Math.sqrt(diskspeedx*diskspeedx+diskspeedy*diskspeedy);
		float cosx=diskspeedx/speed;
		float sinx=diskspeedy/speed;

		// Pull-back is opposite to the velocity: speed / 0.33 plus 0.045. For 0.1089 along +y,
		// totalShootingY is -0.33 - 0.045 = -0.375.
		totalShootingX = -diskspeedx/.33f - 0.045f * cosx;
		totalShootingY = -diskspeedy/.33f - 0.045f * sinx;
		xoffset = totalShootingX/steps;
		yoffset = totalShootingY/steps;
	}
	
	void doShootingMotion()
	{
		stepI++;
		if (stepI>=steps)
		{
			renderer.shootingX=totalShootingX;
			renderer.shootingY=totalShootingY;
			state++;
			controller.nt_shootingMoved=true;
		}
		else
		{
			renderer.shootingX+=xoffset;
			renderer.shootingY+=yoffset;
			controller.nt_shootingMoved=true;
		}
	}
	
	void doShooting()
	{
		renderer.shootingMode=true;
		renderer.readyToShoot=true;
		// Left ready to shoot, with diskMoving cleared, until reset starts a new plan.
		engine.diskMoving=false;				
	}
	
}
