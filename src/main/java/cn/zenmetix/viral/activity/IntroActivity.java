/*
 * Opening screen that copies the three overlay clips out of assets, registers for push messages
 * and checks for notices, then leads to ThemeSelectActivity or a side menu. Extras from the
 * launching intent or a new intent are kept in mPushExtras and used once in onStart to open the
 * side menu with its message box. Notices arrive through an observer added in onCreate and removed
 * in onDestroy: update notices show a non-cancelable dialog, popup and banner notices are skipped,
 * and only the last alert notice is shown.
 */
package cn.zenmetix.viral.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import cn.zenmetix.viral.R;
import cn.zenmetix.viral.data.OverlayData;
import cn.zenmetix.viral.dialog.AppInfoDialog;
import cn.zenmetix.viral.dialog.NoticeDialog;
import cn.zenmetix.viral.fragment.SidemenuFragment;
import cn.zenmetix.viral.gcm.GCMRegisterHelper;
import cn.zenmetix.viral.manager.EventTrackingManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import net.alralia.notice.XCNoticeData;
import net.alralia.notice.XCServiceManager;
import net.alralia.notice.iXCServiceObserver;

public class IntroActivity extends FragmentActivity {

	private SidemenuFragment mSidemenuFragment;
	private Bundle mPushExtras;
	private XCServiceManager mXCServiceManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        EventTrackingManager.sendStart(this);

		setContentView(R.layout.activity_intro);

		// Any extras count here, not only push ones; onStart then opens the message box.
		mPushExtras = getIntent().getExtras();

		findViewById(R.id.activity_intro_Button_appInfo).setOnClickListener(mClickListener);
		findViewById(R.id.activity_intro_Button_menuOpen).setOnClickListener(mClickListener);
		findViewById(R.id.activity_intro_Button_start).setOnClickListener(mClickListener);

		GCMRegisterHelper.registGCM(this);

		mXCServiceManager = XCServiceManager.getInstance();
		mXCServiceManager.addObserver(mXcServiceObserver);
		mXCServiceManager.noticeCheck(this, "YOUR_XC_NOTICE_APP_KEY");

		// Copies episodes 2, 3 and then 1, each on the UI thread and only when its target file is
		// missing.
		initOverlay(OverlayData.getOverlayData(2));
		initOverlay(OverlayData.getOverlayData(3));

		initOverlay(OverlayData.getOverlayData(1));
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// The new extras are acted on in onStart, so they take effect only if the activity passes
		// through onStart after this.
		mPushExtras = intent.getExtras();

	}

	@Override
	protected void onStart() {
		super.onStart();

		if (mPushExtras != null) {
			openSideMenuWithMessageBox();
			// Cleared so a later restart does not open the message box again.
			mPushExtras = null;
		}
	}

	@Override
	protected void onDestroy() {
		mXCServiceManager.removeObserver(mXcServiceObserver);

		super.onDestroy();
	}

	/**
	 * 将assets中的覆盖视频复制到本地路径.
	 * @param overlayData
	 */
	private void initOverlay(OverlayData overlayData) {

		File desFile = new File(overlayData.getOverlayPath(this));
		// The copy is skipped when the file is already present. A failed copy deletes the partial
		// file, so the next start copies again; the streams are closed in finally.
		if (desFile.exists() == false) {
			AssetManager am = getAssets();
			byte[] buffer = new byte[1024];
			int length = 0;

			InputStream is = null;
			FileOutputStream fos = null;
			try {
				is = am.open(overlayData.getOverlayName());
				fos = new FileOutputStream(desFile);

				// read returns -1 at end of stream, which ends the loop; a return of 0 would also
				// end it.
				while ((length = is.read(buffer, 0, 1024)) > 0) {
					fos.write(buffer, 0, length);
				}

			}
			catch (Exception e) {
				desFile.delete();
			}
			finally {
				if (is != null) {
					try {
						is.close();
					}
					catch (IOException e) {
					}
				}

				if (fos != null) {
					try {
						fos.close();
					}
					catch (IOException e) {
					}
				}
			}
		}
	}

	private void openSideMenu() {
		FragmentManager fm = getSupportFragmentManager();
		mSidemenuFragment = new SidemenuFragment();

		// Pops the previous back stack entry before adding a new side menu, so repeated opens do
		// not pile up entries.
		fm.popBackStack();
		FragmentTransaction ft = fm.beginTransaction();
		ft.add(R.id.activity_intro_FrameLayout_sidemenu, mSidemenuFragment, "SidemenuFragment")
				.addToBackStack("SidemenuFragment").commit();
	}

	private void openSideMenuWithMessageBox() {
		openSideMenu();
		mSidemenuFragment.openMessageBox();
	}

	private View.OnClickListener mClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.activity_intro_Button_appInfo:
				new AppInfoDialog(IntroActivity.this).show();
				break;

			case R.id.activity_intro_Button_menuOpen:
				openSideMenu();
				break;

			case R.id.activity_intro_Button_start:
                EventTrackingManager.sendEventStart(IntroActivity.this);

				Intent intent = new Intent(IntroActivity.this, ThemeSelectActivity.class);
				startActivity(intent);
				break;

			default: break;
			}
		}
	};

	private iXCServiceObserver mXcServiceObserver = new iXCServiceObserver() {

		@Override
		public void showUpdateNotice(final XCNoticeData noticeData, boolean isLastNotice) {
			// Back cannot dismiss this dialog; Cancel just closes it, while OK opens the notice
			// link and finishes this screen.
			new AlertDialog.Builder(IntroActivity.this)
					.setMessage(noticeData.noticeContent)
					.setNegativeButton(getString(R.string.DIALOG_BUTTON_CANCEL), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					})
					.setPositiveButton(getString(R.string.DIALOG_BUTTON_OK3), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent i = new Intent(Intent.ACTION_VIEW);
							i.setData(Uri.parse(noticeData.noticeLink));
							startActivity(i);
							finish();
						}
					})
					.setCancelable(false)
					.create().show();
		}

		// Popup and banner notices are ignored: passed over like the alerts before the last.
		@Override
		public void showPopupNotice(XCNoticeData noticeData, boolean isLastNotice) {
			mXCServiceManager.nextNotice(IntroActivity.this);
		}

		@Override
		public void showBannerNotice(XCNoticeData noticeData, boolean isLastNotice) {
			mXCServiceManager.nextNotice(IntroActivity.this);
		}

		@Override
		public void showAlertNotice(XCNoticeData noticeData, boolean isLastNotice) {
			// Alerts before the last are skipped, so only the final alert in the sequence is
			// shown.
			if (isLastNotice == false) {
				mXCServiceManager.nextNotice(IntroActivity.this);
				return;
			}

			NoticeDialog dialog = new NoticeDialog(IntroActivity.this, noticeData);
			dialog.show();
		}
	};
}
