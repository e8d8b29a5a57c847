package org.galnelia.hiro7216.telandpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.preference.PreferenceManager;
import android.telephony.ServiceState;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

/** Each test starts the service as TelAndPc starts it (trial mode: type CODE, empty code) and plays the PC. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionServiceTest {
	static final String OWN_NUMBER = "09011112222";
	/** SMS-DELIVER from 09011112222 (GSM 7-bit "hello"). */
	static final String DELIVER_PDU = "00040B819010112122F2000062216150000000" + "05E8329BFD06";
	/** SMS-STATUS-REPORT for a message to 09011112222. */
	static final String STATUS_REPORT_PDU = "0006010B819010112122F2" + "62216150000000" + "62216150001000" + "00";

	private final Context app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
	private final SharedPreferences shown = app.getSharedPreferences("sharedSetting", Context.MODE_PRIVATE);
	private final ShadowTelephonyManager telephony = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
	private ServiceController<TelAndPcConnectionService> service;
	private ServerSocket pcServer;

	/** The PC's end of the link. */
	static class Pc {
		final InputStream in;
		private final OutputStream out;

		Pc(InputStream in, OutputStream out) {
			this.in = in;
			this.out = out;
		}

		void send(String text) throws IOException {
			out.write(text.getBytes(StandardCharsets.UTF_8));
			out.flush();
		}

		/** Reads until the text ends with the given end; -1 from the link ends it too. */
		String readUntil(String end) throws IOException {
			StringBuilder text = new StringBuilder();
			while (!text.toString().endsWith(end)) {
				int b = in.read();
				if (b < 0) {
					return text + "<closed>";
				}
				text.append((char) b);
			}
			return text.toString();
		}

		String ask(String command) throws IOException {
			send(command + "\r");
			return readUntil("\r\n");
		}
	}

	@Before
	public void phone() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
				Manifest.permission.READ_PHONE_NUMBERS, Manifest.permission.BLUETOOTH_CONNECT);
		telephony.setLine1Number(OWN_NUMBER);
	}

	@After
	public void stop() throws IOException {
		if (service != null) {
			service.destroy();
		}
		if (pcServer != null) {
			pcServer.close();
		}
	}

	private void startService() {
		TelAndPc activity = Robolectric.buildActivity(TelAndPc.class).setup().get();
		activity.findViewById(R.id.btnServiceStart).performClick();
		Intent intent = shadowOf(activity).getNextStartedService();
		if (service == null) {
			service = Robolectric.buildService(TelAndPcConnectionService.class, intent).create();
		}
		service.withIntent(intent).startCommand(0, 1);
	}

	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		assertTrue(condition.getAsBoolean());
	}

	private String notificationText() {
		return shadowOf(service.get()).getLastForegroundNotification().extras.getString("android.text");
	}

	private Pc startWifi() throws Exception {
		pcServer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		pcServer.setSoTimeout(10000);
		prefs.edit().putString("selectDevice", "wifi").putString("wifiIpAddress", "127.0.0.1")
				.putString("wifiPortNo", String.valueOf(pcServer.getLocalPort())).commit();
		startService();
		Socket socket = pcServer.accept();
		socket.setSoTimeout(10000);
		return new Pc(socket.getInputStream(), socket.getOutputStream());
	}

	@Test
	public void wifiAnswersTheAtCommandsAndStopCloses() throws Exception {
		Pc pc = startWifi();
		assertEquals("サービスを開始しました", shown.getString("text1", ""));
		assertEquals("AT+CLIP=1\rOK\r\n", pc.ask("AT+CLIP=1"));
		waitFor(() -> notificationText().equals("サービス実行中(接続中)"));

		assertEquals("ATE0\rOK\r\n", pc.ask("ATE0"));
		assertEquals("+CNUM:,\"" + OWN_NUMBER + "\",129,,4\r\n", pc.ask("AT+CNUM"));
		assertTrue(pc.ask("AT+GMM").matches("\\+GMM:.*\\(.* .*\\) ANDROID_ID=.*\r\n"));
		assertTrue(pc.ask("AT+GMR").startsWith("+GMR:15."));
		assertEquals("+CIND:1,5,0,1,0,0,0,0,0,0\r\n", pc.ask("AT+CIND?"));
		assertEquals("+GING:0\r\n", pc.ask("AT+GING0312345678"));
		assertEquals("ERROR\r\n", pc.ask("ATA"));
		assertEquals("OK\r\n", pc.ask("ATH"));
		assertEquals("ERROR\r\n", pc.ask("AT+XYZ"));
		assertEquals("ERROR\r\n", pc.ask("AT+SMS0312345678"));

		assertEquals("OK\r\n", pc.ask("ATD0312345678;"));
		Intent dial = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("android.intent.action.CALL", dial.getAction());
		assertEquals("tel:0312345678", dial.getDataString());
		telephony.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		assertEquals("BUSY\r\n", pc.ask("ATD0312345678;"));
		telephony.setCallState(TelephonyManager.CALL_STATE_IDLE);
		ServiceState outOfService = new ServiceState();
		outOfService.setState(ServiceState.STATE_OUT_OF_SERVICE);
		telephony.setServiceState(outOfService);
		assertEquals("OUTOFRANGE\r\n", pc.ask("ATD0312345678;"));
		assertEquals("+CIND:1,5,0,0,0,0,0,0,0,0\r\n", pc.ask("AT+CIND?"));

		assertEquals("OK\r\n", pc.ask("ATE1"));
		assertEquals("ATA\rERROR\r\n", pc.ask("ATA"));

		service.destroy();
		service = null;
		assertEquals("<closed>", pc.readUntil("\r\n"));
		assertEquals("サービスを停止しました", shown.getString("text1", ""));
	}

	private static byte[] bytes(String hex) {
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}

	private static String lastSmsText() {
		ShadowSmsManager.TextSmsParams sent = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		return sent == null ? null : sent.getText();
	}

	private void sendResult(Intent intent, int resultCode) {
		app.sendOrderedBroadcast(intent, null, null, null, resultCode, null, null);
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void incomingCallSendsRingAndClipUntilAnswered() throws Exception {
		Pc pc = startWifi();
		assertEquals("ATE0\rOK\r\n", pc.ask("ATE0"));
		telephony.setCallState(TelephonyManager.CALL_STATE_RINGING, "0312345678");
		assertEquals("RING\r\n+CLIP:\"0312345678\",49\r\nRING\r\n+CLIP:\"0312345678\",49\r\n",
				pc.readUntil("49\r\n") + pc.readUntil("49\r\n"));
		telephony.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		Thread.sleep(2500);
		assertEquals("+CIND:1,5,1,1,0,0,0,0,0,0\r\n", pc.ask("AT+CIND?"));
	}

	@Test
	public void smsInAndOutAndTheDeliveryReport() throws Exception {
		Pc pc = startWifi();
		assertEquals("ATE0\rOK\r\n", pc.ask("ATE0"));

		sendResult(new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", new Object[] {bytes(DELIVER_PDU)}), 0);
		assertEquals("+SMSRCV:\"09011112222\",hello\r\n", pc.readUntil("\r\n"));

		pc.send("AT+SMS0312345678,MATH CLASS MOVED\r");
		waitFor(() -> "MATH CLASS MOVED".equals(lastSmsText()));
		ShadowSmsManager.TextSmsParams sent = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals("0312345678", sent.getDestinationAddress());
		sendResult(new Intent("SMS_SENT"), Activity.RESULT_OK);
		assertEquals("OK\r\n", pc.readUntil("\r\n"));
		sendResult(new Intent("SMS_SENT"), SmsManager.RESULT_ERROR_NO_SERVICE);
		assertEquals("ERROR\r\n", pc.readUntil("\r\n"));

		sendResult(new Intent("SMS_DELIVERED").putExtra("pdu", bytes(STATUS_REPORT_PDU)), Activity.RESULT_OK);
		assertTrue(pc.readUntil("\r\n").matches("\\+SMS:\"09011112222\",2026/12/16 \\d\\d:00:00,\r\n"));
	}

	@Test
	public void smsOptionsTurnOffTheReceivedNoticeAndTheDeliveryReport() throws Exception {
		prefs.edit().putBoolean("smsmreceivenonotice", true).putBoolean("smsdeliverynocheck", true).commit();
		Pc pc = startWifi();
		assertEquals("ATE0\rOK\r\n", pc.ask("ATE0"));
		sendResult(new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", new Object[] {bytes(DELIVER_PDU)}), 0);
		assertEquals("OK\r\n", pc.ask("AT+CLIP=1"));
		pc.send("AT+SMS0312345678,no report\r");
		waitFor(() -> "no report".equals(lastSmsText()));
		assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDeliveryIntent());

		ReflectionHelpers.setField(SmsManager.getDefault(), "mSubId", 1);	// the subscription that divideMessage asks the SMS service for
		String longText = String.join("", java.util.Collections.nCopies(8, "0123456789"));
		pc.send("AT+SMS0312345678," + longText + "\r");
		waitFor(() -> shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams() != null);
		ShadowSmsManager.TextMultipartParams multipart = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
		assertEquals(multipart.getParts().size(), multipart.getSentIntents().size());
		assertNull(multipart.getDeliveryIntents());
	}

	@Test
	public void trialEndsAfterFiveSms() throws Exception {
		Pc pc = startWifi();
		assertEquals("ATE0\rOK\r\n", pc.ask("ATE0"));
		for (int i = 1; i <= 5; i++) {
			pc.send("AT+SMS0312345678,message " + i + "\r");
			String text = "message " + i;
			waitFor(() -> text.equals(lastSmsText()));
		}
		waitFor(() -> "サービスを停止しました（試用モード）".equals(shown.getString("text1", "")));
		pc.send("AT+CNUM\r");
		pc.send("AT+CLIP=1\r");
		sendResult(new Intent("SMS_SENT"), Activity.RESULT_OK);
		Thread.sleep(500);
		pc.send("\t\n\t\u0006\r");
		assertEquals("SMS_SENT and commands after the trial get no answer", 0, pc.in.available());
	}

	@Test
	public void refusedLicenceStopsTheStart() throws Exception {
		prefs.edit().putString("productcode", "1234-5678-9012").commit();
		startService();
		assertEquals("認証コードが無効です。", shown.getString("text1", ""));
		assertNull(shadowOf(service.get()).getLastForegroundNotification());

		try (StubServer server = new StubServer("license_server.py")) {
			prefs.edit().putString("producttype", "web").putString("webauthurl", server.url()).commit();
			startService();
			assertEquals("WEB認証が行われていません。", shown.getString("text1", ""));
			assertEquals("888888888888", prefs.getString("webproductcode", ""));
			startService();
			assertEquals("認証登録されていません。", shown.getString("text1", ""));
		}
		assertNull(shadowOf(service.get()).getLastForegroundNotification());
	}

	@Test
	public void noConnectionStartsWithoutAPc() throws Exception {
		startService();
		assertEquals("サービスを開始しました", shown.getString("text1", ""));
		assertEquals("PC接続なしでサービスを開始しました", shown.getString("text2", ""));
		assertEquals("サービス実行中(PC接続なし)", notificationText());
	}

	@Test
	public void bluetoothConnectsToThePairedDevice() throws Exception {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice other = adapter.getRemoteDevice("00:11:22:33:44:55");
		BluetoothDevice pcDevice = adapter.getRemoteDevice("00:11:22:33:44:66");
		shadowOf(pcDevice).setName("MyPC");
		shadowOf(adapter).setBondedDevices(new java.util.LinkedHashSet<>(java.util.Arrays.asList(other, pcDevice)));
		BluetoothSocket socket = pcDevice.createRfcommSocketToServiceRecord(SppConstants.SPP_UUID);
		ReflectionHelpers.setField(socket, "mDevice", pcDevice);
		ShadowBluetoothSocket link = shadowOf(socket);
		prefs.edit().putString("selectDevice", "bluetooth").putString("bluetoothDeviceAdress", "00:11:22:33:44:66").commit();
		startService();
		waitFor(() -> "Bluetoothデバイスと接続中(MyPC)".equals(shown.getString("text2", "")));
		waitFor(() -> "サービス実行中(接続中)".equals(notificationText()));

		Pc pc = new Pc(link.getOutputStreamSink(), link.getInputStreamFeeder());
		assertEquals("ATE0\rOK\r\n", pc.ask("ATE0"));
		assertEquals("+CNUM:,\"" + OWN_NUMBER + "\",129,,4\r\n", pc.ask("AT+CNUM"));
		telephony.setCallState(TelephonyManager.CALL_STATE_RINGING, "0312345678");
		assertEquals("RING\r\n+CLIP:\"0312345678\",49\r\n", pc.readUntil("49\r\n"));
		telephony.setCallState(TelephonyManager.CALL_STATE_IDLE);
	}

	@Test
	public void variableWifiConnectsToTheAnnouncedAddressAndSwitchesOnRequest() throws Exception {
		pcServer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		pcServer.setSoTimeout(10000);
		int udpPort;
		try (DatagramSocket free = new DatagramSocket(0)) {
			udpPort = free.getLocalPort();
		}
		prefs.edit().putString("selectDevice", "variablewifi").putString("udpMulticastPortNo", String.valueOf(udpPort))
				.putString("wifiPortNo", String.valueOf(pcServer.getLocalPort())).commit();
		startService();
		waitFor(() -> "PCからIPアドレス情報を受信待ちしています".equals(shown.getString("text2", "")));

		try (DatagramSocket pcUdp = new DatagramSocket(); ServerSocket newPcServer = new ServerSocket()) {
			byte[] announcement = (OWN_NUMBER + ",127.0.0.1,MYPC").getBytes(StandardCharsets.UTF_8);
			pcUdp.send(new DatagramPacket(announcement, announcement.length, InetAddress.getLoopbackAddress(), udpPort));
			Socket socket = pcServer.accept();
			socket.setSoTimeout(10000);
			assertEquals("127.0.0.1", shown.getString("ipAddressFromUdpKey", ""));
			waitFor(() -> shown.getString("text2", "").startsWith("WiFi経由でデバイスと接続中(127.0.0.1:"));
			Thread.sleep(200);	// the service keeps the socket right after it shows that
			waitFor(() -> "サービス実行中(接続中)".equals(notificationText()));
			telephony.setCallState(TelephonyManager.CALL_STATE_RINGING, "0312345678");
			assertEquals("RING\r\n+CLIP:\"0312345678\",49\r\n", new Pc(socket.getInputStream(), null).readUntil("49\r\n"));
			telephony.setCallState(TelephonyManager.CALL_STATE_IDLE);

			newPcServer.bind(new InetSocketAddress("127.0.0.2", pcServer.getLocalPort()));
			newPcServer.setSoTimeout(10000);
			announcement = (OWN_NUMBER + ",127.0.0.2,MYPC").getBytes(StandardCharsets.UTF_8);
			pcUdp.send(new DatagramPacket(announcement, announcement.length, InetAddress.getLoopbackAddress(), udpPort));
			waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
			Intent ask = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			Activity dialogActivity = Robolectric.buildActivity(CallUdpReceiveDialogActivity.class, ask).setup().get();
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
			ShadowLooper.idleMainLooper();
			assertTrue(dialogActivity.isFinishing());
			assertEquals(-1, socket.getInputStream().read());
			newPcServer.accept().close();
			assertEquals("127.0.0.2", shown.getString("ipAddressFromUdpKey", ""));
			assertEquals("127.0.0.2", TelAndPc.loadSettings(app).ipAddressFromUdp);
			waitFor(() -> DatabaseUtils.longForQuery(new LogDatabaseHelper(app).getReadableDatabase(),
					"select count(*) from LogTable where Log like 'TCP socket disconnected.%'", null) > 0);
		}
	}

	/** Asks AT+CIND? until the answer is the expected one, as the logcat reader needs a moment. */
	private static String cindUntil(Pc pc, String expected) throws Exception {
		String answer = pc.ask("AT+CIND?");
		for (int i = 0; i < 50 && !answer.equals(expected); i++) {
			Thread.sleep(100);
			answer = pc.ask("AT+CIND?");
		}
		return answer;
	}

	@Test
	public void logcatKeywordsSwitchAnOutgoingCallBetweenDiallingAndInCall() throws Exception {
		Pc pc = startWifi();
		assertEquals("ATE0\rOK\r\n", pc.ask("ATE0"));
		app.sendBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL));
		ShadowLooper.idleMainLooper();
		telephony.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		String dialling = "+CIND:1,5,0,1,3,0,0,0,0,0\r\n";
		String inCall = "+CIND:1,5,1,1,0,0,0,0,0,0\r\n";
		assertEquals(dialling, pc.ask("AT+CIND?"));

		java.nio.file.Path log = java.nio.file.Paths.get(System.getenv("LOGCAT_FILE"));
		Thread.sleep(500);	// the service clears the log as its reader starts
		java.nio.file.Files.write(log, "12-16 05:00:01.000 V/InCall( 321): state truecanSwapfalsesupportHoldtrue\n"
				.getBytes(StandardCharsets.UTF_8), java.nio.file.StandardOpenOption.APPEND);
		assertEquals(inCall, cindUntil(pc, inCall));
		java.nio.file.Files.write(log, "12-16 05:00:09.000 V/InCall( 321): INCALL -> NO_CALLS\n"
				.getBytes(StandardCharsets.UTF_8), java.nio.file.StandardOpenOption.APPEND);
		assertEquals(dialling, cindUntil(pc, dialling));
	}
}
