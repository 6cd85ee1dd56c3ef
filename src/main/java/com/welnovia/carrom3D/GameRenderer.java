package com.welnovia.carrom3D;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Stand-in for the game's 3D renderer, which is not rebuilt here: it draws no board
 * (onDrawFrame only clears the frame). It holds the state the game code reads and
 * writes, and a real camera, through which GameEngine maps touches to the board.
 * The board lies in the plane y = 0.11; the board's y is the world's -z.
 */
public class GameRenderer implements GLSurfaceView.Renderer, SizeChangeListener {

	static final float EYE_DISTANCE = 2.2f;

	final int BYTES_PER_FLOAT = 4;
	final Context mActivityContext;

	// pieces: 0 the striker, 1 the queen, 2-10 whites, 11-19 blacks
	float[] xposPieces = new float[20];
	float[] yposPieces = new float[20];
	int[] presents = new int[20];
	boolean[] zRaised = new boolean[20];

	boolean shootingMode, readyToShoot, aboutToCancel;
	float shootingX, shootingY;
	boolean showArcs, showArrows = true;
	float arcAngle;

	boolean arrowReady;
	float arrowWidth = 0.02f;
	float arrowHeadWidth = 0.05f;
	float[] arrowX = new float[16];
	float[] arrowY = new float[16];
	float[] arrowAngle = new float[16];
	float[] arrowLen = new float[16];
	int arrowCount;
	float crossX1, crossY1, crossX2, crossY2, crossAngle;

	// camera
	float xangle, yangle, scale, eyedisp;
	float upY, upZ;
	boolean rotateXFirst;
	int screenWidth = 1, screenHeight = 1;

	float[] mModelMatrix = new float[16];
	float[] mViewMatrix = new float[16];
	float[] mProjectionMatrix = new float[16];
	float[] mMVPMatrix = new float[16];

	int mProgramHandle;
	int mMVPMatrixHandle, mMVMatrixHandle, mTextureUniformHandle;
	int mPositionHandle, mTextureCoordinateHandle;

	public GameRenderer(final Context activityContext) {
		mActivityContext = activityContext;
		initView();
		onSizeChanged(screenWidth, screenHeight);
	}

	void initView() {
		xangle = -30f;
		yangle = 0f;
		scale = 1f;
		eyedisp = 0f;
		upY = 0f;
		upZ = -1f;
		rotateXFirst = true;
		updateEye(0, 0, 0, 0);
	}

	void updateEye(float dy, float dx, float dscale, float deye) {
		yangle += dy;
		xangle += dx;
		scale += dscale;
		eyedisp += deye;

		float[] view = new float[16];
		Matrix.setLookAtM(view, 0, 0f, EYE_DISTANCE / scale, 0f, 0f, 0f, 0f, 0f, upY, upZ);
		Matrix.rotateM(view, 0, xangle, 1f, 0f, 0f);
		Matrix.translateM(view, 0, eyedisp, 0f, 0f);
		Matrix.rotateM(view, 0, yangle, 0f, 1f, 0f);
		mViewMatrix = view;
	}

	@Override
	public void onSizeChanged(int width, int height) {
		float[] projection = new float[16];
		float ratio = (float) width / height;
		Matrix.frustumM(projection, 0, -ratio, ratio, -1f, 1f, 1f, 10f);
		mProjectionMatrix = projection;
		screenWidth = width;
		screenHeight = height;
	}

	@Override
	public void onSurfaceCreated(GL10 glUnused, EGLConfig config) {
		GLES20.glClearColor(0f, 0f, 0f, 0f);
	}

	@Override
	public void onSurfaceChanged(GL10 glUnused, int width, int height) {
		GLES20.glViewport(0, 0, width, height);
		onSizeChanged(width, height);
	}

	@Override
	public void onDrawFrame(GL10 glUnused) {
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
	}
}
