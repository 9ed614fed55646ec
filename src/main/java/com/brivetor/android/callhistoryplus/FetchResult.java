/*
 * Carries the outcome of RemoteFetcher.fetch as a numeric code plus an optional message. A new
 * result starts at code 1000 with a null message.
 */
package com.brivetor.android.callhistoryplus;

public final class FetchResult {
    private int code = 1000;
    private String message = null;
    
    FetchResult() { }
    
    public final int getCode() {
        return code;
    }
    
    public final void setCode(int code) {
        this.code = code;
    }

    public final void setCodeAndMessage(int code, String message) {
        this.code = code;
        this.message = message;
    }
    
    public final String getMessage() {
        return message;
    }
}
