/*
 * Stand-in for the store's purchase screen (see BillingService): it returns the service's answer
 * as its result at once, RESULT_OK when paid, RESULT_CANCELED otherwise. Translucent, as the
 * store's purchase dialog is, so the screen that started it stays started behind it.
 */
package billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class PurchaseFlowActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent request = getIntent();
        Intent answer = BillingService.bind(this).purchaseFlowResult(getPackageName(), request.getStringExtra("sku"),
                request.getStringExtra("type"), request.getStringExtra("developerPayload"));
        int code = answer.getIntExtra(BillingService.RESPONSE_CODE, BillingService.RESULT_USER_CANCELED);
        setResult(code == BillingService.RESULT_OK ? RESULT_OK : RESULT_CANCELED, answer);
        finish();
    }
}
