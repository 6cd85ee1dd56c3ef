package com.welnovia.carrom3D;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.Matrix;

import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class TuteRenderer extends GameRenderer
{
	public TuteRenderer(final Context activityContext)
	{
		super(activityContext);
		TuteMeshData.initData(this);
	}
    
    @Override
    public void onSurfaceCreated(GL10 glUnused, EGLConfig config) 
    {
    	super.onSurfaceCreated(glUnused, config);
    	
    	// Load the texture
        mFingerSkinTextureDataHandle = TextureHelper.loadTexture(mActivityContext, R.drawable.finger_skin);
        mFingerTopTextureDataHandle = TextureHelper.loadTexture(mActivityContext, R.drawable.finger_top);
        mFingerNailTextureDataHandle = TextureHelper.loadTexture(mActivityContext, R.drawable.finger_nail);
    }         
	
	@Override
	public void onDrawFrame(GL10 glUnused) {
		super.onDrawFrame(glUnused);
		// Set our program.
        GLES20.glUseProgram(mProgramHandle);
        
        // Set program handles for finger drawing.
        mMVPMatrixHandle = GLES20.glGetUniformLocation(mProgramHandle, "u_MVPMatrix");
        mMVMatrixHandle = GLES20.glGetUniformLocation(mProgramHandle, "u_MVMatrix");
        mTextureUniformHandle = GLES20.glGetUniformLocation(mProgramHandle, "u_Texture");
        mPositionHandle = GLES20.glGetAttribLocation(mProgramHandle, "a_Position");
        mTextureCoordinateHandle = GLES20.glGetAttribLocation(mProgramHandle, "a_TexCoordinate");
        
        // Set the active texture unit to texture unit 0.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        
    	float scale = .1f;
		// Draw the finger
		Matrix.setIdentityM(mModelMatrix, 0);   
		Matrix.rotateM(mModelMatrix, 0, -90, 0, 1, 0);  
		
		// The translation runs in the frame turned -90 degrees about Y, so the finger's origin
		// lands at world (fingerX, fingerZ, -fingerY).
		Matrix.translateM(mModelMatrix, 0, -fingerY, fingerZ, -fingerX);
		
		// Scaling comes last, so only the mesh shrinks to a tenth and the offsets stay unscaled.
		Matrix.scaleM(mModelMatrix, 0, scale, scale, scale);
		
		drawFingerSide();
		drawFingerTop();
		
		if(finger2)
		{
			scale = .1f;
	    	// Draw the finger
			Matrix.setIdentityM(mModelMatrix, 0);       
			Matrix.rotateM(mModelMatrix, 0, 180, 0, 1, 0);  
			
			// After the 180 degree turn this places the origin at (finger2X, finger2Z, -finger2Y),
			// the same mapping as the first finger.
			Matrix.translateM(mModelMatrix, 0, -finger2X, finger2Z, finger2Y); 
			
			Matrix.scaleM(mModelMatrix, 0, scale, scale, scale);
			
			drawFingerSide();
			drawFingerTop();
		}
	}
	
	float fingerX = 0f, fingerY = -.57f, fingerZ = 0.3f;
	
	boolean finger2 = false;
	float finger2X = -.57f, finger2Y = .3f, finger2Z = 0f;
	
	private void drawFingerSide()
	{
		// Pass in the position information
		mSidePositions.position(0);        		
        GLES20.glVertexAttribPointer(mPositionHandle, 3, GLES20.GL_FLOAT, false,
        		0, mSidePositions);
        
        GLES20.glEnableVertexAttribArray(mPositionHandle);
                
        // Bind the texture to draw
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mFingerSkinTextureDataHandle);
        
        // Tell the texture uniform sampler to use this texture in the shader by binding to texture unit 0.
        GLES20.glUniform1i(mTextureUniformHandle, 0);
        
        // Pass in the texture coordinate information
        mSideTextureCoordinates.position(0);
        GLES20.glVertexAttribPointer(mTextureCoordinateHandle, 2, GLES20.GL_FLOAT, false, 
        		0, mSideTextureCoordinates);
        
        GLES20.glEnableVertexAttribArray(mTextureCoordinateHandle);

        // mMVPMatrix first holds view times model and is sent as u_MVMatrix before the next
        // multiply turns it into projection times that product.
        Matrix.multiplyMM(mMVPMatrix, 0, mViewMatrix, 0, mModelMatrix, 0);
        GLES20.glUniformMatrix4fv(mMVMatrixHandle, 1, false, mMVPMatrix, 0);

        Matrix.multiplyMM(mMVPMatrix, 0, mProjectionMatrix, 0, mMVPMatrix, 0);
        GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mMVPMatrix, 0);        

        // Draw the finger side
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6720);
        
	}

	private void drawFingerTop()
	{
		// Pass in the position information
		mTopPositions.position(0);        		
        GLES20.glVertexAttribPointer(mPositionHandle, 3, GLES20.GL_FLOAT, false,
        		0, mTopPositions);
        
        GLES20.glEnableVertexAttribArray(mPositionHandle);
        
        // Tell the texture uniform sampler to use this texture in the shader by binding to texture unit 0.
        GLES20.glUniform1i(mTextureUniformHandle, 0);
        
        // Pass in the texture coordinate information
        mTopTextureCoordinates.position(0);
        GLES20.glVertexAttribPointer(mTextureCoordinateHandle, 2, GLES20.GL_FLOAT, false, 
        		0, mTopTextureCoordinates);
        
        GLES20.glEnableVertexAttribArray(mTextureCoordinateHandle);

        Matrix.multiplyMM(mMVPMatrix, 0, mViewMatrix, 0, mModelMatrix, 0);
        GLES20.glUniformMatrix4fv(mMVMatrixHandle, 1, false, mMVPMatrix, 0);

        Matrix.multiplyMM(mMVPMatrix, 0, mProjectionMatrix, 0, mMVPMatrix, 0);
        GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mMVPMatrix, 0);        

        // Bind the texture to draw
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mFingerNailTextureDataHandle);
        // Vertices 0 to 95 (32 triangles) take the nail texture, so the top buffers need at least
        // 102 vertices: 306 position floats and 204 texture floats.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 96);
        
        // Bind the texture to draw
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mFingerTopTextureDataHandle);
        // The last two triangles, vertices 96 to 101, take the top texture.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 96, 6);
        
	}
	
	/**
	 * Each draw rewinds these to position 0, so they must be filled before the first frame.
	 */
	FloatBuffer mSidePositions;	
	FloatBuffer mSideTextureCoordinates;
	
	FloatBuffer mTopPositions;	
	FloatBuffer mTopTextureCoordinates;
	
	/** This is a handle to our texture data. */
	private int mFingerSkinTextureDataHandle;	
	private int mFingerTopTextureDataHandle;	
	private int mFingerNailTextureDataHandle;
}
