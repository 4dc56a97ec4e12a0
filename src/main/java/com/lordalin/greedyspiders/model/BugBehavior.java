package com.lordalin.greedyspiders.model;

import com.lordalin.greedyspiders.enums.BugType;

import java.util.HashMap;

import org.anddev.andengine.util.MathUtils;

/**
 * Builds the animation parameter maps read by Bug.makeAnimation, keyed by the MKEY constants. A
 * map without MKEY_FRAME_INDEXES means the bug type has no such animation. In each map, durations
 * and indexes must be the same length, and every index must exist in the bug's tiled texture.
 */
public class BugBehavior
{

	static public enum BugAction
	{
		BLINKING,
		LOOKING_AROUND,
		FLAPPING,
		LAUGHING,
		FLYING
	};

	/**
	 * Keys of every action map. Frame repeat 0 plays the sequence once, and -1 loops it.
	 */
	final static public Integer MKEY_ACTION_TYPE      = 0;
	final static public Integer MKEY_FRAME_DURATIONS   = 1;
	final static public Integer MKEY_FRAME_INDEXES     = 2;
	final static public Integer MKEY_FRAME_REPEAT      = 3;
	
	
	/**
	 * MathUtils.random includes both bounds, so opt is 1..10. BEE and HERNETER blink 60% of the
	 * time, look around 30% and flap 10%. The other listed types blink 90% and flap 10%. Any other
	 * type gets null.
	 */
	public static HashMap<Integer, Object > getIdleFrames(Bug bug)
	{
		int opt = 0;
		
		// Herneter and Bee
		if( bug.type == BugType.BEE || bug.type == BugType.HERNETER )
		{
			opt = MathUtils.random( 1, 10 );
			if(  opt <= 6 )
				return getBlinkingFrames( bug );
			else if( opt <=9 )
				return getLookingAroundFrames( bug );
			else if( opt == 10 )
				return getFlappingFrames( bug );
		}
		
		// GRUBIE, GREENIE, CREEPY, WORMY and WHOPHANT
		if( bug.type == BugType.GRUBIE || bug.type == BugType.GREENIE ||
			bug.type == BugType.CREEPY || bug.type == BugType.WORMY ||
			bug.type == BugType.WHOPHANT  )
		{
			opt = MathUtils.random( 1, 10 );
			if( opt <=9 )
				return getBlinkingFrames( bug );
			else if( opt == 10 )
				return getFlappingFrames( bug );
		}
		return null;
	}
	
	/**
	 * Blinking lasts 300 ms (50 + 200 + 50) and ends back on frame 0. GREENIE runs through four
	 * frames instead, for 550 ms.
	 */
	public static HashMap<Integer, Object > getBlinkingFrames(Bug bug)
	{
		HashMap<Integer, Object > actionMap = new HashMap<Integer, Object>();
		actionMap.put( MKEY_ACTION_TYPE, BugAction.BLINKING );
		actionMap.put( MKEY_FRAME_REPEAT, 0 );
		
		if( bug.type == BugType.BEE || bug.type == BugType.HERNETER )
		{
			// Set the frame's duration
			long [] durations = { 50, 200, 50 };
			actionMap.put( MKEY_FRAME_DURATIONS, durations );
			// Set the index of the frame
			int [] indexes = { 0, 3, 0 };
			actionMap.put( MKEY_FRAME_INDEXES, indexes );
		}
		else if( bug.type == BugType.CREEPY || bug.type == BugType.GRUBIE ||
				 bug.type == BugType.WORMY  || bug.type == BugType.WHOPHANT  )
		{
			// Set the frame's duration
			long [] durations = { 50, 200, 50 };
			actionMap.put( MKEY_FRAME_DURATIONS, durations );
			// Set the index of the frame
			int [] indexes = { 0, 1, 0 };
			actionMap.put( MKEY_FRAME_INDEXES, indexes );
		}
		else if( bug.type == BugType.GREENIE )
		{
			// Set the frame's duration
			long [] durations = { 50, 150, 150, 150, 50 };
			actionMap.put( MKEY_FRAME_DURATIONS, durations );
			// Set the index of the frame
			int [] indexes = { 0, 1, 2, 3, 0 };
			actionMap.put( MKEY_FRAME_INDEXES, indexes );			
			
		}
		return actionMap;
	}

