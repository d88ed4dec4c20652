/*
 * Static holder of reader settings and storage folders. The base folder lives in the default
 * shared preferences under baseFolderPath and defaults to reader_data on external storage. Every
 * subfolder getter rereads it and creates the subfolder on demand. changeBaseFolder stores a new
 * base, points the download manager at it and starts a StorageCopyTask, which later calls
 * replacePathInBooks and loadSettings. loadSettings copies the page-number, page-break and
 * screen-on preferences into public static fields.
 */
package com.valrovo.reader.gui.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.WindowManager;

import com.valrovo.reader.engine.data.BookEntry;
import com.valrovo.reader.engine.data.LibraryDatabaseHelper;
import download.DownloadManager;

import java.io.File;

public final class StoragePaths {

	/**
	 * Captured once, when the class loads.
	 */
	private static final String externalStoragePath = Environment.getExternalStorageDirectory().getPath();

	public static boolean isReady = true;

	public static boolean useNewLayout = false;

	public static boolean showPageNumber = true;

	public static boolean breakOnPagebreak = false;

	/**
	 * Parsed from the string preference screen_on_new, and set to 0 when that value is missing or
	 * is not a number.
	 */
	public static int screenOnSetting = 0;

	/**
	 * Cached copy of the preference, null until initBaseFolder first runs.
	 */
	private static String baseFolderPath = null;

	public static String getStandalonesPath(Context context) {
		return getSubfolderPath("standalones", context);
	}

	/**
	 * Rereads the base folder on every call, so a changed preference takes effect at once. A
	 * failed mkdirs is only logged, and the path is returned either way.
	 */
	private static String getSubfolderPath(String subfolderName, Context context) {
		initBaseFolder(context);
		File subfolder = new File(baseFolderPath, subfolderName);
		if (!subfolder.exists()) {
			boolean createResult = subfolder.mkdirs();
			System.out.println("### NOT EXIST FILE. getRelativePath = " + subfolder.getPath() + " baseFolderPath: " + baseFolderPath + " Create Result: " + createResult);
		}
		System.out.println("### getRelativePath = " + subfolder.getPath() + " baseFolderPath: " + baseFolderPath);
		return subfolder.getPath();
	}

	/**
	 * Uses a plain substring replace on each book's directory and picture paths. For example, old
	 * base /a/reader_data and new base /b/lib turn /a/reader_data/standalones/12 into
	 * /b/lib/standalones/12. Every match in the string is replaced, not only a leading one.
	 */
	public static void replacePathInBooks(Context context, String oldBasePath, String newBasePath) {
		LibraryDatabaseHelper libraryDatabaseHelper = LibraryDatabaseHelper.getInstance(context);
		BookEntry[] books = libraryDatabaseHelper.getBooks();
		if (books != null)
			for (BookEntry bookEntry : books) {
				bookEntry.dirPath = bookEntry.dirPath.replace(oldBasePath, newBasePath);
				bookEntry.picPath = bookEntry.picPath.replace(oldBasePath, newBasePath);
				// Each book is written back even when neither of its paths changed.
				libraryDatabaseHelper.updateBook(bookEntry, true);
			}

	}

	/**
	 * The old base must be read before the preference is overwritten, or initBaseFolder would
	 * already return the new one.
	 */
	public static void changeBaseFolder(final String newBasePath, final Context context, final Runnable onDone) {
		final String oldBasePath = initBaseFolder(context);
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		// commit writes synchronously, so the copy thread, which rereads the preference, sees the
		// new base.
		sharedPreferences.edit().putString("baseFolderPath", newBasePath).commit();
		baseFolderPath = newBasePath;
		// Each getSubfolderPath call here creates downloads under the new base if it is missing.
		DownloadManager.getInstance(context, getSubfolderPath("downloads", context)).setDownloadDir(getSubfolderPath("downloads", context));
		System.out.println("###  oldBasePath = " + oldBasePath + " newBasePath: " + newBasePath);
		// Handler() needs a looper on the calling thread; the copy task posts its notifier through
		// this handler, so the notifier runs back on this thread.
		Handler handler = new Handler();
		new StorageCopyTask(context, oldBasePath, newBasePath, onDone, handler).start();
	}

	public static String getTempPath(final Context context) {
		return getSubfolderPath("temp", context);
	}

	public static String getDownloadsPath(Context context) {
		return getSubfolderPath("downloads", context);
	}

	public static DisplaySettings getDisplaySettings(Context context) {
		Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		int dispWidth = display.getWidth();
		int dispHeight = display.getHeight();
		float scale = context.getResources().getDisplayMetrics().density;
		int pictureWidth = 84;
		int pictureHeight = 98;
		// Either orientation qualifies: 800x700 and 700x800 both pass, while 800x600 does not.
		if (display.getWidth() >= 800 && display.getHeight() >= 700 || display.getWidth() >= 700 && display.getHeight() >= 800) {
			pictureWidth = 96;
			pictureHeight = 112;
		}
		// Sizes are in density-independent units and are scaled here, with the added 0.5 rounding
		// to the nearest pixel. For example, with scale 1.5, 84 gives (int)(0.5 + 126) = 126 and
		// 98 gives 147.
		return new DisplaySettings((int) (0.5f + scale * pictureWidth), (int) (0.5f + scale * pictureHeight), dispWidth, scale, dispHeight);
	}

	public static void loadSettings(Context context) {
		SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(context);

		initBaseFolder(context);

		try {
			// The preference is stored as a string, so it has to be parsed, and any parse failure
			// falls back to 0.
			screenOnSetting = Integer.parseInt(appPrefs.getString("screen_on_new", "0"));
		} catch (Exception e) {
			e.printStackTrace();
			screenOnSetting = 0;
		}

		showPageNumber = appPrefs.getBoolean("show_page_number", true);

		breakOnPagebreak = appPrefs.getBoolean("break_on_pagebreak_tag", false);
	}

	/**
	 * Reads the base folder from preferences, writing the default on first use so later reads
	 * agree. It also refreshes the static cache and returns its value.
	 */
	private static String initBaseFolder(Context context) {
		SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		baseFolderPath = appPrefs.getString("baseFolderPath", null);
		if (baseFolderPath == null) {
			baseFolderPath = externalStoragePath + "/reader_data";
			appPrefs.edit().putString("baseFolderPath", baseFolderPath).commit();
		}
		return baseFolderPath;
	}

}
