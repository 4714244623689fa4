/*
 * Wraps the Google Play in-app billing service (API level 3) for a single product. The constructor
 * checks for the billing permission and the Play services package, then binds to the service. The
 * anonymous ServiceConnection stores the service interface and fires any pending bind listener.
 * makePurchase asks the service for a buy intent, using the static sticky ID as payload, and
 * launches it under PURCHASE_REQUEST_CODE. The host activity must forward its onActivityResult
 * here, which passes accepted results to the subclass's onPurchase and otherwise reports false to
 * the end listener.
 */
package com.cyvatro.android;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;

import com.android.vending.billing.IInAppBillingService;
import com.cyvatro.android.misc.MiscMethods;

public abstract class AbstractStickyBilling {

    /**
     * Passed as the API version argument of getBuyIntent.
     */
    public final static int BILLING_API_LEVEL = 3;

    /**
     * Codes that the service returns under RESPONSE_CODE; this class itself compares only against
     * BILLING_RESPONSE_RESULT_OK.
     */
    public final static int BILLING_RESPONSE_RESULT_OK = 0;
    public final static int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public final static int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public final static int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
    public final static int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;
    public final static int BILLING_RESPONSE_RESULT_ERROR = 6;
    public final static int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
    public final static int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

    /**
     * StickyID is kept XOR-ed, not as plain text.
     */
    private static byte[] stickyID;

    protected Activity activity;

    /**
     * The decoded value becomes the developer payload in makePurchase.
     */
    public static String getStickyID() {
        return MiscMethods.getUnxoredString(stickyID);
    }

    /**
     * Static, so one value is shared by every instance; it must be set before makePurchase, which
     * otherwise throws.
     */
    public static void setStickyID(String stickyID) {
        AbstractStickyBilling.stickyID = MiscMethods.getXoredBytes(stickyID);
    }

    /**
     * Stays null until onServiceConnected runs, and is set back to null when the service
     * disconnects.
     */
    protected IInAppBillingService billingService = null;
    /**
     * False when billing is unsupported or when bindService returned false.
     */
    private boolean isBinded = false;
    private BillingBindListener bindListener = null;
    /**
     * Sent with the buy intent and matched again in onActivityResult to recognise the purchase
     * result.
     */
    public final int PURCHASE_REQUEST_CODE;
    private final String PRODUCT_ID;
    protected BillingEndListener billingEndListener = null;

    /**
     * Binds to the billing service only if Google Play billing is supported.
     */
    public AbstractStickyBilling(Activity activity, int requestCode, String productID) {
        PURCHASE_REQUEST_CODE = requestCode;
        PRODUCT_ID = productID;
        this.activity = activity;
	    // bindService is attempted only when the support check passed, and its return value
	    // replaces the flag.
	    isBinded = isSupportGPlayBilling();
	    if(isBinded) {
		    isBinded = this.activity.bindService(new Intent("com.android.vending.billing.InAppBillingService" + ".BIND"), serviceConnection, Context.BIND_AUTO_CREATE);
	    }
    }

	public boolean isBinded() {
		return isBinded;
	}

    /**
     * Checks the billing permission and that Google Play services are installed.
     * @return true if billing is supported, otherwise false.
     */
    private boolean isSupportGPlayBilling() {
        boolean isSupported = false;

        String permission = "com.android.vending.BILLING";
        int checkPermitionRes = activity.checkCallingOrSelfPermission(permission);
        if(checkPermitionRes == PackageManager.PERMISSION_GRANTED) {
            try {
                // getPackageInfo throws when the package is not installed; any exception here
                // leaves isSupported false.
                activity.getPackageManager().getPackageInfo("com.google.android.gms", 0);
                isSupported = true;
            }
            catch (Exception e) {
            }
        }

        return isSupported;
    }

    public void destroy() {
        if(serviceConnection != null)
            activity.unbindService(serviceConnection);
    }
	
	public void makePurchase() throws Exception {   	
		if(serviceConnection == null)
			throw new Exception("Billing service not connected yet.");

        // An unset or empty sticky ID stops the purchase before the service is contacted.
        String payLoad = getStickyID();

        if(TextUtils.isEmpty(payLoad))
            throw new NullPointerException("StickyID == null or \"\".");
		
		Bundle buyIntentBundle = billingService.getBuyIntent(AbstractStickyBilling.BILLING_API_LEVEL, activity.getPackageName(), PRODUCT_ID, "inapp",
                payLoad);
		
		// A bundle with no RESPONSE_CODE defaults to 0, which is treated as OK.
		int response = buyIntentBundle.getInt("RESPONSE_CODE", 0);
		
		if(response != AbstractStickyBilling.BILLING_RESPONSE_RESULT_OK) {
			throw new Exception("getBuyIntent response " + response + ".");			
		}
		
		else {
			PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
			
	        // Opens the Play purchase UI; its outcome comes back through the activity's
	        // onActivityResult with PURCHASE_REQUEST_CODE.
	        activity.startIntentSenderForResult(pendingIntent.getIntentSender(), PURCHASE_REQUEST_CODE, new Intent(), 
	        		Integer.valueOf(0).intValue(), Integer.valueOf(0).intValue(), Integer.valueOf(0).intValue());
		}
	}

    public abstract void onPurchase(Intent data);

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any other combination, including results that carry unrelated request codes, reports an
		// unsuccessful end.
		if (requestCode == PURCHASE_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            onPurchase(data);
		}
        else {
            if(billingEndListener != null)
                billingEndListener.onBillingEnd(false);
        }
	}

    /**
     * When already connected, the listener runs at once and is not kept; otherwise it is stored
     * and run once by onServiceConnected.
     */
    public void setBindListener(BillingBindListener bindListener) {
        if(billingService != null) {
            bindListener.onBillingBind();
            this.bindListener = null;
        }
        else
            this.bindListener = bindListener;
    }

    public interface BillingBindListener {
        void onBillingBind();
    }

    public void setBillingEndLister(BillingEndListener billingEndLister) {
        this.billingEndListener = billingEndLister;
    }

    public interface BillingEndListener {
        void onBillingEnd(boolean success);
    }

    private ServiceConnection serviceConnection = new ServiceConnection(){
		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Clearing the reference makes later setBindListener calls wait for a reconnect.
			billingService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
            billingService = IInAppBillingService.Stub.asInterface(service);

            // The pending listener is fired once and then cleared, so a reconnect does not call it
            // again.
            if(bindListener != null) {
                bindListener.onBillingBind();
                bindListener = null;
            }

		}
	};
}
