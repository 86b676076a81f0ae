/*
 * Opens MainActivity and waits until the banner slot holds one view and the root frame holds the
 * content plus an interstitial. It then prints the view tree with sizes, colours, text and image
 * details. It asserts nothing: if the wait times out, the tree is printed as it stands.
 */
package com.belsavio.paf;

import static com.dorrinex.Harness.waitFor;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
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

// The start: opens MainActivity against the stand-in and prints what its screen shows.
// Not part of the test run: mvn -q test -Dtest=Launch
@RunWith(RobolectricTestRunner.class)
public class Launch {
	
	@Test
	public void launch() throws Exception {
		Harness.setUp();
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		// android.R.id.content holds the view passed to setContentView, so its child 0 is
		// MainActivity's _screen.
		final FrameLayout root = (FrameLayout) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
		final LinearLayout content = (LinearLayout) root.getChildAt(0);
		waitFor(10000, () -> (((ViewGroup) content.getChildAt(0)).getChildCount() == 1) && (root.getChildCount() == 2));
		
		System.out.println("\nMainActivity's screen:");
		print(root, "  ");
		controller.destroy();
	}
	
	private static void print(View view, String indent) {
		StringBuilder line = new StringBuilder(indent+view.getClass().getSimpleName());
		line.append(" "+view.getWidth()+"x"+view.getHeight());
		if(view.getBackground() instanceof ColorDrawable) {
			// Masking with 0xFFFFFF drops the alpha byte, so an opaque 0xFFFFF3E0 prints as
			// #FFF3E0.
			line.append(String.format(" background #%06X", ((ColorDrawable) view.getBackground()).getColor() & 0xFFFFFF));
		}
		if(view instanceof TextView) {
			line.append(String.format(" text \"%s\" colour #%06X", ((TextView) view).getText(), ((TextView) view).getCurrentTextColor() & 0xFFFFFF));
		}
		if(view instanceof ImageView) {
			ImageView image = (ImageView) view;
			// Intrinsic size is the drawable's own size, not the view's laid-out size printed
			// earlier on the line.
			line.append(image.getDrawable() == null ? " no image" : " image "+image.getDrawable().getClass().getSimpleName()
					+" "+image.getDrawable().getIntrinsicWidth()+"x"+image.getDrawable().getIntrinsicHeight());
		}
		System.out.println(line);
		if(view instanceof ViewGroup) {
			for(int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), indent+"  ");
			}
		}
	}
}
