/*
 * Runnable that shows the text last given to setText as a short toast on the game fragment's
 * activity; it skips a null text and swallows any exception.
 */
package com.welnovia.carrom3D;

import android.widget.Toast;

class ToastDisplay implements Runnable
	{
		GameEngine engine;
		String text;
		
		public ToastDisplay(GameEngine engine) {
			this.engine = engine;
		}
		public void setText (String text)
		{
			this.text = text;
		}
		@Override public void run ()
		{
			try {
				String text = this.text;
				if (text != null) {
					Toast.makeText(engine.gameFragment.getActivity(), text, Toast.LENGTH_SHORT).show();
				}
			} catch (Exception e) {}
		}					
	}
