/*
 * Generates the triangle mesh of the tutorial finger and hands it to TuteRenderer as direct,
 * native-order float buffers. Positions are (x, height, -y) triples, three vertices per triangle
 * and two triangles per grid cell, with matching (u, v) pairs in parallel arrays. One pass fills a
 * side list (rounded tip, two long sides, far-end cap) and a top list (the tip's flat cap and a
 * flat strip), then copies each list into its renderer buffer and rewinds it.
 */
package com.welnovia.carrom3D;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class TuteMeshData
{
	static final int CIRC_SEGMENTS = 32;
	static final float RADIUS = 1.0f;
	static final float LENGTH = 9.0f;
	static final float FINGER_CIRCLE_PORTION = 0.666666667f;
	
	public static void initData(TuteRenderer renderer)
	{
		// Sized for exactly the cells written below: 32 tip columns × 32 rings, plus 2 × 32
		// long-side cells and 32 cap cells, giving 32 × 35 quads of 18 floats.
		float side[] = new float[CIRC_SEGMENTS * (CIRC_SEGMENTS + 3) * 6 * 3];
		float tside[] = new float[CIRC_SEGMENTS * (CIRC_SEGMENTS + 3) * 6 * 2];
		// Holds the 32 tip fan triangles plus the 2 strip triangles, 34 × 9 floats.
		float top[] = new float[(CIRC_SEGMENTS + 2) * 3 * 3];
		float ttop[] = new float[(CIRC_SEGMENTS + 2) * 3 * 2];
		float theta = (float) (Math.PI / 2.0);
		int index = 0;
		int tsindex = 0;
		int tindex = 0;
		int ttindex = 0;
		float radius = RADIUS;
		float topHeight = 0.0f;
		float topRadius = 0.0f;
		float radiusmid = 0.2f;
		float startlength = 1.4f;
		// Thirty-two steps sweep alpha from -π/2 to π/6, so every profile stops at height sin(π/6)
		// = 0.5 and radius cos(π/6) ≈ 0.866 instead of closing.
		float alphaincrement = 0.06544985f; // PI / 48
		// Theta advances π/32 per column from π/2 to 3π/2, a half turn through negative x that
		// startlength stretches, so the tip reaches x = -1.4.
		float thetaincrement = (float) Math.PI / CIRC_SEGMENTS;
		float alphastart = -(float) Math.PI / 2.0f;

		// rounded tip: rings of a stretched sphere section
		for (int seg = 0; seg < CIRC_SEGMENTS; seg++)
		{
			// Declared outside the ring loop so that afterwards they hold the last ring's edge,
			// which this column's fan triangle uses.
			float x1 = 0.0f;
			float y1 = 0.0f;
			float x4 = 0.0f;
			float y4 = 0.0f;
			float alpha = alphastart;
			
			for (int segv = 0; segv < CIRC_SEGMENTS; segv++)
			{
				float z1 = radius * (float) Math.sin(alpha);
				float r1 = radius * (float) Math.cos(alpha);
				float x2 = (float) Math.cos(theta) * r1 * startlength;
				float y2 = r1 * (float) Math.sin(theta);
				float x3 = (float) Math.cos(theta + thetaincrement) * r1 * startlength;
				float y3 = r1 * (float) Math.sin(theta + thetaincrement);
				alpha += alphaincrement;
				float z2 = radius * (float) Math.sin(alpha);
				float r2 = radius * (float) Math.cos(alpha);
				x1 = (float) Math.cos(theta) * r2 * startlength;
				y1 = r2 * (float) Math.sin(theta);
				x4 = (float) Math.cos(theta + thetaincrement) * r2 * startlength;
				y4 = r2 * (float) Math.sin(theta + thetaincrement);

				// Triangle 1
				side[index++] = x2; side[index++] = z1; side[index++] = -y2;
				side[index++] = x4; side[index++] = z2; side[index++] = -y4;
				side[index++] = x1; side[index++] = z2; side[index++] = -y1;

				// Triangle 2
				side[index++] = x2; side[index++] = z1; side[index++] = -y2;
				side[index++] = x3; side[index++] = z1; side[index++] = -y3;
				side[index++] = x4; side[index++] = z2; side[index++] = -y4;

				// Every cell gets the same corner coordinates, so the texture repeats per cell
				// rather than spanning the mesh.
				tside[tsindex++] = 0.0f; tside[tsindex++] = 1.0f;
				tside[tsindex++] = 1.0f; tside[tsindex++] = 0.0f;
				tside[tsindex++] = 0.0f; tside[tsindex++] = 0.0f;

				tside[tsindex++] = 0.0f; tside[tsindex++] = 1.0f;
				tside[tsindex++] = 1.0f; tside[tsindex++] = 1.0f;
				tside[tsindex++] = 1.0f; tside[tsindex++] = 0.0f;
			}
			
			// After the ring loop alpha is π/6; this height and radius are reused for the top
			// strip, so both top pieces lie at height 0.5.
			topHeight = radius * (float) Math.sin(alpha);
			topRadius = radius * (float) Math.cos(alpha);
			theta += thetaincrement;

			top[tindex++] = 0.0f; top[tindex++] = topHeight; top[tindex++] = 0.0f;
			top[tindex++] = x1; top[tindex++] = topHeight; top[tindex++] = -y1;
			top[tindex++] = x4; top[tindex++] = topHeight; top[tindex++] = -y4;

			ttop[ttindex++] = 0.0f; ttop[ttindex++] = 1.0f;
			ttop[ttindex++] = 1.0f; ttop[ttindex++] = 0.0f;
			ttop[ttindex++] = 0.0f; ttop[ttindex++] = 0.0f;
		}
		
		// the two long sides of the finger
		for (int index2 = 0; index2 < 2; index2++)
		{
			float x1 = 0.0f;
			float x2 = 0.0f;
			float x3 = LENGTH;
			float x4 = LENGTH;
			float r1 = -radius;
			float r2 = -radius - radiusmid;

			// The second side mirrors the first across the centre line and swaps its x ends, so on
			// both sides the half-width is 1.0·cos(alpha) at x = 0 and 1.2·cos(alpha) at x =
			// LENGTH, widening by radiusmid.
			if (index2 == 1)
			{
				x1 = LENGTH;
				x2 = LENGTH;
				x3 = 0.0f;
				x4 = 0.0f;
				r1 = radius + radiusmid;
				r2 = radius;
			}

			float alpha = alphastart;
			for (int segv = 0; segv < CIRC_SEGMENTS; segv++)
			{
				float z1 = radius * (float) Math.sin(alpha);
				float y2 = r1 * (float) Math.cos(alpha);
				float y3 = r2 * (float) Math.cos(alpha);
				alpha += alphaincrement;

				float z2 = radius * (float) Math.sin(alpha);
				float y1 = r1 * (float) Math.cos(alpha);
				float y4 = r2 * (float) Math.cos(alpha);

				side[index++] = x2; side[index++] = z1; side[index++] = -y2;
				side[index++] = x4; side[index++] = z2; side[index++] = -y4;
				side[index++] = x1; side[index++] = z2; side[index++] = -y1;

				side[index++] = x2; side[index++] = z1; side[index++] = -y2;
				side[index++] = x3; side[index++] = z1; side[index++] = -y3;
				side[index++] = x4; side[index++] = z2; side[index++] = -y4;

				tside[tsindex++] = 0.0f; tside[tsindex++] = 1.0f;
				tside[tsindex++] = 1.0f; tside[tsindex++] = 0.0f;
				tside[tsindex++] = 0.0f; tside[tsindex++] = 0.0f;

				tside[tsindex++] = 0.0f; tside[tsindex++] = 1.0f;
				tside[tsindex++] = 1.0f; tside[tsindex++] = 1.0f;
				tside[tsindex++] = 1.0f; tside[tsindex++] = 0.0f;
			}
		}
		
		// flat top strip along the length
		float x1 = 0.0f;
		// The strip runs from half-width 0.866 at x = 0, where it meets the tip's flat cap, to
		// 0.866 + 0.2 ≈ 1.066 at x = LENGTH, matching the widened sides.
		float x2 = LENGTH;
		float y1 = -topRadius;
		float y2 = topRadius;
		float y3 = -topRadius - radiusmid;
		float y4 = topRadius + radiusmid;
		float z1 = topHeight;
		float z2 = topHeight;

		top[tindex++] = x1; top[tindex++] = z1; top[tindex++] = -y1;
		top[tindex++] = x2; top[tindex++] = z2; top[tindex++] = -y4;
		top[tindex++] = x1; top[tindex++] = z1; top[tindex++] = -y2;

		top[tindex++] = x1; top[tindex++] = z2; top[tindex++] = -y1;
		top[tindex++] = x2; top[tindex++] = z1; top[tindex++] = -y3;
		top[tindex++] = x2; top[tindex++] = z2; top[tindex++] = -y4;

		ttop[ttindex++] = 0.0f; ttop[ttindex++] = 1.0f;
		ttop[ttindex++] = 1.0f; ttop[ttindex++] = 0.0f;
		ttop[ttindex++] = 0.0f; ttop[ttindex++] = 0.0f;

		ttop[ttindex++] = 0.0f; ttop[ttindex++] = 1.0f;
		ttop[ttindex++] = 1.0f; ttop[ttindex++] = 1.0f;
		ttop[ttindex++] = 1.0f; ttop[ttindex++] = 0.0f;
				
		// closing cap at the far end
		float r2 = -radius - radiusmid;
		float alpha = alphastart;
		
		for (int seg2 = 0; seg2 < CIRC_SEGMENTS; seg2++)
		{
			z1 = radius * (float) Math.sin(alpha);
			y3 = r2 * (float) Math.cos(alpha);
			alpha += alphaincrement;
			z2 = radius * (float) Math.sin(alpha);
			y4 = r2 * (float) Math.cos(alpha);

			side[index++] = LENGTH; side[index++] = z2; side[index++] = y3;
			side[index++] = LENGTH; side[index++] = z1; side[index++] = -y4;
			side[index++] = LENGTH; side[index++] = z1; side[index++] = y4;

			side[index++] = LENGTH; side[index++] = z2; side[index++] = y3;
			side[index++] = LENGTH; side[index++] = z2; side[index++] = -y3;
			side[index++] = LENGTH; side[index++] = z1; side[index++] = -y4;

			tside[tsindex++] = 0.0f; tside[tsindex++] = 1.0f;
			tside[tsindex++] = 1.0f; tside[tsindex++] = 0.0f;
			tside[tsindex++] = 0.0f; tside[tsindex++] = 0.0f;

			tside[tsindex++] = 0.0f; tside[tsindex++] = 1.0f;
			tside[tsindex++] = 1.0f; tside[tsindex++] = 1.0f;
			tside[tsindex++] = 1.0f; tside[tsindex++] = 0.0f;
		}
		
		// Each array goes into a direct buffer of length × BYTES_PER_FLOAT bytes and is rewound to
		// position 0, since put leaves the position at the end.
		renderer.mSidePositions = ByteBuffer.allocateDirect(side.length * renderer.BYTES_PER_FLOAT).order(ByteOrder.nativeOrder()).asFloatBuffer();
		renderer.mSidePositions.put(side).position(0);
		renderer.mSideTextureCoordinates = ByteBuffer.allocateDirect(tside.length * renderer.BYTES_PER_FLOAT).order(ByteOrder.nativeOrder()).asFloatBuffer();
		renderer.mSideTextureCoordinates.put(tside).position(0);
		renderer.mTopPositions = ByteBuffer.allocateDirect(top.length * renderer.BYTES_PER_FLOAT).order(ByteOrder.nativeOrder()).asFloatBuffer();
		renderer.mTopPositions.put(top).position(0);
		renderer.mTopTextureCoordinates = ByteBuffer.allocateDirect(ttop.length * renderer.BYTES_PER_FLOAT).order(ByteOrder.nativeOrder()).asFloatBuffer();
		renderer.mTopTextureCoordinates.put(ttop).position(0);		
	}
}
