/*
 * Runs a fire effect that travels in a straight line from one node to another, moving a
 * red-to-white particle emitter a little on each update() call. The constructor records both
 * endpoints, and start() builds the particle system and increments the shared static burnCounter.
 * Each update() call before arrival moves the emitter one twentieth of the path. On the call that
 * reaches or passes the target, spawning stops, isBurned and firstTimeBurned become true and
 * burnCounter is decremented. Later calls only count frames until isExtinct is set.
 */
package com.lordalin.greedyspiders.model;

import android.graphics.PointF;

import javax.microedition.khronos.opengles.GL10;

import org.anddev.andengine.entity.particle.ParticleSystem;
import org.anddev.andengine.entity.particle.emitter.PointParticleEmitter;
import org.anddev.andengine.entity.particle.initializer.AlphaInitializer;
import org.anddev.andengine.entity.particle.initializer.ColorInitializer;
import org.anddev.andengine.entity.particle.initializer.RotationInitializer;
import org.anddev.andengine.entity.particle.initializer.VelocityInitializer;
import org.anddev.andengine.entity.particle.modifier.AlphaModifier;
import org.anddev.andengine.entity.particle.modifier.ColorModifier;
import org.anddev.andengine.entity.particle.modifier.ExpireModifier;
import org.anddev.andengine.entity.particle.modifier.ScaleModifier;
import org.anddev.andengine.entity.sprite.Sprite;
import org.anddev.andengine.opengl.texture.region.TextureRegion;

public class FirePathFX {

	// ====================================================
	// CONSTANTS
	// ====================================================

	private final static float DEAD_TIME = 120;

	// ====================================================
	// VARIABLES
	// ====================================================

	private TextureRegion mTexReg;
	public PointF fromPoint;
	public PointF toPoint;
	public float x;
	public float y;
	public ParticleSystem particleSystem;

	/**
	 * Per-axis distance from start to target, set in start(); update() moves the emitter by one
	 * twentieth of these on each call.
	 */
	private float difx;
	private float dify;
	public Node toNode;

	/**
	 * Set from isBurned on every moving update, so it becomes true on the call where the path
	 * completes; this class never clears it.
	 */
	public boolean firstTimeBurned;
	public boolean isBurned;
	public boolean isExtinct;
	private int extinctTime;

	/**
	 * Static counter shared by all instances: incremented once per constructed effect and
	 * decremented when that effect's path completes.
	 */
	public static int burnCounter;

	/**
	 * The origin node's sprite and the edge's sprite, handed to the caller through this public
	 * array.
	 */
	public Sprite[] spriteToRemove;

	// ====================================================
	// CONSTRUCTORS
	// ====================================================

	public FirePathFX(Node pFrom, Node pTo, Edge pEdge, TextureRegion pTexReg) {
		fromPoint = new PointF(pFrom.x, pFrom.y);
		toPoint = new PointF(pTo.x, pTo.y);
		x = pFrom.x;
		y = pFrom.y;
		mTexReg = pTexReg;
		isBurned = false;
		isExtinct = false;
		firstTimeBurned = false;
		extinctTime = 0;
		toNode = pTo;

		spriteToRemove = new Sprite[] { pFrom.sprite, pEdge.sprite };

		// Runs last, because start() reads toPoint and fromPoint, which are assigned just above.
		start();
	}

	// ====================================================
	// METHODES
	// ====================================================

