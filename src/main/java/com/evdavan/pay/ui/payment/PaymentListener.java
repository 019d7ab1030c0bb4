package com.evdavan.pay.ui.payment;

import android.os.Bundle;

/**
 * The cashier as seen by its child pages: switch to another page, set the result reported when
 * the cashier closes.
 */
public interface PaymentListener {
    void switchContent(PaymentSimulatorFragment.ContentType type, Bundle params);

    void setResultCode(int code);
}
