package com.brivetor.android.callhistoryplus;

public final class PrefixedLookup {
	private String suffix = null;
	private String prefix = null;

	/**
	 * Sends prefix joined to the number, with suffix passed separately.
	 */
	public final FetchResult resolve(String number) {
		return RemoteFetcher.fetch(prefix + number, suffix);
	}

	final void configure(String prefix, String suffix) {
		this.prefix = prefix;
		this.suffix = suffix;
	}
}
