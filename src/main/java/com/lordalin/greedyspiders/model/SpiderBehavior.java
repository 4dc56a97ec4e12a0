/*
 * Supplies frame tables for spider sprite animations as maps keyed by the MKEY constants, which
 * Spider.makeAnimation reads back as durations, frame indexes and a repeat style for
 * sprite.animate. A map without frame indexes makes makeAnimation return without animating, which
 * is what the angry and licking tables give any type other than BLACK_WIDOW or CORN.
 */
package com.lordalin.greedyspiders.model;

import com.lordalin.greedyspiders.enums.SpiderType;

import java.util.HashMap;

public class SpiderBehavior {

	//****************************************
	// VARIABLES
	//****************************************
	
	public final static Integer MKEY_ACTION_TYPE = 0;
	public final static Integer MKEY_FRAME_DURATIONS = 1;
	public final static Integer MKEY_FRAME_INDEXES = 2;
	public final static Integer MKEY_FRAME_REPEAT = 3;
	
	
	//****************************************
	// METHODS
	//****************************************
	public static HashMap<Integer,Object> getWalkingFrames(Spider spider ){
		HashMap<Integer,Object> actionMap =  new HashMap<Integer,Object>();
		actionMap.put(MKEY_FRAME_REPEAT,-1); // loop continuously
		// Each duration pairs with the frame index at the same position, so both arrays must keep
		// equal length; seven 30 ms frames give a 210 ms cycle, looped until the walk's finish
		// listener stops it.
		actionMap.put(MKEY_FRAME_DURATIONS,new long[] {30,30,30,30,30,30,30});
		actionMap.put(MKEY_FRAME_INDEXES,new int[] {0,1,2,3,4,5,6});
		
		return actionMap;
	}
	
	/** 
	 * Returns the frames of the angry animation for the given spider type
	 */
	public static HashMap<Integer,Object> getAngryFrames(Spider spider){
		
		HashMap<Integer,Object> actionMap =  new HashMap<Integer,Object>();
		actionMap.put(MKEY_FRAME_REPEAT,0); // no loop

		if (spider.type == SpiderType.BLACK_WIDOW){
			
			// Fourteen 100 ms frames play once in 1.4 s, ending on frame 0, the static pose.
			actionMap.put(MKEY_FRAME_DURATIONS,new long[] {100,100,100,100,100,100,100,100,100,100,100,100,100,100});
			actionMap.put(MKEY_FRAME_INDEXES,new int[] {7,8,9,8,9,8,9,8,9,8,9,8,7,0});
			
		}else if (spider.type == SpiderType.CORN){
			
			actionMap.put(MKEY_FRAME_DURATIONS,new long[] {100,100,100,100,100,100,100,100,100,100,100,100,100,100,100,100});
			actionMap.put(MKEY_FRAME_INDEXES,new int[] {7,8,9,10,9,10,9,10,9,10,9,10,9,8,7,0});
			
		}

		return actionMap;
	}
	
	public static HashMap<Integer,Object> getLickingFrames(Spider spider){
		
		HashMap<Integer,Object> actionMap =  new HashMap<Integer,Object>();
		actionMap.put(MKEY_FRAME_REPEAT,0); // no loop

		if (spider.type == SpiderType.BLACK_WIDOW){
			
			actionMap.put(MKEY_FRAME_DURATIONS,new long[] {150,150,150,150,150,150,150});
			actionMap.put(MKEY_FRAME_INDEXES,new int[] {10,11,12,13,14,10,0});
			
		}else if (spider.type == SpiderType.CORN){
			actionMap.put(MKEY_FRAME_DURATIONS,new long[] {150,150,150,150,150,150,150});
			actionMap.put(MKEY_FRAME_INDEXES,new int[] {11,12,13,14,15,11,0});

		}

		return actionMap;
	}
}
