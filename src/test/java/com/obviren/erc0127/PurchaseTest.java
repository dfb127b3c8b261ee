/*
 * Drives MTYAndroidPurchaseAtvy under Robolectric against the local ObvirenServer that TestServer
 * starts. Before each test a user is registered and logged in, using the six-digit code from the
 * server's last mail to that address. Each test starts the activity with the extras the coupon
 * page's links produce and runs the store's purchase screen by hand through runPurchaseFlow. It
 * then checks the alerts and the MTYMainTabAtvy reload intent that follow.
 * BillingService.setService installs PaidStore for paid flows, and tearDown puts back a plain
 * BillingService so owned purchases never carry into the next test.
 */
package com.obviren.erc0127;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.obviren.erc0127.manager.MTYAuthManager;
import com.obviren.erc0127.manager.MTYDataManager;
import com.obviren.erc0127.purchase.AndroidProductInfoHelper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import billing.BillingService;
import billing.PurchaseFlowActivity;
import server.ObvirenServer;

/** Buying and restoring coupons from the coupon page's buyItem / restoreCoupon links. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
    /**
     * Started anew in setUp and stopped in tearDown; its lastMailTo supplies the login code.
     */
    ObvirenServer server;
    Context context;

    /** The billing stand-in made paid: the purchase flow pays, and what was bought is owned. */
    static class PaidStore extends BillingService {
        /**
         * Purchase JSON strings in the order bought. Its size numbers the next orderId and token,
         * so the first purchase gets GPA.1234-0 and token-0, and the second gets GPA.1234-1 and
         * token-1.
         */
        final ArrayList<String> owned = new ArrayList<>();

        /**
         * Owned purchases are added only to "subs" queries, appended to the lists in the bundle
         * super returns. Each data entry gets an empty signature so the data and signature lists
         * stay index-aligned.
         */
        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            Bundle answer = super.getPurchases(apiVersion, packageName, type, continuationToken);
            if ("subs".equals(type)) {
                answer.getStringArrayList(INAPP_PURCHASE_DATA_LIST).addAll(owned);
                for (String ignored : owned) answer.getStringArrayList(INAPP_DATA_SIGNATURE_LIST).add("");
            }
            return answer;
        }

        /**
         * Records the purchase as owned before answering, with purchaseState 0, RESULT_OK, the
         * record and an empty signature. A JSONException from put becomes an AssertionError so the
         * test fails on the spot.
         */
        @Override
        public Intent purchaseFlowResult(String packageName, String sku, String type, String developerPayload) {
            try {
                String json = new JSONObject().put("orderId", "GPA.1234-" + owned.size()).put("packageName", packageName)
                        .put("productId", sku).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                        .put("purchaseToken", "token-" + owned.size()).toString();
                owned.add(json);
                return new Intent().putExtra(RESPONSE_CODE, RESULT_OK).putExtra(INAPP_PURCHASE_DATA, json).putExtra(INAPP_DATA_SIGNATURE, "");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }
    }

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
        context = RuntimeEnvironment.getApplication();
        MTYDataManager data = MTYDataManager.getInstance(context);
        assertTrue(data.registerUser("device-a", "Tom", "tom@example.com", "").isSuccess());
        // find() takes the first six-digit run anywhere in the mail, and the assertTrue fails
        // setup when there is none.
        Matcher m = Pattern.compile("(\\d{6})").matcher(server.lastMailTo("tom@example.com"));
        assertTrue(m.find());
        assertTrue(data.requestLogin("tom@example.com", m.group(1), "", "device-a").isSuccess());
    }

    @After
    public void tearDown() {
        // The global billing service is reset first so a PaidStore never leaks into the next test;
        // stopping the server also resets the app singletons.
        BillingService.setService(new BillingService());
        TestServer.stop(server);
    }

    /** The Intent MTYWebView builds for obviren://buyItem?itemId. */
    private MTYAndroidPurchaseAtvy buy(String itemId) {
        Intent intent = new Intent(context, MTYAndroidPurchaseAtvy.class);
        intent.putExtra("itemId", itemId);
        // setup() takes the activity through create, start and resume, so it is live before the
        // test looks at it.
        return Robolectric.buildActivity(MTYAndroidPurchaseAtvy.class, intent).setup().get();
    }

    /** The Intent MTYWebView builds for obviren://restoreCoupon. */
    private MTYAndroidPurchaseAtvy restore() {
        Intent intent = new Intent(context, MTYAndroidPurchaseAtvy.class);
        intent.putExtra("restoreCoupon", true);
        return Robolectric.buildActivity(MTYAndroidPurchaseAtvy.class, intent).setup().get();
    }

    /** Waits for the store's purchase screen, runs it and hands its result back. */
    private void runPurchaseFlow(MTYAndroidPurchaseAtvy atvy) {
        ShadowActivity shadow = shadowOf(atvy);
        // The store screen is launched only after background work, so the looper runs until a
        // started-for-result intent appears; peek leaves it in place for the get below.
        TestServer.idleUntil(() -> shadow.peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult flow = shadow.getNextStartedActivityForResult();
        assertEquals(AndroidProductInfoHelper.PURCHASE_REQUEST_CODE, flow.requestCode);
        // The store activity, built from the very intent the purchase activity sent, must finish
        // at once with a result set. That result code and data are then handed back to the
        // purchase activity under the request code checked above.
        Activity store = Robolectric.buildActivity(PurchaseFlowActivity.class, flow.intent).setup().get();
        assertTrue(store.isFinishing());
        shadow.receiveResult(flow.intent, shadowOf(store).getResultCode(), shadowOf(store).getResultIntent());
        // Clears the recorded starts so the store intent is not mistaken for the next screen the
        // activity opens.
        shadow.clearNextStartedActivities();
    }

    private String latestAlert() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // ProgressDialog is itself an AlertDialog, so it is filtered out here. "" therefore means
        // no real alert has been shown, and waits on alert text ignore the loading dialog.
        return dialog == null || dialog instanceof ProgressDialog ? "" : shadowOf(dialog).getMessage().toString();
    }

    /**
     * Waits for the next started screen and checks that it is the main tabs with the actions
     * "reloadAll, gotoCoupon". CLEAR_TOP is tested by mask, so other flags may be set too.
     */
    private void assertCouponReload(MTYAndroidPurchaseAtvy atvy) {
        TestServer.idleUntil(() -> shadowOf(atvy).peekNextStartedActivity() != null);
        Intent main = shadowOf(atvy).getNextStartedActivity();
        assertEquals(MTYMainTabAtvy.class.getName(), main.getComponent().getClassName());
        assertEquals("reloadAll, gotoCoupon", main.getStringExtra("actions"));
        assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    /**
     * With the default BillingService the flow comes back unpaid. The first dialog shown, the
     * price-loading progress, is closed by then, and the failure alert gives the cancelled payment
     * as its reason. The activity stays open until that alert's button is pressed.
     */
    @Test
    public void buyingEndsUnpaidAndConfirmingCloses() {
        MTYAndroidPurchaseAtvy atvy = buy("monthly_0127_a1");
        runPurchaseFlow(atvy);

        Dialog loading = ShadowDialog.getShownDialogs().get(0);
        assertTrue(shadowOf((ProgressDialog) loading).getMessage().toString().contains("가격 정보를 가져오고 있습니다"));
        assertFalse(loading.isShowing());
        String message = latestAlert();
        assertTrue(message, message.startsWith("구매 실패하였습니다."));
        assertTrue(message, message.contains("사유 : \n결제가 취소되었습니다."));
        assertFalse(atvy.isFinishing());

        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs whatever the click posted before isFinishing is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(atvy.isFinishing());
    }

    /**
     * With nothing owned, restore shows its loading title and goes straight to the coupon reload
     * with no alert in between.
     */
    @Test
    public void restoringWithNoPurchasesReloadsTheCouponPageAtOnce() {
        MTYAndroidPurchaseAtvy atvy = restore();
        assertEquals("이용권을 불러오고 있습니다.", ((TextView) atvy.findViewById(R.id.title)).getText().toString());
        assertCouponReload(atvy);
        assertEquals("", latestAlert());
    }

    /**
     * PaidStore pays, but the server refuses to save the purchase, so the error alert is awaited
     * while the activity stays open with one owned purchase. A second purchase is then recorded,
     * restore sends both again and still ends in the reload, and a forced auth load shows no
     * coupon.
     */
    @Test
    public void paidPurchaseIsRefusedByTheServerAndRestoreSendsItAgain() {
        PaidStore store = new PaidStore();
        BillingService.setService(store);

        MTYAndroidPurchaseAtvy atvy = buy("yearly_0127_a1");
        runPurchaseFlow(atvy);
        TestServer.idleUntil(() -> latestAlert().contains("구매 정보를 저장하지 못했습니다."));
        assertFalse(atvy.isFinishing());
        assertEquals(1, store.owned.size());

        // Called directly, not through an activity, so owned gains a second record, index 1, that
        // only restore sees.
        store.purchaseFlowResult(context.getPackageName(), "monthly_0127_a2", "subs", null);
        MTYAndroidPurchaseAtvy restoring = restore();
        assertCouponReload(restoring);

        // Stays null until loadAuth's callback runs, which is how idleUntil knows the load has
        // finished.
        AtomicReference<Boolean> loaded = new AtomicReference<>();
        MTYAuthManager.getInstance(context).loadAuth(true, () -> loaded.set(true));
        TestServer.idleUntil(() -> loaded.get() != null);
        assertFalse(MTYAuthManager.getInstance(context).hasCoupon());
    }
}
