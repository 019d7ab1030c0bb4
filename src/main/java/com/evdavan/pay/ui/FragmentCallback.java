package com.evdavan.pay.ui;

import android.os.Bundle;

/**
 * Implemented by the activity hosting a pay fragment; gets the fragment's result when it is done.
 */
public interface FragmentCallback {
    void onFragmentResult(Bundle data);
}
