/*
 * Three graphic quality levels, declared from LOW to HIGH.
 */
package com.lordalin.greedyspiders.enums;

public enum GraphicQuality {
	LOW,
	MEDIUM,
	HIGH
}
