/*
 * Turns a level's compiled XML resource into the Level's graph, actors, allowed actions and
 * decoration by walking its start tags with a pull parser. Nodes go into an id map as they are
 * read, and edges, spiders, bugs and hints look their nodes up there, so each node has to appear
 * before any tag that names it. Sections the file leaves out leave backgrounds, over-patterns and
 * hints null. Any failure is rethrown as one IllegalStateException that names the level.
 */
package com.lordalin.greedyspiders.utils;

import android.content.Context;
import android.content.res.XmlResourceParser;

import com.lordalin.greedyspiders.enums.BugType;
import com.lordalin.greedyspiders.enums.SpiderType;
import com.lordalin.greedyspiders.model.Background;
import com.lordalin.greedyspiders.model.Background.BackgroundType;
import com.lordalin.greedyspiders.model.Backgrounds;
import com.lordalin.greedyspiders.model.Bug;
import com.lordalin.greedyspiders.model.Edge;
import com.lordalin.greedyspiders.model.Hint;
import com.lordalin.greedyspiders.model.Level;
import com.lordalin.greedyspiders.model.LineOverPattern;
import com.lordalin.greedyspiders.model.Node;
import com.lordalin.greedyspiders.model.Prey;
import com.lordalin.greedyspiders.model.Spider;
import com.lordalin.greedyspiders.views.ActionPanel.Action;

import java.util.ArrayList;
import java.util.HashMap;

import org.jgrapht.graph.SimpleGraph;
import org.xmlpull.v1.XmlPullParser;

/**
 * Reads a level's res/xml file: the format that LevelXMLHandler reads, plus the backgrounds, the
 * minimum action points, the music, the over-patterns and the hints.
 */
public class LevelParser {

