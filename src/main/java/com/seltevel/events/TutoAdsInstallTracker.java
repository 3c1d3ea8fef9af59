/*
 * Reports an app install to a tracking endpoint with a single HTTP GET whose query string holds
 * the bundle ID, production ID, platform and referrer data. trackAndroid reads the Google Play
 * install referrer once per device, guarded by a stored flag, and reports only when its utm_source
 * is TutoADS. trackCustom serves custom platforms: on the first session it takes the newest stored
 * Referrer and reports only if the click was less than three days before now. Both paths go
 * through trackInstall, which waits for core readiness by polling on the shared static handler and
 * then sends the request on a new thread to the shared tracking_url.
 */
package com.seltevel.events;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.RemoteException;
import android.util.Log;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.seltevel.ads.TutoAds;
import com.seltevel.tools.providers.TutoAdsPrefsManager;
import com.seltevel.tools.utils.Data;
import com.seltevel.tools.utils.DataStructures.tracking.Referrer;
import com.seltevel.tools.utils.Logger;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

public class TutoAdsInstallTracker {

	/**
	 * The no-argument Handler constructor binds to the Looper of the thread that first loads this
	 * class and throws on a thread without one, so that thread must have a Looper.
	 */
	final static private Handler handler = new Handler();
	/**
	 * The base already ends in "?" and trackInstall's parameters start with "id=", so plain
	 * concatenation forms the query; a URL passed to setTrackingUrl needs the same trailing
	 * separator.
	 */
	static private String tracking_url = "https://tracking.example/v3/install?";

	/**
	 * Measured in seconds (3 × 24 × 3600), matching the seconds-based difference computed in
	 * trackCustom.
	 */
	private static final long TIME_LIMIT = 259200L; // 3 days
	/**
	 * Milliseconds between readiness checks in trackInstallOnInit.
	 */
	private static final int POST_DELAY = 1000;
	private static final String UTM_SOURCE_TUTOADS = "TutoADS";

	/**
	 * The response code is read only to force the request to go out; the body is ignored, failures
	 * are logged and dropped, and nothing is retried.
	 */
	private static void callUrl(final String urlRoot, final String urlParams) {
		final String _url = urlRoot + urlParams;
		Logger.d("TutoAdsInstallTracker::callUrl: Tracking URL: " + _url);
		Thread thread = new Thread(() -> {
			try {
				URL url = new URL(_url);
				HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
				urlConnection.setRequestMethod("GET");
				urlConnection.getResponseCode();
			} catch (MalformedURLException e) {
				Logger.d("TutoAdsInstallTracker::callUrl:" + "MalformedURLException");
				e.printStackTrace();
			} catch (IOException e) {
				Logger.d("TutoAdsInstallTracker::callUrl:" + "IOException");
				e.printStackTrace();
			} catch (Exception e) {
				Logger.d("TutoAdsInstallTracker::callUrl:" + "Exception");
				e.printStackTrace();
			}
		});
		thread.setPriority(Thread.MAX_PRIORITY);
		thread.start();
	}
 	
	/**
	 * Ready only when the production ID is non-null, non-empty and not "0", the platform name is
	 * non-null and non-empty, and TutoAds.initialized is set.
	 */
	private static boolean isCoreInitialized() {
		if (Data.getProductionID() == null || Data.getProductionID().isEmpty() || Data.getProductionID().equals("0") || Data.getPlatformName() == null || Data.getPlatformName().isEmpty())
			return false;
		if (!TutoAds.initialized)
			return false;
		return true;
	}

	/**
	 * Read each time trackInstall builds a request, so installs still waiting for readiness will
	 * use the new value.
	 */
	public static void setTrackingUrl(String _url) {
		tracking_url = _url;
	}

	public static void trackAndroid(final Context _context) {
		try {
			// Query the install referrer only if the install has not been tracked yet
			if (Data.getBooleanValue(_context, "app_install_trackedTutoADS", false) == false) {
				final InstallReferrerClient _referrer_client = InstallReferrerClient.newBuilder(_context).build();
				_referrer_client.startConnection(new InstallReferrerStateListener() {
					public void onInstallReferrerSetupFinished(int responseCode) {
						String error = "";
						switch (responseCode) {
							case InstallReferrerClient.InstallReferrerResponse.OK:
								try {
									ReferrerDetails response = _referrer_client.getInstallReferrer();
									String _bundle_id = Data.getBundleID(_context);
									String _app_version = Data.getAppVersion(_context);
									String _install_referrer = response.getInstallReferrer();
									// With the "?" prefix, Uri.parse treats the raw referrer, for
									// example "utm_source=TutoADS&utm_medium=x", as a query, so
									// getQueryParameter returns "TutoADS".
									String _url_params = "?" + _install_referrer;
									Uri path_uri = Uri.parse(_url_params);
									String _utm_source = path_uri.getQueryParameter("utm_source");
									long _ad_click_timestamp = response.getReferrerClickTimestampSeconds();
									long _install_start_timestamp = response.getInstallBeginTimestampSeconds();
									String _instant_experience_launched = (response.getGooglePlayInstantParam()) ? "1" : "0";
									// Set before the utm_source test, so installs from other
									// sources are also marked and never queried again.
									Data.setKeyValue(_context, "app_install_trackedTutoADS", true);
									if (_utm_source != null && _utm_source.equals(UTM_SOURCE_TUTOADS)) {
										trackInstall(
												_context,
												_bundle_id,
												_app_version,
												_install_referrer,
												String.valueOf(_ad_click_timestamp),
												String.valueOf(_install_start_timestamp),
												_instant_experience_launched
										);
									}
								} catch (RemoteException e) {
									error = "TutoAdsInstallTracker::startTracker: Error " + Log.getStackTraceString(e);
								}
								break;
							case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
								error = "TutoAdsInstallTracker::startTracker: Error API not available on the current Play Store app.";
								break;
							case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
								error = "TutoAdsInstallTracker::startTracker: Error Connection couldn't be established.";
								break;
						}
						if (!error.isEmpty()) {
							Logger.d(error);
						}
						// Reached for every response code, including ones the switch does not
						// list, so the client is closed after a single callback.
						_referrer_client.endConnection();
					}

					public void onInstallReferrerServiceDisconnected() {
						// Do nothing
					}
				});
			}
		} catch (Exception e) {
			// Do nothing
		}
	}

