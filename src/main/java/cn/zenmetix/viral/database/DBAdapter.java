/*
 * Stores recorded video entries in a single SQLite table and converts rows to and from VideoData.
 * open must run before any other call, because it creates the helper and fetches the writable
 * database kept in mDb; close releases the helper again. Insert, update and delete first check
 * that mDb is open and return false otherwise, while the list query reads the table directly.
 */
package cn.zenmetix.viral.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import cn.zenmetix.viral.data.VideoData;
import cn.zenmetix.viral.utils.Trace;

import java.util.ArrayList;
import java.util.List;

public class DBAdapter {
	private static final String DATABASE_NAME = "icf";
	private static final int DATABASE_VERSION = 1;

	private static final String TABLE_VIDEO = "video";

	private static final String COL_VIDEO_ID = "_id";
	private static final String COL_VIDEO_EPISODE_ID = "episode_id";
	private static final String COL_VIDEO_PATH = "video_path";
	private static final String COL_VIDEO_THUMBNAIL_PATH = "thumbnail_path";
	private static final String COL_VIDEO_FRAMERATE = "frame_rate";
	private static final String COL_VIDEO_SHARE_FLAG = "share_flag";

	/**
	 * The share flag defaults to 0, and that is the value a freshly inserted row gets, because
	 * insertVideoData does not set it.
	 */
	private static final String SQL_CREATE_TABLE_VIDEO = "CREATE TABLE "
			+ TABLE_VIDEO + " (" + COL_VIDEO_ID
			+ " integer primary key autoincrement," + COL_VIDEO_EPISODE_ID
			+ " integer," + COL_VIDEO_PATH + " text not null,"
			+ COL_VIDEO_THUMBNAIL_PATH + " text not null," + COL_VIDEO_FRAMERATE
			+ " integer," + COL_VIDEO_SHARE_FLAG + " integer default 0" + ")";

	private final Context mContext;
	private DatabaseHelper mDbHelper;
	private SQLiteDatabase mDb;

	public DBAdapter(Context context) {
		this.mContext = context;
	}

	/**
	 * Returns this, so a caller can chain new DBAdapter(ctx).open(); the first open on a new
	 * install runs DatabaseHelper.onCreate to create the table.
	 */
	public DBAdapter open() throws SQLException {
		mDbHelper = new DatabaseHelper(mContext);
		mDb = mDbHelper.getWritableDatabase();
		return this;
	}

	/**
	 * Closing the helper closes the database it handed out; a second call does nothing because the
	 * helper is set to null.
	 */
	public void close() {
		if (mDbHelper != null) {
			mDbHelper.close();
			mDbHelper = null;
		}
	}

	public boolean insertVideoData(VideoData videoData) {
		boolean ret = false;
		if (mDb.isOpen()) {
			int insertId = 0;

			ContentValues initialValues = new ContentValues();
			initialValues.put(COL_VIDEO_EPISODE_ID, videoData.getEpisodeId());
			initialValues.put(COL_VIDEO_PATH, videoData.getVideoPath());
			initialValues.put(COL_VIDEO_THUMBNAIL_PATH,
					videoData.getThumbnailPath());
			initialValues.put(COL_VIDEO_FRAMERATE, videoData.getFrameRate());

			// SQLite returns the new row id, or -1 on failure; the id is written back into
			// videoData either way, and only a positive id reports success.
			insertId = (int) mDb.insert(TABLE_VIDEO, null, initialValues);
			videoData.setId(insertId);

			ret = (insertId > 0);
		}
		return ret;
	}

	public boolean updateVideoData(VideoData videoData) {
		boolean ret = false;
		if (mDb.isOpen()) {
			ContentValues initialValues = new ContentValues();
			initialValues.put(COL_VIDEO_EPISODE_ID, videoData.getEpisodeId());
			initialValues.put(COL_VIDEO_PATH, videoData.getVideoPath());
			initialValues.put(COL_VIDEO_THUMBNAIL_PATH,
					videoData.getThumbnailPath());
			initialValues.put(COL_VIDEO_FRAMERATE, videoData.getFrameRate());
			initialValues.put(COL_VIDEO_SHARE_FLAG, videoData.isShare() ? 1 : 0);

			// The where clause matches the row by its _id, and the return value is the number of
			// rows changed, so 0 means no row had that id.
			int updatedId = mDb.update(TABLE_VIDEO, initialValues, COL_VIDEO_ID
					+ "=" + videoData.getId(), null);
			ret = (updatedId != 0);
		}

		return ret;
	}

	public List<VideoData> getVideoDataListAll() {
		final String tableList = String.format("SELECT * FROM %s", TABLE_VIDEO);
		Cursor c = mDb.rawQuery(tableList, null);

		int cursorCnt = c.getCount();
		// The list is sized to the row count up front; an empty table yields an empty list.
		List<VideoData> videoDataList = new ArrayList<VideoData>(cursorCnt);

		while (c.moveToNext()) {
			int id = c.getInt(c.getColumnIndex(COL_VIDEO_ID));
			int episode_id = c.getInt(c.getColumnIndex(COL_VIDEO_EPISODE_ID));
			String videoPath = c.getString(c.getColumnIndex(COL_VIDEO_PATH));
			String thumbnailPath = c.getString(c
					.getColumnIndex(COL_VIDEO_THUMBNAIL_PATH));
			int frameRate = c.getInt(c.getColumnIndex(COL_VIDEO_FRAMERATE));
			// Any non-zero stored flag maps to a shared video.
			int shareFlag = c.getInt(c.getColumnIndex(COL_VIDEO_SHARE_FLAG));

			VideoData videoData = new VideoData();
			videoData.setId(id);
			videoData.setEpisodeId(episode_id);
			videoData.setVideoPath(videoPath);
			videoData.setThumbnailPath(thumbnailPath);
			videoData.setFrameRate(frameRate);
			videoData.setShare(shareFlag != 0);

			videoDataList.add(videoData);
		}
		c.close();

		return videoDataList;
	}

	public boolean deleteVideoData(VideoData videoData) {
		boolean ret = false;

		if (mDb.isOpen()) {
			// Deletes by _id and logs the number of rows removed; success means at least one row
			// was removed.
			int deleteResult = mDb.delete(TABLE_VIDEO,
					String.format("%s=%d", COL_VIDEO_ID, videoData.getId()),
					null);

			Trace.Error("DeleteResult: " + deleteResult);
			ret = deleteResult != 0;
		}

		return ret;
	}

	/**
	 * onCreate creates the video table only when the database file does not exist yet.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {

		public DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(SQL_CREATE_TABLE_VIDEO);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		}

	}
}
