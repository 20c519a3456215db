/*
 * Drives the Amazon purchasing agent against the stub PurchasingManager under Robolectric and
 * compares the messages it sends to Unity. The stub answers every request by posting a callback to
 * the main looper, so tests call device.settle() before they read messages. setUp stocks the
 * catalogue with an entitlement, sword, and a subscription, vip, which the tests buy and look up.
 */
package com.evvivan.u3d.plugins.amazon.iap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.Item.ItemType;
import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;
import com.amazon.inapp.purchasing.SubscriptionPeriod;
import com.evvivan.u3d.plugins.Device;
import com.evvivan.u3d.plugins.nativetools.gcm.ManifestChecker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AmazonIapAgentTest {
	private Device device;
	private AmazonIapAgent agent;

	@Before
	public void setUp() throws Exception {
		// Clears the static instance and the stub's catalogue, user, receipts and paid set. The
		// stub's request counter is not cleared, so request ids keep rising from one test to the
		// next.
		Device.resetStatic(AmazonIapAgent.class, "instance", null);
		PurchasingManager.clear();
		PurchasingManager.addItem(new Item("sword", ItemType.ENTITLED, "$1.99", "Sword", "Sharp"));
		PurchasingManager.addItem(new Item("vip", ItemType.SUBSCRIPTION, "$4.99", "VIP", "Monthly"));
		device = new Device(false);
		agent = AmazonIapAgent.getInstance();
	}

	/**
	 * A null user makes the stub answer the user id request with FAILED.
	 */
	private List<String> start(String user, String... skus) {
		PurchasingManager.setUser(user);
		agent.initialize(skus, "SmartIAPAgent");
		device.settle();
		return Device.unityMessages();
	}

	@Test
	public void initializeRestoresThenLoadsItemDataInBatchesOf100AndTheUser() {
		// Index 0 is sword, index 249 is vip, and the 248 skus between are unknown to the stub, so
		// each of them gives one d message. 248 plus four other messages makes 252, and the skus
		// are sent in batches of 100, 100 and 50.
		String[] skus = new String[250];
		for (int i = 0; i < skus.length; i++) {
			skus[i] = i == 0 ? "sword" : i == 249 ? "vip" : "unknown" + i;
		}
		List<String> unity = start("player", skus);
		assertEquals(248 + 4, unity.size());
		unity.removeIf(m -> m.matches("SmartIAPAgent\\.d: unknown\\d+"));
		assertEquals(Arrays.asList("SmartIAPAgent.k: 3|||1|||1", "SmartIAPAgent.l: 3|||1|||1", "SmartIAPAgent.c: ",
				"SmartIAPAgent.m: player"), unity);
		List<String[]> batches = agent.getSkuBatches();
		assertEquals(Arrays.asList(100, 100, 50), Arrays.asList(batches.get(0).length, batches.get(1).length, batches.get(2).length));
		assertEquals("Sword|||Sharp|||$1.99|||ENTITLED", agent.getItemInfo("sword"));
		assertEquals("VIP|||Monthly|||$4.99|||SUBSCRIPTION", agent.getItemInfo("vip"));
	}

	@Test
	public void withoutTheSdkRestoreAndSubscriptionsAreReportedOff() throws Exception {
		assertFalse(ManifestChecker.checkClassExists("com.amazon.inapp.purchasing.Missing", true, "IAP won't work"));
		assertTrue(ShadowToast.getTextOfLatestToast().contains("com.amazon.inapp.purchasing.Missing"));
		Field available = AmazonIapAgent.class.getDeclaredField("iapAvailable");
		available.setAccessible(true);
		// With iapAvailable forced off by reflection, initialize sends only the k and l messages.
		available.set(agent, false);
		assertEquals(Arrays.asList("SmartIAPAgent.k: 3|||0|||-9999", "SmartIAPAgent.l: 3|||0|||-9999"), start("player", "sword"));
	}

	@Test
	public void failedItemDataReportsEachItemAndLaterRequestsFillTheInfo() {
		PurchasingManager.setItemDataFailing(true);
		start(null, "sword");
		// Only the item data request made by the first start fails, so sword keeps empty info
		// while the later request fills in vip.
		PurchasingManager.setItemDataFailing(false);
		agent.requestItemDataFor(new String[] { "vip" });
		device.settle();
		assertEquals(Arrays.asList("SmartIAPAgent.d: sword", "SmartIAPAgent.n: Failed to connect to server.",
				"SmartIAPAgent.c: "), Device.unityMessages().subList(2, 5));
		assertEquals("", agent.getItemInfo("sword"));
		assertEquals("VIP|||Monthly|||$4.99|||SUBSCRIPTION", agent.getItemInfo("vip"));
	}

	@Test
	public void purchaseReportsSuccessEntitlementOrFailure() {
		start("player", "sword");
		// vip is not paid, so the stub answers FAILED. Paid sword succeeds with the token "token-"
		// plus its request id, which the \1 in the pattern matches, and a second purchase finds it
		// already owned. nothing is not in the catalogue. Results start at index 4, after the four
		// messages from start.
		agent.purchase("vip");
		PurchasingManager.markPaid("sword");
		agent.purchase("sword");
		device.settle();
		agent.purchase("sword");
		agent.purchase("nothing");
		device.settle();
		List<String> unity = Device.unityMessages();
		assertEquals("SmartIAPAgent.g: vip|||", unity.get(4));
		assertTrue(unity.get(5), unity.get(5).matches("SmartIAPAgent.f: sword\\|\\|\\|0\\|\\|\\|(request-\\d+)\\|\\|\\|token-\\1"
				+ "\\|\\|\\|0\\|\\|\\|com.evvivan.u3d.plugins\\|\\|\\|\\|\\|\\|"));
		assertEquals(Arrays.asList("SmartIAPAgent.i: sword", "SmartIAPAgent.g: nothing|||"), unity.subList(6, 8));
	}

	@Test
	public void restoreReportsEachEntitlementOnceAndKeepsSubscriptionPeriods() {
		for (int i = 0; i < 12; i++) {
			// Even i gives six sword receipts and odd i gives six distinct shields. With the two
			// vip receipts the stub holds 14, which it returns as a page of 10 and a page of 4,
			// yet only 8 distinct skus should be reported.
			PurchasingManager.addReceipt(new Receipt(i % 2 == 0 ? "sword" : "shield" + i, ItemType.ENTITLED, "t" + i, null));
		}
		PurchasingManager.addReceipt(new Receipt("vip", ItemType.SUBSCRIPTION, "t12", new SubscriptionPeriod(new Date(0), new Date(86400000))));
		PurchasingManager.addReceipt(new Receipt("vip", ItemType.SUBSCRIPTION, "t13", new SubscriptionPeriod(new Date(86400000), null)));
		List<String> unity = start("player", "sword");
		assertEquals(8, unity.size() - 4);
		assertEquals(1, unity.stream().filter(m -> m.equals("SmartIAPAgent.e: sword")).count());
		assertTrue(unity.contains("SmartIAPAgent.e: shield11") && unity.contains("SmartIAPAgent.e: vip"));
		String periods = agent.getSubscriptionPeriods("vip");
		// The two periods hold three non-null dates, and exactly three entries are expected.
		assertTrue(periods, periods.matches("([-\\d]+ [:\\d]+\\|\\|\\|){3}"));
	}

	@Test
	public void purchaseUpdatesForAnotherUserAreDropped() {
		start("player", "sword");
		PurchasingManager.addReceipt(new Receipt("sword", ItemType.ENTITLED, "t0", null));
		// The answer carries someone-else, not the user the agent started with, so nothing is
		// added to the four messages from start.
		PurchasingManager.setUser("someone-else");
		PurchasingManager.initiatePurchaseUpdatesRequest(Offset.BEGINNING);
		device.settle();
		assertEquals(4, Device.unityMessages().size());
	}
}