	/**
	 * Only BEE and HERNETER get frames. It holds frame 2 for 800 ms, 1060 ms in all.
	 */
	public static HashMap<Integer, Object > getLookingAroundFrames(Bug bug)
	{
		HashMap<Integer, Object > actionMap = new HashMap<Integer, Object>();
		actionMap.put( MKEY_ACTION_TYPE, BugAction.LOOKING_AROUND );
		actionMap.put( MKEY_FRAME_REPEAT, 0 );
		
		if( bug.type == BugType.BEE || bug.type == BugType.HERNETER )
		{
			// Set the frame's duration
			long [] durations = { 50, 80, 800, 80, 50 };
			actionMap.put( MKEY_FRAME_DURATIONS, durations );
			// Set the index of the frame
			int [] indexes = { 0, 1, 2, 1, 0 };
			actionMap.put( MKEY_FRAME_INDEXES, indexes );
		}
		
		return actionMap;
	}
	
	/**
	 * Alternates two frames seven times, then returns to frame 0: 15 frames of 50 ms, 750 ms in
	 * total.
	 */
	public static HashMap<Integer, Object > getFlappingFrames(Bug bug)
	{
		HashMap<Integer, Object > actionMap = new HashMap<Integer, Object>();
		actionMap.put( MKEY_ACTION_TYPE, BugAction.FLAPPING );
		actionMap.put( MKEY_FRAME_REPEAT, 0 );		
				
		if( bug.type == BugType.BEE || bug.type == BugType.HERNETER || bug.type == BugType.GREENIE )
		{
			// Set the frame's duration
			long [] durations = { 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50 };
			actionMap.put( MKEY_FRAME_DURATIONS, durations );
			// Set the index of the frame
			int [] indexes = { 5, 6, 5, 6, 5, 6, 5, 6, 5, 6, 5, 6, 5, 6, 0 };
			actionMap.put( MKEY_FRAME_INDEXES, indexes );
		}
		else if( bug.type == BugType.GRUBIE )
		{
			// Set the frame's duration
			long [] durations = { 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50 };
			actionMap.put( MKEY_FRAME_DURATIONS, durations );
			// Set the index of the frame
			int [] indexes = { 2, 5, 2, 5, 2, 5, 2, 5, 2, 5, 2, 5, 2, 5, 0  };
			actionMap.put( MKEY_FRAME_INDEXES, indexes );
		}
		else if( bug.type == BugType.CREEPY )
		{
			// Set the frame's duration
			long [] durations = { 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50 };
			actionMap.put( MKEY_FRAME_DURATIONS, durations );
			// Set the index of the frame
			int [] indexes = { 2, 3, 4, 3, 4, 3, 4, 3, 4, 3, 4, 3, 4, 3, 0 };
			actionMap.put( MKEY_FRAME_INDEXES, indexes );
		}
		else if( bug.type == BugType.WORMY )
		{
			// Set the frame's duration
			long [] durations = { 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50 };
			actionMap.put( MKEY_FRAME_DURATIONS, durations );
			// Set the index of the frame
			int [] indexes = { 3, 4, 3, 4, 3, 4, 3, 4, 3, 4, 3, 4, 3, 4, 0  };
			actionMap.put( MKEY_FRAME_INDEXES, indexes );
		}
		else if( bug.type == BugType.WHOPHANT )
		{
			// Set the frame's duration
			long [] durations = { 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50 };
			actionMap.put( MKEY_FRAME_DURATIONS, durations );
			// Set the index of the frame
			int [] indexes = { 2, 6, 2, 6, 2, 6, 2, 6, 2, 6, 2, 6, 2, 6, 0 };
			actionMap.put( MKEY_FRAME_INDEXES, indexes );
		}
		
		return actionMap;
	}

