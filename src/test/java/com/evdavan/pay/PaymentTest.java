/*
 * Exercises EvdavanPlatform.payment against the servers PlatformFixture starts. Before each test
 * the game activity is started and a new user is logged in with a token the server issued. Orders
 * are made through payment, and the resulting PayActivity is built from the intent the app
 * started. Every result code the listener receives goes into results, and the tests expect 2 for a
 * paid order and 1 for a refused one. The server pays an order only when the test calls pay.pay,
 * and poll advances the page's query timer so it notices.
 */
package com.evdavan.pay;

import static com.evdavan.PlatformFixture.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.evdavan.PlatformFixture;
import com.evdavan.pay.bean.EvdavanOrder;
import com.evdavan.pay.ui.PayActivity;
import com.evdavan.sdk.CorePlatform;
import com.evdavan.sdk.EvdavanPlatform;
import com.evdavan.sdk.bean.Account;
import com.evdavan.sdk.floatwindow.FloatWindowController;
import com.google.gson.Gson;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import stubs.evdavan.EvdavanServer;
import stubs.evdavan.PayHandlers;

/**
 * Payment as the channel starts it: EvdavanPlatform.payment creates the order on the pay host, opens the pay page and
 * reports the result to the caller once the order is paid (the stand-in pays it only when the test says so).
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentTest {
    /**
     * Shared by the class and taken from PlatformFixture once its servers have started.
     */
    private static EvdavanServer server;
    private static PayHandlers pay;
    /**
     * Every result code the pay listener was given, in order.
     */
    private final List<Integer> results = new ArrayList<>();
    private Activity game;
    private EvdavanServer.User user;

    @BeforeClass
    public static void startServer() throws Exception {
        PlatformFixture.startServer();
        server = PlatformFixture.server;
        pay = PlatformFixture.pay;
    }

    @AfterClass
    public static void stopServer() {
        PlatformFixture.stopServer();
    }

    @Before
    public void setUp() throws Exception {
        game = PlatformFixture.startGame();
        // The name is 138 followed by up to eight digits of nanoTime, so each test gets a new
        // user.
        user = server.addUser("138" + System.nanoTime() % 100000000, "secret1");
        Account account = new Gson().fromJson("{\"userId\":" + user.userId + ",\"token\":\"" + server.issueToken(user.userId)
                + "\",\"platform\":0}", Account.class);
        // Makes this user the logged-in account, so orders are placed under its id.
        CorePlatform.getMainHandler().setAccount(account);
    }

    @Test
    public void theOrderIsCreatedAndThePaidOrderReachesTheCaller() throws Exception {
        EvdavanPlatform.getInstance().payment(game, order(600), listener());
        Intent page = PlatformFixture.nextStarted();
        assertEquals(PayActivity.class.getName(), page.getComponent().getClassName());
        PayHandlers.Order created = pay.orders().get(pay.orders().size() - 1);
        // The page receives the created order's id both as evdavanOrderId and inside its url
        // extra.
        assertEquals(created.orderId, page.getLongExtra("evdavanOrderId", 0));
        assertEquals(user.userId, created.userId);
        assertEquals("game-order-1", created.orderNo);
        assertEquals(600, created.price);
        assertTrue(page.getStringExtra("url").contains("orderId=" + created.orderId));

        ActivityController<PayActivity> controller = Robolectric.buildActivity(PayActivity.class, page).setup();
        // One poll with the order unpaid must leave the page open and the listener silent.
        poll();
        assertFalse("unpaid, the page stays", controller.get().isFinishing());
        assertTrue(results.isEmpty());

        pay.pay(created.orderId);
        // Up to 50 polls, with at most 15 s of real sleep in all, until the page sees the paid
        // order and finishes.
        for (int i = 0; i < 50 && !controller.get().isFinishing(); i++) {
            poll();
        }
        assertTrue(controller.get().isFinishing());
        // Tears the page down before the check that results holds exactly one code, 2.
        controller.pause().stop().destroy();
        assertEquals(1, results.size());
        assertEquals(2, (int) results.get(0));
    }

    @Test
    public void anOrderTheHostRefusesReportsFailureAndOpensNoPage() throws Exception {
        // Price 0 makes the host refuse the order.
        EvdavanPlatform.getInstance().payment(game, order(0), listener());
        await(new Callable<Boolean>() {
            public Boolean call() {
                return !results.isEmpty();
            }
        });
        assertEquals(1, (int) results.get(0));
        // No page is started for a refused order, and the float window is shown again.
        assertNull(shadowOf(game).getNextStartedActivity());
        assertNotNull("the float window comes back", FloatWindowController.getInstance().getFloatView());
    }

    @Test
    public void aTokenThePayHostRefusesLogsTheAccountOut() throws Exception {
        // A token the server never issued for this user.
        Account stale = new Gson().fromJson("{\"userId\":" + user.userId + ",\"token\":\"not-issued\",\"platform\":0}",
                Account.class);
        CorePlatform.getMainHandler().setAccount(stale);
        EvdavanPlatform.getInstance().payment(game, order(600), listener());
        await(new Callable<Boolean>() {
            public Boolean call() {
                // The wait ends once the platform has dropped the account after the pay host
                // refused the token.
                return CorePlatform.getMainHandler().getAccount(game) == null;
            }
        });
        assertTrue(results.isEmpty());
        // No result code is reported, and either no order exists or the latest one belongs to
        // another user.
        assertTrue(pay.orders().isEmpty() || pay.orders().get(pay.orders().size() - 1).userId != user.userId);
    }

    @Test
    public void inQrPayModeTheCashierPaysWithCoins() throws Exception {
        // The cashier will offer two types, 1 and 9, and the user holds 1000 coins.
        pay.setPayTypes(1, 9);
        pay.setCoins(user.userId, 1000);
        // QR pay mode opens a cashier with a pay-type grid. It is switched off in finally so later
        // tests get the plain page.
        EvdavanPlatform.getInstance().setQRCodePayMode(game, true);
        try {
            EvdavanPlatform.getInstance().payment(game, order(600), listener());
            ActivityController<PayActivity> controller = Robolectric.buildActivity(PayActivity.class, PlatformFixture.nextStarted()).setup();
            final PayActivity cashier = controller.get();
            choosePayType(cashier, 1);
            await(new Callable<Boolean>() {
                public Boolean call() {
                    android.view.View confirm = cashier.findViewById(id(cashier, "pay_confirm"));
                    return confirm != null && confirm.isShown();
                }
            });
            assertEquals("1000 coins", ((android.widget.TextView) cashier.findViewById(id(cashier, "pay_current_balance_value")))
                    .getText().toString());
            // Gives a second of looper time between the two confirm clicks, the margin
            // passDoubleTapGuard uses past ClickChecker's last click.
            shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
            cashier.findViewById(id(cashier, "pay_confirm")).performClick();
            await(new Callable<Boolean>() {
                public Boolean call() {
                    return cashier.isFinishing();
                }
            });
            controller.pause().stop().destroy();
            // 600 of the 1000 coins are spent, leaving 400.
            assertEquals(400, pay.coins(user.userId));
            // The order's ext string reaches the coins order unchanged.
            assertEquals("{\"oneSdkOrderId\":\"OS1\"}", server.received("/m/cashier/generateAcmeCoinsOrder").get(0).get("ext"));
            assertEquals(1, results.size());
            assertEquals(2, (int) results.get(0));
        } finally {
            EvdavanPlatform.getInstance().setQRCodePayMode(game, false);
        }
    }

    @Test
    public void aWalletQrCodeIsShownAndItsPaymentClosesTheCashier() throws Exception {
        // Type 9 shows a QR image, and its order is created with payType 9.
        pay.setPayTypes(1, 9);
        EvdavanPlatform.getInstance().setQRCodePayMode(game, true);
        try {
            EvdavanPlatform.getInstance().payment(game, order(600), listener());
            ActivityController<PayActivity> controller = Robolectric.buildActivity(PayActivity.class, PlatformFixture.nextStarted()).setup();
            final PayActivity cashier = controller.get();
            choosePayType(cashier, 9);
            await(new Callable<Boolean>() {
                public Boolean call() {
                    android.widget.ImageView code = (android.widget.ImageView) cashier.findViewById(id(cashier, "pay_qr_code"));
                    return code != null && code.getDrawable() != null;
                }
            });
            PayHandlers.Order created = pay.orders().get(pay.orders().size() - 1);
            assertEquals(9, created.payType);
            poll();
            assertFalse("unpaid, the code stays", cashier.isFinishing());

            // Paying the order on the server is what lets the polling cashier finish.
            pay.pay(created.orderId);
            for (int i = 0; i < 50 && !cashier.isFinishing(); i++) {
                poll();
            }
            assertTrue(cashier.isFinishing());
            controller.pause().stop().destroy();
            assertEquals(1, results.size());
            assertEquals(2, (int) results.get(0));
        } finally {
            EvdavanPlatform.getInstance().setQRCodePayMode(game, false);
        }
    }

    @Test
    public void aPaidIapQrCodeReportsThePayment() throws Exception {
        pay.setPayTypes(1, 8);
        PayCache.getInstance().clear(); // the options an earlier cashier kept
        EvdavanPlatform.getInstance().setQRCodePayMode(game, true);
        try {
            EvdavanPlatform.getInstance().payment(game, order(600), listener());
            ActivityController<PayActivity> controller = Robolectric.buildActivity(PayActivity.class, PlatformFixture.nextStarted()).setup();
            final PayActivity cashier = controller.get();
            choosePayType(cashier, 8);
            await(new Callable<Boolean>() {
                public Boolean call() {
                    android.widget.ImageView code = (android.widget.ImageView) cashier.findViewById(id(cashier, "lib_pay_qr_code"));
                    return code != null && code.getDrawable() != null;
                }
            });
            List<Map<String, String>> images = server.received("/qr/getUrlQrcode");
            Map<String, String> image = images.get(images.size() - 1);
            assertNotEquals("the code is asked at the size it is shown", "0", image.get("width"));
            assertNotEquals("0", image.get("height"));
            // Pays the latest order, the one the type-8 code was made for.
            pay.pay(pay.orders().get(pay.orders().size() - 1).orderId);
            for (int i = 0; i < 50 && !cashier.isFinishing(); i++) {
                poll();
            }
            controller.pause().stop().destroy();
            // Exactly one result, and it is paid.
            assertEquals(java.util.Arrays.asList(2), results);
        } finally {
            EvdavanPlatform.getInstance().setQRCodePayMode(game, false);
        }
    }

    @Test
    public void anIapQrCodeThatArrivesAfterTheCashierClosedIsNotPolled() throws Exception {
        pay.setPayTypes(1, 8);
        PayCache.getInstance().clear();
        EvdavanPlatform.getInstance().setQRCodePayMode(game, true);
        try {
            EvdavanPlatform.getInstance().payment(game, order(600), listener());
            ActivityController<PayActivity> controller = Robolectric.buildActivity(PayActivity.class, PlatformFixture.nextStarted()).setup();
            // Counts the earlier image requests so the wait detects this cashier's own request.
            final int images = server.received("/qr/getUrlQrcode").size();
            choosePayType(controller.get(), 8);
            await(new Callable<Boolean>() {
                public Boolean call() {
                    return server.received("/qr/getUrlQrcode").size() > images;
                }
            });
            // The cashier is destroyed once its code was requested, whether or not the image has
            // arrived.
            controller.pause().stop().destroy();
            int checks = server.received("/qr/simulatorCheckQR").size();
            poll();
            poll();
            // The two polls after the cashier closed must send no further check request.
            assertEquals(checks, server.received("/qr/simulatorCheckQR").size());
        } finally {
            EvdavanPlatform.getInstance().setQRCodePayMode(game, false);
        }
    }

    /** Picks the pay type in the cashier's grid and confirms it. */
    private static void choosePayType(final PayActivity cashier, int type) throws Exception {
        // A one-element array lets the callable hand the grid it found out to this method.
        final android.widget.GridView[] grid = new android.widget.GridView[1];
        await(new Callable<Boolean>() {
            public Boolean call() {
                grid[0] = (android.widget.GridView) cashier.findViewById(id(cashier, "pay_type_grid"));
                // Waits until both configured pay types are in the grid.
                return grid[0] != null && grid[0].getCount() == 2;
            }
        });
        for (int i = 0; i < grid[0].getCount(); i++) {
            // Clicks every position whose PayType matches, passing the grid's child at that
            // position as the clicked view.
            if (((com.evdavan.pay.bean.PayType) grid[0].getItemAtPosition(i)).getType() == type) {
                grid[0].performItemClick(grid[0].getChildAt(i), i, i);
            }
        }
        // Lets a second of looper time pass between the item click and the confirm click.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        cashier.findViewById(id(cashier, "pay_type_confirm")).performClick();
    }

    private static int id(Activity activity, String name) {
        // Resolves an id by name at run time; getIdentifier returns 0 when no such id exists.
        return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
    }

    /**
     * Every test order is game-order-1 for one gem60; only the price varies, with 600 accepted and
     * 0 refused.
     */
    private EvdavanOrder order(int price) {
        EvdavanOrder order = new EvdavanOrder();
        order.setOrderNo("game-order-1");
        order.setPrice(price);
        order.setGoodId("gem60");
        order.setGoodNum(1);
        order.setGoodInfo("60 gems");
        // ext carries the OneSDK order id OS1, which the coins test expects back unchanged.
        order.setExt("{\"oneSdkOrderId\":\"OS1\"}");
        return order;
    }

    private EvdavanPlatform.OnPayProcessListener listener() {
        return new EvdavanPlatform.OnPayProcessListener() {
            public void finishPayProcess(int resultCode) {
                results.add(resultCode);
            }
        };
    }

    /** One query period of the pay page, and its answer. */
    private static void poll() throws Exception {
        // 3 s of looper time fires the page's query, 300 ms of real sleep lets the server answer,
        // and the last idle delivers that answer.
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
