package com.torritra.interfaces;

/**
 * Told when MagAppZineApp.parseFeed has loaded the publication feed into the provider and the
 * preferences. It is called on the main thread.
 */
public interface OnParseListener {
	public void onParseComplete();
}
