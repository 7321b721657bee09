/*
 * Runs one authentication round on a background thread: a JSON request carrying the access key,
 * token and a fixed platform value goes to a native call, and the reply's status and arrays are
 * turned into rules committed to the shared AuthChecker. While the native call runs, the committed
 * rules allow everything; afterwards allow-all is switched off whether the reply succeeded,
 * reported a failure or could not be read. Outcomes reach the caller through the callback and the
 * authenticated, pending and errorCode fields.
 */
package com.dravilix.auth.internal;

import android.util.Log;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.dravilix.auth.YfAuthentication;
import com.dravilix.auth.api.Authenticator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class YfAuthenticationInternal implements Authenticator {
	/**
	 * Set when a round starts and cleared once the reply's status has been read; while it is true,
	 * isAuthenticateSucceed reports success.
	 */
	private boolean pending = false;
	private YfAuthentication.AuthCallBack callback;
	private boolean authenticated;
	private JSONObject authJson;
	/**
	 * 0 until a failure; -1 when no hosts, ips or appid arrays arrived, -2 when arrays arrived but
	 * gave no rule, -3 after an exception while reading the reply, otherwise the server's own
	 * status.
	 */
	private int errorCode = 0;
	private String requestData;
	private String response;
	private String accessKey;
	private String token;

	/**
	 * authentication task
	 */
	private Runnable authTask = new Runnable() {
		@Override
		public void run() {
			// A fresh builder starts with empty lists, so any array missing from the reply stays
			// empty in the committed rules.
			AuthRuleBuilder builder = new AuthRuleBuilder();
			// Everything is allowed before the blocking native call, so checks made while it runs
			// pass.
			builder.setAllowAll(true);
			builder.commit();
			// A null reply is treated as a server error and ends the round with empty rules and
			// allow-all off.
			response = sdkAuth(requestData);
			if (response == null) {
				Log.d("YfAuthentication", "server error");
				builder.setAllowAll(false);
				builder.commit();
				return;
			} else {
				Log.d("YfAuthentication", "receive:" + response);
			}
			try {
				JSONObject json = new JSONObject(response);
				if (json != null) {
					// parse status and check status
					int status = json.getInt("status");

					pending = false;
					// Status 1 means success; any other value becomes errorCode and is passed to
					// the callback.
					if (status == 1) {
						// parse all rules from json string
						JSONArray hostsArray = null;
						// getJSONArray throws when the key is missing or not an array; catching it
						// here leaves the variable null instead of ending the round.
						try {
							hostsArray = json.getJSONArray("hosts");
						} catch (JSONException e) {
							ThrowableExtension.printStackTrace(e);
						}
						JSONArray ipArray = null;
						try {
							ipArray = json.getJSONArray("ips");
						} catch (JSONException e) {
							ThrowableExtension.printStackTrace(e);
						}
						JSONArray appIdArray = null;
						try {
							appIdArray = json.getJSONArray("appid");
						} catch (JSONException e) {
							ThrowableExtension.printStackTrace(e);
						}
						JSONArray configArray = null;
						try {
							configArray = json.getJSONArray("config");
						} catch (JSONException e) {
							ThrowableExtension.printStackTrace(e);
						}

						// config alone is not enough: without hosts, ips or appid the round fails
						// with -1.
						if (hostsArray == null && ipArray == null && appIdArray == null) {
							errorCode = -1;
							builder.setAllowAll(false);
							builder.commit();
							if (callback != null) {
								callback.onAuthenticateError(-1);
							}
							return;
						}

						// convert them to rules
						if (hostsArray != null) {
							builder.clearUrlPatterns();
							for (int i = 0; i < hostsArray.length(); i++) {
								builder.addUrlPattern(hostsArray.getString(i));
								Log.d("YfAuthentication", "add host:" + hostsArray.getString(i));
							}
						} else {
							Log.d("YfAuthentication", "no host!");
						}
						if (ipArray != null) {
							builder.clearIps();
							for (int i = 0; i < ipArray.length(); i++) {
								builder.addIp(ipArray.getString(i));
								Log.d("YfAuthentication", "add ip:" + ipArray.getString(i));
							}
						} else {
							Log.d("YfAuthentication", "no ip!");
						}
						if (appIdArray != null) {
							builder.clearPackageNames();
							for (int i = 0; i < appIdArray.length(); i++) {
								builder.addPackageName(appIdArray.getString(i));
								Log.d("YfAuthentication", "add id:" + appIdArray.getString(i));
							}
						} else {
							Log.d("YfAuthentication", "no id!");
						}
						if (configArray != null) {
							builder.clearConfigBits();
							for (int i = 0; i < configArray.length(); i++) {
								// Each entry is one 32-bit word; list index k covers config
								// numbers 32k through 32k+31.
								builder.addConfigBit(configArray.getInt(i));
								Log.d("YfAuthentication", "add config:" + configArray.getInt(i));
							}
						} else {
							Log.d("YfAuthentication", "no config!");
						}
						// init IP rules
						builder.analyseIps();
						// check rules empty
						if (builder.hasRules()) {
							// only if rules are not empty, we think this auth succeed. Or othervise we
							// assume it failure.
							authenticated = true;

							if (callback != null) {
								callback.onAuthenticateSuccess();
							}
						} else {
							// All lists came back empty, or every IP entry failed to parse, so the
							// round counts as failed with -2.
							authenticated = false;
							errorCode = -2;
							if (callback != null) {
								callback.onAuthenticateError(-2);
							}
						}

					} else {
						Log.d("YfAuthentication", "sdk auth failed!status:" + status);
						authenticated = false;
						errorCode = status;
						if (callback != null) {
							callback.onAuthenticateError(status);
						}
					}

					// Both the success and the status-failure paths commit the gathered rules here
					// with allow-all off.
					builder.setAllowAll(false);
					builder.commit();
				}
			} catch (Exception e) {
				// Any exception, such as a missing status, gives -3; the commit below then applies
				// whatever rules were gathered, with allow-all off.
				ThrowableExtension.printStackTrace(e);
				builder.setAllowAll(false);
				errorCode = -3;
				if (callback != null) {
					callback.onAuthenticateError(-3);
				}
			}
			// Reached after the success, status-failure and exception paths; the early returns
			// above skip it.
			builder.commit();
			Log.d("YfAuthentication", "auth finish:" + authenticated + "," + errorCode);
		}
	};

	@Override
	public void authenticate(String accessKey, String token, YfAuthentication.AuthCallBack callback) {
		this.accessKey = accessKey;
		this.token = token;

		// After a successful round, further calls only store the new key and token; refresh clears
		// the flag to force a new round.
		if (authenticated) {
			Log.d("YfAuthentication", "authenticate has already succeeded !");
		} else {
			authenticated = false;
			pending = true;
			// The callback is replaced only when a new round starts.
			this.callback = callback;
			// prepare to generate authentication data
			Log.d("YfAuthentication", "prepare to send auth data");
			authJson = new JSONObject();
			// add keys and platform
			try {
				authJson.put("access_key", accessKey);
				authJson.put("token", token);
				authJson.put("platform", "player");
			} catch (JSONException e) {
				ThrowableExtension.printStackTrace(e);
			}
			requestData = authJson.toString();
			Log.d("YfAuthentication", "send auth data:" + requestData);
			// authenticate returns at once; the result arrives later, from this thread, through
			// the callback.
			Thread thread = new Thread(authTask);
			thread.start();
		}
	}

	@Override
	public boolean isAuthenticateSucceed() {
		// Also true while a round is still running, so an unfinished round counts as success.
		return authenticated || pending;
	}

	@Override
	public void refresh() {
		// Clearing the flag first makes authenticate start a new round with the stored key, token
		// and callback.
		authenticated = false;
		authenticate(accessKey, token, callback);
	}

	static {
		// Loads the native library once, when the class is initialized; that library provides
		// sdkAuth.
		System.loadLibrary("yfauth");
	}

	/**
	 * Takes the request JSON and returns the reply text; the task treats null as a server error.
	 */
	private static native String sdkAuth(String json);
}
