/*
 * Asks GL for a texture name, decodes the drawable at its own size, and uploads it as level 0 of
 * that texture with nearest filtering for both minification and magnification. It must run on a
 * thread that has a current GL context, and it leaves the new texture bound to GL_TEXTURE_2D.
 */
package com.welnovia.carrom3D;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;

public class TextureHelper {

	// Loads the drawable into a GL texture and returns its handle (0 when it failed).
	public static int loadTexture(final Context context, final int resourceId) {
		final int[] textureHandle = new int[1];
		GLES20.glGenTextures(1, textureHandle, 0);

		// A name of 0 means glGenTextures produced none; in that case nothing is decoded and 0 is
		// returned.
		if (textureHandle[0] != 0) {
			final BitmapFactory.Options options = new BitmapFactory.Options();
			// inScaled false keeps the bitmap at its file's pixel size instead of scaling it to
			// the screen density.
			options.inScaled = false;
			final Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resourceId, options);

			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureHandle[0]);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);
			GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
			// texImage2D has already copied the pixels into GL, so the bitmap can be freed right
			// away.
			bitmap.recycle();
		}

		return textureHandle[0];
	}
}
