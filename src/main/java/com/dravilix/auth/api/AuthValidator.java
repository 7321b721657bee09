/*
 * Three yes/no checks: on an app Context, a path and an int config.
 */
package com.dravilix.auth.api;

import android.content.Context;

public interface AuthValidator {
	boolean appIDAuthSuccess(Context ctx);

	boolean urlAuthSuccess(String path);

	boolean configAuthSuccess(int config);
}
