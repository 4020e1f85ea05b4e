package com.welvavex.test;

import com.android.vending.billing.BillingStore;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;

/** Tests only: makes the billing stand-in own exactly the given products and report the new ones as bought. */
public class PaidStore {
	@SuppressWarnings("unchecked")
	public static void own(String... productIds) {
		try {
			Field f = BillingStore.class.getDeclaredField("owned");
			f.setAccessible(true);
			Set<String> owned = (Set<String>) f.get(null);
			// Collected before clear(), since afterwards every id would look new; an id passed
			// twice is reported only once, because added is a set.
			Set<String> added = new HashSet<String>();
			for (String id : productIds)
				if (!owned.contains(id))
					added.add(id);
			owned.clear();
			for (String id : productIds)
				owned.add(id);
			Field l = BillingStore.class.getDeclaredField("listener");
			l.setAccessible(true);
			BillingStore.Listener listener = (BillingStore.Listener) l.get(null);
			if (listener != null)
				for (String id : added)
					listener.purchased(id);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}
