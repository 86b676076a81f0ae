/*
 * Fetches interstitial ads for one slot from the ad server and loads each answer into a single
 * reused InterstitialBasic. getInterstitial posts the same form fields as a banner request on a
 * new thread, parses the JSON answer, stores its refresh delay and calls generateInterstitial;
 * onInterstitialLoaded then arms a one-shot timer. That timer only calls the listener's onRefresh,
 * so any next request is left to the listener. connectionBusy allows one request at a time,
 * stopInterstitial halts the cycle, and dispose drops the held references.
 */
package com.dorrinex.lib.adserver;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.dorrinex.lib.adserver.core.InterstitialBasic;
import com.dorrinex.lib.adserver.core.InterstitialListener;
import com.dorrinex.lib.util.AdServerConsts;
import com.dorrinex.lib.util.NetworkState;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class AdServerInterstitialConnector {
	private Activity _activity;
	private String _slotId;
	private InterstitialListener iListener;
	
	private TelephonyManager tm;
	private ConnectivityManager cm;
	private HttpClient hc;
	private HttpPost post;
	private HttpResponse rp;
	private boolean connectionBusy;
	private List<NameValuePair> params;
	private UrlEncodedFormEntity encodedEntity;
	private JSONObject json;
	private Timer _refreshTimer;
	private int _refresh;
	/**
	 * One instance serves the connector's whole lifetime; setDefaultDrawable configures it, and
	 * each generated interstitial loads into it.
	 */
	private InterstitialBasic interstitial;
	
	/**
	 * Becomes false once getInterstitial runs; stopInterstitial sets it again, after which answers
	 * are not loaded and no timer is armed.
	 */
	public boolean stopped;
	
	public AdServerInterstitialConnector(Activity activity, String slotId, InterstitialListener il) {
		_activity = activity;
		_slotId = slotId;
		iListener = il;
		
		hc = new DefaultHttpClient();
		hc.getParams().setParameter(CoreProtocolPNames.USER_AGENT, NetworkState.getUserAgent(_activity));
		post = new HttpPost(AdServerConsts.baseURI());
		params = new ArrayList<NameValuePair>();
		connectionBusy = false;
		stopped = true;
		
		tm = (TelephonyManager) _activity.getSystemService(Context.TELEPHONY_SERVICE);
		cm = (ConnectivityManager) _activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		
		interstitial = new InterstitialBasic();
	}
	
	public void getInterstitial() {
		if(AdServerConsts.debug())
			Log.d("NexoAd", "Nexo AdServer GetInterstitial START");
		
		stopped = false;
		
		// onRefresh fires before the connectivity and busy checks, so the listener hears of it
		// even when no request is sent.
		iListener.onRefresh();
		
		final String deviceId = tm.getDeviceId();
		final String locale = Locale.getDefault().toString();
		final String connectionType;
		
		NetworkInfo ni = cm.getActiveNetworkInfo();
		if((ni != null) && (ni.getState() == State.CONNECTED)) {
			// Only one request runs at a time; the worker resets connectionBusy on each handled
			// outcome.
			if(connectionBusy) {
				return;
			}
			connectionBusy = true;
			
			if(ni.getType() == ConnectivityManager.TYPE_WIFI) {
				connectionType = "wifi";
			}
			else if((ni.getType() == ConnectivityManager.TYPE_MOBILE) && (ni.getSubtype() == TelephonyManager.NETWORK_TYPE_UMTS)) {
				connectionType = "3g";
			}
			else {
				connectionType = "other";
			}
			
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					try {
						params.clear();
						params.add(new BasicNameValuePair("slotId",_slotId));
						params.add(new BasicNameValuePair("uid", deviceId));
						params.add(new BasicNameValuePair("locale", locale));
						params.add(new BasicNameValuePair("connectionType", connectionType));
						params.add(new BasicNameValuePair("OS", "android"));
						
						encodedEntity = new UrlEncodedFormEntity(params);
						
						post.setEntity(encodedEntity);
						
						if(AdServerConsts.debug())
							Log.d("NexoAd", "url : "+post.getURI().toString());
						
						if(AdServerConsts.debug())
							Log.d("NexoAd", "user agent : "+NetworkState.getUserAgent(_activity));
						
						if(AdServerConsts.debug())
							Log.d("NexoAd", "datas : slotId="+_slotId+", uid="+deviceId+", locale="+locale+", connectionType="+connectionType+", OS=android");
						
						rp = hc.execute(post);
						
						int status = rp.getStatusLine().getStatusCode();
						
						if(AdServerConsts.debug())
							Log.d("NexoAd", "Response Status : "+status);
						
						if(status == HttpStatus.SC_OK) {
							String result = EntityUtils.toString(rp.getEntity());
							
							if(AdServerConsts.debug())
								Log.d("NexoAd", "Response : "+result);
							AdServerSessionEvents.onInterstitialRetrievingSuccess();
							// An empty object is not retried here: the busy flag is released and
							// nothing is loaded until the next call.
							if(result.equals("{}")) {
								if(AdServerConsts.debug())
									Log.d("NexoAd", "Wait For Retry");
								connectionBusy = false;
							}
							else {
								try {
									json = new JSONObject(result);
									// The delay defaults to 5000 ms, so "null" or "0" still
									// refresh after five seconds, while "20" gives 20000 ms.
									_refresh = 5000;
									if(!json.getString("refresh").equals("null") && !json.getString("refresh").equals("0")) {
										_refresh = Integer.parseInt(json.getString("refresh")) * 1000;
									}
									
									// If stopInterstitial ran during the request, the delay is
									// zeroed so that no timer will be armed.
									if(stopped) {
										_refresh = 0;
									}
								} catch (JSONException e) {
									if((e != null) && (e.getMessage() != null)) {
										Log.e("NexoAd", e.getMessage());
									}
									
									AdServerSessionEvents.onInterstitialRetrievingFailure();
									
									connectionBusy = false;
									
									return;
								}
								// generateInterstitial does nothing when stopped, and the busy
								// flag is released only after it returns.
								generateInterstitial();
								connectionBusy = false;
							}
						}
						else {
							AdServerSessionEvents.onInterstitialRetrievingFailure();
							
							connectionBusy = false;
						}
						
					} catch (IOException e) {
						if((e != null) && (e.getMessage() != null)) {
							Log.e("NexoAd", e.getMessage());
						}
						
						AdServerSessionEvents.onInterstitialRetrievingFailure();
						
						connectionBusy = false;
					}
				}
			}).start();
		}
	}
	
	/**
	 * Passes the drawable resource id straight to the reused interstitial.
	 */
	public void setDefaultDrawable(int defaultRessource) {
		interstitial.setDefaultDrawable(defaultRessource);
	}
	
	public void stopInterstitial() {
		stopRefresh();
		
		// Also makes a response still in flight skip generateInterstitial and zero the refresh it
		// stores.
		stopped = true;
		_refresh = 0;
	}
	
	public void onInterstitialLoaded() {
		if(!stopped && (_refresh > 0)) {
			if(AdServerConsts.debug())
				Log.d("NexoAd", "Auto-Refresh in "+_refresh+" milliseconds.");
			// Cancelling first leaves at most one timer pending.
			stopRefresh();
			startRefresh();
		}
	}
	
	public void startRefresh() {
		if(!stopped && (_refresh > 0)) {
			_refreshTimer = new Timer();
			_refreshTimer.schedule(new TimerTask() {
				
				@Override
				public void run() {
					// The task only notifies the listener, on the timer thread, then cancels and
					// clears its own timer; it does not call getInterstitial.
					iListener.onRefresh();
					
					_refreshTimer.cancel();
					_refreshTimer.purge();
					_refreshTimer = null;
					
				}
			}, _refresh);
		}
	}
	
	public void stopRefresh() {
		if(_refreshTimer != null) {
			_refreshTimer.cancel();
			_refreshTimer.purge();
			_refreshTimer = null;
		}
	}
	
	/**
	 * Releases the held references and cancels any pending timer.
	 */
	public void dispose() {
		_activity = null;
		_slotId = null;
	
		tm = null;
		cm = null;
		hc = null;
		post = null;
		rp = null;
		connectionBusy = false;
		params = null;
		encodedEntity = null;
		json = null;
		iListener = null;
		
		interstitial = null;
		
		if(_refreshTimer != null) {
			_refreshTimer.cancel();
			_refreshTimer.purge();
			_refreshTimer = null;
		}
	}
	
	private void generateInterstitial() {
		if(!stopped) {
			if(AdServerConsts.debug())
				Log.d("NexoAd", "Generate Interstitial");
			
			try {
				if(AdServerConsts.debug())
					Log.d("NexoAd", "Create new Interstitial");

				
				// Arguments go by position: image, url, pixel, cid, clickcount, bgcolor,
				// textcolor, slot id, text; a missing JSON key throws and is reported as a loading
				// failure.
				String[] params = new String[] {json.getString("image"),
												json.getString("url"),
												json.getString("pixel"),
												json.getString("cid"),
												json.getString("clickcount"),
												json.getString("bgcolor"),
												json.getString("textcolor"),
												_slotId,
												json.getString("text")};
				interstitial.load(_activity, this, iListener, params);
			} catch (Exception e) {
				if((e != null) && (e.getMessage() != null)) {
					Log.e("NexoAd", e.getMessage());
				}
				
				AdServerSessionEvents.onInterstitialLoadingFailure();
			}
		}
	}
}
