/*
 * Handles the result of an in-app purchase. onPurchase parses the purchase data, then starts a
 * background task that looks up the item's price through the billing service and reports the order
 * to a purchase backend. When the backend answers OK, the task reconnects the stored account, and
 * it then consumes the purchase. The task's statusOK flag is set in the background and read on the
 * UI thread, where it picks either a success dialog followed by the rating prompt or an error
 * alert. billingEndListener, when set, hears true only on the success path through showRateDialog.
 */
package com.cyvatro.android;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.View;

import com.mivivio.CallbackResponse;
import com.mivivio.SPC_RETVAL;
import com.cyvatro.android.misc.MiscMethods;
import com.cyvatro.android.misc.ProxyAuthHelper;
import com.cyvatro.android.misc.SPDialog;
import com.cyvatro.android.spc.MySPCManager;
import com.melritix.viprepasswordvault.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class StickyBilling extends AbstractStickyBilling implements CyvaTroConstants {

	/**
	 * Static, so it is shared by all instances. When non-null, it replaces the scheme and host of
	 * the backend URL while keeping its path and query.
	 */
	private static String serverName = null;

	public static void setServerName(String serverName) {
		StickyBilling.serverName = serverName;
	}

	public StickyBilling(Activity activity) {
		// Passes a fixed integer and the product ID string to the base class.
		super(activity, 17171, "sticky_password_7.0_android_1y_subscription");
	}

	@Override
	public void onPurchase(Intent data) {
		int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
        String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
        data.getStringExtra("INAPP_DATA_SIGNATURE");

        // Zero is the billing success code; any other value ends the flow at once with false.
        if (responseCode == 0) {
    		try {
				JSONObject jo = new JSONObject(purchaseData);
				String productID = jo.getString("productId");
				final String orderID = jo.getString("orderId");
				final String purchaseToken = jo.getString("purchaseToken");
				long purchaseTime = jo.getLong("purchaseTime");
				
				// The task holds its own dialog and statusOK flag; AsyncTask makes the flag
				// written in doInBackground visible in onPostExecute.
				AsyncTask<Void, Void, Integer> consumeTask = new AsyncTask<Void, Void, Integer>(){
				    SPDialog dialog = new SPDialog(activity);
				    private boolean statusOK = false;
				    protected void onPreExecute() {
				        dialog.setStyle(3);
				        dialog.setTitle(activity.getResources().getString(R.string.loading));
				        dialog.setMessage(activity.getResources().getString(R.string.wait_please));
				        dialog.setIndeterminate(true);
				        dialog.setCancelable(false);
				        dialog.show();
				    };
					private HttpURLConnection createConnection(String strUrl)  throws Exception{
						// The string goes through getIDNUrl and then URI normalization. A
						// malformed URL throws here and lands in the outer catch of
						// doInBackground, leaving statusOK false.
						URL url=new URL(MiscMethods.getIDNUrl( strUrl) ).toURI().normalize().toURL();
					    HttpURLConnection http;
					    if (url.getProtocol().equalsIgnoreCase("https")) {
					         http = (HttpsURLConnection) url.openConnection();
					    } else {
					         http = (HttpURLConnection) url.openConnection();
					    }
	    			    http.setConnectTimeout(30000);
	    				return http;
	                }   
					protected Integer doInBackground(Void... params) {
						try{
							ArrayList<String> skuList = new ArrayList<String> ();
						    skuList.add(productID);
						    Bundle querySkus = new Bundle();
						    querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
						    // Queries details for only the purchased product, with billing API
						    // version 3; only the first entry of DETAILS_LIST is read.
						    Bundle skuDetails = billingService.getSkuDetails(3, activity.getPackageName(), "inapp", querySkus);
						    String priceString = "";
						    String price = "";
						    String currency = "";
						    int response = skuDetails.getInt("RESPONSE_CODE");
						    if (response == 0) {
						       ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
					    	    JSONObject object = new JSONObject(responseList.get(0));
					    	    priceString = object.getString("price");
					    	    MiscMethods.log("PRICE: " + priceString);
					    	    // price string is expected as "<amount> <currency>"
					    	    try{
						    	    // "4.99 USD" gives price "4.99" and currency "USD". A string
						    	    // without whitespace has no parts[1], so the catch clears both
						    	    // to empty.
						    	    String [] parts = priceString.split("\\s+");
						    	    price = parts[0];
						    	    currency = parts[1];
					    	    }catch(Exception ex){
					    	    	ex.printStackTrace();
					    	    	price = "";
					    	    	currency = "";
					    	    }
						    }
						    
						    // Turns a decimal comma into a dot, so "4,99" is sent as "4.99".
						    price = price.replaceAll(",", ".");
						    String requestID = UUID.randomUUID().toString();
						    String provider = "GooglePlay";
						    String platform = "Android";
						    // The resource is a format string filled with thirteen values in this
						    // order. Each is URL-encoded except purchaseTime, which is a number.
						    String url = activity.getString(R.string.purchase_backend_url,
						    		URLEncoder.encode(requestID, "UTF-8"),
						    		URLEncoder.encode(orderID, "UTF-8"),
						    		URLEncoder.encode(purchaseToken, "UTF-8"),
						    		purchaseTime+"",
						    		URLEncoder.encode(priceString, "UTF-8"),
						    		URLEncoder.encode(price, "UTF-8"),
						    		URLEncoder.encode(currency, "UTF-8"),
						    		URLEncoder.encode(productID, "UTF-8"),
						    		URLEncoder.encode(getStickyID(), "UTF-8"),
						    		URLEncoder.encode(platform, "UTF-8"),
						    		URLEncoder.encode(provider, "UTF-8"),	
						    		URLEncoder.encode(activity.getResources().getConfiguration().locale.toString(), "UTF-8")
						    		);
						    URL u = new URL(url);
						    if(serverName!=null){
						    	url = serverName + u.getPath()+"?"+u.getQuery();
						    }
						    MiscMethods.log(url);
						    HttpURLConnection httpConnection = createConnection(url);
							httpConnection.connect();
							int responseCode = httpConnection.getResponseCode();
							if (responseCode == HttpURLConnection.HTTP_PROXY_AUTH) {
				                ProxyAuthHelper proxyhelper = new ProxyAuthHelper(activity);
				                int iter = 0;
				                // Repeats while the proxy still demands authentication and
				                // proxyAuthDialog returns true, passing it the attempt count so
				                // far; the connection object is replaced on each pass.
				                while (httpConnection.getResponseCode() == HttpURLConnection.HTTP_PROXY_AUTH && proxyhelper.proxyAuthDialog(iter)) {
				                	iter++;
				                    httpConnection = proxyhelper.applyTo(httpConnection);
				                    httpConnection.connect();
				                }
				            }
							BufferedReader inputStream = null;
							inputStream = new BufferedReader(
									new InputStreamReader(httpConnection.getInputStream()));
				
							StringBuilder stringBuilder = new StringBuilder();
		
							String inputLine = "";
				
							// Lines are joined without separators, which is enough for a JSON
							// body.
							while ((inputLine = inputStream.readLine()) != null) {
								stringBuilder.append(inputLine);
							}
				
							inputStream.close();
							String result = stringBuilder.toString();
							MiscMethods.log(result);
							JSONObject jsonObject = new JSONObject(result);
							String status = jsonObject.getString("status");
							if(status.equalsIgnoreCase("OK")){
								// Set before the account step, so a failure or exception while
								// reconnecting still reports success to the user.
								statusOK = true;
								MySPCManager manager2 = new MySPCManager(activity);
								CallbackResponse object = new CallbackResponse();
								int r = manager2.GetAuthCredentials(object);
							
								// Reconnects only when the credential call returns SPC_RET_OK and
								// both result and code in the response are zero; the message holds
								// the email and the object holds the password.
								if(r == SPC_RETVAL.SPC_RET_OK.ordinal() && object.getResult()==0 && object.getCode()==0){
									final String email = object.getMess();
									final String pass = (String) object.getObject();
									r = manager2.ConnectAccount(email, pass, "");
									CallbackResponse resp = new CallbackResponse();
									manager2.GetLastStatus(resp);
									MiscMethods.log(r+" "+resp.getMess()+" "+resp.getCode());
								}
								
								
							}
						}
			    		catch(Exception ex){
			    			ex.printStackTrace();
			    		}
						// Runs whether or not the backend step succeeded, since that step catches
						// every exception; a RemoteException yields null.
						try {
							return billingService.consumePurchase(3, activity.getPackageName(), purchaseToken);
						} catch (RemoteException e) {
							e.printStackTrace();
						}
						return null;
					}
					
				    // Only statusOK chooses the outcome here, not the consume result.
				    protected void onPostExecute(Integer result) {
				        dialog.dismiss();
				        if(statusOK){	
			    			SPDialog inappDialog = new SPDialog(activity);
							inappDialog.setStyle(0);
							inappDialog.setTitle(activity.getString(R.string.inapp_success_title));	
							inappDialog.setMessage(activity.getString(R.string.inapp_success_msg, activity.getString(R.string.brand_id)));
							inappDialog.setPositiveButton(activity.getString(R.string.ok), new View.OnClickListener() {	
								@Override
								public void onClick(View arg0) {
									// Both OK and cancel go on to the rating prompt, which is
									// where billingEndListener gets true.
									showRateDialog();
								}
							});	
							inappDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialog) {
									showRateDialog();
								}
							});	 
							inappDialog.setUseManatee(true);
							inappDialog.show();	
			    		}
			    		else{			    			
			    			// The listener hears false only after the user taps the alert.
			    			MiscMethods.showAlert(2, activity.getString(R.string.error), activity.getString(R.string.err_inapp_msg2, activity.getString(R.string.support_email)), activity, new View.OnClickListener() {
								
								@Override
								public void onClick(View v) {									
									if (billingEndListener != null) {
										billingEndListener.onBillingEnd(statusOK);
									}
								}
							});
				    	}
				    }
				};
				MiscMethods.executeTask(consumeTask);
				
				
			} catch (JSONException e) {
				e.printStackTrace();
				if (billingEndListener != null) {
					billingEndListener.onBillingEnd(false);
				}
			}
    	}  
        else{
			if (billingEndListener != null) {
				billingEndListener.onBillingEnd(false);
			}
        }
        
		
	}	
		
    
	/**
	 * Ends billing with true straight away once the user has rated or declined. Otherwise it shows
	 * a three-button prompt, and each button ends billing with true.
	 */
	private void showRateDialog(){
    	SharedPreferences settings = activity.getSharedPreferences("sticky_password_settings", 0);
    	if(settings.getBoolean("rated_or_rejected", false)){	
    		if (billingEndListener != null) {
				billingEndListener.onBillingEnd(true);
			}
    	}
    	else{
    		// On phones, locks to portrait (1) while the prompt is open; each button restores -1,
    		// unspecified orientation.
    		if(!MiscMethods.isTablet(activity))activity.setRequestedOrientation(1);
	    	final SPDialog rateDialog = new SPDialog(activity);
	    	rateDialog.setStyle(0);
	    	rateDialog.setTitle(activity.getString(R.string.rate_title, activity.getString(R.string.app_name)));
	    	rateDialog.setMessage(activity.getString(R.string.rate_msg, activity.getString(R.string.app_name)));
	    	rateDialog.setButtonsOrientation(1);
	    	rateDialog.setPositiveButton(activity.getString(R.string.rate_now), new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(!MiscMethods.isTablet(activity))activity.setRequestedOrientation(-1);
					rateDialog.dismiss();
					MiscMethods.openAppRating(activity);
			    	SharedPreferences settings = activity.getSharedPreferences("sticky_password_settings", 0);
			    	// Rating and declining both set the flag, so later calls skip the prompt.
			    	settings.edit().putBoolean("rated_or_rejected", true).commit();
					if (billingEndListener != null) {
						billingEndListener.onBillingEnd(true);
					}
				}
			});
	    	rateDialog.setNegativeButton(activity.getString(R.string.rate_no), new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(!MiscMethods.isTablet(activity))activity.setRequestedOrientation(-1);
					rateDialog.dismiss();
			    	SharedPreferences settings = activity.getSharedPreferences("sticky_password_settings", 0);
			    	settings.edit().putBoolean("rated_or_rejected", true).commit();
					if (billingEndListener != null) {
						billingEndListener.onBillingEnd(true);
					}
				}
			});
	    	rateDialog.setNegativeButtonDrawable(R.drawable.button_white_selector);
	    	rateDialog.setNegativeButtonTextColor(Color.parseColor("#7f7f7f"));
	    	rateDialog.setNeutralButton(activity.getString(R.string.rate_postpone), new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(!MiscMethods.isTablet(activity))activity.setRequestedOrientation(-1);
					rateDialog.dismiss();
			    	SharedPreferences settings = activity.getSharedPreferences("sticky_password_settings", 0);
			    	// Postpone clears the flag and stores a start date 7 × 24 × 3600 × 1000 =
			    	// 604,800,000 ms, one week, from now.
			    	settings.edit().putBoolean("rated_or_rejected", false).putLong("rating_dialog_start_date", System.currentTimeMillis() + 7L * 24L * 3600L * 1000L).commit();
					if (billingEndListener != null) {
						billingEndListener.onBillingEnd(true);
					}
				}
			});
	    	rateDialog.setButtonOrders(1, 3, 2);	
	    	rateDialog.setCancelable(false);
	    	rateDialog.show();
    	}
	}

}
