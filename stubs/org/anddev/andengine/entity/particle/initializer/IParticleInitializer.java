// Stand-in for the AndEngine GLES1 class of this name, written for this project; it draws nothing.
package org.anddev.andengine.entity.particle.initializer;

/** Sets up a newly spawned particle (particles are not simulated by this stand-in). */
public interface IParticleInitializer {
}
