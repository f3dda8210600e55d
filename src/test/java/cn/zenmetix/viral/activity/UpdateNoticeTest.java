/*
 * Checks the notice flow the intro runs at startup against the stub server. On the first start an
 * update alert shows, and its positive button opens its link and finishes the intro. A second
 * start passes over notices already handled and shows only the latest one. Progress is kept in the
 * XCServicePreference preferences, read through noticePreferences.
 */
package cn.zenmetix.viral.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;

import cn.zenmetix.viral.AppTest;
import cn.zenmetix.viral.dialog.NoticeDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** In a JVM of its own: the update notice shows once per run of the app. */
public class UpdateNoticeTest extends AppTest {

	static SharedPreferences noticePreferences() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("XCServicePreference", Context.MODE_PRIVATE);
	}

	@Test
	public void updateShowsOnceItsOkOpensTheLinkAndClosesTheIntroAndTheNoticesAfterItFollow() throws Exception {
		ActivityController<IntroActivity> first = Robolectric.buildActivity(IntroActivity.class).setup();
		idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("A new version is out.", shadowOf(update).getMessage().toString());

		update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The positive button opens the update link as a view intent started from the application.
		assertEquals("http://127.0.0.1/update", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
		assertTrue(first.get().isFinishing());
		first.pause().stop().destroy();

		// The next start passes over the update it showed (seq 1), the banner and the popup; the last alert shows.
		Robolectric.buildActivity(IntroActivity.class).setup();
		idleUntil(() -> ShadowDialog.getLatestDialog() instanceof NoticeDialog);
		// The last sequence number stored is 4; the two shown dialogs are the first start's update
		// alert and this notice, so the update did not show again.
		assertEquals(4, noticePreferences().getInt("KEY_LAST_SEQ", 0));
		assertEquals(2, ShadowDialog.getShownDialogs().size());
	}
}
