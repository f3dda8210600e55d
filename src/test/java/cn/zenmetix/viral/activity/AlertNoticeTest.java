/*
 * Checks how IntroActivity shows notices served by the test server, and how the notice library's
 * connectors send and cancel requests. The first two tests control which notices are unread: one
 * through the KEY_LAST_SEQ value in the notice preferences that UpdateNoticeTest exposes, the
 * other by pointing the server at a temporary notices.json. The last two talk to the server's
 * device registration, which records each sRegId under its sUDID, so the test reads back what
 * arrived.
 */
package cn.zenmetix.viral.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import cn.zenmetix.viral.AppTest;
import cn.zenmetix.viral.R;
import cn.zenmetix.viral.dialog.NoticeDialog;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.alralia.notice.http.HttpConnector;
import net.alralia.notice.http.HttpJSONConnector;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** In a JVM of its own, with the notices after the update (seq 1) still unread: banner, popup, two alerts. */
public class AlertNoticeTest extends AppTest {

	@Test
	public void onlyTheLastAlertShowsClosingItAsksForTheNextAndTheLastSeqIsKept() throws Exception {
		// Storing seq 1 leaves every notice after seq 1 unread when IntroActivity starts.
		UpdateNoticeTest.noticePreferences().edit().putInt("KEY_LAST_SEQ", 1).commit();

		ActivityController<IntroActivity> first = Robolectric.buildActivity(IntroActivity.class).setup();
		// Waits up to 10 s for the notices to load and a NoticeDialog to appear.
		idleUntil(() -> ShadowDialog.getLatestDialog() instanceof NoticeDialog);
		NoticeDialog dialog = (NoticeDialog) ShadowDialog.getLatestDialog();
		assertEquals("The second alert notice.", ((TextView) dialog.findViewById(R.id.dialog_notice_TextView_contents)).getText().toString());
		// Although two alerts are unread, only one dialog is shown: the one with the last alert's
		// text.
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		// The assertions pin the stored seq at 4 while the dialog is up and at 5 after it closes.
		assertEquals(4, UpdateNoticeTest.noticePreferences().getInt("KEY_LAST_SEQ", 0));

		// Closing the dialog makes the app ask for the next notice, which moves the stored seq on.
		dialog.findViewById(R.id.dialog_notice_Button_close).performClick();
		assertFalse(dialog.isShowing());
		assertEquals(5, UpdateNoticeTest.noticePreferences().getInt("KEY_LAST_SEQ", 0));
		first.pause().stop().destroy();

		// A second launch after all notices are read must add no dialog. The count stays 1 and the
		// latest dialog is still the old one.
		Robolectric.buildActivity(IntroActivity.class).setup();
		// A fixed one-second wait, since the expected outcome is that nothing appears.
		idleUntil(() -> false, 1000);
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		assertTrue(ShadowDialog.getLatestDialog() == dialog);
	}

	@Test
	public void aNoticeOfATypeTheAppDoesNotKnowIsPassedOver() throws Exception {
		Path data = Files.createTempDirectory("notices");
		// The shared prefix of both notices, with the service and lang fields only.
		String notice = "{\"service\": \"YOUR_XC_NOTICE_APP_KEY\", \"lang\": \"zh\", ";
		// An unknown type 9 notice at seq 1, then a type 3 alert at seq 2. The dialog must skip
		// the first and show the second.
		Files.writeString(data.resolve("notices.json"), "[" + notice + "\"notice_type\": 9, \"notice_seq\": 1}, "
				+ notice + "\"notice_type\": 3, \"notice_seq\": 2, \"content\": \"The alert after it.\"}]");
		// The server reads this property for its notice data. It is cleared in finally so later
		// tests get the default data even if the wait fails.
		System.setProperty("stub.server.data", data.toString());
		ActivityController<IntroActivity> intro;
		try {
			intro = Robolectric.buildActivity(IntroActivity.class).setup();
			idleUntil(() -> ShadowDialog.getLatestDialog() instanceof NoticeDialog);
		} finally {
			System.clearProperty("stub.server.data");
		}
		NoticeDialog dialog = (NoticeDialog) ShadowDialog.getLatestDialog();
		assertEquals("The alert after it.", ((TextView) dialog.findViewById(R.id.dialog_notice_TextView_contents)).getText().toString());
		dialog.findViewById(R.id.dialog_notice_Button_close).performClick();
		intro.pause().stop().destroy();
	}

	/** The notice service's connector, on the app server's device registration, which keeps what it gets. */
	@Test
	public void aGetSendsItsValuesEncoded() {
		// Uses GET where the app itself posts, so the values travel in the query string.
		HttpJSONConnector get = new HttpJSONConnector(server.url() + "/app/registDevice.php");
		get.setMethod(HttpConnector.Method.GET);
		get.addParam("sUDID", "get one");
		// A space, '&', '=' and a non-ASCII letter all survive only if the connector encodes them,
		// so equality after the round trip proves the encoding.
		get.addParam("sRegId", "a b&c=d 한");
		// Synchronous, so the server has the value before the next line checks it.
		get.sendRequestSync();
		assertEquals("a b&c=d 한", server.devices().get("get one"));
	}

	@Test
	public void aCancelledRequestCallsNothingBack() throws Exception {
		List<Object> calls = new ArrayList<Object>();
		// Collects whichever callback fires, success or failure, so a single empty check covers
		// both.
		HttpConnector post = new HttpConnector(server.url() + "/app/registDevice.php") {
			protected void onDataReceiveComplete(byte[] receivedData) {
				calls.add(receivedData);
			}

			protected void onDataReceiveFail(Exception exception) {
				calls.add(exception);
			}
		};
		post.addParam("sUDID", "cancelled");
		post.addParam("sRegId", "1");
		post.sendReqeust();
		// Cancels right after sending, while the request is still in flight.
		post.cancel();
		// Waits until the server has the request, which proves the request went out despite the
		// cancel.
		idleUntil(() -> server.devices().containsKey("cancelled"));
		// Then gives any callback up to 500 ms to arrive; the list must stay empty.
		idleUntil(() -> !calls.isEmpty(), 500);
		assertEquals(Arrays.asList(), calls);
	}
}
