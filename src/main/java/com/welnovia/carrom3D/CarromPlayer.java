package com.welnovia.carrom3D;

// An automatic player of one seat: the machine (AutoPlayer) or the remote device (NetworkPlayer).
interface CarromPlayer {
	// called by GameController at every step while no shot is in progress
	void strategize();

	// called by GameController after every turn change
	void reset();
}
