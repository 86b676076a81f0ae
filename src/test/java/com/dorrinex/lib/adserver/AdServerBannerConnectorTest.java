/*
 * Tests the banner connector against ad answers chosen by slot id: image and text banners with
 * their colours and click targets, and refresh until stop or dispose. It also covers an empty
 * answer retried three times and failures counted through the session event log. The listener
 * gathers shown banners in a copy-on-write list, so reads during waits don't clash with additions.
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
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorrinex.Harness;
import com.dorrinex.lib.adserver.core.BannerListener;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdServerBannerConnectorTest {
	private Activity activity;
	private final List<View> shown = new CopyOnWriteArrayList<View>();
	private final BannerListener listener = new BannerListener() {
		
		@Override
		public void onRefresh() {
		}
		
		@Override
		public void onBannerLoaded(View banner) {
			shown.add(banner);
		}
	};
	
	@Before
	public void setUp() throws Exception {
		Harness.setUp();
		activity = Robolectric.setupActivity(Activity.class);
	}
	
	private AdServerBannerConnector show(String slotId) {
		AdServerBannerConnector connector = new AdServerBannerConnector(activity, slotId, listener);
		connector.getBanner();
		// Waits at most five seconds; on timeout shown stays empty and the caller's get(0) fails.
		waitFor(5000, () -> !shown.isEmpty());
		return connector;
	}
	
	private void assertOpens(View banner, String url) {
		banner.performClick();
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals(url, opened.getDataString());
	}
	
	@Test
	public void imageBannerShownOnItsColourWithPixelOnceAndTapCounted() {
		show("banner");
		ImageView banner = (ImageView) shown.get(0);
		// The trailing & in the match stops slot ids that merely share a prefix from being
		// counted.
		assertEquals(1, requests("slotId=banner&"));
		assertEquals(320, ((BitmapDrawable) banner.getDrawable()).getBitmap().getWidth());
		assertEquals(Color.parseColor("#FFF3E0"), ((ColorDrawable) banner.getBackground()).getColor());
		assertEquals(1, requests("GET http://img.nexo.example/pixel?cid=101"));
		assertEquals(1, events("Banner retrieving success"));
		
		assertOpens(banner, "http://www.nexo.example/promo/banner");
		waitFor(5000, () -> requests("click?cid=101") > 0);
		assertEquals(1, requests("GET http://img.nexo.example/click?cid=101"));
		// The pixel count is still one after the tap, so a click fires only the click counter.
		assertEquals(1, requests("pixel?cid=101"));
	}
	
	@Test
	public void textBannerShowsItsTextInItsColours() {
		show("text");
		TextView banner = (TextView) shown.get(0);
		assertEquals("Play the new levels now!", banner.getText().toString());
		assertEquals(Color.parseColor("#FFEB3B"), banner.getCurrentTextColor());
		assertEquals(Color.parseColor("#1A237E"), ((ColorDrawable) banner.getBackground()).getColor());
		assertOpens(banner, "http://www.nexo.example/promo/text");
	}
	
	@Test
	public void refreshFetchesAgainUntilStoppedOrDisposed() throws Exception {
		AdServerBannerConnector connector = show("refresh");
		// After stopBanner no further request arrives within 1.5 seconds; a fresh connector then
		// adds one request and dispose stops it the same way, giving three in total.
		waitFor(5000, () -> shown.size() == 2);
		assertEquals(2, requests("slotId=refresh&"));
		connector.stopBanner();
		Thread.sleep(1500);
		assertEquals(2, requests("slotId=refresh&"));
		
		shown.clear();
		show("refresh").dispose();
		Thread.sleep(1500);
		assertEquals(3, requests("slotId=refresh&"));
	}
	
	@Test
	public void emptyAnswerAskedThreeTimesInARowThenLeft() throws Exception {
		new AdServerBannerConnector(activity, "none", listener).getBanner();
		// The connector is expected to ask three times for an empty answer, logging each as a
		// retrieving success, then stop; the extra half second checks that no fourth request
		// follows.
		waitFor(5000, () -> requests("slotId=none&") == 3);
		Thread.sleep(500);
		assertEquals(3, requests("slotId=none&"));
		assertEquals(3, events("Banner retrieving success"));
		assertTrue(shown.isEmpty());
	}
	
	@Test
	public void failedRequestBrokenAnswerOrMissingImageShowNothingAndCountFailures() throws Exception {
		new AdServerBannerConnector(activity, "broken", listener).getBanner();
		new AdServerBannerConnector(activity, "noimage", listener).getBanner();
		// Binding port 0 and then closing the socket gives a local port with nothing listening, so
		// a request sent there fails to connect.
		ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		closed.close();
		System.setProperty("adserver.uri", "http://"+closed.getInetAddress().getHostAddress()+":"+closed.getLocalPort()+"/getad");
		new AdServerBannerConnector(activity, "banner", listener).getBanner();
		
		// Expected outcome: two retrieving failures, from the broken answer and the refused
		// connection, and one loading failure, from the missing image.
		waitFor(5000, () -> events("Banner retrieving failure") == 2 && events("Banner loading failure") == 1);
		assertEquals(2, events("Banner retrieving failure"));
		assertEquals(1, events("Banner loading failure"));
		assertTrue(shown.isEmpty());
	}
}
