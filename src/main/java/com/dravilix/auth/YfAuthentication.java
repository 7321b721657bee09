/*
 * Singleton front for authentication. getInstance lazily builds one shared object, and
 * authenticate, isAuthenticateSucceed and refresh all pass straight to the
 * YfAuthenticationInternal it holds, so results arrive through the AuthCallBack given to
 * authenticate.
 */
package com.dravilix.auth;

import com.dravilix.auth.api.Authenticator;
import com.dravilix.auth.internal.YfAuthenticationInternal;

/**
 * The entry an app calls to authenticate the SDK with its access key and token.
 */
public class YfAuthentication implements Authenticator {
	private static YfAuthentication instance;
	private final Authenticator authenticator = new YfAuthenticationInternal();

	/**
	 * Synchronized so threads racing on the first call can't each build their own instance.
	 */
	public static synchronized YfAuthentication getInstance() {
		if (instance == null) {
			instance = new YfAuthentication();
		}

		return instance;
	}

	@Override
	public void authenticate(String accessKey, String token, AuthCallBack callback) {
		authenticator.authenticate(accessKey, token, callback);
	}

	@Override
	public boolean isAuthenticateSucceed() {
		return authenticator.isAuthenticateSucceed();
	}

	@Override
	public void refresh() {
		authenticator.refresh();
	}

	public interface AuthCallBack {
		void onAuthenticateSuccess();

		void onAuthenticateError(int errorCode);
	}
}
