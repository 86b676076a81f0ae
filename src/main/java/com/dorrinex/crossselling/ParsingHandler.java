/*
 * A SAX handler that collects the feed shown below. It keeps the root element's three attributes
 * and, for each game element, its image, market and new flag in three parallel lists. When the
 * parser reaches the end of the document it notifies the callback, which then reads the results
 * through the getters.
 */
package com.dorrinex.crossselling;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

// <crossselling discover="..." baseUrl="..." newMask="...">
//   <game image="..." market="..." isNew="1"/>
// </crossselling>
public class ParsingHandler extends DefaultHandler {
	private IParsingCallback _callback;
	
	private String _discover;
	private String _baseUrl;
	private String _newMask;
	private List<String> _images = new ArrayList<String>();
	private List<String> _markets = new ArrayList<String>();
	/**
	 * Holds only "1" or "0": a missing or any other isNew value becomes "0".
	 */
	private List<String> _isNew = new ArrayList<String>();
	
	public ParsingHandler(IParsingCallback callback) {
		_callback = callback;
	}
	
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		// Matches on qName only; any other element is ignored.
		if(qName.equals("crossselling")) {
			_discover = attributes.getValue("discover");
			_baseUrl = attributes.getValue("baseUrl");
			_newMask = attributes.getValue("newMask");
		}
		else if(qName.equals("game")) {
			_images.add(attributes.getValue("image"));
			_markets.add(attributes.getValue("market"));
			_isNew.add("1".equals(attributes.getValue("isNew")) ? "1" : "0");
		}
	}
	
	@Override
	public void endDocument() {
		_callback.onParsingComplete();
	}
	
	public String get_discover() {
		return _discover;
	}
	
	public String get_baseUrl() {
		return _baseUrl;
	}
	
	public String get_newMask() {
		return _newMask;
	}
	
	public int get_nbGames() {
		// The three lists grow together, one entry per game element, so any of them gives the
		// count.
		return _images.size();
	}
	
	public String[] get_images() {
		return _images.toArray(new String[0]);
	}
	
	public String[] get_markets() {
		return _markets.toArray(new String[0]);
	}
	
	public String[] get_isNew() {
		return _isNew.toArray(new String[0]);
	}
}
