/*
 * Exercises the app's dialogs on a bare activity. The event entry form and the mail form check
 * input with alerts, hand valid input to a delegate and remember it for the next dialog. The terms
 * dialog is opened from the form, and two progress dialogs are checked as well. Delegates append
 * to calls, so an empty list proves no hand-off. alertAfterClick turns each button press into the
 * message of the alert it raised.
 */
package cn.zenmetix.viral.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import cn.zenmetix.viral.R;
import cn.zenmetix.viral.data.VideoData;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {
	private final Activity activity = Robolectric.setupActivity(Activity.class);
	private final VideoData video = new VideoData();
	/**
	 * Each delegate call adds one string built from the video's hash code and the values passed,
	 * so a single entry shows both which video and what input.
	 */
	private final List<String> calls = new ArrayList<String>();

	@Test
	public void eventInfoChecksOneFieldAtATimeInOrderThenStoresAndRestores() {
		EventInfoDialog dialog = new EventInfoDialog(activity, video);
		dialog.setDelegate((v, title, name, email, phone) -> calls.add(v.hashCode() + title + name + email + phone));
		dialog.show();

		int[] fields = { R.id.dialog_event_info_EditText_title, R.id.dialog_event_info_EditText_name,
				R.id.dialog_event_info_EditText_email, R.id.dialog_event_info_EditText_email, R.id.dialog_event_info_EditText_phone };
		String[] values = { "T", "Ann", "ann@", "ann@example.com", "010" };
		int[] messages = { R.string.DIALOG_MESSAGE_PLEASE_INPUT_TITLE, R.string.DIALOG_MESSAGE_PLEASE_INPUT_NAME,
				R.string.DIALOG_MESSAGE_PLEASE_INPUT_EMAIL, R.string.DIALOG_MESSAGE_PLEASE_INPUT_EMAIL,
				R.string.DIALOG_MESSAGE_PLEASE_INPUT_PHONE, R.string.DIALOG_MESSAGE_PLEASE_AGREE_TERM };
		// Each round presses share, expects the alert for the first bad field, then fills that
		// field; round 2 enters ann@, so round 3 still gets the email alert and then enters the
		// full address.
		for (int i = 0; i < messages.length; i++) {
			assertEquals(activity.getString(messages[i]), alertAfterClick(dialog, R.id.dialog_event_info_Button_share));
			// There are six messages against five fields: the last round only checks that the
			// unticked terms box is refused.
			if (i < fields.length) ((EditText) dialog.findViewById(fields[i])).setText(values[i]);
		}
		assertTrue(calls.isEmpty());
		((CheckBox) dialog.findViewById(R.id.dialog_event_info_CheckBox_terms)).setChecked(true);
		// With every field valid and terms ticked, no alert shows and the delegate gets the video
		// and the four values.
		assertNull(alertAfterClick(dialog, R.id.dialog_event_info_Button_share));
		assertEquals(video.hashCode() + "TAnnann@example.com010", calls.get(0));

		EventInfoDialog next = new EventInfoDialog(activity, video);
		// A fresh dialog refills name, email and phone from the last sent entry but leaves the
		// title empty.
		assertEquals("", text(next, R.id.dialog_event_info_EditText_title));
		assertEquals("Ann ann@example.com 010", text(next, R.id.dialog_event_info_EditText_name) + " "
				+ text(next, R.id.dialog_event_info_EditText_email) + " " + text(next, R.id.dialog_event_info_EditText_phone));
	}

	@Test
	public void termsButtonHidesTheFormUntilTheTermDialogCloses() {
		EventInfoDialog dialog = new EventInfoDialog(activity, video);
		dialog.show();
		((EditText) dialog.findViewById(R.id.dialog_event_info_EditText_title)).setText("kept");

		// Opening the terms hides the form's share button; dismissing them shows it again with the
		// typed title kept.
		dialog.findViewById(R.id.dialog_event_info_Button_terms).performClick();
		TermDialog terms = (TermDialog) ShadowDialog.getLatestDialog();
		assertTrue(terms.isShowing());
		assertFalse(dialog.findViewById(R.id.dialog_event_info_Button_share).isShown());

		terms.findViewById(R.id.dialog_term_Button_dismiss).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(terms.isShowing());
		assertTrue(dialog.findViewById(R.id.dialog_event_info_Button_share).isShown());
		assertEquals("kept", text(dialog, R.id.dialog_event_info_EditText_title));
	}

	@Test
	public void sendMailRefusesEmptyAndMalformedThenStoresRestoresAndCalls() {
		SendMailDialog dialog = new SendMailDialog(activity, video);
		dialog.setDelegate((v, email) -> calls.add(v.hashCode() + email));
		dialog.show();
		String refused = activity.getString(R.string.DIALOG_MESSAGE_PLEASE_INPUT_EMAIL);
		assertEquals(refused, alertAfterClick(dialog, R.id.dialog_send_email_Button_send));
		((EditText) dialog.findViewById(R.id.dialog_send_email_EditText)).setText("bob@example");
		// A partial address is refused with the same message as an empty field.
		assertEquals(refused, alertAfterClick(dialog, R.id.dialog_send_email_Button_send));
		// Refused input is not remembered, so a new dialog starts empty.
		assertEquals("", text(new SendMailDialog(activity, video), R.id.dialog_send_email_EditText));
		assertTrue(calls.isEmpty());

		((EditText) dialog.findViewById(R.id.dialog_send_email_EditText)).setText("bob@example.org");
		assertNull(alertAfterClick(dialog, R.id.dialog_send_email_Button_send));
		assertEquals(video.hashCode() + "bob@example.org", calls.get(0));
		// Only accepted input is stored, so the next dialog opens with it.
		assertEquals("bob@example.org", text(new SendMailDialog(activity, video), R.id.dialog_send_email_EditText));
	}

	@Test
	public void minhoProgressShowsThePercentageOverItsLoadingVideo() {
		MinhoProgressDialog dialog = new MinhoProgressDialog(activity);
		dialog.show();
		shadowOf(Looper.getMainLooper()).idle();
		dialog.setProgress(37);
		assertEquals("37%", text(dialog, R.id.dialog_minho_progress_TextView));
		dialog.setMax(200);
		// With maximum 200, progress 37 is 37 / 200 = 18.5 %, shown cut down to 18%.
		assertEquals("18%", text(dialog, R.id.dialog_minho_progress_TextView));
		assertTrue(dialog.isShowing()); // a loading video that fails to open closes it
	}

	@Test
	public void videoProgressCountsOneStepATickAndCompletesAtItsMaximum() {
		VideoProgressDialog dialog = new VideoProgressDialog(activity);
		dialog.setDelegate(() -> calls.add("complete"));
		dialog.show();
		// The shown count ignores the jumps to 60 and 100 and climbs one step per 100 ms tick
		// toward the maximum.
		dialog.setProgress(60);
		dialog.setProgress(100);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("1", text(dialog, R.id.dialog_video_progress_TextView));

		// Ticks 2 to 99 are 98 more 100 ms steps, bringing the count to 99 without completing.
		for (int tick = 2; tick < 100; tick++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals("99", text(dialog, R.id.dialog_video_progress_TextView));
		assertTrue(calls.isEmpty());
		// The 100th step reaches the maximum, and only then is the delegate called.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals("100", text(dialog, R.id.dialog_video_progress_TextView));
		assertEquals("complete", calls.get(0));
	}

	private static String text(android.app.Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	/** Clicks the button and gives the message of the alert it opened, or null if none opened. */
	private static String alertAfterClick(android.app.Dialog dialog, int button) {
		// Resetting first keeps an alert from an earlier click from being read as this click's
		// result.
		ShadowAlertDialog.reset();
		dialog.findViewById(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		android.app.AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		return alert == null ? null : shadowOf(alert).getMessage().toString();
	}
}
