/*
 * Callback that receives the new width and height when a size changes.
 */
package com.welnovia.carrom3D;

public interface SizeChangeListener {
	public void onSizeChanged(int width, int height);
}
