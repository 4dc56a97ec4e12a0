/*
 * A decoy that is a Prey, holding its type and sprite. The constructor sets only the inherited
 * node and the type.
 */
package com.lordalin.greedyspiders.model;

import com.lordalin.greedyspiders.enums.DecoyType;

import org.anddev.andengine.entity.sprite.Sprite;

/**
 * Domain object standing for a decoy
 */
public class Decoy extends Prey
{

	public DecoyType type;
	
	public Sprite sprite;

	public Decoy(Node node, DecoyType type)
	{
		this.node = node;
		this.type = type;
	}
	
}
