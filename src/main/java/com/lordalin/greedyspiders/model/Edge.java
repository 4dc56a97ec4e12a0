package com.lordalin.greedyspiders.model;

import android.graphics.PointF;

import org.anddev.andengine.entity.sprite.Sprite;
import org.jgrapht.graph.DefaultEdge;

/**
 * Edge of the level graph. The graph creates it by reflection, so it keeps a public no-arg
 * constructor, and equality stays the identity.
 */
public class Edge extends DefaultEdge {
	private static final long serialVersionUID = 1L;

	/**
	 * Rope sprite, null until the edge is drawn.
	 */
	public Sprite sprite;
	/**
	 * Set once a cut is committed, so the same edge is not cut twice.
	 */
	public boolean hasMarkedForDelete;
	/**
	 * Midpoint of source and target, set when the edge is drawn.
	 */
	public PointF centerPoint;

	@Override
	public Node getSource() {
		return (Node) super.getSource();
	}

	@Override
	public Node getTarget() {
		return (Node) super.getTarget();
	}
}