	/**
	 * Holds a single frame for 50 ms. No action type is set, so makeAnimation returns null for it.
	 * Types other than GRUBIE and WHOPHANT get no frames.
	 */
	public static HashMap<Integer, Object > getAfraidFrames(BugType bugType)
	{
		HashMap<Integer, Object > actionMap = new HashMap<Integer, Object>();
		actionMap.put( MKEY_FRAME_REPEAT, 0 );
		
		if( bugType == BugType.GRUBIE || bugType == BugType.WHOPHANT  )
		{
			// Set the frame's duration
			long [] durations = { 50 };
			actionMap.put( MKEY_FRAME_DURATIONS, durations );
			// Set the index of the frame
			int [] indexes = { 2 };
			actionMap.put( MKEY_FRAME_INDEXES, indexes );
		}
		
		return actionMap;
	}

	/**
	 * No action type is set here either. Most types run 1060 ms and end on frame 0. WHOPHANT uses
	 * six frames (1140 ms) that end on frame 3.
	 */
	public static HashMap<Integer, Object > getPanicFrames(BugType bugType)
	{
		HashMap<Integer, Object > actionMap = new HashMap<Integer, Object>();
		actionMap.put( MKEY_FRAME_REPEAT, 0 );
		
		if( bugType == BugType.BEE || bugType == BugType.GREENIE || bugType == BugType.HERNETER )
		{
			// Set the frame's duration
			long [] durations = { 50, 80, 800, 80, 50 };
			actionMap.put( MKEY_FRAME_DURATIONS, durations );
			// Set the index of the frame
			int [] indexes = { 0, 4, 5, 4, 0 };
			actionMap.put( MKEY_FRAME_INDEXES, indexes );
		}
		else if( bugType == BugType.CREEPY || bugType == BugType.WORMY )
		{
			// Set the frame's duration
			long [] durations = { 50, 80, 800, 80, 50 };
			actionMap.put( MKEY_FRAME_DURATIONS, durations );
			// Set the index of the frame
			int [] indexes = { 0, 2, 3, 2, 0 };
			actionMap.put( MKEY_FRAME_INDEXES, indexes );
		}
		else if( bugType == BugType.GRUBIE )
		{
			// Set the frame's duration
			long [] durations = { 50, 80, 800, 80, 50 };
			actionMap.put( MKEY_FRAME_DURATIONS, durations );
			// Set the index of the frame
			int [] indexes = { 0, 3, 4, 3, 0 };
			actionMap.put( MKEY_FRAME_INDEXES, indexes );
		}
		else if( bugType == BugType.WHOPHANT )
		{
			// Set the frame's duration
			long [] durations = { 50, 80, 80, 800, 80, 50 };
			actionMap.put( MKEY_FRAME_DURATIONS, durations );
			// Set the index of the frame
			int [] indexes = { 0, 3, 4, 5, 4, 3 };
			actionMap.put( MKEY_FRAME_INDEXES, indexes );
		}
		
		return actionMap;
	}

	/**
	 * Holds the middle frame for 1000 ms, 1740 ms in all, and ends on frame 0.
	 */
	public static HashMap<Integer, Object > getLaughingFrames(BugType bugType)
	{
		HashMap<Integer, Object > actionMap = new HashMap<Integer, Object>();
		actionMap.put( MKEY_ACTION_TYPE, BugAction.LAUGHING );
		actionMap.put( MKEY_FRAME_REPEAT, 0 );
		
		if( bugType == BugType.BEE || bugType == BugType.GREENIE || 
			bugType == BugType.HERNETER || bugType == BugType.WHOPHANT )
		{
			// Set the frame's duration
			long [] durations = { 50, 120, 200, 1000, 200, 120, 50 };
			actionMap.put( MKEY_FRAME_DURATIONS, durations );
			// Set the index of the frame
			int [] indexes = { 0, 7, 8, 9, 8, 7, 0 };
			actionMap.put( MKEY_FRAME_INDEXES, indexes );
		}
		else if( bugType == BugType.GRUBIE )
		{
			// Set the frame's duration
			long [] durations = { 50, 120, 200, 1000, 200, 120, 50 };
			actionMap.put( MKEY_FRAME_DURATIONS, durations );
			// Set the index of the frame
			int [] indexes = { 0, 6, 7, 8, 7, 6, 0 };
			actionMap.put( MKEY_FRAME_INDEXES, indexes );
		}
		else if( bugType == BugType.CREEPY || bugType == BugType.WORMY )
		{
			// Set the frame's duration
			long [] durations = { 50, 120, 200, 1000, 200, 120, 50 };
			actionMap.put( MKEY_FRAME_DURATIONS, durations );
			// Set the index of the frame
			int [] indexes = { 0, 5, 6, 7, 6, 5, 0 };
			actionMap.put( MKEY_FRAME_INDEXES, indexes );
		}
		
		return actionMap;
	}

