/*
 * Stand-in for Google's GmailContract (outside code that no package registry serves).
 * Only the member that GmailShare calls, answering from the phone itself.
 */
package com.google.android.gm.contentprovider;

import android.content.ContentProviderClient;
import android.content.Context;

public final class GmailContract {

    /** Gmail's content provider authority */
    public static final String AUTHORITY = "com.google.android.gm";

    private GmailContract() {
    }

    /**
     * @return true when Gmail's label provider can be reached on this phone
     */
    public static boolean canReadLabels(Context c) {
        ContentProviderClient client = c.getContentResolver().acquireContentProviderClient(AUTHORITY);
        if (client == null) {
            return false;
        }
        client.close();
        return true;
    }
}
