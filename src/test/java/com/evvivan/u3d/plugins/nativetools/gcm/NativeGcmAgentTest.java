/*
 * Checks the GCM agent under Robolectric, reading the messages it sends to Unity: registration,
 * upstream sends, registration posts and push notifications. The agent is a singleton, so each
 * test first clears its static instance and paused flag. The registered helper configures two
 * sender ids and settles. Tests that post the registration point postUrl at a local HttpServer,
 * which records the request body and answers with a chosen status.
 */
package com.evvivan.u3d.plugins.nativetools.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.evvivan.u3d.plugins.Device;
import com.evvivan.u3d.plugins.common.NPUnityPlayerActivity;
import com.facebook.ResUtil;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class NativeGcmAgentTest {
	private static final String[] PERMISSIONS = { "android.permission.INTERNET", "android.permission.GET_ACCOUNTS",
			"com.google.android.c2dm.permission.RECEIVE", "com.evvivan.u3d.plugins.permission.C2D_MESSAGE" };
	private static final String[] SENDERS = { "123", "456" };

	@Before
	public void forgetAgent() throws Exception {
		Device.resetStatic(NativeGcmAgent.class, "instance", null);
		Device.resetStatic(NativeGcmAgent.class, "paused", false);
	}

	private static List<String> unity() {
		return Device.unityMessages();
	}

	private static String registered(Device device, String postUrl) {
		NativeGcmAgent.getInstance().configure(SENDERS, true, postUrl);
		device.settle();
		return NativeGcmAgent.getInstance().registrationId;
	}

	@Test
	public void withoutPlayServicesEveryCallDoesNothing() {
		Device device = new Device(false, PERMISSIONS);
		NativeGcmAgent.getInstance().configure(SENDERS, true, null);
		NativeGcmAgent.getInstance().flushPendingRegistration();
		device.settle();
		assertEquals(Arrays.asList("NativeGCMAgent.b: GOOGLE_PLAY_SERVICES_NOT_AVAILABLE"), unity());
	}

	@Test
	public void aMissingPermissionShowsTheCheckersMessageAndDisablesTheAgent() {
		Device device = new Device(true, "android.permission.INTERNET");
		NativeGcmAgent.getInstance().configure(SENDERS, true, null);
		device.settle();
		assertTrue(ShadowToast.getTextOfLatestToast().contains("android.permission.GET_ACCOUNTS\" is not declared"));
		assertEquals(0, unity().size());
	}

	@Test
	public void registersAndSavesTheId() {
		Device device = new Device(true, PERMISSIONS);
		String regId = registered(device, null);
		assertEquals(Arrays.asList("NativeGCMAgent.a: " + regId), unity());
		assertEquals(regId, NativeGcmAgent.getInstance().getSavedRegistrationId());
	}

	@Test
	public void registrationErrorsReachUnity() throws Exception {
		Device device = new Device(true, PERMISSIONS);
		registered(device, null);
		Device.resetStatic(NativeGcmAgent.class, "instance", null);
		registered(device, null);
		NativeGcmAgent.getInstance().configure(new String[] { " ", null }, true, null);
		device.settle();
		NativeGcmAgent.getInstance().configure(new String[] { "abc" }, true, null);
		device.settle();
		assertEquals(Arrays.asList("NativeGCMAgent.b: DEVICE_ALREADY_REGISTERED", "NativeGCMAgent.b: INVALID_SENDERIDS",
				"NativeGCMAgent.b: IO_EXCEPTION"), unity().subList(1, 4));
	}

	@Test
	public void sendsAnUpstreamMessageWithItsData() {
		Device device = new Device(true, PERMISSIONS);
		registered(device, null);
		// The id " hello " is reported trimmed. Data is split on "&" and "=", and the pair x,
		// which has no "=", is logged as param0=x. A blank id sent to 789 is refused with
		// INVALID_MESSAGEID and an empty first field.
		NativeGcmAgent.getInstance().sendMessageAsync("", " hello ", 60, "a=1&x&b=2=3");
		NativeGcmAgent.getInstance().sendMessageAsync("789", " ", 60, null);
		device.settle();
		assertEquals(Arrays.asList("NativeGCMAgent.e: hello", "NativeGCMAgent.h: |||INVALID_MESSAGEID"), unity().subList(1, 3));
		String sent = ShadowLog.getLogsForTag("GCM").get(0).msg;
		assertTrue(sent, sent.startsWith("upstream to 123@gcm.googleapis.com id hello ttl 60"));
		assertTrue(sent, sent.contains("a=1") && sent.contains("param0=x") && sent.contains("b=2"));
	}

	private static HttpServer server(int status, String body, StringBuilder received) throws Exception {
		// Port 0 lets the system pick a free port, which is read back through getAddress().
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/reg", exchange -> {
			// The \A delimiter makes next() return the whole request body.
			received.append(new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A").next());
			// The content length is body.length(), which equals the byte count for the ASCII
			// bodies used here; a length of 0 would make HttpServer send a chunked reply.
			exchange.sendResponseHeaders(status, body.length());
			exchange.getResponseBody().write(body.getBytes());
			exchange.close();
		});
		server.start();
		return server;
	}

	@Test
	public void postsTheRegistrationAfterRegistering() throws Exception {
		Device device = new Device(true, PERMISSIONS);
		StringBuilder received = new StringBuilder();
		HttpServer server = server(200, "stored", received);
		String regId = registered(device, "http://127.0.0.1:" + server.getAddress().getPort() + "/reg");
		server.stop(0);
		assertEquals("NativeGCMAgent.f: " + regId + "|||stored", unity().get(1));
		// The post body holds the id, a numeric timestamp and a checksum of 40 lowercase hex
		// digits.
		assertTrue(received.toString(), received.toString().matches("regId=" + regId + "&timestamp=\\d+&checksum=[0-9a-f]{40}"));
	}

	@Test
	public void aFailedPostReportsTheStatusOrTheConnection() throws Exception {
		Device device = new Device(true, PERMISSIONS);
		HttpServer server = server(500, "broken", new StringBuilder());
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/reg";
		String regId = registered(device, url);
		server.stop(0);
		// The server has been stopped, so this second post fails to connect.
		NativeGcmAgent.getInstance().sendRegistrationPost();
		device.settle();
		assertEquals(Arrays.asList("NativeGCMAgent.h: " + regId + "|||HTTP 500 - broken",
				"NativeGCMAgent.h: " + regId + "|||Failed to connect to server."), unity().subList(1, 3));
	}

	/**
	 * Builds a push intent with title and message extras and hands it straight to
	 * GCMReceiver.onReceive, without a broadcast.
	 */
	private static void push(Context context, String id) {
		Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
		intent.putExtra("np_notif_local", "true");
		intent.putExtra("np_notif_title", "Title");
		intent.putExtra("np_notif_message", id);
		new GCMReceiver().onReceive(context, intent);
	}

	@Test
	public void aPushShowsANotificationAndIsStoredUntilFlushed() {
		Device device = new Device(true, PERMISSIONS);
		push(device.activity, "one");
		NotificationManager nm = (NotificationManager) device.activity.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification shown = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("Title", shown.extras.getString(Notification.EXTRA_TITLE));
		assertEquals(NPUnityPlayerActivity.class.getName(),
				shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
		assertEquals(0, unity().size());
		// Before flushNotifications, the push only shows a notification. After the flush and
		// resumeNotifications, exactly two messages are expected, carrying one and two; three is
		// not among them.
		NativeGcmAgent.getInstance().flushNotifications();
		push(device.activity, "two");
		NativeGcmAgent.getInstance().resumeNotifications();
		push(device.activity, "three");
		assertEquals(2, unity().size());
		assertTrue(unity().get(0).endsWith("np_notif_message=one"));
		assertTrue(unity().get(1).endsWith("np_notif_message=two"));
	}

	@Test
	public void flushesTheHeldRegistrationOnlyWhenThereIsOne() {
		Device device = new Device(true, PERMISSIONS);
		NativeGcmAgent.getInstance().flushPendingRegistration();
		device.settle();
		assertEquals(0, unity().size());
		String regId = registered(device, "http://127.0.0.1:9/reg");
		// With registrationId cleared, flushPendingRegistration is expected to send the id with
		// the post URL as the third message.
		NativeGcmAgent.getInstance().registrationId = null;
		NativeGcmAgent.getInstance().flushPendingRegistration();
		device.settle();
		assertEquals("NativeGCMAgent.f: " + regId + "|||http://127.0.0.1:9/reg", unity().get(2));
	}

	@Test
	public void looksUpResourcesByName() {
		Device device = new Device(false);
		int icon = ResUtil.getResId("com_evvivan_notification_icon_small", "drawable");
		assertTrue(icon != 0);
		assertEquals(icon, ResourceLookup.getAppResourceId("com_evvivan_notification_icon_small", "drawable"));
		assertEquals(icon, ResourceLookup.getResourceId(device.activity, "com_evvivan_notification_icon_small", "drawable"));
		// A name with no resource gives 0, and both lookups agree with ResUtil for a name that
		// exists.
		assertEquals(0, ResUtil.getResId("no_such_icon", "drawable"));
	}
}
