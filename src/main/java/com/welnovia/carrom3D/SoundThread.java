/*
 * Plays six collision and pocket sounds through one SoundPool, scaling each sound's volume by the
 * impact speed passed in and by the music stream volume read at construction. Each play method
 * does nothing while the game config is muted, and it rate-limits its own sound by storing the
 * last play time in a time field that resetCounts zeroes. run is a separate loop: once any sample
 * has loaded, it replays at full volume each sound whose time field is positive, then sleeps 50
 * ms, until done is set. After release the pool is freed and no sound can play.
 */
package com.welnovia.carrom3D;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

class SoundThread {

	private SoundPool soundPool;
	private int sound_d;
	private int sound_dwall;
	private int sound_dhole;
	private int sound_dpiece;
	private int sound_pwall;
	private int sound_phole;
	
	/**
	 * Last play time in milliseconds for each sound; zero lets the next call pass its timeout
	 * check. run reads and clears these same fields.
	 */
	long time_d;
	long time_dwall;
	long time_dhole;
	long time_dpiece;
	long time_pwall;
	long time_phole;
	
	/**
	 * Stream volume as a fraction of its maximum, fixed at construction; every computed volume
	 * scales with it, and the clamped ones never exceed it.
	 */
	float volume;
	float piece_max_speed;

	Activity activity;
	GameConfig gameConfig;
	boolean done = false;
	/**
	 * Set by the first load-complete callback from any of the six samples.
	 */
	boolean loaded = false;
	final long SOUND_TIMEOUT = 200;
	final long SOUND_WALLTIMEOUT = 80;
	/**
	 * Disc speed that gives full volume for a wall hit; piece sounds are scaled against
	 * piece_max_speed instead.
	 */
	final float DISK_MAX_SPEED = 0.1089f;
	
	int skipped = 0;
	
