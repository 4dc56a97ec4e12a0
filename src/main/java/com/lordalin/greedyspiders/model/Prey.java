/*
 * Abstract prey that occupies a node; Level tests preys for the Bug subtype.
 */
package com.lordalin.greedyspiders.model;

public abstract class Prey extends NodeTaker {

}
