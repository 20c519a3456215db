// Stand-in for the Amazon purchasing SDK (stubs/): what the SDK calls back, on the main thread.
package com.amazon.inapp.purchasing;

public abstract class BasePurchasingObserver {
	public abstract void onSdkAvailable(boolean isSandboxMode);

	public abstract void onGetUserIdResponse(GetUserIdResponse response);

	public abstract void onItemDataResponse(ItemDataResponse response);

	public abstract void onPurchaseResponse(PurchaseResponse response);

	public abstract void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response);
}
