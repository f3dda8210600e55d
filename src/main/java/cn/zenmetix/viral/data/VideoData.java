/*
 * Holds one video's record fields as a Serializable bean, so the whole object can travel in an
 * Intent extra under INTENT_FILTER and be read back with getSerializableExtra.
 */
package cn.zenmetix.viral.data;

import java.io.Serializable;

/**
 * One saved video: a row of the video table, also passed between activities as an extra.
 */
public class VideoData implements Serializable {
	/**
	 * A fixed id keeps serialized instances readable after edits to the class that leave its
	 * fields compatible, instead of failing on a computed id mismatch.
	 */
	private static final long serialVersionUID = 3614280945527213307L;

	/**
	 * The class's full name, used as the extra key, so it cannot clash with keys that other
	 * classes name differently.
	 */
	public static final String INTENT_FILTER = VideoData.class.getName();

	private int id;
	private int episodeId;
	private String videoPath;
	private String thumbnailPath;
	private int frameRate;
	private boolean share;
	private boolean autoFinish;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getEpisodeId() {
		return episodeId;
	}

	public void setEpisodeId(int episodeId) {
		this.episodeId = episodeId;
	}

	public String getVideoPath() {
		return videoPath;
	}

	public void setVideoPath(String videoPath) {
		this.videoPath = videoPath;
	}

	public String getThumbnailPath() {
		return thumbnailPath;
	}

	public void setThumbnailPath(String thumbnailPath) {
		this.thumbnailPath = thumbnailPath;
	}

	public int getFrameRate() {
		return frameRate;
	}

	public void setFrameRate(int frameRate) {
		this.frameRate = frameRate;
	}

	public boolean isShare() {
		return share;
	}

	public void setShare(boolean share) {
		this.share = share;
	}

	public boolean isAutoFinish() {
		return autoFinish;
	}

	public void setAutoFinish(boolean autoFinish) {
		this.autoFinish = autoFinish;
	}
}
