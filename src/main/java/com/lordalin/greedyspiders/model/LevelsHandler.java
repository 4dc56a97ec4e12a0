/*
 * Keeps the scenarios, the current scenario key and the current level index in static fields
 * shared by the whole app. parseLevels() must run before any other call, and a scenario key must
 * be set before any method that reads the current scenario. getLoadedLevel() returns the stored
 * Level as it is, while getCurrentLevel() and the methods built on it pass the Level through
 * LevelParser.parseLevel.
 */
package com.lordalin.greedyspiders.model;

import android.content.Context;

import com.lordalin.greedyspiders.utils.LevelParser;
import com.lordalin.greedyspiders.utils.ScenariosParser;

import java.util.ArrayList;
import java.util.HashMap;

public class LevelsHandler {
	
	private static HashMap<String, Scenario> levelsByScenario;
	private static int currentIndexLevel;
	public static String currentKeyScenario;

	// ====================================================
	// METHODES
	// ====================================================
	
	public static void parseLevels(Context mContext) {
		// Resets the index to 0 but does not set a current scenario key.
		currentIndexLevel = 0;
		levelsByScenario = ScenariosParser.parseScenarios(mContext);
	}

	public static void setCurrentScenario(String pKeyScenario) {
		currentKeyScenario = pKeyScenario;
	}

	/**
	 * Replaces any scenario under that key with a new one holding only pGenLevel, and makes that
	 * level current at index 0.
	 */
	public static void setGeneratedLevel(String pKeyScenario, Level pGenLevel) {
		currentKeyScenario = pKeyScenario;
		currentIndexLevel = 0;
		Scenario scenario = new Scenario();
		scenario.levels = new ArrayList<Level>();
		scenario.levels.add(pGenLevel);
		levelsByScenario.put(currentKeyScenario, scenario);
	}

	public static Level getLoadedLevel() {
		Scenario scenario = levelsByScenario.get(currentKeyScenario);
		return scenario.levels.get(currentIndexLevel);
	}

	public static Level getCurrentLevel(Context mContext) {
		Scenario scenario = levelsByScenario.get(currentKeyScenario);
		Level level = scenario.levels.get(currentIndexLevel);
		return LevelParser.parseLevel(mContext, level);
	}

	/**
	 * The level number is 1-based: level 1 maps to index 0.
	 */
	public static Level getLevelByNumber(Context mContext, int pLevelNumber) {
		currentIndexLevel = pLevelNumber - 1;
		return getCurrentLevel(mContext);
	}

	/**
	 * At the last level it returns null and leaves the index unchanged. Otherwise it moves to the
	 * next level and parses it.
	 */
	public static Level getNextLevel(Context mContext) {
		Level level = null;
		if (currentIndexLevel + 1 < getNumberLevelsInCurrentScenario()) {
			currentIndexLevel++;
			level = getCurrentLevel(mContext);
		}
		return level;
	}

	public static boolean hasNextLevel() {
		return currentIndexLevel + 1 < getNumberLevelsInCurrentScenario();
	}

	public static int getNumberLevelsInScenario(String pKeyScenario) {
		Scenario scenario = levelsByScenario.get(pKeyScenario);
		return scenario.levels.size();
	}

	public static int getNumberLevelsInCurrentScenario() {
		Scenario scenario = levelsByScenario.get(currentKeyScenario);
		return scenario.levels.size();
	}
	
	public static Scenario getScenario(String pScenarioKey) {
		return levelsByScenario.get(pScenarioKey);
	}
}
