/*
 * Holds a scenario's levels, key and unlock data. isLocked starts as true.
 */
package com.lordalin.greedyspiders.model;

import java.util.ArrayList;

public class Scenario {
	public ArrayList<Level> levels;
	public boolean isLocked = true;
	public int starsToUnlock;
	public int freeLimit;
	public String key;
}
