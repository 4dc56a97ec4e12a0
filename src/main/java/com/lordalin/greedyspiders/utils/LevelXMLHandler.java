/*
 * Builds a Level from a level XML file as a SAX parser streams it. The document start creates the
 * Level, and the level element sets up the graph, the collections and the bounds. Node and edge
 * elements then fill the graph, spider and bug elements place occupants on nodes, and action
 * elements record allowed quantities. Node ids are kept in a map so that later elements can refer
 * to nodes already read. The spider, prey and action collections reach the Level only when the
 * level element closes, so callers should read the public level field after parsing ends.
 */
package com.lordalin.greedyspiders.utils;

import android.content.Context;

import com.lordalin.greedyspiders.enums.BugType;
import com.lordalin.greedyspiders.enums.SpiderType;
import com.lordalin.greedyspiders.model.Background;
import com.lordalin.greedyspiders.model.Bug;
import com.lordalin.greedyspiders.model.Edge;
import com.lordalin.greedyspiders.model.Level;
import com.lordalin.greedyspiders.model.Node;
import com.lordalin.greedyspiders.model.Prey;
import com.lordalin.greedyspiders.model.Spider;
import com.lordalin.greedyspiders.views.ActionPanel.Action;

import java.util.ArrayList;
import java.util.HashMap;

import org.jgrapht.graph.SimpleGraph;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class LevelXMLHandler extends DefaultHandler {

	private Context mContext;
	
	public Level level;
	
	/**
	 * Maps each XML node id to the Node built for it; edge, spider and bug elements resolve their
	 * node attributes through this map.
	 */
	private HashMap<Integer, Node> nodesIds;
	private HashMap<Action, Integer> allowedActions;
	private ArrayList<Background> backgrounds;
	private ArrayList<Spider> spiders;
	private ArrayList<Prey> preys;
	
	// Tags
	private static String TAG_LEVEL = "level";
	private static String TAG_BACKGROUND = "background";
	private static String TAG_NODE = "node";
	private static String TAG_EDGE = "edge";	
	private static String TAG_SPIDER = "spider";
	private static String TAG_BUG = "bug";
	private static String TAG_ACTION = "action";
	
	// ===========================================================
	// Constructors
	// ===========================================================

	public LevelXMLHandler(Context context) {
		mContext = context;
	}
	
	// ===========================================================
	// SAX methods
	// ===========================================================
	
	@Override
	public void startDocument() throws SAXException {
		level = new Level();
	}
	
	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		
		// All collections are created here, so the level element must enclose every other element;
		// an earlier node element would find nodesIds still null.
		if (localName.equals(TAG_LEVEL)) {
			this.level.graph = new SimpleGraph<Node, Edge>(Edge.class);
			this.backgrounds = new ArrayList<Background>();
			this.spiders = new ArrayList<Spider>();
			this.preys = new ArrayList<Prey>();
			this.allowedActions = new HashMap<Action, Integer>();
			this.nodesIds = new HashMap<Integer, Node>();
			
			// Bounds, like node coordinates, are given in dip in the XML and stored in pixels.
			int boundMaxX = Integer.valueOf(attributes.getValue("boundMaxX"));
			int boundMaxY = Integer.valueOf(attributes.getValue("boundMaxY"));
			
			this.level.boundMaxX = Tools.dipToPixel(boundMaxX);
			this.level.boundMaxY = Tools.dipToPixel(boundMaxY);
			
		} else if (localName.equals(TAG_BACKGROUND)) {
			// background elements are ignored
		} else if (localName.equals(TAG_NODE)) {
			int nodeId = Integer.valueOf(attributes.getValue("id"));
			int nodeX = Tools.dipToPixel(Integer.valueOf(attributes.getValue("x")));
			int nodeY = Tools.dipToPixel(Integer.valueOf(attributes.getValue("y")));
			// The XML has no attribute for this flag, so every node read here starts with it
			// false.
			boolean nodeOut = false;
			
			Node node = new Node(nodeId, nodeX, nodeY, nodeOut);
			nodesIds.put(nodeId, node);
			
			this.level.graph.addVertex(node);
		} else if (localName.equals(TAG_EDGE)) {
			int fromNode = Integer.valueOf(attributes.getValue("fromNode"));
			int toNode = Integer.valueOf(attributes.getValue("toNode"));
			
			// Both ids must belong to node elements already read. A simple graph keeps at most one
			// edge between two nodes and allows no self-loops.
			this.level.graph.addEdge(nodesIds.get(fromNode), nodesIds.get(toNode));

		} else if (localName.equals(TAG_SPIDER)) {
			int nodeId = Integer.valueOf(attributes.getValue("node"));
			Node node = nodesIds.get(nodeId);
			
			String type = attributes.getValue("type");
			
			// valueOf needs the type attribute to match a constant name exactly, or it throws
			// IllegalArgumentException.
			Spider spider = new Spider(node, SpiderType.valueOf(type));
			
			// The node records its occupant; a later spider or bug on the same node replaces this
			// reference.
			node.taker = spider;
			
			spiders.add(spider);
			
		} else if (localName.equals(TAG_BUG)) {
			int nodeId = Integer.valueOf(attributes.getValue("node"));
			String type = attributes.getValue("type");
			
			Node node = nodesIds.get(nodeId);
			Bug bug = new Bug(node, BugType.valueOf(type));
			node.taker = bug;
			preys.add(bug);
			
		} else if (localName.equals(TAG_ACTION)) {
			String type = attributes.getValue("type");
			Action actionType = Action.valueOf(type);
			int qty = Integer.valueOf(attributes.getValue("quantity"));
			
			// A repeated action type keeps the last quantity read.
			allowedActions.put(actionType, qty);
		}
	}
	
	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		
		// The lists are handed to the Level only here, so a document with no closing level element
		// leaves these Level fields unset by this handler.
		if (localName.equals(TAG_LEVEL)) {
			this.level.spiders = spiders;
			this.level.preys = preys;
			this.level.allowedActions = allowedActions;
		}
	}
}
