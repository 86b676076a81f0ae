/*
 * Tests the interstitial connector: a full-screen image with its pixel and click counter, and the
 * default drawable when the image is missing. It also covers the timing of the refresh callback,
 * stop and dispose cancelling the timer, and failure counting for broken or incomplete answers.
 * The listener records shown views and counts refresh calls, which is how the timer is observed.
 */
package com.dorrinex.lib.adserver;

import static com.dorrinex.Harness.events;
import static com.dorrinex.Harness.requests;
import static com.dorrinex.Harness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;

import com.belsavio.paf.R;
import com.dorrinex.Harness;
import com.dorrinex.lib.adserver.core.InterstitialListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdServerInterstitialConnectorTest {
	private Activity activity;
	private final List<View> shown = new CopyOnWriteArrayList<View>();
	/**
	 * Counts onRefresh calls from every connector a test creates.
	 */
	private final AtomicInteger refreshes = new AtomicInteger();
	private final InterstitialListener listener = new InterstitialListener() {
		
		@Override
		public void onRefresh() {
			refreshes.incrementAndGet();
		}
		
		@Override
		public void onInterstitialLoaded(View interstitial) {
			shown.add(interstitial);
		}
	};
	
	@Before
	public void setUp() throws Exception {
		Harness.setUp();
		activity = Robolectric.setupActivity(Activity.class);
	}
	
	private AdServerInterstitialConnector show(String slotId) {
		AdServerInterstitialConnector connector = new AdServerInterstitialConnector(activity, slotId, listener);
		// Set before getInterstitial so a missing image has a drawable to fall back to.
		connector.setDefaultDrawable(R.drawable.pub_background);
		connector.getInterstitial();
		waitFor(5000, () -> !shown.isEmpty());
		return connector;
	}
	
	@Test
	public void interstitialShownFullScreenAndTapCounted() {
		show("interstitial");
		ImageView interstitial = (ImageView) shown.get(0);
		assertEquals(LayoutParams.MATCH_PARENT, interstitial.getLayoutParams().width);
		assertEquals(LayoutParams.MATCH_PARENT, interstitial.getLayoutParams().height);
		assertEquals(480, ((BitmapDrawable) interstitial.getDrawable()).getBitmap().getHeight());
		assertEquals(1, requests("GET http://img.nexo.example/pixel?cid=201"));
		assertEquals(1, events("Interstitial retrieving success"));
		
		interstitial.performClick();
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals("http://www.nexo.example/promo/interstitial", opened.getDataString());
		waitFor(5000, () -> requests("click?cid=201") > 0);
		assertEquals(1, requests("GET http://img.nexo.example/click?cid=201"));
	}
	
	@Test
	public void missingImageShowsDefaultDrawableUntilRefreshCloses() {
		long start = System.currentTimeMillis();
		show("noimage");
		ImageView interstitial = (ImageView) shown.get(0);
		// The test expects the fallback drawable here, at 64 by 96.
		assertEquals(64, interstitial.getDrawable().getIntrinsicWidth());
		assertEquals(96, interstitial.getDrawable().getIntrinsicHeight());
		// By the time the view is shown, onRefresh has already been called once.
		assertEquals(1, refreshes.get());
		
		waitFor(5000, () -> refreshes.get() == 2);
		assertEquals(2, refreshes.get());
		// The second refresh comes at least a second after the start, so it is timed rather than
		// immediate.
		assertTrue(System.currentTimeMillis()-start >= 1000);
	}
	
	@Test
	public void stopAndDisposeCancelTheTimer() throws Exception {
		show("noimage").stopInterstitial();
		shown.clear();
		show("noimage").dispose();
		Thread.sleep(1500);
		// Each connector refreshes once on load; a total of two means neither timer fired again
		// within 1.5 seconds after stop or dispose.
		assertEquals(2, refreshes.get());
	}
	
	@Test
	public void brokenOrIncompleteAnswerShowsNothingAndCountsFailure() throws Exception {
		new AdServerInterstitialConnector(activity, "broken", listener).getInterstitial();
		new AdServerInterstitialConnector(activity, "incomplete", listener).getInterstitial();
		// A broken answer counts as a retrieving failure and an incomplete one as a loading
		// failure; neither reaches the listener.
		waitFor(5000, () -> events("Interstitial retrieving failure") == 1 && events("Interstitial loading failure") == 1);
		assertEquals(1, events("Interstitial retrieving failure"));
		assertEquals(1, events("Interstitial loading failure"));
		assertTrue(shown.isEmpty());
	}
}
