/*
 * Checks the Google billing agent under Robolectric against the BillingService that Device
 * installs. Purchases are signed with a generated RSA key whose public half is handed to
 * initialize, so a purchase signed with the other key must fail verification. Each test builds the
 * device and store with start, runs initialize, then compares Unity messages by position. Without
 * owned purchases, initialize sends three messages, so purchase results start at index 3.
 */
package com.evvivan.u3d.plugins.google.iab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.util.Base64;

import com.android.vending.billing.BillingService;
import com.evvivan.u3d.plugins.Device;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.net.URLEncoder;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SmartIapAgentTest {
	private static final String[] PERMISSIONS = { "android.permission.INTERNET", "com.android.vending.BILLING" };
	/**
	 * Generated once and shared by all tests: keys signs purchases the agent accepts, and
	 * otherKeys signs purchases it rejects.
	 */
	private static KeyPair keys;
	private static KeyPair otherKeys;
	private String publicKey;
	private Device device;
	private BillingService store;
	private SmartIapAgent agent;

	@Before
	public void setUp() throws Exception {
		Device.resetStatic(SmartIapAgent.class, "instance", null);
		if (keys == null) {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(1024);
			keys = generator.generateKeyPair();
			otherKeys = generator.generateKeyPair();
		}
		// The public key's X.509 encoding in Base64, written on one line.
		publicKey = Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP);
	}

	/**
	 * Without the billing app no service is installed and store stays null; gold is added as an
	 * inapp product and vip as a subscription.
	 */
	private void start(boolean billingApp, String... permissions) {
		device = new Device(false, permissions);
		if (billingApp) {
			store = device.installBilling();
			store.addProduct("gold", "inapp", "$0.99", "Gold", "A bag of gold");
			store.addProduct("vip", "subs", "$4.99", "VIP", "Monthly");
		}
		agent = SmartIapAgent.getInstance();
	}

	private void initialize() {
		agent.initialize(publicKey, new String[] { "gold" }, new String[] { "vip" }, new String[] { "gold", "vip" }, "player-1");
		device.settle();
	}

	/**
	 * messages is the total count of Unity messages to wait for, not the number of new ones:
	 * buy(..., 4).get(3) reads the one message that a purchase adds after the three from
	 * initialize.
	 */
	private List<String> buy(Runnable call, int messages) throws Exception {
		call.run();
		device.settle();
		device.finishBuyFlow();
		return device.awaitUnity(messages);
	}

	@Test
	public void initializeReportsSupportThenOwnedPurchasesThenSetupComplete() {
		start(true, PERMISSIONS);
		store.markPaid("gold", keys.getPrivate());
		// Buys gold on the store directly before initialize, so initialize reports it as owned
		// along with the store's own purchase JSON.
		store.getBuyIntent(3, device.activity.getPackageName(), "gold", "inapp", "1|||");
		String json = store.getPurchases(3, "", "inapp", null).getStringArrayList("INAPP_PURCHASE_DATA_LIST").get(0);
		initialize();
		assertEquals(Arrays.asList("SmartIAPAgent.k: 2|||1|||0", "SmartIAPAgent.l: 2|||1|||0",
				"SmartIAPAgent.g: gold|||" + json, "SmartIAPAgent.c: "), Device.unityMessages());
		assertEquals("gold|||$0.99|||Gold|||A bag of gold", agent.getPurchaseRecord("gold"));
	}

	@Test
	public void aBadKeyOrAMissingPermissionTurnsBillingOff() throws Exception {
		// Only INTERNET is declared and the key is not valid. The second round has a fresh
		// instance and a good key but still lacks the permission, so both rounds report billing
		// off and purchaseItem adds nothing.
		start(true, "android.permission.INTERNET");
		publicKey = "not a key";
		initialize();
		Device.resetStatic(SmartIapAgent.class, "instance", null);
		agent = SmartIapAgent.getInstance();
		publicKey = Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP);
		initialize();
		agent.purchaseItem("gold", "");
		device.settle();
		List<String> off = Arrays.asList("SmartIAPAgent.k: 2|||0|||-9999", "SmartIAPAgent.l: 2|||0|||-9999");
		assertEquals(off, Device.unityMessages().subList(0, 2));
		assertEquals(off, Device.unityMessages().subList(2, 4));
		assertEquals(4, Device.unityMessages().size());
		assertTrue(ShadowToast.getTextOfLatestToast().contains("com.android.vending.BILLING"));
	}

	@Test
	public void withoutTheBillingServicePurchaseItemSaysBillingIsNotSupported() {
		start(false, PERMISSIONS);
		initialize();
		agent.purchaseItem("gold", "");
		// The not-supported message arrives at once, without a settle.
		assertEquals(Arrays.asList("SmartIAPAgent.k: 2|||0|||3", "SmartIAPAgent.l: 2|||0|||3",
				"SmartIAPAgent.g: gold|||Billing is not supported for this package."), Device.unityMessages());
	}

	@Test
	public void aPaidPurchaseIsVerifiedAndReportedWithItsTag() throws Exception {
		start(true, PERMISSIONS);
		initialize();
		store.markPaid("gold", keys.getPrivate());
		String result = buy(() -> agent.purchase("gold", 7, "note"), 4).get(3);
		Purchase p = agent.inventory.getPurchase("gold");
		// The stored JSON carries the payload as "0|||note", while the URL-encoded copy in the
		// message has it cut back to "note". The purchase time is reported in seconds.
		String stripped = p.getOriginalJson().replace("\"0|||note\"", "\"note\"");
		assertEquals("SmartIAPAgent.f: gold|||" + p.getPurchaseTime() / 1000 + "|||" + p.getOrderId() + "|||"
				+ p.getOriginalJson() + "|||7|||player-1|||" + URLEncoder.encode(stripped, "utf-8") + "|||"
				+ p.getSignature(), result);
		assertEquals("gold|||" + p.getOrderId() + "|||" + p.getToken() + "|||0|||" + p.getPurchaseTime() / 1000
				+ "|||0|||note", agent.getPurchaseInfo("gold"));
	}

	@Test
	public void purchaseItemReportsTheOwnedItem() throws Exception {
		start(true, PERMISSIONS);
		initialize();
		store.markPaid("vip", keys.getPrivate());
		String result = buy(() -> agent.purchaseItem("vip", "note"), 4).get(3);
		assertEquals("SmartIAPAgent.g: vip|||" + agent.inventory.getPurchase("vip").getOriginalJson(), result);
	}

	@Test
	public void aCancelledABadlySignedOrAnUnknownPurchaseFails() throws Exception {
		start(true, PERMISSIONS);
		initialize();
		// Unpaid, the store answers User canceled. Paid but signed with otherKeys, verification
		// fails in the fifth message. An unknown sku fails at once with response 4.
		buy(() -> agent.purchase("gold", 1, ""), 4);
		store.markPaid("gold", otherKeys.getPrivate());
		buy(() -> agent.purchase("gold", 1, ""), 5);
		agent.purchase("nothing", 1, "");
		assertEquals(Arrays.asList("SmartIAPAgent.g: gold|||User canceled.", "SmartIAPAgent.g: gold|||Signature verification failed.",
				"SmartIAPAgent.g: nothing|||Unable to buy item, response 4"), Device.unityMessages().subList(3, 6));
		assertEquals("", agent.getPurchaseInfo("gold"));
	}

	@Test
	public void queryInventoryLoadsANewSkuAndTellsUnity() {
		start(true, PERMISSIONS);
		initialize();
		store.addProduct("silver", "inapp", "$0.49", "Silver", "Some silver");
		agent.queryInventory("silver");
		device.settle();
		assertEquals("SmartIAPAgent.c: ", Device.unityMessages().get(3));
		assertEquals("silver|||$0.49|||Silver|||Some silver", agent.getPurchaseRecord("silver"));
	}

	@Test
	public void consumeProductUsesUpTheOwnedPurchase() throws Exception {
		start(true, PERMISSIONS);
		initialize();
		store.markPaid("gold", keys.getPrivate());
		buy(() -> agent.purchase("gold", 1, ""), 4);
		// The first consume succeeds and the second gets response 8; afterwards the store lists no
		// inapp purchases.
		agent.consumeProduct("gold");
		agent.consumeProduct("gold");
		assertEquals(Arrays.asList("SmartIAPAgent.i: gold|||0|||Consumed.", "SmartIAPAgent.i: gold|||8|||Error consuming, response 8"),
				Device.unityMessages().subList(4, 6));
		assertEquals("", agent.getPurchaseInfo("gold"));
		assertEquals(0, store.getPurchases(3, "", "inapp", null).getStringArrayList("INAPP_PURCHASE_DATA_LIST").size());
	}

	@Test
	public void disposeListenerUnbindsTheBillingService() {
		start(true, PERMISSIONS);
		initialize();
		agent.disposeListener();
		assertEquals(1, shadowOf(device.activity.getApplication()).getUnboundServiceConnections().size());
	}
}
