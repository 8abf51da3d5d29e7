package com.zalnolin.mazsdk;

import android.app.Activity;
import android.content.Intent;

/**
 * Receives the activity results that StreamUI relays, together with the Activity StreamUI is
 * bound to.
 */
interface IActivityResultHandler {
	void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);
}
