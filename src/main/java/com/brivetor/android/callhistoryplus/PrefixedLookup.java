package com.brivetor.android.callhistoryplus;

public final class PrefixedLookup {
	private String pattern = null;
	private String prefix = null;

	/**
	 * Fetches prefix joined to the number and looks for pattern in the page.
	 */
	public final FetchResult resolve(String number) {
		return RemoteFetcher.fetch(prefix + number, pattern);
	}

	final void configure(String prefix, String pattern) {
		this.prefix = prefix;
		this.pattern = pattern;
	}
}
