/*
 * Tests the cross-selling panel against per-language feeds requested from the test server. It
 * covers the feed chosen from the default locale, the heading text and how many game buttons
 * appear. It also checks which buttons carry the new-game mask, where each one opens, and that
 * nothing is requested offline. A failed feed is expected to leave the connector able to run init
 * again.
 */
package com.dorrinex.crossselling;

import static com.dorrinex.Harness.requests;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.LayerDrawable;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorrinex.Harness;

import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class CrossSellingConnectorTest {
	private Activity activity;
	private LinearLayout layout;
	
	@Before
	public void setUp() throws Exception {
		Harness.setUp();
		activity = Robolectric.setupActivity(Activity.class);
		layout = new LinearLayout(activity);
	}
	
	/**
	 * Sets the default locale before init because both the feed and the heading follow it; the
	 * assertions run right after init, so filling the layout is expected to be synchronous.
	 */
	private LinearLayout panel(Locale locale, String discover) {
		Locale.setDefault(locale);
		layout.removeAllViews();
		new CrossSellingConnector(activity, layout).init();
		assertEquals(2, layout.getChildCount());
		assertEquals(discover, ((TextView) layout.getChildAt(0)).getText().toString());
		return (LinearLayout) layout.getChildAt(1);
	}
	
	@Test
	public void englishFeedGivesFourButtonsSkippingNoMarketAndMaskingNew() {
		LinearLayout games = panel(Locale.US, "Discover our other games");
		assertEquals(1, requests("GET http://m.nexo.example/xml/en.xml"));
		String[] markets = {"tiledrift", "rocketramp", "pixelfarm", "skyrally"};
		assertEquals(markets.length, games.getChildCount());
		for(int i = 0; i < markets.length; i++) {
			GameButton game = (GameButton) games.getChildAt(i);
			// Only the second game, index 1, is expected to be flagged new, so only its drawable
			// is a LayerDrawable, and the mask image is fetched once.
			assertEquals(i == 1 ? LayerDrawable.class : BitmapDrawable.class, game.getDrawable().getClass());
			game.performClick();
			assertEquals("market://details?id=example."+markets[i], shadowOf(activity).getNextStartedActivity().getDataString());
		}
		assertEquals(1, requests("img/new.png"));
	}
	
	@Test
	public void feedFollowsTheDeviceLanguage() {
		panel(Locale.FRANCE, "Découvrez nos autres jeux");
		// Japanese has no feed of its own here and is expected to fall back to the English feed
		// and heading.
		panel(Locale.JAPAN, "Discover our other games");
		assertEquals(1, requests("GET http://m.nexo.example/xml/fr.xml"));
		assertEquals(1, requests("GET http://m.nexo.example/xml/en.xml"));
	}
	
	@Test
	public void shortFeedShowsTheGamesItHas() {
		assertEquals(2, panel(new Locale("es", "ES"), "Descubre nuestros otros juegos").getChildCount());
	}
	
	@Test
	public void noNetworkAsksNothing() {
		Harness.connect(false);
		new CrossSellingConnector(activity, layout).init();
		assertEquals(0, layout.getChildCount());
		assertTrue(StandInServer.requests.isEmpty());
	}
	
	@Test
	public void failedFeedLeavesConnectorReadyToInitAgain() {
		// German requests its feed but shows nothing, which this test treats as a failed feed
		// before retrying in English.
		Locale.setDefault(Locale.GERMANY);
		CrossSellingConnector connector = new CrossSellingConnector(activity, layout);
		connector.init();
		assertEquals(1, requests("GET http://m.nexo.example/xml/de.xml"));
		assertEquals(0, layout.getChildCount());
		
		Locale.setDefault(Locale.US);
		connector.init();
		assertEquals(2, layout.getChildCount());
	}
}
