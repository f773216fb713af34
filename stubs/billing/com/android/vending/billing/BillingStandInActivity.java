/*
 * Stand-in for the Google Play Store's purchase screen, started through the BUY_INTENT of
 * BillingStandIn. It finishes at once: canceled (unpaid), or paid when a test set the store so.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.os.Bundle;

public class BillingStandInActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			android.content.Intent result = BillingStandIn.sCurrent.finishPurchase(getIntent().getStringExtra("sku"));
			setResult(result.getIntExtra("RESPONSE_CODE", 1) == 0 ? RESULT_OK : RESULT_CANCELED, result);
		} catch (Exception e) {
			setResult(RESULT_CANCELED);
		}
		finish();
	}
}
