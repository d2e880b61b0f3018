/*
 * Stand-in for the Play Store's buy screen (see StandInBilling): it answers at once with the
 * purchase, when the stand-in is set paid, or with the player's cancel.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.os.Bundle;

public class StandInBillingActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		android.content.Intent answer = StandInBilling.current.buy(getIntent().getStringExtra("sku"), getIntent().getStringExtra("payload"));
		setResult(answer.getIntExtra("RESPONSE_CODE", 1) == StandInBilling.OK ? RESULT_OK : RESULT_CANCELED, answer);
		finish();
	}
}
