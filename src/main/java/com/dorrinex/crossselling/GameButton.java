/*
 * An image button for one cross-sold game. It downloads the game's picture from a URL and layers a
 * second downloaded picture over it when a mask URL is given. Tapping it opens the game's market
 * link through an ACTION_VIEW intent. Both downloads run in the constructor, on the calling
 * thread.
 */
package com.dorrinex.crossselling;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class GameButton extends ImageButton {
	
	// newMask : the mask drawn over a new game's image, "" for none
	public GameButton(final Activity activity, String image, final String market, String newMask) {
		super(activity);
		
		Drawable game = load(activity, image);
		// The mask is fetched only when the game image loaded; if the mask fails, the plain image
		// is kept.
		if((game != null) && (newMask.length() > 0)) {
			Drawable mask = load(activity, newMask);
			if(mask != null) {
				game = new LayerDrawable(new Drawable[] {game, mask});
			}
		}
		setImageDrawable(game);
		
		setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(market)));
			}
		});
	}
	
	/**
	 * Returns null on any IOException, so the button is given no image instead of failing.
	 */
	private static Drawable load(Activity activity, String url) {
		try {
			InputStream in = new URL(url).openStream();
			try {
				return new BitmapDrawable(activity.getResources(), BitmapFactory.decodeStream(in));
			} finally {
				in.close();
			}
		} catch (IOException e) {
			Log.e("CrossSelling", "Image not loaded : "+url);
			return null;
		}
	}
}
