/*
 * Stand-in for Google Play's in-app billing service interface (AIDL, API 3): only the members the
 * app calls. There is no Play billing service here, so a binder that does not hold an
 * implementation of its own gets one that answers unpaid: no product can be bought and nothing is
 * ever owned, and the app falls back to its web shop. Only a Stub subclass bound by other code
 * (a test) answers otherwise.
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IInAppBillingService extends IInterface {

	Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

	Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

	int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

	public static abstract class Stub extends Binder implements IInAppBillingService {
		private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static IInAppBillingService asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (iin instanceof IInAppBillingService) {
				return (IInAppBillingService) iin;
			}
			return new Unpaid(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}

	/** Answers for a store where nothing can be bought: billing unavailable, item not owned. */
	static class Unpaid implements IInAppBillingService {
		private static final int BILLING_UNAVAILABLE = 3;
		private static final int ITEM_NOT_OWNED = 8;
		private final IBinder remote;

		Unpaid(IBinder remote) {
			this.remote = remote;
		}

		@Override
		public IBinder asBinder() {
			return remote;
		}

		@Override
		public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
			Bundle result = new Bundle();
			result.putInt("RESPONSE_CODE", BILLING_UNAVAILABLE);
			return result;
		}

		@Override
		public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
			Bundle result = new Bundle();
			result.putInt("RESPONSE_CODE", BILLING_UNAVAILABLE);
			return result;
		}

		@Override
		public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
			return ITEM_NOT_OWNED;
		}
	}
}
