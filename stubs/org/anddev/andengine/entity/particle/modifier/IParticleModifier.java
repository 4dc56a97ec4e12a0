// Stand-in for the AndEngine GLES1 class of this name, written for this project; it draws nothing.
package org.anddev.andengine.entity.particle.modifier;

/** Changes particles over their life time (particles are not simulated by this stand-in). */
public interface IParticleModifier {
}
