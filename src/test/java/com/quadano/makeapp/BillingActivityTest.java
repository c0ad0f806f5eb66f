/*
 * Robolectric tests of the result that BillingActivity returns to its caller, with NoStoreBilling
 * installed on the application. Each test opens the screen for product gold with amounts 10 and
 * 50, drives it with a button or a billing callback, and reads the result extras as one line: the
 * status, then a setvariable script for each amount variable.
 */
package com.quadano.makeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.quadano.shschem1.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import stubs.NoStoreBilling;

@RunWith(RobolectricTestRunner.class)
public class BillingActivityTest {

	/**
	 * The tail expected whenever no purchase went through: perc and peso are both set to 0.
	 */
	static final String ZERO = " {method:'setvariable',VariableName:perc, value:0,getVar:false}"
			+ " {method:'setvariable',VariableName:peso, value:0,getVar:false}";

	BillingActivity open(String action) {
		// Installed on the application before the activity is built, so the screen starts with it
		// in place.
		NoStoreBilling.install(RuntimeEnvironment.getApplication());
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), BillingActivity.class)
				.putExtra("billparameters", "{\"pID\":\"gold\",\"productPerc\":\"perc\",\"productPeso\":\"peso\",\"amtPerc\":\"10\",\"amtPeso\":\"50\"}")
				.putExtra("action", action);
		return Robolectric.buildActivity(BillingActivity.class, intent).setup().get();
	}

	String answer(BillingActivity screen) {
		// The result code is RESULT_OK even for errors; the outcome is carried in the status
		// extra.
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		Intent result = shadowOf(screen).getResultIntent();
		return result.getStringExtra("status") + " " + result.getStringExtra("productPerc") + " " + result.getStringExtra("productPeso");
	}

	@Test
	public void cancelAnswersErrorAndZero() {
		BillingActivity screen = open("consume");
		screen.findViewById(R.id.btnCancel).performClick();
		assertEquals("error" + ZERO, answer(screen));
	}

	@Test
	public void buyWithNoStoreStartsNoPurchase() {
		BillingActivity screen = open("consume");
		screen.findViewById(R.id.btnYes).performClick();
		// With no store, Yes leaves the screen open, sets no result and starts no other activity.
		assertFalse(screen.isFinishing());
		assertNull(shadowOf(screen).getResultIntent());
		assertNull(shadowOf(screen).getNextStartedActivity());
	}

	@Test
	public void purchaseAnswersOkWithTheAmounts() {
		for (String action : new String[]{"keep", "consume"}) {
			BillingActivity screen = open(action);
			// Called directly in place of the store's callback; the 10 and 50 in the answer come
			// from amtPerc and amtPeso.
			screen.onProductPurchased("gold", null);
			assertEquals("ok {method:'setvariable',VariableName:perc, value:10,getVar:false}"
					+ " {method:'setvariable',VariableName:peso, value:50,getVar:false}", answer(screen));
			// Only the consume action writes the CONSUMED log line; keep must not.
			assertEquals(action.equals("consume"), ShadowLog.getLogsForTag("MakeApp").stream().anyMatch(l -> l.msg.equals("BILLING : CONSUMED gold")));
		}
	}

	@Test
	public void billingErrorAnswersErrorAndZero() {
		BillingActivity screen = open("consume");
		screen.onBillingError(1, null);
		assertEquals("error" + ZERO, answer(screen));
	}
}
