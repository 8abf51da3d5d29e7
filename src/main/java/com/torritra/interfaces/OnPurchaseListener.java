package com.torritra.interfaces;

/**
 * Told by BaseActivity when a purchase or a restore through the store has ended, whatever its
 * result. It is called on the main thread.
 */
public interface OnPurchaseListener {
	public void onPurchaseComplete(String productId);

	public void onRestoreComplete(String productId);
}
