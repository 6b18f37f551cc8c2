package com.velrelin.validaters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Telephony;
import android.webkit.WebView;
import android.widget.TextView;

import com.velrelin.Host;
import com.velrelin.helpers.ContactsUpdaterService;
import com.velrelin.helpers.RequestHandler;
import com.velrelin.main.ContactListActivity;
import com.velrelin.main.Definitions;
import com.velrelin.main.R;
import com.velrelin.main.ShowPdfActivity;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import standin.ProviderServer;

@RunWith(RobolectricTestRunner.class)
public class SignInValidaterTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private ProviderServer server;

	@Before
	public void startProvider() throws Exception {
		server = new ProviderServer(0);
		server.pointAppHere();
	}

	@After
	public void stopProvider() {
		server.stop();
	}

	private SignInValidater submit(String phone, boolean acceptTerms) {
		SignInValidater activity = Robolectric.buildActivity(SignInValidater.class).setup().get();
		((TextView) activity.findViewById(R.id.signInPhone)).setText(phone);
		if (acceptTerms) {
			activity.findViewById(R.id.chkIos).performClick();
		}
		activity.findViewById(R.id.submitSignIn).performClick();
		return activity;
	}

	private static String lastAlertTitle() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
	}

	private Dialog signIn(String phone) throws InterruptedException {
		submit(phone, true);
		assertTrue(Host.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.message) != null));
		return ShadowDialog.getLatestDialog();
	}

	private static String message(Dialog dialog) {
		return ((TextView) dialog.findViewById(R.id.message)).getText().toString();
	}

	private boolean contactsDone() {
		return PreferenceManager.getDefaultSharedPreferences(app).getBoolean(Definitions.AUTO_CONTACTS_DONE, false);
	}

	@Test
	public void checksTheFormTermsAndBack() {
		submit("0521234567", false);
		assertEquals(app.getString(R.string.conditions), lastAlertTitle());
		submit("", true);
		assertEquals(app.getString(R.string.details), lastAlertTitle());
		SignInValidater activity = submit("12345", true);
		assertEquals(app.getString(R.string.invalid_number), lastAlertTitle());

		activity.findViewById(R.id.signInLink).performClick();
		Intent terms = shadowOf(activity).getNextStartedActivity();
		assertEquals(ShowPdfActivity.class.getName(), terms.getComponent().getClassName());
		ShowPdfActivity pdf = Robolectric.buildActivity(ShowPdfActivity.class, terms).setup().get();
		String url = shadowOf((WebView) pdf.findViewById(R.id.webview_for_pdf)).getLastLoadedUrl();
		assertEquals("https://docs.google.com/gview?embedded=true&url=https://www.telecom-provider.example/487", url);

		activity.onBackPressed();
		assertEquals(app.getString(R.string.exit), lastAlertTitle());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void newNumberIsRegisteredAndOpensTheContactList() throws Exception {
		Dialog dialog = signIn("0521234567");
		assertEquals(app.getString(R.string.sucsses_registration), message(dialog));
		assertEquals(server.codeFor("0521234567"), RequestHandler.autorizationCode);

		dialog.findViewById(R.id.ok_btn).performClick();
		assertEquals(ContactListActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertTrue(contactsDone());
		assertTrue(Host.waitFor(() -> server.log().contains("0521234567")));
	}

	@Test
	public void registeredNumberIsToldSoAndGoesOn() throws Exception {
		signIn("0547654321").findViewById(R.id.ok_btn).performClick();
		shadowOf(app).clearNextStartedActivities();

		Dialog dialog = signIn("0547654321");
		assertTrue(message(dialog).contains(app.getString(R.string.alredy_registrat)));
		dialog.findViewById(R.id.ok_btn).performClick();
		assertEquals(ContactListActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertEquals(app.getString(R.string.sucsses_registration), message(signIn("0547654322")));
	}

	@Test
	public void unreachableProviderShowsTheNetworkProblem() throws Exception {
		server.stop();
		signIn("0521234567");
		assertEquals(app.getString(R.string.network_problem), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	/** An SMS-DELIVER PDU as the phone hands it on: no service centre, sender 1234, UCS-2 text. */
	private static Intent sms(String text) {
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		pdu.writeBytes(new byte[] { 0x00, 0x04, 0x04, (byte) 0x81, 0x21, 0x43, 0x00, 0x08, 0x62, 0x21, 0x21, 0x21, 0x43, 0x00, 0x00 });
		byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
		pdu.write(body.length);
		pdu.writeBytes(body);
		return new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION).putExtra("pdus", new Object[] { pdu.toByteArray() }).putExtra("format", "3gpp");
	}

	private void receive(String text) {
		app.sendBroadcast(sms(text));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void providersSmsConfirmsTheSignIn() throws Exception {
		signIn("0529876543");
		receive(ProviderServer.SMS_TEXT + server.codeFor("0529876543"));

		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(ContactsUpdaterService.class.getName(), started.getComponent().getClassName());
		Robolectric.buildService(ContactsUpdaterService.class, started).create();
		assertTrue(contactsDone());
		assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> Definitions.CUSTOM_INTENT_FOR_CONTACTS_DONE.equals(i.getAction())));
	}

	@Test
	public void otherSmsStartNothing() throws Exception {
		signIn("0529876543");
		String otherCode = server.codeFor("0529876543").equals("1000") ? "1001" : "1000";
		receive(ProviderServer.SMS_TEXT + otherCode);
		assertNull(shadowOf(app).getNextStartedService());

		receive("See you at 8");
		assertNull(shadowOf(app).getNextStartedService());
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);
		assertEquals(otherCode, preferences.getString(Definitions.PREFERENCE_PIN_CODE, null));
	}
}
