/*
 * Robolectric tests of the sign-in screen against a ProviderServer started for each test and
 * pointed to through system properties. They cover the form checks, the terms link, the back
 * dialog, new and known numbers, a failure at either the code or the sale request, and the SMS
 * that confirms the code and starts the contacts update. The helpers submit the form, wait for the
 * result dialog and read its message.
 */
package com.velrelin.validaters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.Telephony;
import android.webkit.WebView;
import android.widget.TextView;

import com.velrelin.Host;
import com.velrelin.helpers.ContactsUpdaterService;
import com.velrelin.helpers.DatabaseActions;
import com.velrelin.helpers.RequestHandler;
import com.velrelin.main.ContactListActivity;
import com.velrelin.main.Definitions;
import com.velrelin.main.R;
import com.velrelin.main.ShowPdfActivity;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import standin.ContactsProvider;
import standin.ProviderServer;

@RunWith(RobolectricTestRunner.class)
public class SignInValidaterTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private ProviderServer server;

	@Before
	public void startProvider() throws Exception {
		// Port 0 lets the system pick a free port; pointAppHere then writes this server's
		// addresses into the properties the app reads.
		server = new ProviderServer(0);
		server.pointAppHere();
	}

	@After
	public void stopProvider() {
		server.stop();
	}

	/**
	 * Each call builds a new activity, so the form starts empty and the terms box unchecked every
	 * time.
	 */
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

	private boolean networkProblemShown() {
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		// String.valueOf turns a null message into "null", so an alert without a message simply
		// does not match.
		return alert != null && app.getString(R.string.network_problem).equals(String.valueOf(shadowOf(alert).getMessage()));
	}

	private Dialog signIn(String phone) throws InterruptedException {
		submit(phone, true);
		// A dialog with a message view marks the result dialog rather than an alert; waitFor idles
		// the main looper between checks so the reply can arrive.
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
		// The order matters for the titles: first unaccepted terms, then an empty number, then a
		// five-digit one, each alert having its own title.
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
		// Idling runs the work queued by the positive button before finishing is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void newNumberIsRegisteredAndOpensTheContactList() throws Exception {
		Dialog dialog = signIn("0521234567");
		assertEquals(app.getString(R.string.sucsses_registration), message(dialog));
		// The code the app keeps must equal the one the server drew for this number.
		assertEquals(server.codeFor("0521234567"), RequestHandler.autorizationCode);
		Calendar now = Calendar.getInstance();
		// Expected as day/month/year without zero padding, then a space; Calendar months start at
		// 0, hence the + 1.
		assertTrue(server.saleStartDates().get(0).startsWith(now.get(Calendar.DAY_OF_MONTH) + "/" + (now.get(Calendar.MONTH) + 1) + "/" + now.get(Calendar.YEAR) + " "));

		dialog.findViewById(R.id.ok_btn).performClick();
		assertEquals(ContactListActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertTrue(contactsDone());
		// The number reaches the server's log path asynchronously, so it is polled.
		assertTrue(Host.waitFor(() -> server.log().contains("0521234567")));
	}

	@Test
	public void registeredNumberIsToldSoAndGoesOn() throws Exception {
		signIn("0547654321").findViewById(R.id.ok_btn).performClick();
		// Clears the first sign-in's started activity, so the check below sees only the second
		// sign-in's.
		shadowOf(app).clearNextStartedActivities();

		Dialog dialog = signIn("0547654321");
		// A second sale with the same phone and sale number makes the server answer with its error
		// text, and the dialog shows it.
		assertTrue(message(dialog).contains(app.getString(R.string.alredy_registrat)));
		dialog.findViewById(R.id.ok_btn).performClick();
		assertEquals(ContactListActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		// A number one digit apart is a new sale key and registers as usual.
		assertEquals(app.getString(R.string.sucsses_registration), message(signIn("0547654322")));
	}

	@Test
	public void failedRequestsShowTheNetworkProblemAndNoSuccess() throws Exception {
		// A server that is started and stopped at once gives an address where nothing listens, so
		// requests to it fail.
		ProviderServer closed = new ProviderServer(0);
		closed.stop();
		System.setProperty("velrelin.authUrl", closed.url(ProviderServer.AUTH_PATH));
		SignInValidater activity = submit("0521234567", true);
		assertTrue(Host.waitFor(this::networkProblemShown));
		AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();

		// The code request now reaches the working server while the sale address points at the
		// closed one, so only the sale fails.
		server.pointAppHere();
		System.setProperty("velrelin.saleUrl", closed.url(ProviderServer.SALE_PATH));
		activity.findViewById(R.id.submitSignIn).performClick();
		// Requires an alert newer than the one from the first failure.
		assertTrue(Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != first && networkProblemShown()));
		// No sale follows the failed code request, and the failed sale shows no success dialog.
		assertFalse(Host.waitFor(() -> !server.saleStartDates().isEmpty() || ShadowDialog.getLatestDialog().findViewById(R.id.message) != null));

		activity.signProblemDialog(ProviderServer.SMS_TEXT);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, activity.getWindow().getAttributes().y);
	}

	/** An SMS-DELIVER PDU as the phone hands it on: no service centre, sender 1234, UCS-2 text. */
	private static Intent sms(String text) {
		// body.length must stay below 256, since write keeps only its low eight bits.
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		pdu.writeBytes(new byte[] { 0x00, 0x04, 0x04, (byte) 0x81, 0x21, 0x43, 0x00, 0x08, 0x62, 0x21, 0x21, 0x21, 0x43, 0x00, 0x00 });
		byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
		pdu.write(body.length);
		pdu.writeBytes(body);
		// The format extra tells getMessagesFromIntent to parse the PDU as 3GPP.
		return new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION).putExtra("pdus", new Object[] { pdu.toByteArray() }).putExtra("format", "3gpp");
	}

	private void receive(String text) {
		app.sendBroadcast(sms(text));
		// Idling delivers the broadcast to SmsListener and runs whatever it posts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void providersSmsConfirmsTheSignIn() throws Exception {
		// One phone row gives the contacts update a number to rewrite; 0195550000 is expected in
		// the app's own table as 0145550000.
		Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
		ContentValues row = new ContentValues();
		row.put(ContactsContract.Data.RAW_CONTACT_ID, 7);
		row.put(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
		row.put(Phone.DISPLAY_NAME, "Noa");
		row.put(Phone.NUMBER, "0195550000");
		app.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, row);
		Dialog dialog = signIn("0529876543");
		receive(ProviderServer.SMS_TEXT + server.codeFor("0529876543"));

		// Robolectric only records the service start, so the test creates the service from that
		// intent itself.
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(ContactsUpdaterService.class.getName(), started.getComponent().getClassName());
		Robolectric.buildService(ContactsUpdaterService.class, started).create();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(contactsDone());
		assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> Definitions.CUSTOM_INTENT_FOR_CONTACTS_DONE.equals(i.getAction())));
		assertTrue(DatabaseUtils.dumpCursorToString(DatabaseActions.SharedInstance(app).fetchAllContacts()).contains("0145550000"));
		// The success dialog stays on top, for its OK to go on.
		assertEquals(dialog, ShadowDialog.getLatestDialog());
	}

	@Test
	public void otherSmsStartNothing() throws Exception {
		signIn("0529876543");
		// Picks a code that differs from the drawn one, whichever it is.
		String otherCode = server.codeFor("0529876543").equals("1000") ? "1001" : "1000";
		receive(ProviderServer.SMS_TEXT + otherCode);
		assertNull(shadowOf(app).getNextStartedService());

		receive("See you at 8");
		assertNull(shadowOf(app).getNextStartedService());
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);
		// The wrong code was still stored as the PIN, and the unrelated text left it unchanged.
		assertEquals(otherCode, preferences.getString(Definitions.PREFERENCE_PIN_CODE, null));
	}
}
