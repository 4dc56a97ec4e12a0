package com.lordalin.greedyspiders.utils;

/**
 * Child indexes kept between the code that builds a modal and the code that looks into it.
 */
public class CollectionIds {
	/**
	 * Index of the hint button among the game modal's children.
	 */
	public static int GAME_MODAL_HINT_BTN;
}
