/*
 * Static helpers shared across the game: dip-to-pixel conversion, level XML loading through a SAX
 * handler, text layout, device and package identity, hashing, store links and D-pad navigation
 * over a grid of selectable sprites. The static fields density, tabletFactor, assetBaseDpi and
 * isUsingDPad are global state read by other code. density must be set before any conversion,
 * since dipToPixel, dipFloatToPixel and floatToDip read it on each call. Several helpers swallow
 * exceptions and return null, an empty string or zero instead of throwing.
 */
package com.lordalin.greedyspiders.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.Settings;
import android.view.KeyEvent;

import com.lordalin.greedyspiders.andengine.DPadSprite;
import com.lordalin.greedyspiders.andengine.SceneManager;
import com.lordalin.greedyspiders.enums.Provider;
import com.lordalin.greedyspiders.enums.ScenarioName;
import com.lordalin.greedyspiders.model.Level;
import com.lordalin.greedyspiders.model.LevelsHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.MessageDigest;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.anddev.andengine.entity.Entity;
import org.anddev.andengine.entity.text.Text;
import org.anddev.andengine.opengl.font.Font;
import org.anddev.andengine.util.MathUtils;
import org.anddev.andengine.util.StringUtils;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class Tools
{
	public static final int BASE_HEIGHT = 320;

	/**
	 * Global flag, separate from the isUsingDPad(int) method of the same name, which only
	 * classifies a key code.
	 */
	public static boolean isUsingDPad;

	public static float LOWDEF_DENSITY = 1.0f;
	public static float HIDEF_DENSITY = 2.0f;
	
	/**
	 * Pixels per dip for all three conversions below; it stays at LOWDEF_DENSITY until reassigned.
	 * At 2.0, dipToPixel(65) gives 130.
	 */
	public static float density = LOWDEF_DENSITY;
	public static float tabletFactor = 1.0f;
	public static String assetBaseDpi = "";

	public static float dipFloatToPixel(float dip) {
	    return density * dip;
	}
	
	public static int dipToPixel(float dip) {
	    return java.lang.Math.round(density * dip);
	}

	/**
	 * Inverse of dipToPixel: it divides by density and rounds, so at 2.0 a 131-pixel value maps to
	 * Math.round(65.5) = 66 dip.
	 */
	public static int floatToDip(float value) {
	    return java.lang.Math.round(value / density);
	}
	
	/**
	 * Takes the smaller of the two axis ratios so the whole bound fits on screen: a 480x320 screen
	 * and a 960x480 bound give 0.5 and about 0.667, so 0.5 is returned.
	 */
	public static float getMaxZoomFactor(float pScreenW, float pScreenH, float pBoundX, float pBoundY)
	{
		float xZoom = pScreenW / pBoundX;
		float yZoom = pScreenH / pBoundY;
		return xZoom < yZoom ? xZoom : yZoom;
	}
		
	/**
	 * The three extension scenarios get 10 levels per page; any other key, including null, gets
	 * 16.
	 */
	public static int getLevelsPerPage(String scenarioKey)
	{
		if(!ScenarioName.CANDY_FEAST.getKey().equals(scenarioKey)
				&& !ScenarioName.SILENT_NIGHT.getKey().equals(scenarioKey)
				&& !ScenarioName.MIXED_MEAL.getKey().equals(scenarioKey))
			return 16;
		else
			return 10;
	}
	
    /**
     * Copies the highest set bit of x-1 into every lower bit, then adds one. For 5, x-1 is 100 in
     * binary, which becomes 111 = 7, so 8 is returned; an exact power such as 8 comes back
     * unchanged. Valid from 1 up to 2^30; 0 yields 0.
     */
    public static int roundUpToNextPowerOfTwo(int x) {
        x = x - 1;
        x = x | (x >> 1);
        x = x | (x >> 2);
        x = x | (x >> 4);
        x = x | (x >> 8);
        x = x | (x >> 16);
        return x + 1;
    }

	public static Level parseLevelFromFile(Context ctx, File file)
	{
		Level level = null;
		
		 // Any failure, from parser setup to a missing or malformed file, is swallowed and leaves
		 // level null, so callers must check for null.
		 try {
		      /* Get a SAXParser from the SAXParserFactory. */
		      SAXParserFactory spf = SAXParserFactory.newInstance();
		      SAXParser sp = spf.newSAXParser();

		      /* Get the XMLReader of the SAXParser we created. */
		      XMLReader xr = sp.getXMLReader();
		      
		      /* Wrap the level file as the input source. */
		      FileInputStream fileStream = new FileInputStream(file);
		      InputSource is = new InputSource(fileStream);
		      
		      /* Create a new ContentHandler and assign it to the XML-Reader. */
		      LevelXMLHandler levelXMLHandler = new LevelXMLHandler(ctx);
		      xr.setContentHandler(levelXMLHandler);

		      /* Parse the xml-data from the file. */
		      try {
		          // Parsing runs the handler's callbacks, which build its level field; the finally
		          // closes the file even when the parse throws.
		          xr.parse(is);
		      } finally {
		          fileStream.close();
		      }
		      level = levelXMLHandler.level;
		 } catch (Exception e) {
		 }
		 return level;
	}
	
	/**
	 * The strict greater-than keeps the first of equally long strings. An empty array, or one
	 * holding only empty strings, returns the empty string. Elements must be non-null.
	 */
	public static String getMaxLengthInArray(String[] texts) {
        int maxLineLen=0, cnt=-1;
        for (int i=0;i<texts.length;i++){
                if (texts[i].length() > maxLineLen) {
                        maxLineLen = texts[i].length();
                        cnt = i;
                }
        }
        return cnt>-1?texts[cnt]:"";
	}
	
	public static Entity makeSpacingText(float pX, float pY, Font pFont, String pText, float pSpacing)
	{
		Entity spacingText = new Entity();
		String[] lines = StringUtils.split(pText, '\n');
		int i=0;
		for(String line : lines)
		{
			// Each line sits one line height plus pSpacing below the previous one: with a 20-pixel
			// line height and a spacing of 4, lines start at pY, pY+24 and pY+48.
			float nY = pY + (pFont.getLineHeight()+pSpacing)*i;
			Text textLine = new Text(pX, nY, pFont, line);
			spacingText.attachChild(textLine);
			i++;
		}
		
		return spacingText;
	}

	public static String convertStreamToString(InputStream is) throws IOException {
		String ret = "";
		// A null stream returns the empty string; otherwise the stream is closed here even if
		// reading fails.
		if(is != null)
		{
			/*
			 * Reads the stream line by line and joins the lines
			 * without line separators.
			 */
			StringBuilder sb = new StringBuilder();
			try {
				BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
				String nextLine;
				while((nextLine = reader.readLine()) != null)
					sb.append(nextLine);
			} finally {
				is.close();
			}
			ret = sb.toString();
		}
		
		return ret;
	}
	
	public static String getAndroidId(Activity activity)
	{
		String ret = null;
		
		try{
			ret = Settings.System.getString(activity.getContentResolver(), Settings.System.ANDROID_ID);
		}catch(Exception e){}		
		
		// When the system id is missing or empty, a 20-character id is kept in the app's private
		// preferences so that later calls return the same value. generateRandom runs on every such
		// call, but its result is used only when nothing is stored yet.
		if(ret == null || ret.equals(""))
		{
			SharedPreferences prefs = activity.getSharedPreferences("GreedySpidersPrefs", Activity.MODE_PRIVATE);
			String id = prefs.getString("androidId", generateRandom(20));
	
			prefs.edit().putString("androidId", id).commit();
			ret = id;
		}
		
		return ret;
	}

	/**
	 * Each character first picks one of three classes with equal chance (digit, lowercase or
	 * uppercase letter), then a character within that class. The default branch is unreachable
	 * because r1 is always 0, 1 or 2.
	 */
	private static String generateRandom(int length) {
		char[] pw = new char[length];
		int c = 'A';
		int  r1 = 0;
		for (int i=0; i < length; i++)
		{
			r1 = (int)(Math.random() * 3);
			switch(r1) {
				case 0: c = '0' + (int)(Math.random() * 10); break;
				case 1: c = 'a' + (int)(Math.random() * 26); break;
				case 2: c = 'A' + (int)(Math.random() * 26); break;
				default: c = 'A' + (int)(Math.random() * 26); break;
			}
			pw[i] = (char)c;
		}
		return new String(pw);
	}

	/**
	 * Returns the manifest version name, or the empty string if the package lookup fails.
	 */
	public static String getVersionName(PackageManager packageManager, Context ctx){

	    String version ="";

	    try {
	        PackageInfo pinfo = packageManager.getPackageInfo(ctx.getPackageName(),
	                PackageManager.GET_META_DATA);

	        version = pinfo.versionName;

	    } catch (NameNotFoundException e) {
	    }

	    return version;
	}

	/**
	 * Same lookup as getVersionName; yields 0 when the package is not found.
	 */
	public static int getVersionCode(PackageManager packageManager, Context ctx){

	    int version = 0;

	    try {
	        PackageInfo pinfo = packageManager.getPackageInfo(ctx.getPackageName(),
	                PackageManager.GET_META_DATA);

	        version = pinfo.versionCode;

	    } catch (NameNotFoundException e) {
	    }

	    return version;
	}

	/**
	 * Decided only by whether the package name contains the lowercase substring free.
	 */
	public static boolean isFreeVersion(Context ctx)
	{
		return ctx.getPackageName().contains("free");
	}
	
	/**
	 * ISO-8859-1 encodes one byte per char, so md5.length() is also the byte count. The result is
	 * 32 lowercase hex digits, or null if hashing fails.
	 */
	public static String MD5(String md5) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(md5.getBytes("iso-8859-1"), 0, md5.length());
			return convertToHex(md.digest());
			} catch (Exception e) {}
		return null;
	}

	/**
	 * Emits two hex digits per byte, high nibble first. The do-while runs twice, once for
	 * (b>>>4)&0x0F and once for b&0x0F, so 0xA3 becomes a3. The mask after the shift drops the
	 * sign bits that >>> leaves on a negative byte's int value.
	 */
	private static String convertToHex(byte[] data) { 
	   StringBuffer buf = new StringBuffer();
	   for (int i = 0; i < data.length; i++) { 
	       int halfbyte = (data[i] >>> 4) & 0x0F;
	       int two_halfs = 0;
	       do { 
	           if ((0 <= halfbyte) && (halfbyte <= 9)) 
	               buf.append((char) ('0' + halfbyte));
	           else 
	               buf.append((char) ('a' + (halfbyte - 10)));
	           halfbyte = data[i] & 0x0F;
	       } while(two_halfs++ < 1);
	   } 
	   return buf.toString();
	}

	/**
	 * Unlike the Activity overload, there is no stored fallback: the setting's value is returned
	 * as is, and the empty string comes back only when the lookup throws.
	 */
	public static String getAndroidId(Context pCtx)
	{
		String ret = "";
		
		try{
			ret = Settings.System.getString(pCtx.getContentResolver(), Settings.System.ANDROID_ID);
		}catch(Exception e){}		
		
		return ret;
	}
	
	/**
	 * Same three-scenario test as getLevelsPerPage, applied to the scenario currently selected in
	 * LevelsHandler.
	 */
	public static boolean isPackExtension()
	{
		return ScenarioName.CANDY_FEAST.getKey().equals(LevelsHandler.currentKeyScenario)
				|| ScenarioName.SILENT_NIGHT.getKey().equals(LevelsHandler.currentKeyScenario)
				|| ScenarioName.MIXED_MEAL.getKey().equals(LevelsHandler.currentKeyScenario);
	}

	public static void setColor(Entity pSprite, int pColor)
	{
		// Scales each 0-255 channel of a packed color to the 0-1 range the entity expects and
		// ignores alpha: 0xFF8000 gives 1.0, about 0.502 and 0.
		pSprite.setColor(Color.red(pColor) / 255.0f, Color.green(pColor) / 255.0f, Color.blue(pColor) / 255.0f);
	}

	public static boolean isUsingDPad(int keyCode)
	{
		return keyCode == KeyEvent.KEYCODE_DPAD_CENTER
			|| keyCode == KeyEvent.KEYCODE_DPAD_UP
			|| keyCode == KeyEvent.KEYCODE_DPAD_DOWN
			|| keyCode == KeyEvent.KEYCODE_DPAD_LEFT
			|| keyCode == KeyEvent.KEYCODE_DPAD_RIGHT;
	}
	
	/**
	 * Picks the store page according to Configuration.provider; any other provider parses the
	 * empty string.
	 */
	public static Uri getUriForGS2(Context ctx)
	{
		String strUri = "";
		Provider provider = Configuration.provider;
		
		if(provider == Provider.ANDROID_MARKET)
			strUri = "market://details?id=com.lordalin.greedyspiders2.free";
		else if(provider == Provider.AMAZON_APPSTORE)
			strUri = "http://www.amazon.com/gp/mas/dl/android?p=com.lordalin.greedyspiders2.free";
		else if(provider == Provider.SAMSUNG)
			strUri = "samsungapps://ProductDetail/com.lordalin.greedyspiders2";
		
		return Uri.parse(strUri);
	}

	/**
	 * Moves the selection one step in a grid of D-pad sprites whose rows may differ in length and
	 * may hold null cells, wrapping around at every edge. Each move repeats until it lands on a
	 * non-null cell, so the grid must hold one along that path. CENTER runs the selected cell's
	 * callback instead and requires that cell to be non-null. A null matrix or any other key
	 * returns the indices unchanged.
	 */
	public static Pair<Integer, Integer> moveIntoMatrix(int keyCode,
			DPadSprite[][] pMatrix, int pSelI, int pSelJ) {
		if(pMatrix != null)
		{
			if(keyCode == KeyEvent.KEYCODE_DPAD_DOWN)
			{
				do{
					//Down
					if(pSelI < pMatrix.length -1)
						pSelI++;
					else
						pSelI = 0;
					// Clamping keeps the column valid in a shorter row: moving from column 5 into
					// a row of 3 cells sets pSelJ to 2.
					pSelJ = MathUtils.bringToBounds(0, pMatrix[pSelI].length - 1, pSelJ);
				}
				while(pMatrix[pSelI][pSelJ] == null); 
			}
			else if(keyCode == KeyEvent.KEYCODE_DPAD_UP)
			{
				do{
					//Up
					if(pSelI > 0)
						pSelI--;
					else
						pSelI = pMatrix.length - 1;
					pSelJ = MathUtils.bringToBounds(0, pMatrix[pSelI].length - 1, pSelJ);
				}
				while(pMatrix[pSelI][pSelJ] == null); 
			}
			else if(keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)
			{
				do{
					//Right
					if(pSelJ < pMatrix[pSelI].length - 1)
						pSelJ++;
					else
						pSelJ = 0;
				}
				while(pMatrix[pSelI][pSelJ] == null); 
			}
			else if(keyCode == KeyEvent.KEYCODE_DPAD_LEFT)
			{
				do{
					//Left
					if(pSelJ > 0)
						pSelJ--;
					else
						pSelJ = pMatrix[pSelI].length - 1;
				}
				while(pMatrix[pSelI][pSelJ] == null); 
			}
			else if(keyCode == KeyEvent.KEYCODE_DPAD_CENTER)
			{
				//Center
				if(pMatrix[pSelI][pSelJ].mCallback != null)
					pMatrix[pSelI][pSelJ].mCallback.onCallback(pMatrix[pSelI][pSelJ].mSprite);
			}
		}
		
		return new Pair<Integer, Integer>(pSelI, pSelJ);
	}

	/**
	 * The scene manager serves as the Context for the connectivity service. The result is true
	 * only when an active network exists and reports itself connected.
	 */
	public static boolean hasInternetConnection(SceneManager pSmgr) {
		ConnectivityManager connectivity = (ConnectivityManager) pSmgr
                  .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivity.getActiveNetworkInfo();
        return info != null && info.isConnected();
	}
}
