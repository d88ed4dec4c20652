/*
 * Single shared SQLite helper for the download task table; every query and write method is
 * synchronized on that one instance. Rows are read in COLUMNS order and mapped to a DownloadTask
 * by position. Writes build their column values from the task's fields and leave _id to the
 * database. Every lookup returns tasks newest first by add_date.
 */
package download;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import java.util.ArrayList;

/**
 * Keeps the download tasks in SQLite.
 */
public final class TaskStore extends SQLiteOpenHelper {

	/**
	 * Order matters: read takes values by these indices, so index 4 is status and index 10 is
	 * add_date.
	 */
	private static final String[] COLUMNS = { "_id", "title", "category", "url", "status", "progress", "total_size",
			"file_path", "task_key", "error_message", "add_date" };

	private static TaskStore instance;

	private TaskStore(Context context) {
		super(context, "downloads", null, 1);
	}

	/**
	 * Creates the instance lazily, once per process; the context from the first call is the one
	 * kept.
	 */
	synchronized public static TaskStore getInstance(Context context) {
		if (instance == null)
			instance = new TaskStore(context);
		return instance;
	}

	@Override
	public final void onCreate(SQLiteDatabase db) {
		// Because _id is AUTOINCREMENT, ids of deleted tasks are not handed out again.
		db.execSQL("CREATE TABLE tasks(_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, category TEXT, url TEXT, "
				+ "status INTEGER, progress INTEGER, total_size INTEGER, file_path TEXT, task_key TEXT, "
				+ "error_message TEXT, add_date INTEGER)");
	}

	/**
	 * The schema has a single version, so no upgrade steps run.
	 */
	@Override
	public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	private static DownloadTask read(Cursor c) {
		// status, progress and total_size are stored as INTEGER but read with getString, which
		// returns their text form.
		return new DownloadTask(c.getInt(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4),
				c.getString(5), c.getString(6), c.getString(7), c.getString(8), c.getString(9), c.getLong(10));
	}

	private ArrayList query(String selection, String[] args) {
		ArrayList tasks = new ArrayList();
		// Reads also go through the writable database; the cursor is closed only after all rows
		// are copied into the list.
		Cursor c = getWritableDatabase().query("tasks", COLUMNS, selection, args, null, null, "add_date DESC");
		while (c.moveToNext())
			tasks.add(read(c));
		c.close();
		return tasks;
	}

	private static ContentValues values(DownloadTask task) {
		ContentValues values = new ContentValues();
		values.put("title", task.title);
		values.put("category", task.category);
		values.put("url", task.url);
		values.put("status", task.status);
		values.put("progress", task.progress);
		values.put("total_size", task.totalSize);
		values.put("file_path", task.filePath);
		values.put("task_key", task.key);
		values.put("error_message", task.errorMessage);
		values.put("add_date", task.addDate);
		return values;
	}

	/** The tasks in one of the given states; all categories when category is empty. */
	public final synchronized ArrayList findByStatus(String category, int[] statuses) {
		String[] states = new String[statuses.length];
		for (int i = 0; i < statuses.length; i++)
			states[i] = String.valueOf(statuses[i]);
		// Status numbers go straight into the SQL text, so {1, 3} gives "status IN (1,3)"; the
		// category is passed as a bound argument instead.
		String selection = "status IN (" + TextUtils.join(",", states) + ")";
		if (TextUtils.isEmpty(category))
			return query(selection, null);
		return query(selection + " AND category = ?", new String[] { category });
	}

	public final synchronized DownloadTask findByKey(String key) {
		ArrayList tasks = query("task_key = ?", new String[] { key });
		// When several tasks share a key, only the newest is returned; no match gives null.
		return tasks.isEmpty() ? null : (DownloadTask) tasks.get(0);
	}

	public final synchronized DownloadTask findById(int id) {
		ArrayList tasks = query("_id = ?", new String[] { String.valueOf(id) });
		return tasks.isEmpty() ? null : (DownloadTask) tasks.get(0);
	}

	public final synchronized DownloadTask insert(DownloadTask task) {
		// The new row id is stored on the task and also returned with it; SQLiteDatabase.insert
		// returns -1 on failure, which then becomes the id.
		task.id = (int) getWritableDatabase().insert("tasks", null, values(task));
		return task;
	}

	public final synchronized void update(DownloadTask task) {
		// Matches the row by task.id, so the task must already have been inserted; every column
		// except _id is overwritten.
		getWritableDatabase().update("tasks", values(task), "_id = ?", new String[] { String.valueOf(task.id) });
	}

	public final synchronized void delete(int id) {
		getWritableDatabase().delete("tasks", "_id = ?", new String[] { String.valueOf(id) });
	}
}
