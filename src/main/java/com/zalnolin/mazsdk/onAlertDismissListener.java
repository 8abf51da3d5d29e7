package com.zalnolin.mazsdk;

/**
 * Told when an alert from StreamUtils.showAlert goes away: true for OK, false for cancel, back
 * or a touch outside.
 */
interface onAlertDismissListener {
	void onAlertDismiss(boolean resultOk);
}
