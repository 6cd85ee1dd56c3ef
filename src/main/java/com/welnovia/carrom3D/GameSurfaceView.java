/*
 * Keeps the renderer it is given and passes each view size change on to it when it implements
 * SizeChangeListener, so the renderer sees the new width and height.
 */
package com.welnovia.carrom3D;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

public class GameSurfaceView extends GLSurfaceView {

	Renderer renderer;

	public GameSurfaceView(Context context) {
		super(context);
	}

	public GameSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setRenderer(Renderer renderer) {
		super.setRenderer(renderer);
		// Kept so that onSizeChanged can reach the renderer; until setRenderer runs the field is
		// null, and the instanceof check skips the forward.
		this.renderer = renderer;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (renderer instanceof SizeChangeListener) {
			((SizeChangeListener) renderer).onSizeChanged(w, h);
		}
	}
}
