package com.torritra.testing;

import com.android.vending.billing.InAppBillingStandIn;

import java.lang.reflect.Field;
import java.util.Set;

/**
 * Test code alone switches the billing stand-in to paid (a user who pays) and back to unpaid, which also
 * forgets what was bought. The stand-in itself offers no way to do it.
 */
public final class PaidStore {

	private PaidStore() {
	}

	public static void set(boolean paid) {
		try {
			Field sPaid = InAppBillingStandIn.class.getDeclaredField("sPaid");
			sPaid.setAccessible(true);
			sPaid.setBoolean(null, paid);
			if (!paid) {
				Field owned = InAppBillingStandIn.class.getDeclaredField("sOwned");
				owned.setAccessible(true);
				((Set<?>) owned.get(null)).clear();
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
