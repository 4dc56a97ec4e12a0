/*
 * Reads the scenarios XML resource with a pull parser into a map from scenario key to Scenario.
 * Each Scenario holds its unlock stars, free limit and an ordered list of stub Levels. Each stub
 * Level carries only the scenario key, a 1-based number and the id of the level's XML resource.
 * Tag names match regardless of case. On any exception the stack trace is printed and the
 * scenarios completed so far are returned.
 */
package com.lordalin.greedyspiders.utils;

import android.content.Context;
import android.content.res.XmlResourceParser;

import com.lordalin.greedyspiders.R;
import com.lordalin.greedyspiders.model.Level;
import com.lordalin.greedyspiders.model.Scenario;

import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;

public class ScenariosParser {

	// Tags
	private static String TAG_SCENARIO = "scenario";
	private static String TAG_LEVEL = "level";
	
	public static HashMap<String, Scenario> parseScenarios(Context context) {
		XmlResourceParser xpp = context.getResources().getXml(R.xml.scenarios);
		HashMap<String, Scenario> scenariosMap = new HashMap<String, Scenario>();
		
		Scenario scenario = null;
		String keyStr = null;

		try {
			for (int eventType = xpp.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = xpp.next()) {
				if ((xpp.getName() != null) && (xpp.getName().toLowerCase().equals(TAG_SCENARIO))) {
					if (eventType == XmlPullParser.START_TAG) {
						scenario = new Scenario();
						keyStr = xpp.getAttributeValue(null, "key");
						scenario.key = keyStr;
						scenario.starsToUnlock = xpp.getAttributeIntValue(null, "starsToUnlock", 0);
						// When the attributes are missing, the defaults are 0 stars to unlock and
						// a free limit of -1.
						scenario.freeLimit = xpp.getAttributeIntValue(null, "freeLimit", -1);
						scenario.levels = new ArrayList<Level>();
					}
					else if (eventType == XmlPullParser.END_TAG) scenariosMap.put(keyStr, scenario);
				}
				else if ((xpp.getName() != null) && (xpp.getName().toLowerCase().equals(TAG_LEVEL))) {
					if (eventType == XmlPullParser.START_TAG) {	
						Level level = new Level();
						String resourceStr = xpp.getAttributeValue(null, "src");
						level.scenarioKey = keyStr;
						// Numbers follow document order within a scenario; for example, the third
						// level element gets 3.
						level.number = scenario.levels.size() + 1;
						// getIdentifier returns 0 when no xml resource has that name.
						level.resourceId = context.getResources().getIdentifier(resourceStr, "xml", context.getPackageName());
						scenario.levels.add(level);
					}
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			xpp.close();
		}
		
		return scenariosMap;
	}
}
