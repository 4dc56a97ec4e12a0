/*
 * A bug that is a Prey, holding its type and animated sprite. Each animation call asks BugBehavior
 * for a frame table for the bug's type and hands the durations, frame indexes and repeat count to
 * the sprite. An optional custome sprite can ride on top as a child of the bug sprite.
 */
package com.lordalin.greedyspiders.model;

import com.lordalin.greedyspiders.enums.BugType;

import java.util.HashMap;

import org.anddev.andengine.entity.modifier.FadeOutModifier;
import org.anddev.andengine.entity.sprite.AnimatedSprite;
import org.anddev.andengine.entity.sprite.Sprite;

/**
 * Domain object standing for a regular bug
 */
public class Bug extends Prey
{
	static public int PANIC_COUNTER = 0;
	
	public BugType type;
	
	public AnimatedSprite sprite;

	public Sprite customeSprite;
	
	/**
	 * Sets the node inherited from Prey and leaves sprite null, so sprite must be assigned before
	 * any animation or custome call.
	 */
	public Bug(Node node, BugType type)
	{
		this.node = node;
		this.type = type;
	}
	
	/**
	 * Plays the table only when it holds frame indexes. A type with no entry gets a map with just
	 * the repeat count and maybe the action type, so nothing plays and null comes back.
	 */
	private BugBehavior.BugAction makeAnimation( HashMap<Integer, Object> actionParams )
	{
		BugBehavior.BugAction action = null;
		if( actionParams.containsKey( BugBehavior.MKEY_FRAME_INDEXES ) )
		{
			action = (BugBehavior.BugAction) actionParams.get( BugBehavior.MKEY_ACTION_TYPE );
			long [] durations         = (long []) actionParams.get( BugBehavior.MKEY_FRAME_DURATIONS );
			int []  indexes           = (int [])  actionParams.get( BugBehavior.MKEY_FRAME_INDEXES );
			int     repeat            = (Integer) actionParams.get( BugBehavior.MKEY_FRAME_REPEAT );
			sprite.animate( durations, indexes, repeat );
		}
		return action;
	}
	
	/**
	 * Leaves a running animation alone and returns null. Otherwise BugBehavior picks an idle
	 * action at random, e.g. a bee rolls 1 to 10 and blinks on 1 to 6, looks around on 7 to 9 and
	 * flaps on 10.
	 */
	public BugBehavior.BugAction makeIdleAnimation()
	{
		BugBehavior.BugAction action = null;
		if( ! sprite.isAnimationRunning() )
		{
			HashMap<Integer, Object > animationParams = BugBehavior.getIdleFrames( this );
			action = makeAnimation( animationParams );
		}
		return action;
	}

	public void makeLaughingAnimation()
	{
		HashMap<Integer, Object > animationParams = BugBehavior.getLaughingFrames( type );
		makeAnimation( animationParams );
	}

	public void makeAfraidAnimation()
	{
		HashMap<Integer, Object > animationParams = BugBehavior.getAfraidFrames( type );
		makeAnimation( animationParams );
	}
	
	public void makePanicAnimation()
	{
		HashMap<Integer, Object > animationParams = BugBehavior.getPanicFrames( type );
		makeAnimation( animationParams );
	}
	
	/**
	 * Placed at 0,0 as a child, so it moves with the bug sprite.
	 */
	public void attachCustome()
	{
		// Create the custome element if needed
		if( type.customeTexReg != null )
		{
			this.customeSprite = new Sprite( 0, 0, type.customeTexReg );
			sprite.attachChild( this.customeSprite );			
		}		
	}
	
	/**
	 * Fades over 0.35 seconds but stays attached.
	 */
	public void detachCustome()
	{
		if( this.customeSprite != null )
		{
			this.customeSprite.registerEntityModifier( new FadeOutModifier( 0.35f  ) );			
		}
	}
	
}
