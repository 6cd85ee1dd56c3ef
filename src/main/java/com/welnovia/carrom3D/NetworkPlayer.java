package com.welnovia.carrom3D;

import java.util.concurrent.ConcurrentLinkedQueue;

/*
 * The seat of the player on the other device: plays the moves and shots the peer sends.
 *  0 - the whole board (on connection)
 *  1 - pieces rotated - 19
 *  2 - disk moved - 0
 *  3 - shooting moved
 * 10 - shot sent
 * 20 - next game started
 * 30 - the peer left the board
 */
class NetworkPlayer implements CarromPlayer {

	GameEngine engine;
	int playerId;
	int playerType;
	ConcurrentLinkedQueue<String> queue = new ConcurrentLinkedQueue<String>();

	NetworkPlayer(GameEngine engine, int playerId, int playerType) {
		this.engine = engine;
		this.playerId = playerId;
		this.playerType = playerType;
	}

	void resetQueue() {
		queue.clear();
	}

	// called by the socket loops for each message from the peer
	void processInput(String msg) {
		String[] parts = msg.split("#");
		if ("0".equals(parts[0])) {
			engine.remoteRestoe(parts[1]);
			engine.updateAutoPlayerChange();
			engine.updateScorePanel();
		} else if ("20".equals(parts[0])) {
			final GameActivity.PlaceholderFragment fragment = engine.gameFragment;
			fragment.getActivity().runOnUiThread(new Runnable() {
				public void run() {
					engine.unsavePieces();
					engine.swapPlayers();
					fragment.initPlayerLabels();
					engine.start();
					fragment.hideResultsBox();
				}
			});
		} else if ("30".equals(parts[0])) {
			engine.gameFragment.showNetworkClosedDialog();
		} else if (parts.length > 1) {
			queue.add(msg);
		}
	}

	// the board changes are applied in order, in the controller's step
	@Override
	public void strategize() {
		if (engine.currentPlayer != playerId) return;

		String msg;
		while ((msg = queue.poll()) != null) {
			String[] parts = msg.split("#");
			String[] values = parts[1].split(",");
			GameRenderer renderer = engine.renderer;
			if ("1".equals(parts[0])) {
				float angle = (float) (Math.atan2(Float.parseFloat(values[1]), Float.parseFloat(values[0]))
						- Math.atan2(renderer.yposPieces[19], renderer.xposPieces[19]));
				for (int i = 2; i < 20; i++) {
					float ox = renderer.xposPieces[i];
					float oy = renderer.yposPieces[i];
					renderer.xposPieces[i] = (float) (ox * Math.cos(angle) - oy * Math.sin(angle));
					renderer.yposPieces[i] = (float) (ox * Math.sin(angle) + oy * Math.cos(angle));
				}
				renderer.arcAngle += angle * (180F / (float) Math.PI);
			} else if ("2".equals(parts[0])) {
				renderer.shootingMode = false;
				renderer.readyToShoot = false;
				renderer.xposPieces[0] = Float.parseFloat(values[0]);
				renderer.yposPieces[0] = Float.parseFloat(values[1]);
			} else if ("3".equals(parts[0])) {
				engine.diskMoving = true;
				renderer.shootingMode = true;
				renderer.shootingX = Float.parseFloat(values[0]);
				renderer.shootingY = Float.parseFloat(values[1]);
			} else if ("10".equals(parts[0])) {
				engine.remoteRestoe(parts[3]);
				renderer.xposPieces[0] = Float.parseFloat(values[0]);
				renderer.yposPieces[0] = Float.parseFloat(values[1]);
				renderer.shootingX = Float.parseFloat(values[2]);
				renderer.shootingY = Float.parseFloat(values[3]);
				// shoot, as AutoPlayer.doShooting does
				renderer.shootingMode = true;
				renderer.readyToShoot = true;
				engine.diskMoving = false;
				break;
			}
		}
	}

	@Override
	public void reset() {
	}
}
