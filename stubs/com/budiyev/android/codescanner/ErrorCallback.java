// Stand-in for the code scanner library's ErrorCallback (com.budiyev.android.codescanner, not
// served here): receives a camera failure.
package com.budiyev.android.codescanner;

public interface ErrorCallback {
    void onError(Exception e);
}
