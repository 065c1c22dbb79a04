/*
 * Starts the given intent from the given activity, adding no flags or checks.
 */
package com.quavatra.yima.tools;

import android.app.Activity;
import android.content.Intent;

public class ActivityController {
	public static void popStartActivity(Activity context,Intent it) {
		context.startActivity(it);
	}
}
