/*
 * Holds one level's data: its graph, preys, spiders, allowed actions, bounds, backgrounds, overlay
 * patterns and hints. The helper methods query those lists.
 */
package com.lordalin.greedyspiders.model;

import com.lordalin.greedyspiders.enums.BugType;
import com.lordalin.greedyspiders.enums.SpiderType;
import com.lordalin.greedyspiders.views.ActionPanel.Action;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.jgrapht.UndirectedGraph;

public class Level {
	public int number;
	public String musicAsset;

	public UndirectedGraph<Node, Edge> graph;

	public List<Prey> preys;
	public List<Spider> spiders;

	public HashMap<Action, Integer> allowedActions;
	public int minActionPoints;

	/**
	 * Both bounds start at -1 until something assigns them.
	 */
	public float boundMaxX = -1;
	public float boundMaxY = -1;

	public Backgrounds backgrounds;
	public int resourceId;

	public String scenarioKey;
	public List<LineOverPattern> overPatterns;

	public List<Hint> hints;

	public boolean hasHints() {
		// Null-safe, so a level whose hints list was never assigned reports no hints.
		return hints != null && !hints.isEmpty();
	}

	/**
	 * Collects each distinct Bug type once, in the order the preys list first contains it. Preys
	 * that are not Bug instances are skipped.
	 */
	public List<BugType> getBugTypes() {
		List<BugType> types = new ArrayList<BugType>();
		for (Prey prey : preys) {
			if (prey instanceof Bug) {
				Bug bug = (Bug) prey;
				if (!types.contains(bug.type)) {
					types.add(bug.type);
				}
			}
		}

		return types;
	}

	public boolean hasSpiderType(SpiderType pSpiderType) {
		for (Spider spider : spiders) {
			if (spider.type == pSpiderType) {
				return true;
			}
		}
		return false;
	}
}
