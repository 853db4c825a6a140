// Stand-in for the code scanner library's CodeScannerView (com.budiyev.android.codescanner, not
// served here): the screen area of the scanner, used from layouts; it draws no camera preview.
package com.budiyev.android.codescanner;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class CodeScannerView extends FrameLayout {
    public CodeScannerView(Context context, AttributeSet attrs) {
        // Only this constructor exists; the library's view has more.
        super(context, attrs);
    }
}
