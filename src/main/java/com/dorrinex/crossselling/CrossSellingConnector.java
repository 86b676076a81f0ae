/*
 * Downloads a language-specific XML feed, parses it with a SAX handler that is given this object
 * as its callback, and fills the supplied LinearLayout with a caption and a row of up to four game
 * buttons. init() starts the work and sets the busy flag, onParsingComplete() reads the handler's
 * parsed arrays, and onParsingError() clears the flags so init() can try again.
 */
package com.dorrinex.crossselling;

import android.app.Activity;
import android.view.Gravity;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorrinex.lib.util.NetworkState;

import java.io.InputStream;
import java.net.URL;
import java.util.Locale;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class CrossSellingConnector implements IParsingCallback {

	private Activity _activity;
	private LinearLayout _layout;
	
	private ParsingHandler _parser;
	
	private boolean _busy;
	private boolean _complete;
	
	public CrossSellingConnector(Activity activity, LinearLayout layout) {
		_activity = activity;
		_layout = layout;
		
		_busy = false;
		_complete = false;
	}
	
	public void init() {
		// Skips the request while one is running or after success, and also when the device
		// reports no network connection.
		if(!_complete && !_busy) {
			if(NetworkState.getNetworkType(_activity) != NetworkState.NetworkType.TYPE_NOT_CONNECTED) {
				_busy = true;
				 
				SAXParserFactory spf = SAXParserFactory.newInstance();
				try {
					SAXParser sp = spf.newSAXParser();
					   
					XMLReader xr = sp.getXMLReader();
					_parser = new ParsingHandler(this);
					   
					xr.setContentHandler(_parser);
					   
					// Keeps only the language part of the default locale, so "de_DE" becomes "de";
					// any language outside the five listed, such as "ja", falls back to "en".
					String lang = Locale.getDefault().toString().split("_")[0];
					if(!lang.equals("de") && !lang.equals("es") && !lang.equals("it") 
							&& !lang.equals("pt") && !lang.equals("fr")) {
						lang = "en";
					}
					
					URL url = new URL("http://m.nexo.example/xml/"+lang+".xml");
		        
					InputStream in = url.openStream();
					// The finally block closes the stream even when parsing throws.
					try {
						xr.parse(new InputSource(in));
					} finally {
						in.close();
					}
				} catch (Exception e) {
					onParsingError();
				}	
			}
		}
	}
	
	@Override
	public void onParsingComplete() {
		TextView tv = new TextView(_activity);
		tv.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		tv.setGravity(Gravity.CENTER_HORIZONTAL);
		tv.setText(_parser.get_discover());
		tv.setTextSize(18);
		float scale = _activity.getResources().getDisplayMetrics().density;
		// Half of 35 density-scaled pixels: at density 2.0 this gives 35 px, and at 1.5 it gives
		// 26.25, truncated to 26.
		int padding = (int) (35 * scale * 0.5f);
		tv.setPadding(0, 0, 0, padding);
		
		_layout.addView(tv);
		
		LinearLayout imgLayout = new LinearLayout(_activity);
		
		imgLayout.setOrientation(LinearLayout.HORIZONTAL);
		imgLayout.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		imgLayout.setGravity(Gravity.CENTER);
		
		int i = 0;
		int nb_btn = 4;
		
		// Up to four buttons; if the games run out first, the row holds those there are
		while(nb_btn > 0) {
			if(i >= _parser.get_nbGames()) {
				break;
			}
			
			GameButton gb;

			// Games with no market entry are skipped without using up a button slot, but i still
			// advances.
			if(_parser.get_markets()[i] != null) {
				// Only an isNew value of "1" passes the mask image URL; otherwise the button gets
				// an empty string.
				if(_parser.get_isNew()[i].equals("1")) {
					gb = new GameButton(_activity, _parser.get_baseUrl()+_parser.get_images()[i], _parser.get_markets()[i], _parser.get_baseUrl()+_parser.get_newMask());
				}
				else {
					gb = new GameButton(_activity, _parser.get_baseUrl()+_parser.get_images()[i], _parser.get_markets()[i],"");
				}
				
				imgLayout.addView(gb);
				nb_btn--;
			}
			i++;
		}
		
		_layout.addView(imgLayout);
	}

	public void onParsingError() {
		_busy = false;
		_complete = false;
	}
}
