package cn.zenmetix.viral.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import cn.zenmetix.viral.AppTest;
import cn.zenmetix.viral.R;
import cn.zenmetix.viral.dialog.NoticeDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** In a JVM of its own, with the notices after the update (seq 1) still unread: banner, popup, two alerts. */
public class AlertNoticeTest extends AppTest {

	@Test
	public void onlyTheLastAlertShowsClosingItAsksForTheNextAndTheLastSeqIsKept() throws Exception {
		UpdateNoticeTest.noticePreferences().edit().putInt("KEY_LAST_SEQ", 1).commit();

		ActivityController<IntroActivity> first = Robolectric.buildActivity(IntroActivity.class).setup();
		idleUntil(() -> ShadowDialog.getLatestDialog() instanceof NoticeDialog);
		NoticeDialog dialog = (NoticeDialog) ShadowDialog.getLatestDialog();
		assertEquals("The second alert notice.", ((TextView) dialog.findViewById(R.id.dialog_notice_TextView_contents)).getText().toString());
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		assertEquals(4, UpdateNoticeTest.noticePreferences().getInt("KEY_LAST_SEQ", 0));

		dialog.findViewById(R.id.dialog_notice_Button_close).performClick();
		assertFalse(dialog.isShowing());
		assertEquals(5, UpdateNoticeTest.noticePreferences().getInt("KEY_LAST_SEQ", 0));
		first.pause().stop().destroy();

		Robolectric.buildActivity(IntroActivity.class).setup();
		idleUntil(() -> false, 1000);
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		assertTrue(ShadowDialog.getLatestDialog() == dialog);
	}
}
