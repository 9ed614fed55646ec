/*
 * Downloads a URL line by line and searches each line for a case-insensitive regular expression,
 * stopping at the first match and returning the outcome as a FetchResult. A malformed URL gives
 * 1002, an I/O error 1003, and any other exception, such as an invalid pattern, 1000. The
 * cancelled flag is only stored and read through its accessors; the static fetch does not consult
 * it.
 */
package com.brivetor.android.callhistoryplus;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class RemoteFetcher {
    private boolean cancelled;
    
    public RemoteFetcher() { }
    //have package access 
    RemoteFetcher(byte nonPublicConstructor) { }
    
    public static FetchResult fetch(String spec, String pattern) {
        final FetchResult result = new FetchResult();
        try {
            final Pattern r = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE); 
            final URL url = new URL(spec);
            
            String str;
            boolean done = false;
            final BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));
            // code 0 on a match with a group, 1005 on a match without one, 1004 when nothing matched
            try {
                // readLine runs before done is checked, so after a match one more line is read
                // before the loop exits.
                while (((str = in.readLine()) != null) && !done) {
                    final Matcher m = r.matcher(str);
                    if(m.find()) {
                        // Only the first capture group is returned; any later groups in the
                        // pattern are ignored.
                        if(m.groupCount() > 0)
                            result.setCodeAndMessage(0, m.group(1));
                        else result.setCode(1005);
                        done = true;
                    }
                }
            } finally {
                // closed on a read error too
                in.close();
            }
            if(!done) result.setCode(1004);
        } catch (MalformedURLException mue) {
            result.setCodeAndMessage(1002, null);
        } catch (IOException ioe) {
            result.setCodeAndMessage(1003, null);
        } catch (Exception e) {
            result.setCodeAndMessage(1000, null);
        }
        return result;
    }
    
    final void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }
    
    final boolean isCancelled() {
        return cancelled;
    }
}
