/*
 * Base type for anything that occupies a node, holding that node.
 */
package com.lordalin.greedyspiders.model;

public class NodeTaker {
	public Node node;
}
