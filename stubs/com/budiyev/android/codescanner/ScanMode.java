// Stand-in for the code scanner library's ScanMode (com.budiyev.android.codescanner, not served
// here): SINGLE, the one mode called, stops decoding after the first result.
package com.budiyev.android.codescanner;

public enum ScanMode {
    /**
     * Only SINGLE here; the library also has CONTINUOUS and PREVIEW.
     */
    SINGLE
}