	@SuppressWarnings("deprecation")
	SoundThread(Activity activity, GameConfig gameConfig)
	{
		this.done = false;
		this.activity = activity;
		this.gameConfig = gameConfig;
		activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
		soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
			@Override public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
				loaded = true;
			}
		});
		
		sound_d = soundPool.load(activity, R.raw.board3_0, 1);
		sound_dwall = soundPool.load(activity, R.raw.board3_1, 1);
		sound_dhole = soundPool.load(activity, R.raw.board3_2, 1);
		sound_dpiece = soundPool.load(activity, R.raw.board3_3, 1);
		sound_pwall = soundPool.load(activity, R.raw.board3_4, 1);
		sound_phole = soundPool.load(activity, R.raw.board3_5, 1);
		
		AudioManager audioManager = (AudioManager)activity.getSystemService(Context.AUDIO_SERVICE);
		float actualVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		float maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		volume = actualVolume / maxVolume;
		// The piece reference speed is the disc's divided by the square root of the weight factor.
		piece_max_speed = DISK_MAX_SPEED / (float) Math.sqrt(GameController.WEIGHT_FACTOR);
		resetCounts();
		
		try {
			soundPool.play(this.sound_d, 0, 0, 1, 0, 1f); // dummy play at zero volume
		} catch (Exception e) {}
	}
	
	void release()
	{
		soundPool.release();
	}
	
	void resetCounts()
	{
		time_d = 0;
		time_dwall = 0;
		time_dhole = 0;
		time_dpiece = 0;
		time_pwall = 0;
		time_phole = 0;
		skipped = 0;
	}
	
	void playD(float speed)
	{
		try {
			if (!gameConfig.muted) {
				long currentTime = System.currentTimeMillis();
				// Example: with volume 1 and speed 0.1089 the result is 0.4. Speeds below about
				// 0.0027 fall under the 0.01 floor and stay silent, yet their time is still
				// recorded, so a quiet hit also starts the 200 ms gap.
				if (currentTime - time_d >= SOUND_TIMEOUT) {
					float newvolume = volume * speed / DISK_MAX_SPEED / 2.5f;
					if (newvolume > 0.01f) {
						soundPool.play(sound_d, newvolume, newvolume, 1, 0, 1f);
					}
					time_d = currentTime;
				}
			}
		} catch (Exception e) {}
	}
	
	void playDwall(float speed)
	{
		try {
			if (!gameConfig.muted) {
				long currentTime = System.currentTimeMillis();
				if (currentTime - time_dwall >= SOUND_WALLTIMEOUT) {
					float newvolume = volume * speed / DISK_MAX_SPEED;
					if (newvolume > 0.01f) {
						soundPool.play(sound_dwall, newvolume, newvolume, 1, 0, 1f);
					}
					time_dwall = currentTime;
				}
			}
		} catch (Exception e) {}
	}
	
	void playDhole(float speed)
	{
		try {
			if (!gameConfig.muted) {
				long currentTime = System.currentTimeMillis();
				if (currentTime - time_dhole >= SOUND_TIMEOUT) {
					float newvolume = volume * speed / DISK_MAX_SPEED;
					// Clamped to between half and all of the stream volume, so even a slow drop
					// into a hole is heard.
					if (newvolume > volume) newvolume = volume;
					if (newvolume < volume / 2f) newvolume = volume / 2f;
					if (newvolume > 0.01f) {
						soundPool.play(sound_dhole, newvolume, newvolume, 1, 0, 1f);
					}
					time_dhole = currentTime;
				}
			}
		} catch (Exception e) {}
	}
	
	void playDpiece(float speed, float num)
	{
		try {				
			if (!gameConfig.muted) {
				long currentTime = System.currentTimeMillis();
				// Calls within 200 ms of the last piece sound are dropped, but only 40 in a row;
				// the 41st plays anyway and resets the counter.
				if (currentTime - time_dpiece < SOUND_TIMEOUT && skipped < 40) {
					skipped ++;
					return;
				}
				// num multiplies the loudness; with speed at half of piece_max_speed and num 1,
				// the product equals volume, which is the cap.
				float newvolume = volume * speed / piece_max_speed * 2.0f * num;
				if (newvolume > volume) newvolume = volume;
				if (newvolume > 0.01f) {
					soundPool.play(sound_dpiece, newvolume, newvolume, 1, 0, 1f);
				}
				time_dpiece = currentTime;
				skipped = 0;
			}
		} catch (Exception e) {}
	}
	
	void playPwall(float speed)
	{
		try {				
			if (!gameConfig.muted) {
				long currentTime = System.currentTimeMillis();
				if (currentTime - time_pwall >= SOUND_WALLTIMEOUT) {
					// Piece wall hits use half the piece scale and the shorter 80 ms gap.
					float newvolume = volume * speed / piece_max_speed / 2.0f;
					if (newvolume > volume) newvolume = volume;
					if (newvolume > 0.01f) {
						soundPool.play(sound_pwall, newvolume, newvolume, 1, 0, 1f);
					}
					time_pwall = currentTime;
				}
			}
		} catch (Exception e) {}
	}
	
	void playPhole(float speed)
	{
		try {
			if (!gameConfig.muted) {
				long currentTime = System.currentTimeMillis();
				if (currentTime - time_phole >= SOUND_TIMEOUT) {
					float newvolume = volume * speed / piece_max_speed;
					if (newvolume > volume) newvolume = volume;
					if (newvolume < volume / 2f) newvolume = volume / 2f;
					if (newvolume > 0.01f) {
						soundPool.play(sound_phole, newvolume, newvolume, 1, 0, 1f);
					}
					time_phole = currentTime;
				}
			}
		} catch (Exception e) {}
	}
	
public void run ()
	{

		while (!done) {
			// Loops straight back, without sleeping, until loaded turns true.
			if (!loaded) continue;

			try {
				if (time_dwall > 0) {
					soundPool.play(sound_dwall, volume, volume, 1, 0, 1f);
					time_dwall = 0;
				}
				if (time_dhole > 0) {
					soundPool.play(sound_dhole, volume, volume, 1, 0, 1f);
					time_dhole = 0;
				}
				if (time_dpiece > 0) {
					soundPool.play(sound_dpiece, volume, volume, 1, 0, 1f);
					// A value of 9 or more plays nine times in all, 50 ms apart; a smaller value n
					// plays n times before the field reaches zero.
					if (time_dpiece > 9) time_dpiece = 9;
					time_dpiece --;
				}
				if (time_pwall > 0) {
					soundPool.play(sound_pwall, volume, volume, 1, 0, 1f);
					time_pwall = 0;
				}
				if (time_phole > 0) {
					soundPool.play(sound_phole, volume, volume, 1, 0, 1f);
					time_phole = 0;
				}
			} catch (Exception e) {
				// On any failure, every time field and the skip counter are zeroed, which cancels
				// the pending replays.
				resetCounts();
			}

			try {Thread.sleep(50); } catch (Exception e) {}
		}
	}
}
