package com.brivetor.android.callhistoryplus;

import android.content.pm.ProviderInfo;

import devicestubs.NumberLookupServer;
import devicestubs.PhoneProvider;

import org.robolectric.shadows.ShadowContentResolver;

/**
 * The host's part (named in robolectric.properties): registers the phone's provider stand-in and
 * starts the number-lookup stand-in before Globals.onCreate, which already reads the call log.
 */
public class HostGlobals extends Globals {
    static PhoneProvider provider;

    @Override
    public void onCreate() {
        if (provider != null) {
            provider.shutdown();
        }
        provider = new PhoneProvider();
        ProviderInfo info = new ProviderInfo();
        info.authority = PhoneProvider.AUTHORITIES[0];
        provider.attachInfo(this, info);
        for (String authority : PhoneProvider.AUTHORITIES) {
            ShadowContentResolver.registerProviderInternal(authority, provider);
        }
        try {
            NumberLookupServer.start();
        } catch (java.io.IOException ex) {
            throw new IllegalStateException(ex);
        }
        super.onCreate();
    }
}