	/**
	 * Runs the checks in order: custom platform, first session, at least one stored referrer, then
	 * the click-to-now window; the first failing check logs and returns.
	 */
	public static void trackCustom(Context _context) {
		Logger.d("TutoAdsInstallTracker::trackCustomTutoAds Trying to track install");
		String platform_name = Data.getPlatformName();
		// Track only on custom platforms
		if (Data.isCustomPlatform() == false) {
			Logger.d("TutoAdsInstallTracker::trackCustomTutoAds" + platform_name + ": On Android Install Tracker is disabled");
			return;
		}
		// Track only install on first session
		if (Data.isFirstSession(_context) == false) {
			Logger.d("TutoAdsInstallTracker::trackCustomTutoAds" + platform_name + ": This is not first session");
			return;
		}
		// Get all referrer saved
		ArrayList<Referrer> referrers = TutoAdsPrefsManager.getReferrers(_context);
		// Check if referrer exists
		if (referrers.size() == 0) {
			Logger.d("TutoAdsInstallTracker::trackCustomTutoAds" + platform_name + ": Missing referrers");
			return;
		}
		// Get referrer
		Referrer referrer = referrers.get(0);
		// Keeps the referrer with the largest timestamp; on ties the one listed first is kept.
		for (Referrer _referrer : referrers)
			if (_referrer.getTimestamp() > referrer.getTimestamp())
				referrer = _referrer;
		// Calculate diff of timestamps
		long diff_time = (System.currentTimeMillis()/1000) - referrer.getTimestamp();
		// Check if diff is valid [0, 259200 (3 days)]
		if (diff_time <= 0L) {
			Logger.d("TutoAdsInstallTracker::trackCustomTutoAds" + platform_name + ": App was installed before user clicked on ad");
			return;
		}
		// Check if diff is bigger than promised limit (3 days)
		if (diff_time >= TIME_LIMIT) {
			Logger.d("TutoAdsInstallTracker::trackCustomTutoAds" + platform_name + ": App was installed after 72hours limit");
			return;
		}
		// All checks succeeded, let's track install
		trackInstall(
				_context,
				Data.getBundleID(_context),
				Data.getAppVersion(_context),
				referrer.getReferrer(),
				null,
				null,
				null
		);
	}

	/**
	 * The bundle ID is appended unencoded while the referrer is URL-encoded. Example: version
	 * "1.0" and referrer "a=b" give
	 * "id=<bundle>&production_app_id=<id>&platform=<name>&app_version=1.0&ref=a%3Db".
	 */
	private static void trackInstall(Context _context, String _bundle_id, String _app_version, String _install_referrer, String _ad_click_timestamp, String _install_start_timestamp, String _instant_experience_launched) {
		// If core is not init schedule trackInstall
		if (!isCoreInitialized()) {
			// The same arguments are kept so the request sent later is identical to one sent now.
			trackInstallOnInit(_context, _bundle_id, _app_version, _install_referrer, _ad_click_timestamp, _install_start_timestamp, _instant_experience_launched);
			return;
		}

		String _final_url = "";
		_final_url += "id=" + _bundle_id;
		_final_url += "&production_app_id=" + Data.getProductionID();
		_final_url += "&platform=" + Data.getPlatformName();

		if (_app_version != null)
			_final_url += "&app_version=" + _app_version;
		if (_ad_click_timestamp != null)
			_final_url += "&ad_click_timestamp=" + _ad_click_timestamp;
		if (_install_start_timestamp != null)
			_final_url += "&install_start_timestamp=" + _install_start_timestamp;
		if (_instant_experience_launched != null)
			_final_url += "&instant_experience_launched=" + _instant_experience_launched;
		if (_install_referrer != null) {
			try {
				_install_referrer = URLEncoder.encode(_install_referrer, "utf-8");
				_final_url += "&ref=" + _install_referrer;
			} catch (UnsupportedEncodingException e) {
				Logger.d("TutoAdsInstallTracker::trackInstall:" + "UnsupportedEncodingException");
				e.printStackTrace();
			}
		}
		else
			_final_url += "&ref=" + "null";

		callUrl(tracking_url, _final_url);
	}

	/**
	 * The first check runs at once on the calling thread; while not ready the Runnable reposts
	 * itself every POST_DELAY ms with no limit, and each deferred install polls on its own.
	 */
	private static void trackInstallOnInit(final Context _context, final String _bundle_id, final String _app_version, final String _install_referrer, final String _ad_click_timestamp,
			final String _install_start_timestamp, final String _instant_experience_launched) {
		Runnable send = new Runnable() {
			public void run() {
				if (!isCoreInitialized()) {
					// Inside the anonymous class this refers to the Runnable itself, so the same
					// instance is posted again.
					handler.postDelayed(this, POST_DELAY);
					return;
				}
				trackInstall(_context, _bundle_id, _app_version, _install_referrer, _ad_click_timestamp, _install_start_timestamp, _instant_experience_launched);
			}
		};
		send.run();
	}

}
