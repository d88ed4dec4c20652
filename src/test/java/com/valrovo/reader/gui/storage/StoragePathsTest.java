/*
 * Checks StoragePaths on the Robolectric context: the default base folder and its subfolders,
 * settings read from preferences, display sizes from screen density, and moving the base folder.
 * The move runs asynchronously and reports through a callback, so the changeBaseFolder helper
 * polls for it while idling the main looper. The move test checks copied files, rewritten book
 * paths and registered standalones, then a move that cannot create its folder.
 */
package com.valrovo.reader.gui.storage;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.valrovo.reader.engine.Crypt;
import com.valrovo.reader.engine.data.BookEntry;
import com.valrovo.reader.engine.data.LibraryDatabaseHelper;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StoragePathsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void defaultBaseFolderSubfoldersAndSettings() {
        // With baseFolderPath removed, asking for a path fills in a default ending in
        // "/reader_data" and saves it, so it can be read back. Each subfolder is created directly
        // under that default.
        PreferenceManager.getDefaultSharedPreferences(context).edit().remove("baseFolderPath")
                .putString("screen_on_new", "2").putBoolean("show_page_number", false).commit();
        String[] paths = {StoragePaths.getStandalonesPath(context), StoragePaths.getTempPath(context), StoragePaths.getDownloadsPath(context)};
        String base = PreferenceManager.getDefaultSharedPreferences(context).getString("baseFolderPath", null);
        assertTrue(base.endsWith("/reader_data"));
        for (String path : paths) {
            assertEquals(base, new File(path).getParent());
            assertTrue(new File(path).isDirectory());
        }
        // "2" is parsed to 2 and a non-numeric "x" gives 0; show_page_number is read as false, and
        // breakOnPagebreak stays false.
        StoragePaths.loadSettings(context);
        assertEquals(2, StoragePaths.screenOnSetting);
        assertFalse(StoragePaths.showPageNumber);
        assertFalse(StoragePaths.breakOnPagebreak);
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("screen_on_new", "x").commit();
        StoragePaths.loadSettings(context);
        assertEquals(0, StoragePaths.screenOnSetting);

        DisplaySettings display = StoragePaths.getDisplaySettings(context);
        float scale = context.getResources().getDisplayMetrics().density;
        // pictureWidth is 84 density-independent pixels rounded to pixels, for example (int)(0.5 +
        // 2.0 * 84) = 168 at density 2; maxWidth is the screen width.
        assertEquals((int) (0.5f + scale * 84), display.pictureWidth);
        assertEquals(context.getResources().getDisplayMetrics().widthPixels, display.maxWidth);
    }

    @Test
    public void changeBaseFolderCopiesFilesMovesBooksAndRegistersStandalones() throws Exception {
        File oldBase = new File(context.getFilesDir(), "old");
        File newBase = new File(context.getFilesDir(), "new");
        // The old base is set first, so the standalones folder used below is the one the move
        // copies.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("baseFolderPath", oldBase.getPath()).commit();
        LibraryDatabaseHelper db = LibraryDatabaseHelper.getInstance(context);
        db.getDatabase().delete("books", null, null);
        String bookDir = new File(oldBase, "books/1").getPath();
        long known = db.addBook(new BookEntry("Known", "a", "1", bookDir, bookDir + "/pic", 1, -1, -1, -1, "p", "1", "fa", 0));
        Crypt.write(new File(bookDir, "text"), "words".getBytes());
        File standalone = new File(StoragePaths.getStandalonesPath(context), "s1");
        // One standalone has a valid encrypted bookinfo with number 77; the other holds plain
        // bytes and does not become a book, so the library ends with two books.
        Crypt.write(new File(standalone, "bookinfo.xml"), Crypt.encrypt(Crypt.BOOK_KEY, Crypt.bookInfo("Alone", "Writer", 77)));
        Crypt.write(new File(StoragePaths.getStandalonesPath(context), "broken/bookinfo.xml"), "not encrypted".getBytes());

        changeBaseFolder(newBase);
        assertEquals("words", new String(com.valrovo.reader.engine.util.FileUtils.readFileBytes(newBase + "/books/1/text")));
        assertEquals(newBase + "/books/1", db.getBook(known).dirPath);
        BookEntry alone = db.getBookByNumber("77");
        assertEquals("Alone", alone.title);
        assertEquals(newBase + "/standalones/s1", alone.dirPath);
        // A standalone registered during the move gets version 3.
        assertEquals(3, alone.version);
        assertEquals(2, db.getBooks().length);
        assertTrue(new File(StoragePaths.getDownloadsPath(context)).getPath().startsWith(newBase.getPath()));

        // a folder that can't be made: nothing copied, the books stay where they are
        changeBaseFolder(new File(Crypt.write(new File(context.getFilesDir(), "plain-file"), new byte[0]), "base"));
        assertEquals(newBase + "/books/1", db.getBook(known).dirPath);
    }

    /**
     * Waits up to 500 rounds of 20 ms, about 10 seconds, idling the main looper each round so a
     * callback posted there can run, and fails if it never does.
     */
    private void changeBaseFolder(File base) throws Exception {
        final boolean[] done = new boolean[1];
        StoragePaths.changeBaseFolder(base.getPath(), context, new Runnable() {
            public void run() {
                done[0] = true;
            }
        });
        for (int i = 0; i < 500 && !done[0]; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done[0]);
    }
}
