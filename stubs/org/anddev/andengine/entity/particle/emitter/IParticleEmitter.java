// Stand-in for the AndEngine GLES1 class of this name, written for this project; it draws nothing.
package org.anddev.andengine.entity.particle.emitter;

import org.anddev.andengine.engine.handler.IUpdateHandler;

public interface IParticleEmitter extends IUpdateHandler {
	/** Writes the spawn position of the next particle into pOffset[0], pOffset[1]. */
	void getPositionOffset(float[] pOffset);
}
