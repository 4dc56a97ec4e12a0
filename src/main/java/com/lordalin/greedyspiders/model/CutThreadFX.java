/*
 * A dark smoke burst laid over a sprite, rotated to match it. start builds a particle system from
 * the sprite's position, size and rotation, and the caller reads it from the public field. stop
 * only halts spawning, and it needs start to have run first so that the field is set.
 */
package com.lordalin.greedyspiders.model;

import com.lordalin.greedyspiders.andengine.RotatorRectangleParticleEmitter;

import javax.microedition.khronos.opengles.GL10;

import org.anddev.andengine.entity.particle.ParticleSystem;
import org.anddev.andengine.entity.particle.initializer.AlphaInitializer;
import org.anddev.andengine.entity.particle.initializer.ColorInitializer;
import org.anddev.andengine.entity.particle.initializer.GravityInitializer;
import org.anddev.andengine.entity.particle.initializer.VelocityInitializer;
import org.anddev.andengine.entity.particle.modifier.ExpireModifier;
import org.anddev.andengine.entity.particle.modifier.ScaleModifier;
import org.anddev.andengine.entity.sprite.Sprite;
import org.anddev.andengine.opengl.texture.region.TextureRegion;

public class CutThreadFX
{
	private Sprite mSprite;
	private TextureRegion mTexReg;

	public ParticleSystem particleSystem;
	
	public CutThreadFX(Sprite pSprite, TextureRegion pTexReg)
	{
		mSprite = pSprite;
		mTexReg = pTexReg;
	}
	
	public void start()
	{
		// Centres the particle texture on the sprite's width, e.g. a 100-wide sprite with a
		// 20-wide texture gives an offset of 40.
		float x = mSprite.getX() + (mSprite.getWidth() / 2 - mTexReg.getWidth()/2);
		float y = mSprite.getY();
		RotatorRectangleParticleEmitter particleSmokeEmitter = new RotatorRectangleParticleEmitter(x, y, mSprite.getWidth(), mSprite.getHeight(), mSprite.getRotation() );
		// Spawns 160 to 200 particles per second, with at most 200 alive at once.
		particleSystem = new ParticleSystem( particleSmokeEmitter, 160, 200, 200, mTexReg );
		
		GravityInitializer gravitityInit = new GravityInitializer();
		// Each particle drifts with a random acceleration of -40 to 40 on each axis.
		gravitityInit.setAccelerationX(-40f, 40f);
		gravitityInit.setAccelerationY(-40f, 40f);
		particleSystem.addParticleInitializer( gravitityInit );
		
		particleSystem.addParticleInitializer(new ColorInitializer(0.2f, 0.2f, 0.2f));
		particleSystem.addParticleInitializer(new AlphaInitializer(0.9f, 0.95f));
		particleSystem.setBlendFunction(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
		particleSystem.addParticleInitializer(new VelocityInitializer( -100f, 100f, -100f, 100f));
		// Each particle shrinks from 0.3 to 0.05 over 0.7 seconds. It expires between 0.6 and 0.7
		// seconds, so most are removed before reaching the final scale.
		particleSystem.addParticleModifier(new ScaleModifier(0.3f, 0.05f, 0f, 0.7f));
		particleSystem.addParticleModifier(new ExpireModifier(0.6f, 0.7f));
	}
	
	public void stop()
	{
		// Particles already emitted live on until they expire.
		particleSystem.setParticlesSpawnEnabled( false );
	}
	
}
