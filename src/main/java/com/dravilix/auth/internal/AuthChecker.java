/*
 * Answers three questions against one shared AuthRules snapshot held by a lazily created instance:
 * whether the running app's package is allowed, whether a URL is allowed, and whether a numbered
 * feature is allowed. When the snapshot's allow-all flag is set, each check returns true.
 * updateRules swaps in a copy of new rules. A successful package check sets a flag that makes
 * later URL checks pass without consulting the URL rules.
 */
package com.dravilix.auth.internal;

import android.content.Context;
import android.util.Log;

import com.dravilix.auth.api.AuthValidator;
import com.dravilix.auth.util.IpUtils;

public class AuthChecker implements AuthValidator {
	// authorization manager
	private AuthRules rules = new AuthRules();
	private boolean appAuthorized;

	// singleton instance
	protected static AuthChecker instance;

	/**
	 * Creates the instance on first call and returns that same object afterwards; builders push
	 * their rules into it through updateRules.
	 */
	public static AuthChecker getInstance() {
		if (instance == null) {
			instance = new AuthChecker();
		}

		return instance;
	}

	@Override
	public boolean appIDAuthSuccess(Context ctx) {
		if (!rules.getAllowAll()) {
			boolean authorized = false;
			String appID = ctx.getPackageName();
			for (String item : rules.getPackageNames()) {
				Log.d("Yf_sdkAuth", "list：" + item);
				// A "*" entry matches any package; otherwise the package name must equal an entry
				// exactly.
				if ("*".equals(item) || (appID != null && appID.equals(item))) {
					authorized = true;
					// Once set, this flag makes urlAuthSuccess return true without looking at its
					// rules.
					appAuthorized = true;
					break;
				}
			}
			return authorized;
		}

		return true;
	}

	@Override
	public boolean urlAuthSuccess(String path) {
		if (!rules.getAllowAll() && !appAuthorized) {
			Log.d("Yf_sdkAuth", "auth path：" + path);
			// cehck if url matches one of the rules first
			for (String item : rules.getUrlPatterns()) {
				Log.d("Yf_sdkAuth", "list：" + item);
				// Substring match: a pattern accepts any path that contains it, and "*" accepts
				// every path.
				if (path.contains(item) || "*".equals(item)) {
					return true;
				}
			}

			// check if ip of url matches one of the rules
			String ip = IpUtils.getIpFromUrl(path);
			Log.d("Yf_sdkAuth", "target IP:" + ip);
			// A path with no extractable IP is refused.
			if (ip != null) {
				long longIp = IpUtils.ipToLong(ip);
				Log.d("Yf_sdkAuth", "target IP long:" + longIp);

				// rangeStarts and rangeEnds are parallel lists, and index i is one inclusive
				// range; for a /8 entry the builder stores end = start + 16777215 (0x00FFFFFF).
				for (int i = 0; i < rules.getRangeStarts().size(); i++) {
					Log.d("Yf_sdkAuth", "Area:" + rules.getRangeStarts().get(i) + "," + rules.getRangeEnds().get(i));
					if (longIp >= rules.getRangeStarts().get(i) && longIp <= rules.getRangeEnds().get(i)) {
						return true;
					}
				}
				return false;
			} else {
				return false;
			}
		}

		return true;
	}

	@Override
	public boolean configAuthSuccess(int config) {
		if (!rules.getAllowAll()) {
			boolean authorized = false;

			// Config numbers map to bits of 32-bit words: word index = config / 32, bit = config %
			// 32 - 1 counted from the lowest bit. Config 33 reads word 1 at bit 0, and config 5
			// reads word 0 at bit 4.
			int tmp = config / 32;

			// A word index beyond the stored list means the feature is refused.
			if (tmp >= rules.getConfigBits().size()) {
				Log.d("Yf_sdkAuth", "tmp is bigger than config size");
				authorized = false;
			} else {
				int rest = config % 32;
				Log.d("Yf_sdkAuth", "auth rest:" + rest + ",result:" + (rules.getConfigBits().get(tmp) >> (rest - 1) & 1));
				if ((rules.getConfigBits().get(tmp) >> (rest - 1) & 1) == 1) {
					authorized = true;
				}
			}

			return authorized;
		}

		return true;
	}

	/**
	 * Storing a copy means later adds or clears on the builder's lists cannot change the active
	 * rules.
	 */
	protected void updateRules(AuthRules rules) {
		if (rules != null) {
			this.rules = rules.copy();
		}
	}
}
