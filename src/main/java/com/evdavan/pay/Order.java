package com.evdavan.pay;

/**
 * An order handed to startPay.
 */
public interface Order {
}
