/*
 * Describes one of three overlay episodes and maps its id to the drawables, file names, paths and
 * values the app needs for it. An instance holds only the episode id, and every getter switches on
 * it: ids 1, 2 and 3 give the face, body and award variants, and any other id gives 0 or null.
 * Local overlay paths are built under getOverlayDir, which also creates that folder.
 * existOverlayVideo checks whether the file named by getOverlayName is there.
 */
package cn.zenmetix.viral.data;

import android.content.Context;

import cn.zenmetix.viral.R;
import cn.zenmetix.viral.http.HttpRequestHelper;

import java.io.File;
import java.io.Serializable;

public class OverlayData implements Serializable {
	/**
	 * A fixed serial id keeps serialized instances readable as long as the fields stay compatible.
	 */
	private static final long serialVersionUID = -715897704906839078L;

	public static final String INTENT_FILTER = OverlayData.class.getName();

	public final int episodeId;

	private OverlayData(int episodeId) {
		this.episodeId = episodeId;
	}

	/**
	 * Creates a new instance on each call without checking the id, so an out-of-range id gives an
	 * object whose getters return 0 or null.
	 */
	public static OverlayData getOverlayData(int episodeId) {
		return new OverlayData(episodeId);
	}

	/**
	 * Builds the path from the app's external files folder plus "/overlay", and creates that
	 * folder and any missing parents if it is absent; the result of mkdirs is not checked.
	 */
	public static String getOverlayDir(Context context) {
		String overlayPath = new StringBuilder()
				.append(context.getExternalFilesDir(null).getAbsolutePath())
				.append("/overlay").toString();

		File overlayPathDir = new File(overlayPath);
		if (!overlayPathDir.exists()) {
			overlayPathDir.mkdirs();
		}
		return overlayPath;
	}

	public int getThumbnailResId() {
		int ret = 0;
		switch (episodeId) {
		case 1:
			ret = R.drawable.ep_face;
			break;
		case 2:
			ret = R.drawable.ep_body;
			break;
		case 3:
			ret = R.drawable.ep_award;
			break;
		}
		return ret;
	}

	public int getThumbnailNonSelectResId() {
		int ret = 0;
		switch (episodeId) {
		case 1:
			ret = R.drawable.ep_face_non;
			break;
		case 2:
			ret = R.drawable.ep_body_non;
			break;
		case 3:
			ret = R.drawable.ep_award_non;
			break;
		}
		return ret;
	}

	public int getGuideTextResId() {
		int ret = 0;
		switch (episodeId) {
		case 1:
			ret = R.drawable.guide_facetext;
			break;
		case 2:
			ret = R.drawable.guide_bodytext;
			break;
		case 3:
			ret = R.drawable.guide_awardtext;
			break;
		}
		return ret;
	}

	/**
	 * For episode 1 this gives <external files>/overlay/face.mp4; for an unknown id the name part
	 * is the text "null", because StringBuilder appends a null String that way.
	 */
	public String getOverlayPath(Context context) {
		return new StringBuilder().append(getOverlayDir(context)).append("/")
				.append(getOverlayName()).toString();
	}

	public String getOverlayName() {
		String ret = null;
		switch (episodeId) {
		case 1:
			ret = "face.mp4";
			break;
		case 2:
			ret = "body.mp4";
			break;
		case 3:
			ret = "award.mp4";
			break;
		}
		return ret;
	}

	public String getSampleName() {
		String ret = null;
		switch (episodeId) {
		case 1:
			ret = "sample_face.mp4";
			break;
		case 2:
			ret = "sample_body.mp4";
			break;
		case 3:
			ret = "sample_award.mp4";
			break;
		}
		return ret;
	}

	public String getOverlayType() {
		String ret = null;
		switch (episodeId) {
		case 1:
			ret = "F";
			break;
		case 2:
			ret = "P";
			break;
		case 3:
			ret = "S";
			break;
		}
		return ret;
	}

	/**
	 * Joins the server base from HttpRequestHelper with the episode's file name, so episode 2
	 * gives <server>/app/android/body.mp4; unknown ids return null.
	 */
	public String getDownloadURL() {
		String server = HttpRequestHelper.getServerURL();
		String ret = null;
		switch (episodeId) {
		case 1:
			ret = server + "/app/android/face.mp4";
			break;
		case 2:
			ret = server + "/app/android/body.mp4";
			break;
		case 3:
			ret = server + "/app/android/award.mp4";
			break;
		}

		return ret;
	}

	/**
	 * True only when the file at getOverlayPath exists; calling it also creates the overlay folder
	 * as a side effect.
	 */
	public boolean existOverlayVideo(Context context) {
		File overlayPath = new File(getOverlayPath(context));

		return overlayPath.exists();
	}

	public float getThumbnailPosition() {
		float ret = 0.0f;
		switch (episodeId) {
		case 1:
			ret = 9.0f;
			break;
		case 2:
			ret = 12.0f;
			break;
		case 3:
			ret = 24.0f;
			break;
		}

		return ret;
	}

	public int getThumbnailOverlay() {
		int ret = 0;
		switch (episodeId) {
		case 1:
			ret = R.drawable.face_thumb;
			break;
		case 2:
			ret = R.drawable.body_thumb;
			break;
		case 3:
			ret = R.drawable.award_thumb;
			break;
		}

		return ret;
	}
}
