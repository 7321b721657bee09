/*
 * Eagerly built singleton whose app, URL and config checks each pass their argument unchanged to
 * AuthChecker's shared instance and return its answer.
 */
package com.dravilix.auth;

import android.content.Context;

import com.dravilix.auth.api.AuthValidator;
import com.dravilix.auth.internal.AuthChecker;

/**
 * The SDK's app, URL and feature checks, on the rules the last authentication left.
 */
public class YfSDKAuth implements AuthValidator {
	/**
	 * Created at class load, so getInstance needs no lock and never returns null.
	 */
	private static final YfSDKAuth instance = new YfSDKAuth();

	public static YfSDKAuth getInstance() {
		return instance;
	}

	@Override
	public boolean appIDAuthSuccess(Context ctx) {
		return AuthChecker.getInstance().appIDAuthSuccess(ctx);
	}

	@Override
	public boolean urlAuthSuccess(String path) {
		return AuthChecker.getInstance().urlAuthSuccess(path);
	}

	@Override
	public boolean configAuthSuccess(int config) {
		return AuthChecker.getInstance().configAuthSuccess(config);
	}
}
