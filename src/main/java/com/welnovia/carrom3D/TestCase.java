/*
 * Sets up fixed board layouts for debugging by writing straight into the renderer's piece arrays
 * and the engine's turn state. hideAll clears the presence value of entries 1 through 19. Each
 * testCase then marks a few entries present with value 4, places them, sets redPotState to 3 and
 * hands the turn to player 0. All five cases share pieces 2, 11 and 12 and differ only in extra
 * pieces 13 and 14.
 */
package com.welnovia.carrom3D;

public class TestCase {
	static void hideAll(GameRenderer renderer) 
	{
		// Starts at 1, so entry 0 keeps its presence value.
		for (int i = 1; i < 20; i++) {
			renderer.presents[i] = 0;
		}
	}
	/**
	 * Places three pieces only: 2 at (0.54, 0.18), 11 at (0.45, -0.09) and 12 at (0.36, -0.315).
	 */
	static void testCase1(GameEngine engine) 
	{
		GameRenderer renderer = engine.renderer;
		TestCase.hideAll(renderer);
		renderer.presents[2] = 4;
		renderer.xposPieces[2] = 0.54f;
		renderer.yposPieces[2] = 0.18f;
		renderer.presents[11] = 4;
		renderer.xposPieces[11] = 0.45000002f;
		renderer.yposPieces[11] = -0.09f;
		renderer.presents[12] = 4;
		renderer.xposPieces[12] = 0.36f;
		renderer.yposPieces[12] = -0.315f;
		engine.redPotState = 3;
		engine.currentPlayer = 0;
	}
	static void testCase2(GameEngine engine) 
	{
		GameRenderer renderer = engine.renderer;
		TestCase.hideAll(renderer);
		
		renderer.presents[2] = 4;
		renderer.xposPieces[2] = 0.54f;
		renderer.yposPieces[2] = 0.18f;
		renderer.presents[11] = 4;
		renderer.xposPieces[11] = 0.45000002f;
		renderer.yposPieces[11] = -0.09f;
		renderer.presents[12] = 4;
		renderer.xposPieces[12] = 0.36f;
		renderer.yposPieces[12] = -0.315f;

		// Piece 11 gets the same position it was given above; the new piece is 13 at (0.495,
		// 0.36).
		renderer.presents[11] = 4;
		renderer.xposPieces[11] = 0.45000002f;
		renderer.yposPieces[11] = -0.09f;
		renderer.presents[13] = 4;
		renderer.xposPieces[13] = 0.495f;
		renderer.yposPieces[13] = 0.36f;

		engine.redPotState = 3;
		engine.currentPlayer = 0;
	}
	static void testCase3(GameEngine engine) 
	{
		GameRenderer renderer = engine.renderer;
		TestCase.hideAll(renderer);
		
		renderer.presents[2] = 4;
		renderer.xposPieces[2] = 0.54f;
		renderer.yposPieces[2] = 0.18f;
		renderer.presents[11] = 4;
		renderer.xposPieces[11] = 0.45000002f;
		renderer.yposPieces[11] = -0.09f;
		renderer.presents[12] = 4;
		renderer.xposPieces[12] = 0.36f;
		renderer.yposPieces[12] = -0.315f;

		renderer.presents[11] = 4;
		renderer.xposPieces[11] = 0.45000002f;
		renderer.yposPieces[11] = -0.09f;
		// Same as testCase2 except that piece 13 sits further along x, at 0.54.
		renderer.presents[13] = 4;
		renderer.xposPieces[13] = 0.54f;
		renderer.yposPieces[13] = 0.36f;

		engine.redPotState = 3;
		engine.currentPlayer = 0;
	}
	static void testCase4(GameEngine engine) 
	{
		GameRenderer renderer = engine.renderer;
		TestCase.hideAll(renderer);
		
		renderer.presents[2] = 4;
		renderer.xposPieces[2] = 0.54f;
		renderer.yposPieces[2] = 0.18f;
		renderer.presents[11] = 4;
		renderer.xposPieces[11] = 0.45000002f;
		renderer.yposPieces[11] = -0.09f;
		renderer.presents[12] = 4;
		renderer.xposPieces[12] = 0.36f;
		renderer.yposPieces[12] = -0.315f;

		renderer.presents[11] = 4;
		renderer.xposPieces[11] = 0.45000002f;
		renderer.yposPieces[11] = -0.09f;
		renderer.presents[13] = 4;
		renderer.xposPieces[13] = 0.54f;
		renderer.yposPieces[13] = 0.36f;
		// Adds piece 14 at (0.27, 0.27) to the testCase3 layout.
		renderer.presents[14] = 4;
		renderer.xposPieces[14] = 0.27f;
		renderer.yposPieces[14] = 0.27f;

		engine.redPotState = 3;
		engine.currentPlayer = 0;
	}
	static void testCase5(GameEngine engine) 
	{
		GameRenderer renderer = engine.renderer;
		TestCase.hideAll(renderer);
		
		renderer.presents[2] = 4;
		renderer.xposPieces[2] = 0.54f;
		renderer.yposPieces[2] = 0.18f;
		renderer.presents[11] = 4;
		renderer.xposPieces[11] = 0.45000002f;
		renderer.yposPieces[11] = -0.09f;
		renderer.presents[12] = 4;
		renderer.xposPieces[12] = 0.36f;
		renderer.yposPieces[12] = -0.315f;

		renderer.presents[11] = 4;
		renderer.xposPieces[11] = 0.45000002f;
		renderer.yposPieces[11] = -0.09f;
		// Here piece 14 goes to (0.315, -0.54), and 13 returns to testCase2's (0.495, 0.36).
		renderer.presents[14] = 4;
		renderer.xposPieces[14] = 0.315f;
		renderer.yposPieces[14] = -0.54f;
		renderer.presents[13] = 4;
		renderer.xposPieces[13] = 0.495f;
		renderer.yposPieces[13] = 0.36f;

		engine.redPotState = 3;
		engine.currentPlayer = 0;
	}

}
