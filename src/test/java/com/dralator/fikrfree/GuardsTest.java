/*
 * Tests the guards list, settings, password and security dialogs, stopping a panic and SMS
 * sharing. A ContentProvider registered under the contacts authority answers the app's contact
 * queries from a small table. Robolectric shadows play the contact picker and record toasts,
 * dialogs and sent texts.
 */
package com.dralator.fikrfree;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dralator.fikrfree.service.PanicService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GuardsTest {

	/** The phone's contacts: id, name and number (none for Ravi). */
	public static class Contacts extends ContentProvider {
		/**
		 * The second person has no number, so the phone query returns no row for them.
		 */
		static final String[][] PEOPLE = { { "1", "Asha", "09876543210" }, { "2", "Ravi", null },
				{ "3", "Meera", "9123456789" } };

		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			String path = uri.toString();
			// A number lookup returns the people whose number equals the URI's last segment,
			// giving their name and id.
			if (path.startsWith(ContactsContract.PhoneLookup.CONTENT_FILTER_URI.toString())) {
				MatrixCursor c = new MatrixCursor(new String[] { ContactsContract.PhoneLookup.DISPLAY_NAME,
						ContactsContract.PhoneLookup._ID });
				for (String[] person : PEOPLE) {
					if (uri.getLastPathSegment().equals(person[2]))
						c.addRow(new Object[] { person[1], person[0] });
				}
				return c;
			}
			// Phone rows are filtered by contact id from the first selection argument, and people
			// with a null number are skipped.
			if (path.startsWith(Phone.CONTENT_URI.toString())) {
				MatrixCursor c = new MatrixCursor(new String[] { Phone.DISPLAY_NAME, Phone.NUMBER });
				for (String[] person : PEOPLE) {
					if (person[0].equals(args[0]) && person[2] != null)
						c.addRow(new Object[] { person[1], person[2] });
				}
				return c;
			}
			// Any other URI is treated as a contact by id with no photo, and a photo directory URI
			// returns an empty cursor.
			MatrixCursor c = new MatrixCursor(new String[] { ContactsContract.Contacts._ID,
					ContactsContract.Contacts.Photo.PHOTO });
			if (!path.endsWith(ContactsContract.Contacts.Photo.CONTENT_DIRECTORY))
				c.addRow(new Object[] { uri.getLastPathSegment(), null });
			return c;
		}

		public boolean onCreate() {
			return true;
		}

		public String getType(Uri uri) {
			return null;
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Before
	public void contacts() {
		ProviderInfo info = new ProviderInfo();
		info.authority = ContactsContract.AUTHORITY;
		// Creating the provider with this info registers it for the contacts authority, so the
		// app's queries reach it.
		Robolectric.buildContentProvider(Contacts.class).create(info);
		// The default SmsManager's record of the last text is cleared, so the share test checks
		// only messages it sent itself.
		shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
	}

	/** Plays the contact picker that the activity opened: the user picks the contact with this id. */
	private void pick(Activity activity, String id) {
		// The activity's last startActivityForResult must be a pick; the picked contact's URI is
		// then sent back as an OK result.
		Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, picker.getAction());
		shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
				new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, id)));
	}

	/**
	 * Builds the row view from the adapter and reads its name and number, joined by a space.
	 */
	private static String row(ListAdapter adapter, int position, ListView list) {
		android.view.View row = adapter.getView(position, null, list);
		return ((TextView) row.findViewById(R.id.guard_name)).getText() + " "
				+ ((TextView) row.findViewById(R.id.guard_number)).getText();
	}

	private static void deleteRow(ListView list, int position) {
		// Clicking a fresh row view's delete button acts on the adapter's item at that position.
		list.getAdapter().getView(position, null, list).findViewById(R.id.guard_delete).performClick();
	}

	/**
	 * Opens the guards screen from the main screen's menu, as the user would.
	 */
	private GuardsActivity guards() throws Exception {
		MainActivity main = App.main().get();
		shadowOf(main).clickMenuItem(R.id.action_guards);
		return App.next(main, GuardsActivity.class).get();
	}

	@Test
	public void guardsAreAddedFromContactsListedAndDeleted() throws Exception {
		GuardsActivity guards = guards();
		// An empty guard list shows this toast as soon as the screen opens.
		assertEquals("You have no Guards.", ShadowToast.getTextOfLatestToast());

		shadowOf(guards).clickMenuItem(R.id.action_guard_add);
		pick(guards, "1");

		// The IMAGE check also confirms that a picture value was stored for the new guard, even
		// though the contact had no photo.
		assertEquals("Asha 09876543210", App.query("SELECT NAME || ' ' || NUMBER FROM GUARDS WHERE IMAGE IS NOT NULL"));
		ListView list = (ListView) guards.findViewById(R.id.guardsList);
		assertEquals("Asha 09876543210", row(list.getAdapter(), 0, list));

		deleteRow(list, 0);
		assertEquals("Deleted Asha.", ShadowToast.getTextOfLatestToast());
		assertEquals("", App.query("SELECT NAME FROM GUARDS"));
		assertEquals(0, list.getAdapter().getCount());
	}

	@Test
	public void guardsNeedANumberNoDuplicateAndAtMostFive() throws Exception {
		GuardsActivity guards = guards();

		shadowOf(guards).clickMenuItem(R.id.action_guard_add);
		pick(guards, "2");
		// A contact without a number is refused, and no guard row is written.
		assertEquals("Unable to add this contact", ShadowToast.getTextOfLatestToast());

		shadowOf(guards).clickMenuItem(R.id.action_guard_add);
		pick(guards, "1");
		shadowOf(guards).clickMenuItem(R.id.action_guard_add);
		pick(guards, "1");
		// Picking the same contact again is refused, and only one row stays.
		assertEquals("Guard Asha already added.", ShadowToast.getTextOfLatestToast());
		assertEquals("Asha", App.query("SELECT NAME FROM GUARDS"));

		// Four more rows are inserted directly, making five guards in total.
		for (int i = 2; i <= 5; i++)
			App.exec("INSERT INTO GUARDS (NAME,NUMBER,IMAGE,SYNC) VALUES (?,?,?,'false')", "G" + i, "90000" + i, new byte[1]);
		// Drains the picker requests still queued, so the assertNull below sees only what the
		// sixth add does.
		while (shadowOf(guards).getNextStartedActivityForResult() != null)
			;
		shadowOf(guards).clickMenuItem(R.id.action_guard_add);
		assertEquals("Only 5 guards allowed.", ShadowToast.getTextOfLatestToast());
		// At the limit, Add shows the toast and starts no picker.
		assertNull(shadowOf(guards).getNextStartedActivityForResult());
	}

	private SettingsActivity settings(MainActivity main) {
		shadowOf(main).clickMenuItem(R.id.action_settings);
		return App.next(main, SettingsActivity.class).get();
	}

	private static String summary(SettingsActivity settings, String key) {
		return settings.findPreference(key).getSummary().toString();
	}

	private static void click(SettingsActivity settings, String key) {
		Preference preference = settings.findPreference(key);
		// The click listener is called directly, as the settings screen would on a tap.
		preference.getOnPreferenceClickListener().onPreferenceClick(preference);
	}

	@Test
	public void settingsShowSummariesAndAChangeReachesTheMainScreen() throws Exception {
		MainActivity main = App.main().get();
		SettingsActivity settings = settings(main);
		// These summaries come from the defaults, since no setting has been written yet.
		assertEquals("24x7 Location Tracking.", summary(settings, "GPS_LOG"));
		assertEquals("Currently set to 2 mins.", summary(settings, "SYNC_INT"));
		assertEquals("Panic on Shaking.", summary(settings, "PANIC_SETTINGS"));
		assertEquals("Disabled", summary(settings, "PANIC_CALL"));
		// The password entry stays disabled until login is turned on.
		assertFalse(settings.findPreference("LOGIN_PASSWD").isEnabled());

		((ListPreference) settings.findPreference("GPS_LOG")).setValue("interval");
		// The value change is broadcast, and idling the looper lets the main screen receive it and
		// update its status line.
		App.idle();

		assertEquals("Intermittent Location Tracking.", summary(settings, "GPS_LOG"));
		assertEquals("Vibrate to Panic. GPS On Intermittent.",
				((TextView) main.findViewById(R.id.status)).getText().toString());

		click(settings, "INTERNET_SETTINGS");
		assertEquals(Settings.ACTION_SETTINGS, shadowOf(settings).getNextStartedActivity().getAction());
		click(settings, "GPS_SETTINGS");
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(settings).getNextStartedActivity().getAction());
	}

	@Test
	public void settingsSummaryForEachValue() throws Exception {
		App.registered();
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		// Each case sets a list value and expects the summary the settings screen derives from it.
		String[][] cases = { { "GPS_LOG", "off", "Tracking is OFF." }, { "GPS_LOG", "panic", "Track Location only on Panic." },
				{ "GPS_LOG", "always", "24x7 Location Tracking." }, { "VIBRATE_SETTING", "off", "Shake Trigger OFF." },
				{ "VIBRATE_SETTING", "on", "Shake to switch ON App." }, { "VIBRATE_SETTING", "panic", "Panic on Shaking." },
				{ "VIBRATE_SENSITIVITY", "high", "High Sensitivity." }, { "VIBRATE_SENSITIVITY", "medium", "Medium Sensitivity." },
				{ "VIBRATE_SENSITIVITY", "low", "Low Sensitivity." }, { "SMS_COUNT", "2", "Send 2 SMS(s) on Panic." },
				{ "SYNC_INT", "10", "Currently 10 mins." } };
		for (String[] c : cases) {
			((ListPreference) settings.findPreference(c[0])).setValue(c[1]);
			assertEquals(c[2], summary(settings, c[0]));
		}
		((CheckBoxPreference) settings.findPreference("WEB_SYNC")).setChecked(false);
		assertEquals("Disabled", summary(settings, "WEB_SYNC"));
		((CheckBoxPreference) settings.findPreference("LOGIN_ENABLE")).setChecked(true);
		// Turning login on enables the security question entry.
		assertTrue(settings.findPreference("SECURITY_QUESTION").isEnabled());
	}

	@Test
	public void securityQuestionIsSaved() throws Exception {
		App.registered();
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		click(settings, "SECURITY_QUESTION");
		App.idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((Spinner) dialog.findViewById(R.id.editText_securityQuestion)).setSelection(1);
		((EditText) dialog.findViewById(R.id.editText_securityAnswer)).setText("Green Hill");
		dialog.findViewById(R.id.saveLoginDetails).performClick();

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(settings);
		assertEquals("What was the name of your first school?", prefs.getString("QUESTION", ""));
		assertEquals("Green Hill", prefs.getString("ANSWER", ""));
		assertFalse(dialog.isShowing());
	}

	private static void enter(Dialog dialog, int field, String text, int button) {
		((EditText) dialog.findViewById(field)).setText(text);
		dialog.findViewById(button).performClick();
	}

	/** A wrong entry is refused with the toast and the dialog stays; the right one closes it. */
	private static void refusesThenAccepts(Dialog dialog, int field, int button, String wrong, String toast, String right) {
		enter(dialog, field, wrong, button);
		assertEquals(toast, ShadowToast.getTextOfLatestToast());
		assertTrue(dialog.isShowing());
		enter(dialog, field, right, button);
		assertFalse(dialog.isShowing());
	}

	/** The user leaves the app and comes back to it. */
	private static Dialog comeBack(ActivityController<MainActivity> main) {
		// Going through pause, stop, restart, start and resume is what makes the main screen show
		// the login dialog.
		main.pause().stop().restart().start().resume();
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void passwordSetInSettingsIsAskedAfterTheAppRestarts() throws Exception {
		MainActivity first = App.main().get();
		SettingsActivity settings = settings(first);
		((CheckBoxPreference) settings.findPreference("LOGIN_ENABLE")).setChecked(true);
		click(settings, "LOGIN_PASSWD");
		// The password is saved through the dialog, then read back after the restart below.
		enter(ShadowDialog.getLatestDialog(), R.id.user_password, "secret", R.id.enter_password);

		// The app restarts: a new launch reads the settings afresh.
		Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
		ActivityController<MainActivity> main = App.next(splash, MainActivity.class);
		Dialog login = comeBack(main);
		assertTrue(login.isShowing());

		// A wrong password keeps the dialog open with a toast, and the right one closes it.
		refusesThenAccepts(login, R.id.user_password, R.id.enter_password, "nope", "Invalid Password.", "secret");

		// Back from the menu's Share screen, it is not asked again.
		shadowOf(main.get()).clickMenuItem(R.id.action_share);
		SendSmsActivity share = App.next(main.get(), SendSmsActivity.class).get();
		// The main screen is stopped before Back is pressed on the share screen, which sets the
		// flag before the main screen resumes.
		main.pause().stop();
		share.onBackPressed();
		main.restart().start().resume();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void forgotPasswordAsksTheSecurityQuestion() throws Exception {
		// Settings are written before launch, so the login dialog appears on the first return.
		App.settings("LOGIN_ENABLE", true, "LOGIN_PASSWD", "secret", "QUESTION", "Favourite food?", "ANSWER", "Dosa");
		Dialog login = comeBack(App.main());
		login.findViewById(R.id.lbl_forgot_password).performClick();
		Dialog security = ShadowDialog.getLatestDialog();
		assertEquals("Favourite food?", ((TextView) security.findViewById(R.id.text_securityQuestion)).getText().toString());

		// "dosa" is accepted although "Dosa" was stored, so the answer check ignores case.
		refusesThenAccepts(security, R.id.editText_securityAnswer, R.id.LoginDetails, "Idli", "Invalid Answer", "dosa");
	}

	@Test
	public void stoppingAPanicAsksThePassword() throws Exception {
		App.settings("LOGIN_ENABLE", true, "LOGIN_PASSWD", "secret");
		Splash splash = App.registered();
		App.addGuard("Asha", "9876543210");
		MainActivity main = App.next(splash, MainActivity.class).get();
		// The panic service must be running before the button is used.
		App.service(PanicService.class);
		// The first long press starts a panic, and the second asks the password before it will
		// stop it.
		main.findViewById(R.id.panicButton).performLongClick();
		App.idle();

		main.findViewById(R.id.panicButton).performLongClick();
		Dialog stop = ShadowDialog.getLatestDialog();
		assertTrue(stop.isShowing());
		// The panic stays on while the dialog is open, and only the right password turns PANIC_ON
		// off.
		assertTrue(PreferenceManager.getDefaultSharedPreferences(main).getBoolean("PANIC_ON", false));
		enter(stop, R.id.user_password, "secret", R.id.enter_password);
		App.idle();
		assertFalse(PreferenceManager.getDefaultSharedPreferences(main).getBoolean("PANIC_ON", true));
	}

	@Test
	public void shareTextsEachFriendStillListed() throws Exception {
		MainActivity main = App.main().get();
		shadowOf(main).clickMenuItem(R.id.action_share);
		SendSmsActivity share = App.next(main, SendSmsActivity.class).get();
		ListView list = (ListView) share.findViewById(R.id.friendsList);

		// With no friends listed, Send only shows a toast.
		share.findViewById(R.id.send_sms).performClick();
		assertEquals("No friends to send to. Add one first.", ShadowToast.getTextOfLatestToast());

		share.findViewById(R.id.add_friend).performClick();
		pick(share, "1");
		share.findViewById(R.id.add_friend).performClick();
		pick(share, "3");
		// The second pick lands at row 1, after the first contact.
		assertEquals("Meera 9123456789", row(list.getAdapter(), 1, list));
		// Deleting row 0 leaves only the second friend, so exactly one text is sent, to that
		// number.
		deleteRow(list, 0);
		share.findViewById(R.id.send_sms).performClick();

		assertEquals("SMS sent to 1 friend(s).", ShadowToast.getTextOfLatestToast());
		assertEquals("9123456789", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
		assertEquals(share.getString(R.string.share_message),
				shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
	}

	@Test
	public void shareScreenOpensTheSmsShare() {
		// The share screen's SMS button must start SendSmsActivity, which App.next asserts.
		ShareActivity share = Robolectric.buildActivity(ShareActivity.class).setup().get();
		share.findViewById(R.id.share_sms).performClick();
		App.next(share, SendSmsActivity.class);
	}
}