	private void start() {
		// The emitter starts at the origin of the scene; update() moves its center along the path
		// on each call.
		PointParticleEmitter particleFireEmitter = new PointParticleEmitter(
				0, 0);
		// Spawns 40 to 60 particles per second, with at most 80 alive at once.
		particleSystem = new ParticleSystem(particleFireEmitter, 40f, 60f, 80,
				mTexReg);
		particleSystem.addParticleInitializer(new ColorInitializer(1f, 0f, 0f));
		particleSystem.addParticleInitializer(new AlphaInitializer(0.95f));
		// GL_SRC_ALPHA with GL_ONE adds each particle's color to what is already drawn, so
		// overlapping particles brighten.
		particleSystem.setBlendFunction(GL10.GL_SRC_ALPHA, GL10.GL_ONE);
		particleSystem.addParticleInitializer(new VelocityInitializer(-2, 2,
				-2, 2));
		particleSystem
				.addParticleInitializer(new RotationInitializer(0, 240));
		particleSystem.addParticleModifier(new ScaleModifier(1, 1.4f, 0, 1.4f));
		// Between 0 and 1.2 s, green rises from 0 to 0.7 while red stays at 1, shifting particles
		// from red toward orange.
		particleSystem.addParticleModifier(new ColorModifier(1f, 1f, 0f, 0.7f,
				0, 0, 0, 1.2f));
		// Between 1.3 and 1.7 s, green goes from 0.7 to 1 and blue from 0 to 1, so particles turn
		// white just before they expire at 1.5 to 1.8 s.
		particleSystem.addParticleModifier(new ColorModifier(1f, 1f, 0.7f, 1f,
				0, 1f, 1.3f, 1.7f));
		particleSystem.addParticleModifier(new AlphaModifier(0.8f, 1, 0, 0.8f));
		particleSystem
				.addParticleModifier(new AlphaModifier(1, 0, 1.1f, 1.4f));
		particleSystem.addParticleModifier(new ExpireModifier(1.5f, 1.8f));

		difx = toPoint.x - fromPoint.x;
		dify = toPoint.y - fromPoint.y;

		burnCounter++;
	}

	public void update() {
		if (!isBurned) {
			PointParticleEmitter particleEmitter = (PointParticleEmitter) particleSystem
					.getParticleEmitter();

			// A vertical path has no finite slope, so when difx is 0 the code steps y directly
			// instead of calling getYPosition.
			if (difx != 0) {
				// The step is one twentieth of the span, so the target is reached after about 20
				// calls. For example, with difx 100, x grows by 5 per call.
				x += difx / 20;
				y = getYPosition(x);

				if (difx > 0) {
					// The direction of travel decides which comparison detects arrival, and >= or
					// <= also catches an overshoot caused by float rounding.
					if (x >= toPoint.x) {
						isBurned = true;
						particleSystem.setParticlesSpawnEnabled(false);
					}
				} else if (difx < 0) {
					if (x <= toPoint.x) {
						isBurned = true;
						particleSystem.setParticlesSpawnEnabled(false);
					}
				}
			} else {
				y += dify / 20;

				if (dify > 0) {
					if (y >= toPoint.y) {
						isBurned = true;
						particleSystem.setParticlesSpawnEnabled(false);
					}
				} else if (dify < 0) {
					if (y <= toPoint.y) {
						isBurned = true;
						particleSystem.setParticlesSpawnEnabled(false);
					}
				}
			}

			// Subtracting half the texture size centers the drawn particle on the path point
			// instead of placing its corner there.
			particleEmitter.setCenter(x - mTexReg.getWidth() / 2, y
					- mTexReg.getHeight() / 2);

			firstTimeBurned = isBurned;

			if (isBurned) {
				// Runs once per effect, because later calls take the else branch.
				burnCounter--;
			}

		} else {
			extinctTime++;

			if (extinctTime > DEAD_TIME) {
				isExtinct = true;
			}
		}

	}

	/**
	 * Evaluates the line through both endpoints at x. Example: from (0,0) to (100,50), a = 0.5 and
	 * b = 0, so x = 5 gives y = 2.5. It is called only when difx is not 0.
	 */
	private float getYPosition(float x) {
		// A=(Y2-Y1)/(X2-X1)
		float aVal = dify / difx;

		// B=Y2-A*X2
		float bVal = toPoint.y - aVal * toPoint.x;

		// Y=A*X+B
		return aVal * x + bVal;
	}
}
