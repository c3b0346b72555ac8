// Stand-in for BluetoothKit written for this project (not the original library).
package com.inuker.bluetooth.library.search.response;

import com.inuker.bluetooth.library.search.SearchResult;

/** Called on the main thread. A search ends with onSearchStopped (ran its course) or onSearchCanceled. */
public interface SearchResponse {
    void onSearchStarted();

    void onDeviceFounded(SearchResult device);

    void onSearchStopped();

    void onSearchCanceled();
}
