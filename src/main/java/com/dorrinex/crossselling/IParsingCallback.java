/*
 * Lets a parser's owner know when the feed document has been fully read.
 */
package com.dorrinex.crossselling;

public interface IParsingCallback {
	public void onParsingComplete();
}
