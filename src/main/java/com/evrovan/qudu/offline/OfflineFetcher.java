/*
 * Declares the single entry point for fetching an article for offline reading.
 */
package com.evrovan.qudu.offline;

import android.content.Context;

public interface OfflineFetcher {
    void fetch(Context context, final String url, final boolean highPriority, final OfflineCallback callback);
}
