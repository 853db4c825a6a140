// Stand-in for the code scanner library's DecodeCallback (com.budiyev.android.codescanner, not
// served here): receives a decoded code on the main thread.
package com.budiyev.android.codescanner;

import com.google.zxing.Result;

public interface DecodeCallback {
    void onDecoded(Result result);
}
