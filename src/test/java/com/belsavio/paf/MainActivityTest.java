/*
 * Checks MainActivity's whole start-up. After waiting up to five seconds for the banner and the
 * interstitial, it expects the banner slot to hold an image and the cross-selling panel to show
 * its heading and four game buttons. It also expects the interstitial to have a drawable. waitFor
 * returns quietly on timeout, so a slow load shows up as a failed assertion rather than a hang.
 */
package com.belsavio.paf;

import static com.dorrinex.Harness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorrinex.Harness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	
	@Test
	public void opensWithBannerCrossSellingAndInterstitial() throws Exception {
		Harness.setUp();
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		FrameLayout screen = (FrameLayout) controller.get().findViewById(android.R.id.content);
		final FrameLayout root = (FrameLayout) screen.getChildAt(0);
		final LinearLayout content = (LinearLayout) root.getChildAt(0);
		final FrameLayout banner = (FrameLayout) content.getChildAt(0);
		waitFor(5000, () -> (banner.getChildCount() == 1) && (root.getChildCount() == 2));
		
		assertTrue(banner.getChildAt(0) instanceof ImageView);
		LinearLayout crossSelling = (LinearLayout) content.getChildAt(1);
		assertEquals("Discover our other games", ((TextView) crossSelling.getChildAt(0)).getText().toString());
		// Child 0 of the panel is the heading, child 1 the group holding the game buttons.
		assertEquals(4, ((ViewGroup) crossSelling.getChildAt(1)).getChildCount());
		assertTrue(((ImageView) root.getChildAt(1)).getDrawable() != null);
		
		controller.destroy();
	}
}
