// Stand-in for Google's ad conversion-tracking library, which no Maven registry serves. An ad
// service is not rebuilt here: the ping is only written to the log.
package com.google.ads.conversiontracking;

import android.content.Context;
import android.util.Log;

public class GoogleConversionPing {

	public static void recordConversionPing(Context context, String conversionId, String label, String value,
			boolean isRepeatable) {
		Log.i("GoogleConversionPing", "conversion " + conversionId + "/" + label + " value " + value
				+ (isRepeatable ? " (repeatable)" : ""));
	}
}
