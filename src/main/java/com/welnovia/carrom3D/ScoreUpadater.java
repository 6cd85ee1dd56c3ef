/*
 * Recounts pocketed pieces from the renderer's presents array, where a 0 marks a piece no longer
 * on the board, then refreshes the score panel; exceptions are swallowed.
 */
package com.welnovia.carrom3D;

class ScoreUpadater implements Runnable {

	GameEngine engine;
	
	public ScoreUpadater(GameEngine engine) {
		this.engine = engine;
	}

	@Override
	public void run() {
		try{
			engine.pocketedWhites = 0;
			for(int i = 2; i < 11; i++){
				if(engine.renderer.presents[i] == 0){
					engine.pocketedWhites++;
				}
			}

			engine.pocketedBlacks = 0;
			for(int i = 11; i < 20; i++){
				if(engine.renderer.presents[i] == 0){
					engine.pocketedBlacks++;
				}
			}

			engine.gameFragment.updateScorePanel();
		}
		catch(Exception e){

		}
	}

}
