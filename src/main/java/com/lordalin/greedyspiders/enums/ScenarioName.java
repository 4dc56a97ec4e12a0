/*
 * Scenarios with display names, convertible to and from a lowercase key form of the constant name.
 */
package com.lordalin.greedyspiders.enums;

public enum ScenarioName {

	TIME_TO_EAT 				("Time to Eat"),
	WILD_HILLS					("Wild Hills"),
	DRY_ESCAPE					("Dry Escape"),
	SCARY_CRYPTS				("Scary Crypts"),
	CANDY_FEAST					("Candy Feast"),
	SILENT_NIGHT				("Silent Night"),
	MIXED_MEAL					("Mixed Meal");
	
	public String mName;
	
	private ScenarioName(String pName) {
		mName = pName;
	}
	
	/**
	 * For example, TIME_TO_EAT gives "time_to_eat".
	 */
	public String getKey() {
		return this.name().toLowerCase();
	}

	/**
	 * Matches by upper-casing the key, so "Time_To_Eat" finds TIME_TO_EAT. An unknown key returns
	 * null and a null key throws.
	 */
	public static ScenarioName getScenarioByKey(String pKey) {
		ScenarioName pResultScenario = null;
		for(ScenarioName pScenario : ScenarioName.values()) {
			if(pScenario.name().equals(pKey.toUpperCase())) {
				pResultScenario = pScenario;
				break;
			}
		}
		
		return pResultScenario;
	}
}
