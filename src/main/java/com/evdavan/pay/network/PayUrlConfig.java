/*
 * Holds the payment service's endpoint URLs. All but the static JSON URL are built from one shared
 * HOST, and switchHost flips them all between a main host and a backup host. HOST starts from the
 * system property evdavan.pay.host, or a default when that property is not set. The URL fields are
 * concatenated once when the class initializes, so switchHost has to reassign each one after
 * changing HOST.
 */
package com.evdavan.pay.network;

import android.content.Context;

import com.evdavan.sdk.util.Logger;

public class PayUrlConfig {
    protected static String HOST = System.getProperty("evdavan.pay.host", "https://api.example");
    /**
     * Starts true even when the system property supplies a different host.
     */
    public static boolean isMainHost = true;

    protected static String WX_PAY_JSON_URL = "https://static.example/v2/wxPay/wxPay.json";
    protected static String NEW_CHARGE_URL = HOST + "/m/newCharge/v1";
    protected static String WX_CHARGE_URL = HOST + "/m/newCharge/wx/v2";
    protected static String WX_SDK_CHARGE_URL = HOST + "/m/newCharge/wx/acme/v1";
    protected static String GENERATE_ORDER_URL = HOST + "/miaCh/generateOrderForSdk";
    protected static String IAP_ORDER_URL = HOST + "/qrCharge/generateIapOrder";
    protected static String QRCODE_URL = HOST + "/qr/getUrlQrcode";
    protected static String SIMULATOR_CHECK_QR_URL = HOST + "/qr/simulatorCheckQR";
    protected static String ORDER_QUERY_URL = HOST + "/m/newCharge/order/query";
    public static String PAYMENT_OPTION_URL = HOST + "/m/cashier/queryPaymentOptionConfig";
    public static String QR_ORDER_URL = HOST + "/m/cashier/generateQRCodeOrder";
    public static String GET_QR_CODE_URL = HOST + "/m/cashier/getQRCode";
    public static String COINS_ORDER_URL = HOST + "/m/cashier/generateAcmeCoinsOrder";
    public static String COINS_EXCHANGE_URL = HOST + "/m/cashier/useAcmeCoinsExchangeGameGold";


    /**
     * Example: the first call sets the backup host and isMainHost to false; the second call sets
     * the fixed main host, not the property value, and sets the flag back to true. Synchronized so
     * that two switches cannot interleave the host choice and the flag flip.
     */
    synchronized public static void switchHost(Context context) {

        Logger.logDebug("PayDownloadParams", "HOST = " + HOST + "isMainHost " + isMainHost);
        if (isMainHost) {
            HOST = "https://api-backup.example";

        } else {
            HOST = "https://api.example";
        }
        isMainHost = !isMainHost;

        // Reassigned to the same value; unlike the other URLs it does not depend on HOST.
        WX_PAY_JSON_URL = "https://static.example/v2/wxPay/wxPay.json";
        NEW_CHARGE_URL = HOST + "/m/newCharge/v1";
        WX_CHARGE_URL = HOST + "/m/newCharge/wx/v2";
        WX_SDK_CHARGE_URL = HOST + "/m/newCharge/wx/acme/v1";
        GENERATE_ORDER_URL = HOST + "/miaCh/generateOrderForSdk";
        IAP_ORDER_URL = HOST + "/qrCharge/generateIapOrder";
        QRCODE_URL = HOST + "/qr/getUrlQrcode";
        SIMULATOR_CHECK_QR_URL = HOST + "/qr/simulatorCheckQR";
        ORDER_QUERY_URL = HOST + "/m/newCharge/order/query";
        PAYMENT_OPTION_URL = HOST + "/m/cashier/queryPaymentOptionConfig";
        QR_ORDER_URL = HOST + "/m/cashier/generateQRCodeOrder";
        GET_QR_CODE_URL = HOST + "/m/cashier/getQRCode";
        COINS_ORDER_URL = HOST + "/m/cashier/generateAcmeCoinsOrder";
        COINS_EXCHANGE_URL = HOST + "/m/cashier/useAcmeCoinsExchangeGameGold";


        Logger.logDebug("PayDownloadParams out", "HOST = " + HOST);
    }


}
