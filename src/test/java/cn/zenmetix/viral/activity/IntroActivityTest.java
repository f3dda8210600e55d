/*
 * Launches IntroActivity on Robolectric and checks what it does at start: it records a start view
 * with the analytics tracker, requests registration with the registrar, copies only the face
 * overlay out of assets, and sends a known registration id to the server. It also checks the app
 * info dialog and how a "message" extra opens the message box in the side menu only once per
 * delivered intent.
 */
package cn.zenmetix.viral.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;

import cn.zenmetix.viral.AppTest;
import cn.zenmetix.viral.R;
import cn.zenmetix.viral.data.OverlayData;
import cn.zenmetix.viral.dialog.AppInfoDialog;
import cn.zenmetix.viral.fragment.MessageBoxFragment;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.android.gcm.GCMRegistrar;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class IntroActivityTest extends AppTest {

	@Test
	public void launchSendsStartRegistersAndCopiesTheOverlaysInAssets() throws Exception {
		// Clears hits left by earlier tests, so the check below sees only this launch's hits.
		GoogleAnalytics.getInstance(RuntimeEnvironment.getApplication()).getTracker("UA-XXXXXXXX-X").hits.clear();
		// Clears sender ids left by earlier tests, so the check below sees only this launch's
		// request.
		GCMRegistrar.requestedSenderIds.clear();
		IntroActivity activity = Robolectric.setupActivity(IntroActivity.class);

		assertTrue(activity.findViewById(R.id.activity_intro_Button_start).isShown());
		assertTrue(GoogleAnalytics.getInstance(activity).getTracker("UA-XXXXXXXX-X").hits.contains("view:Start Android"));
		assertTrue(GCMRegistrar.requestedSenderIds.contains("YOUR_GCM_SENDER_ID"));
		File face = new File(OverlayData.getOverlayData(1).getOverlayPath(activity));
		// An equal byte length shows the face overlay was copied whole from assets.
		assertEquals(activity.getAssets().openFd("face.mp4").getLength(), face.length());
		// Themes 2 and 3 get no overlay file at launch.
		assertFalse(OverlayData.getOverlayData(2).existOverlayVideo(activity));
		assertFalse(OverlayData.getOverlayData(3).existOverlayVideo(activity));
	}

	@Test
	public void infoButtonShowsAppInfoAndItsButtonClosesIt() {
		IntroActivity activity = Robolectric.setupActivity(IntroActivity.class);

		activity.findViewById(R.id.activity_intro_Button_appInfo).performClick();
		AppInfoDialog dialog = (AppInfoDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		dialog.findViewById(R.id.dialog_app_info_Button_dismiss).performClick();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void aKnownRegistrationIdIsSentToTheServer() throws Exception {
		// A registration id already stored makes IntroActivity send it to the server's device
		// registration, which the server records and the test polls for.
		GCMRegistrar.setRegistrationId(RuntimeEnvironment.getApplication(), "reg-42");

		Robolectric.setupActivity(IntroActivity.class);
		idleUntil(() -> server.devices().containsValue("reg-42"));

		assertTrue(server.devices().containsValue("reg-42"));
	}

	@Test
	public void extrasOpenTheSideMenuOnTheMessageBoxOncePerIntent() throws Exception {
		Intent push = new Intent().putExtra("message", "new");
		ActivityController<IntroActivity> controller = Robolectric.buildActivity(IntroActivity.class, push).setup();
		// Idling commits the fragment transactions posted while the activity started.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		Fragment menu = controller.get().getSupportFragmentManager().findFragmentByTag("SidemenuFragment");
		// The side panel under tag SideFragment holds the message box, and the menu marks its
		// button as selected.
		assertTrue(controller.get().getSupportFragmentManager().findFragmentByTag("SideFragment") instanceof MessageBoxFragment);
		assertTrue(menu.getView().findViewById(R.id.fragment_side_menu_Button_messageBox).isSelected());

		// Restarting with the same intent keeps the same menu fragment, so the extra is not acted
		// on twice.
		controller.pause().stop().restart().start().resume();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertSame(menu, controller.get().getSupportFragmentManager().findFragmentByTag("SidemenuFragment"));

		// A newly delivered intent with the extra replaces the menu fragment, so each intent opens
		// the message box once.
		controller.pause().stop().newIntent(push).restart().start().resume();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertNotSame(menu, controller.get().getSupportFragmentManager().findFragmentByTag("SidemenuFragment"));
	}
}
