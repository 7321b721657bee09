/*
 * Authentication contract: authenticate reports through a YfAuthentication.AuthCallBack, while
 * isAuthenticateSucceed and refresh take no arguments.
 */
package com.dravilix.auth.api;

import com.dravilix.auth.YfAuthentication;

public interface Authenticator {
	void authenticate(String accessKey, String token, YfAuthentication.AuthCallBack callback);

	boolean isAuthenticateSucceed();

	void refresh();
}
