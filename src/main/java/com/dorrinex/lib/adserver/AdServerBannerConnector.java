/*
 * Fetches banner ads for one slot from the ad server and hands each answer to a banner renderer,
 * optionally fetching again on a timer. getBanner posts slotId, device id, locale, connection type
 * and OS as a form on a new thread, keeping cookies across requests in one shared context. A JSON
 * answer is parsed, its refresh delay stored, and generateBanner loads it into a renderer cached
 * per banner type. onBannerLoaded arms a one-shot timer whose task calls getBanner again, so
 * loading and refreshing form a cycle until stopBanner sets stopped and clears the timer.
 * connectionBusy lets only one request be in flight, and dispose drops most references and cancels
 * the timer.
 */
package com.dorrinex.lib.adserver;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.dorrinex.lib.adserver.core.BannerBasic;
import com.dorrinex.lib.adserver.core.BannerListener;
import com.dorrinex.lib.adserver.core.BannerText;
import com.dorrinex.lib.adserver.core.IBanner;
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
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class AdServerBannerConnector {
	private Activity _activity;
	private String _slotId;
	private BannerListener bListener;
	
	private TelephonyManager tm;
	private ConnectivityManager cm;
	private HttpClient hc;
	private HttpPost post;
	private CookieStore _cStore;
	private HttpContext _context;
	private HttpResponse rp;
	private boolean connectionBusy;
	private List<NameValuePair> params;
	private UrlEncodedFormEntity encodedEntity;
	private JSONObject json;
	private Timer _refreshTimer;
	private int _refresh;
	private int _tries;
	private List<IBanner> banners;
	
	/**
	 * True until getBanner runs and again after stopBanner; while it is set, no banner is
	 * generated and no refresh is armed.
	 */
	public boolean stopped;
	
	public AdServerBannerConnector(Activity activity, String slotId, BannerListener bl) {
		_activity = activity;
		_slotId = slotId;
		bListener = bl;
		
		hc = new DefaultHttpClient();
		hc.getParams().setParameter(CoreProtocolPNames.USER_AGENT, NetworkState.getUserAgent(_activity));
		post = new HttpPost(AdServerConsts.baseURI());
		params = new ArrayList<NameValuePair>();
		_cStore = new BasicCookieStore();
		_context = new BasicHttpContext();
		_context.setAttribute(ClientContext.COOKIE_STORE, _cStore);
		_tries = 0;
		connectionBusy = false;
		stopped = true;
		
		tm = (TelephonyManager) _activity.getSystemService(Context.TELEPHONY_SERVICE);
		cm = (ConnectivityManager) _activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		
		banners = new ArrayList<IBanner>();
	}
	
	public void getBanner() {
		if(AdServerConsts.debug())
			Log.d("NexoAd", "Nexo AdServer GetBanner START");
		
		stopped = false;
		
		// The listener is told of a refresh before the connectivity check, so it is called even
		// when no request follows.
		bListener.onRefresh();
		
		final String deviceId = tm.getDeviceId();
		final String locale = Locale.getDefault().toString();
		final String connectionType;
		
		NetworkInfo ni = cm.getActiveNetworkInfo();
		if((ni != null) && (ni.getState() == State.CONNECTED)) {
			// A request already in flight makes this call a no-op; each handled outcome of the
			// worker below resets the flag.
			if(connectionBusy) {
				return;
			}
			connectionBusy = true;
			
			// Only Wi-Fi and mobile UMTS are named; a mobile connection of any other subtype, or
			// any other network, reports other.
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
						// params, encodedEntity, post and rp are fields reused by every request,
						// so the list is cleared before it is refilled.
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
						
						rp = hc.execute(post, _context);
						
						int status = rp.getStatusLine().getStatusCode();
						
						if(AdServerConsts.debug())
							Log.d("NexoAd", "Response Status : "+status);
						
						if(status == HttpStatus.SC_OK) {
							String result = EntityUtils.toString(rp.getEntity());
							
							if(AdServerConsts.debug())
								Log.d("NexoAd", "Response : "+result);
							AdServerSessionEvents.onBannerRetrievingSuccess();
							if(result.equals("{}")) {
								if(AdServerConsts.debug())
									Log.d("NexoAd", "Wait For Retry");
								// The flag is released before retrying so that the nested
								// getBanner call, made from this worker thread, is not turned away
								// as busy and starts its own thread.
								connectionBusy = false;
								
								// Empty answer: ask again, at most three times in a row
								_tries++;
								// Three empty answers in a row raise _tries to 3, which ends the
								// retries and resets the counter; a non-empty answer also resets
								// it.
								if(_tries < 3) {
									getBanner();
								} else {
									_tries = 0;
								}
							}
							else {
								_tries = 0;
								try {
									json = new JSONObject(result);
									_refresh = 0;
									// refresh is given in seconds: "30" becomes 30000 ms, while
									// "null" or "0" leave 0, which disables auto-refresh.
									if(!json.getString("refresh").equals("null") && !json.getString("refresh").equals("0")) {
										_refresh = Integer.parseInt(json.getString("refresh")) * 1000;
									}
									
									// If stopBanner ran during the request, the delay is zeroed so
									// that no timer gets armed.
									if(stopped) {
										_refresh = 0;
									}
								} catch (JSONException e) {
									if((e != null) && (e.getMessage() != null)) {
										Log.e("NexoAd", e.getMessage());
									}
									
									AdServerSessionEvents.onBannerRetrievingFailure();
									
									connectionBusy = false;
									
									return;
								}
								
								// connectionBusy is released only after generateBanner returns, so
								// a refresh cannot overlap the hand-off to the renderer.
								generateBanner();
								connectionBusy = false;
							}
						}
						else {
							AdServerSessionEvents.onBannerRetrievingFailure();
							
							connectionBusy = false;
						}
						
					} catch (IOException e) {
						if((e != null) && (e.getMessage() != null)) {
							Log.e("NexoAd", e.getMessage());
						}
						
						AdServerSessionEvents.onBannerRetrievingFailure();
						
						connectionBusy = false;
					}
				}
			}).start();
		}
	}
	
	/**
	 * Cancels a pending refresh and resets the delay and the retry count; an answer still in
	 * flight is then skipped by the stopped check in generateBanner.
	 */
	public void stopBanner() {
		stopRefresh();
		
		stopped = true;
		_refresh = 0;
		_tries = 0;
	}
	
	public void onBannerLoaded() {
		if(!stopped && (_refresh > 0)) {
			if(AdServerConsts.debug())
				Log.d("NexoAd", "Auto-Refresh in "+_refresh+" milliseconds.");
			stopRefresh();
			startRefresh();
		}
	}
	
	public void startRefresh() {
		if(!stopped && (_refresh > 0)) {
			// Each refresh gets a fresh one-shot Timer; after it fires, the task calls getBanner
			// on the timer's thread and then cancels and clears its own timer.
			_refreshTimer = new Timer();
			_refreshTimer.schedule(new TimerTask() {
				
				@Override
				public void run() {
					getBanner();
					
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
	 * Drops references to the activity, listener, HTTP objects and cached renderers, and cancels
	 * any pending refresh.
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
		bListener = null;
		
		banners.clear();
		banners = null;
		
		if(_refreshTimer != null) {
			_refreshTimer.cancel();
			_refreshTimer.purge();
			_refreshTimer = null;
		}
	}
	
	private void generateBanner() {
		if(!stopped) {
			if(AdServerConsts.debug())
				Log.d("NexoAd", "Generate Banner");
			
			try {
				if(AdServerConsts.debug())
					Log.d("NexoAd", "Create new Banner");
				// Reuses the renderer cached for this type, so repeated answers of one type load
				// into the same instance.
				IBanner banner = getBanner(json.getString("type"));
				
				// Renderer arguments go by position: image, url, pixel, cid, clickcount, bgcolor,
				// textcolor, slot id, text; a missing key throws and is reported as a loading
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
				
				banner.load(_activity, this, bListener, params);
			} catch (Exception e) {
				if((e != null) && (e.getMessage() != null)) {
					Log.e("NexoAd", e.getMessage());
				}
				
				AdServerSessionEvents.onBannerLoadingFailure();
			}
		}
	}
	
	/**
	 * Searches the cache linearly by getType; on a miss it creates BannerBasic for "banner" or
	 * BannerText for "text" and adds it to the cache.
	 */
	private IBanner getBanner(String type) {
		IBanner banner = null;
		for(IBanner b : banners) {
			banner = b;
			if(banner.getType().equals(type)) {
				return banner;
			}
		}
		
		if(type.equals("banner"))
			banner = new BannerBasic();
		else if(type.equals("text"))
			banner = new BannerText();
		
		banners.add(banner);
		
		return banner;
	}
}
