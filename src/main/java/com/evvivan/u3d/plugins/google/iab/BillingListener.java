/*
 * Callback that receives a billing result, its sku and its purchase.
 */
package com.evvivan.u3d.plugins.google.iab;

public interface BillingListener {

	public void onResponse(BillingResult result, String sku,Purchase purchase);
}
