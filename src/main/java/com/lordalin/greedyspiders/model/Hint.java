/*
 * Pairs an action with the node or the edge it targets. Each constructor sets one of the two
 * targets and leaves the other null.
 */
package com.lordalin.greedyspiders.model;

import com.lordalin.greedyspiders.views.ActionPanel.Action;

public class Hint {
	public Action action;
	public Node inNode;
	public Edge inEdge;

	public Hint(Action pAction, Node pNode) {
		action = pAction;
		inNode = pNode;
	}

	public Hint(Action pAction, Edge pEdge) {
		action = pAction;
		inEdge = pEdge;
	}
}