	/**
	 * Plays once, for 840 ms, and is tagged FLYING. Unlike getFlyingFrames it does not loop, and
	 * it ends on the last frame.
	 */
	public static HashMap<Integer, Object > getHappyFlyFrames(BugType bugType)
	{
		HashMap<Integer, Object > actionMap = new HashMap<Integer, Object>();
		actionMap.put( MKEY_ACTION_TYPE, BugAction.FLYING );
		actionMap.put( MKEY_FRAME_REPEAT, 0 );
		
		if( bugType == BugType.BEE || bugType == BugType.GREENIE || 
			bugType == BugType.HERNETER || bugType == BugType.WHOPHANT )
		{
			// Set the frame's duration
			long [] durations = { 50, 120, 150, 300, 110, 110 };
			actionMap.put( MKEY_FRAME_DURATIONS, durations );
			// Set the index of the frame
			int [] indexes = { 0, 7, 8, 9, 10, 11 };
			actionMap.put( MKEY_FRAME_INDEXES, indexes );
		}
		else if( bugType == BugType.CREEPY || bugType == BugType.WORMY )
		{
			// Set the frame's duration
			long [] durations = { 50, 120, 150, 300, 110, 110 };
			actionMap.put( MKEY_FRAME_DURATIONS, durations );
			// Set the index of the frame
			int [] indexes = { 0, 5, 6, 7, 8, 9 };
			actionMap.put( MKEY_FRAME_INDEXES, indexes );
		}
		else if( bugType == BugType.GRUBIE )
		{
			// Set the frame's duration
			long [] durations = { 50, 120, 150, 300, 110, 110 };
			actionMap.put( MKEY_FRAME_DURATIONS, durations );
			// Set the index of the frame
			int [] indexes = { 0, 6, 7, 8, 9, 10 };
			actionMap.put( MKEY_FRAME_INDEXES, indexes );
		}
		
		return actionMap;
	}

	
	/**
	 * Repeat -1 loops a 400 ms cycle until another animation replaces it. The BEE group needs at
	 * least 15 tiles, since index 14 is used.
	 */
	public static HashMap<Integer, Object > getFlyingFrames(BugType bugType)
	{
		HashMap<Integer, Object > actionMap = new HashMap<Integer, Object>();
		actionMap.put( MKEY_ACTION_TYPE, BugAction.FLYING );
		actionMap.put( MKEY_FRAME_REPEAT, -1 );
		
		if( bugType == BugType.BEE || bugType == BugType.GREENIE || 
			bugType == BugType.HERNETER || bugType == BugType.WHOPHANT )
		{
			// Set the frame's duration
			long [] durations = { 100, 100, 100, 100 };
			actionMap.put( MKEY_FRAME_DURATIONS, durations );
			// Set the index of the frame
			int [] indexes = { 12, 13, 14, 13 };
			actionMap.put( MKEY_FRAME_INDEXES, indexes );
		}
		else if( bugType == BugType.CREEPY || bugType == BugType.WORMY )
		{
			// Set the frame's duration
			long [] durations = { 100, 100, 100, 100 };
			actionMap.put( MKEY_FRAME_DURATIONS, durations );
			// Set the index of the frame
			int [] indexes = { 10, 11, 12, 11 };
			actionMap.put( MKEY_FRAME_INDEXES, indexes );
		}
		else if( bugType == BugType.GRUBIE )
		{
			// Set the frame's duration
			long [] durations = { 100, 100, 100, 100 };
			actionMap.put( MKEY_FRAME_DURATIONS, durations );
			// Set the index of the frame
			int [] indexes = { 11, 12, 13, 12 };
			actionMap.put( MKEY_FRAME_INDEXES, indexes );
		}
		
		return actionMap;
	}	

}