	/**
	 * Fills the given level from its resourceId and returns it, so the stored entry holds the
	 * parsed data. Each call rebuilds everything. A level with no resource (made in the level
	 * editor) is already parsed and is returned as it is.
	 */
	public static Level parseLevel(Context context, Level level) {
		// A resourceId of 0 marks a level built in memory; getXml would have nothing to open for
		// it.
		if (level.resourceId == 0) return level;

		XmlResourceParser xpp = context.getResources().getXml(level.resourceId);
		HashMap<Integer, Node> nodesIds = new HashMap<Integer, Node>();
		// The graph is given Edge.class so that it creates Edge instances itself. SimpleGraph
		// refuses loops and keeps at most one edge between two nodes.
		level.graph = new SimpleGraph<Node, Edge>(Edge.class);
		level.spiders = new ArrayList<Spider>();
		level.preys = new ArrayList<Prey>();
		level.allowedActions = new HashMap<Action, Integer>();
		// These stay null unless their tags appear, and reparsing clears what an earlier parse
		// left behind.
		level.backgrounds = null;
		level.overPatterns = null;
		level.hints = null;

		try {
			// Only start tags carry data. Text, end tags and other events are skipped.
			for (int eventType = xpp.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = xpp.next()) {
				if (eventType != XmlPullParser.START_TAG) continue;
				String tag = xpp.getName();

				if (tag.equals("level")) {
					// Bounds and coordinates in the file are in dip and are converted to pixels as
					// they are read. Action points and quantities are kept as written.
					level.boundMaxX = Tools.dipToPixel(xpp.getAttributeIntValue(null, "boundMaxX", 0));
					level.boundMaxY = Tools.dipToPixel(xpp.getAttributeIntValue(null, "boundMaxY", 0));
					level.minActionPoints = xpp.getAttributeIntValue(null, "minActionPoints", 0);
					level.musicAsset = xpp.getAttributeValue(null, "musicAsset");
				} else if (tag.equals("backgrounds")) {
					level.backgrounds = new Backgrounds();
					level.backgrounds.resourcePrefix = xpp.getAttributeValue(null, "resourcePrefix");
					level.backgrounds.aConfig = xpp.getAttributeValue(null, "aConfig");
				} else if (tag.equals("background")) {
					String type = xpp.getAttributeValue(null, "type");
					// Missing attributes default to rate 0, repeat true and type PARALLAX. A type
					// given must match an enum constant exactly, or valueOf throws.
					level.backgrounds.layers.add(new Background(xpp.getAttributeValue(null, "resource"),
							xpp.getAttributeFloatValue(null, "rate", 0f),
							xpp.getAttributeBooleanValue(null, "repeat", true),
							type == null ? BackgroundType.PARALLAX : BackgroundType.valueOf(type)));
				} else if (tag.equals("node")) {
					int nodeId = xpp.getAttributeIntValue(null, "id", 0);
					Node node = new Node(nodeId, Tools.dipToPixel(xpp.getAttributeIntValue(null, "x", 0)),
							Tools.dipToPixel(xpp.getAttributeIntValue(null, "y", 0)),
							xpp.getAttributeBooleanValue(null, "outside", false));
					// A repeated id replaces the earlier map entry, while both nodes stay in the
					// graph.
					nodesIds.put(nodeId, node);
					level.graph.addVertex(node);
				} else if (tag.equals("edge")) {
					// Edges resolve their ends through the map, so an id that no earlier node tag
					// declared yields null for that end.
					level.graph.addEdge(nodesIds.get(xpp.getAttributeIntValue(null, "fromNode", 0)),
							nodesIds.get(xpp.getAttributeIntValue(null, "toNode", 0)));
				} else if (tag.equals("spider")) {
					Node node = nodesIds.get(xpp.getAttributeIntValue(null, "node", 0));
					Spider spider = new Spider(node, SpiderType.valueOf(xpp.getAttributeValue(null, "type")));
					// The node records its occupant, and a later spider or bug on the same node
					// overwrites it.
					node.taker = spider;
					level.spiders.add(spider);
				} else if (tag.equals("bug")) {
					Node node = nodesIds.get(xpp.getAttributeIntValue(null, "node", 0));
					Bug bug = new Bug(node, BugType.valueOf(xpp.getAttributeValue(null, "type")));
					node.taker = bug;
					level.preys.add(bug);
				} else if (tag.equals("action")) {
					// Quantity defaults to 0, and a repeated action type keeps the last quantity
					// read.
					level.allowedActions.put(Action.valueOf(xpp.getAttributeValue(null, "type")),
							xpp.getAttributeIntValue(null, "quantity", 0));
				} else if (tag.equals("overpattern")) {
					// Created on first use, so a level with no over-pattern keeps null rather than
					// an empty list.
					if (level.overPatterns == null) level.overPatterns = new ArrayList<LineOverPattern>();
					level.overPatterns.add(new LineOverPattern(xpp.getAttributeValue(null, "resource"),
							LineOverPattern.Orientation.valueOf(xpp.getAttributeValue(null, "orientation")),
							Tools.dipToPixel(xpp.getAttributeIntValue(null, "position", 0)),
							LineOverPattern.Align.valueOf(xpp.getAttributeValue(null, "align")),
							xpp.getAttributeFloatValue(null, "offsetRate", 0f)));
				} else if (tag.equals("hint")) {
					if (level.hints == null) level.hints = new ArrayList<Hint>();
					Action action = Action.valueOf(xpp.getAttributeValue(null, "action"));
					// A CUT_EDGE hint names its edge by both end node ids. getEdge returns null
					// when the edge tag did not come first. Every other action names a single
					// node.
					if (action == Action.CUT_EDGE) {
						level.hints.add(new Hint(action, level.graph.getEdge(
								nodesIds.get(xpp.getAttributeIntValue(null, "fromNode", 0)),
								nodesIds.get(xpp.getAttributeIntValue(null, "toNode", 0)))));
					} else {
						level.hints.add(new Hint(action, nodesIds.get(xpp.getAttributeIntValue(null, "node", 0))));
					}
				}
			}
		} catch (Exception e) {
			// Wraps every failure, whether a parse error, an unknown enum name or a null node,
			// with the level's scenario key and number.
			throw new IllegalStateException("Level " + level.scenarioKey + " " + level.number + " can't be read", e);
		} finally {
			// Closed in finally, on both the success and the failure path.
			xpp.close();
		}

		return level;
	}
}
