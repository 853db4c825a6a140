// Stand-in for the code scanner library's AutoFocusMode (com.budiyev.android.codescanner, not served
// here): SAFE, the one mode called, focuses with the camera's auto focus mode.
package com.budiyev.android.codescanner;

public enum AutoFocusMode {
    /**
     * Only SAFE here; the library also has CONTINUOUS.
     */
    SAFE
}
