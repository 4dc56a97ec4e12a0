/*
 * Posts device and app details to a notification server on a background thread and acts on the
 * JSON reply. The reply's signal array can hold two kinds of entry. Pref entries write values into
 * the GreedySpidersPrefs preferences. Modal entries are shown as a dialog, at most one per reply.
 * Each modal's hash is stored as a preference so that a message is shown only once, and a cleared
 * showNotifications preference suppresses all later modals.
 */
package com.lordalin.greedyspiders.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.lordalin.greedyspiders.R;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationService {

	/**
	 * Set only when a modal is actually shown, and reset at the start of each reply.
	 */
	private static boolean showedOneModal = false;

	public static void runNotificationService(final int counter, final Activity act) {

		// The network call runs off the calling thread; the dialog is later posted back to the UI
		// thread.
		Thread t = new Thread(){
			public void run(){
				HttpClient httpclient = null;
				SharedPreferences prefs = act.getSharedPreferences("GreedySpidersPrefs", 0);
				String androidId = Tools.getAndroidId(act);
				// The hash sent to the server is the MD5 of the device id with a fixed string
				// appended.
				String hash = Tools.MD5(androidId + "HASH_SALT_PLACEHOLDER");

				try {
					httpclient = new DefaultHttpClient();
					HttpPost httppost = new HttpPost(Configuration.notificationServerUrl);

					List<NameValuePair> nvps = new ArrayList<NameValuePair>();
					nvps.add(new BasicNameValuePair("phone_id", androidId));
					nvps.add(new BasicNameValuePair("app_package", act.getPackageName()));
					nvps.add(new BasicNameValuePair("provider", Configuration.provider.toString().toLowerCase()));
					nvps.add(new BasicNameValuePair("app_version", String.valueOf(Tools.getVersionCode(act.getPackageManager(), act))));
					nvps.add(new BasicNameValuePair("device_model", Build.MANUFACTURER+" "+Build.MODEL));
					nvps.add(new BasicNameValuePair("os_version", Build.VERSION.SDK));
					nvps.add(new BasicNameValuePair("platform", "Android"));
					nvps.add(new BasicNameValuePair("language", Locale.getDefault().getLanguage()));
					nvps.add(new BasicNameValuePair("country", Locale.getDefault().getCountry()));
					nvps.add(new BasicNameValuePair("run_count", String.valueOf(counter)));
					// Reports purchased as true when the preference has never been written.
					nvps.add(new BasicNameValuePair("purchased", String.valueOf(prefs.getBoolean("purchased", true))));
					nvps.add(new BasicNameValuePair("hash", hash));
					httppost.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));

					HttpResponse response = httpclient.execute(httppost);
					InputStream is = response.getEntity().getContent();
					String json = Tools.convertStreamToString(is);

					// An empty body or the literal text null means there is nothing to do. Any
					// other body must be a JSON object, or the catch below logs and drops it.
					if (json != null && !"null".equals(json) && !"".equals(json)) {
						JSONObject obj = new JSONObject(json);

						NotificationService.proccessNotificationMessage(obj, act);
					}

				} catch (Exception ex) {
					// Any failure, whether from the network or from parsing, is only logged at
					// debug level.
					Log.d(getClass().getName(), "Notification Sercvice failed: " + ex);
				} finally {
					httpclient.getConnectionManager().shutdown();
				}
			}
		};
		t.start();
	}

	private static void proccessNotificationMessage(JSONObject notificationData, Activity act) {
		NotificationService.showedOneModal = false;

		try {

			SharedPreferences prefs = act.getSharedPreferences("GreedySpidersPrefs", 0);

			JSONArray notifsArray = notificationData.getJSONArray("signal");

			// Any JSONException, including one thrown from showNotificationModal, ends this loop
			// and skips every later entry.
			for (int i = 0; i < notifsArray.length(); i++) {
				JSONObject notification = notifsArray.getJSONObject(i);

				String type = notification.getString("type");

				// Once a modal has been shown, further modal entries in the same reply are
				// skipped.
				if ("modal".equals(type) && !showedOneModal) {
					NotificationService.showNotificationModal(notification, act);
				} else if ("pref".equals(type)) {
					String key = notification.getString("key");
					String var = notification.getString("var");

					// A var value other than int, bool or str leaves the preference untouched.
					if ("int".equals(var)) {
						int value = notification.getInt("value");
						// commit writes each value synchronously before the next entry is handled.
						prefs.edit().putInt(key, value).commit();
					} else if ("bool".equals(var)) {
						boolean value = notification.getBoolean("value");
						prefs.edit().putBoolean(key, value).commit();
					} else if ("str".equals(var)) {
						String value = notification.getString("value");
						prefs.edit().putString(key, value).commit();
					}
				}
			}

		} catch (JSONException ex) {
			Log.d("NotificationService", "Processing of Notification Sercvice failed: " + ex);
		}
	}



	private static void showNotificationModal(JSONObject messageData, final Activity act) throws JSONException {

		final SharedPreferences prefs = act.getSharedPreferences("GreedySpidersPrefs", 0);

		String title = messageData.getString("title");
		CharSequence bodyHtml = Html.fromHtml(messageData.getString("body"));
		String hash = messageData.getString("hash");
		// Each message's hash is used as its own preference key; when the key is absent, the
		// message has not been shown yet.
		boolean showModal = prefs.getBoolean(hash, true);
		boolean showNotifications = prefs.getBoolean("showNotifications", true);

		if (!showModal || !showNotifications) {
			return;
		}

		NotificationService.showedOneModal = true;

		// The message is marked as shown before the dialog is built, so even if the option parsing
		// below throws, it is not offered again.
		prefs.edit().putBoolean(hash, false).commit();

		JSONObject checkboxData = null;
		// The checkbox object is optional. When it is absent the lookup throws, checkboxData stays
		// null and the checkbox keeps its layout default.
		try {
			checkboxData = messageData.getJSONObject("checkbox");
		} catch (Exception e) { }

		final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(act);
		View layout = View.inflate(act, R.layout.notification_center, null);

		dialogBuilder.setView(layout);

		final CheckBox checkbox = (CheckBox)layout.findViewById(R.id.notif_check);
		TextView textMessage = (TextView)layout.findViewById(R.id.notif_message);
		textMessage.setText(bodyHtml);

		if (checkboxData != null) {
			String text = checkboxData.getString("label");
			checkbox.setVisibility(View.VISIBLE);
			checkbox.setText(text);
		}

		dialogBuilder.setTitle(title);

		JSONArray buttons = messageData.getJSONArray("option");
		// An AlertDialog has one positive, one neutral and one negative button, so a later option
		// of the same kind replaces the earlier one. The not_again and cancelable options share
		// the negative slot.
		for (int i = 0; i < buttons.length(); i++) {
			JSONObject option = buttons.getJSONObject(i);
			String type = option.getString("type");
			String label = option.getString("label");

			if ("link".equals(type)) {
				final String href = option.getString("href");
				dialogBuilder.setPositiveButton(label, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {

							// If the checkbox is unchecked when the link is followed,
							// showNotifications is turned off and later modals are suppressed.
							if (checkbox != null && !checkbox.isChecked()) {
								prefs.edit().putBoolean("showNotifications", false).commit();
							}

							Uri uri = Uri.parse(href);
							Intent intent = new Intent(Intent.ACTION_VIEW, uri);
							act.startActivityForResult(intent, 0);
						} catch (Exception ex) { }
					}
				});
			} else if ("cancel".equals(type)) {
				dialogBuilder.setNeutralButton(label, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							if (checkbox != null && !checkbox.isChecked()) {
								prefs.edit().putBoolean("showNotifications", false).commit();
							}
						} catch (Exception ex) { }
					}
				});
			} else if ("not_again".equals(type)) {
				dialogBuilder.setNegativeButton(label, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {}
				});
			} else if ("cancelable".equals(type)) {
				// The dialog can no longer be dismissed with back, and this option's button closes
				// the activity.
				dialogBuilder.setCancelable(false);
				dialogBuilder.setNegativeButton(label, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						act.finish();
					}
				});
			}
		}

		// The dialog is built on the worker thread, but it must be shown on the UI thread.
		act.runOnUiThread(new Runnable() {
			public void run() {
				dialogBuilder.show();
			}
		});
	}
}
