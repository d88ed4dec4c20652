/*
 * Writes a two-chapter book into the standalones folder as encrypted bookinfo, toc and text files,
 * registers a share activity with the package manager shadow, and adds the book row, returning its
 * row id. Tests rely on the fixed chapter lines for offsets and selected words, and on SHARE_APP
 * as the ACTION_SEND text/plain target.
 */
package com.valrovo.reader.engine.engine;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;

import com.valrovo.reader.engine.Crypt;
import com.valrovo.reader.engine.data.BookEntry;
import com.valrovo.reader.engine.data.LibraryDatabaseHelper;
import com.valrovo.reader.gui.storage.StoragePaths;

import java.io.File;

/** Makes a small book in the standalones folder, registers it, and registers an app that shares text. */
public final class SampleBook {
    public static final String[] CHAPTER_ONE = {"In the name of God, the Merciful.", "The reader opens books chapter by chapter.",
            "A highlight keeps a colour and a note."};
    public static final String[] CHAPTER_TWO = {"The second chapter begins here.", "Search finds the reader in every book."};
    public static final ComponentName SHARE_APP = new ComponentName("org.example.notes", "org.example.notes.ShareActivity");

    public static long make(Context context, String title) throws Exception {
        File dir = new File(StoragePaths.getStandalonesPath(context), title);
        String one = String.join("\n", CHAPTER_ONE) + "\n", two = String.join("\n", CHAPTER_TWO) + "\n";
        // Chapter bounds are UTF-8 byte offsets into the joined text. Chapter one's three lines
        // plus their newlines make 116 bytes, so it spans 0 to 116, and chapter two's 71 bytes
        // span 116 to 187.
        int split = one.getBytes("UTF-8").length, end = split + two.getBytes("UTF-8").length;
        Crypt.write(new File(dir, "bookinfo.xml"), Crypt.encrypt(Crypt.BOOK_KEY, Crypt.bookInfo(title, "Hafez", 5)));
        Crypt.write(new File(dir, "toc.xml"), Crypt.encrypt(Crypt.TOC_KEY, "<tocs><toc><type>h1</type><title>Chapter One</title><start>0</start><end>"
                + split + "</end></toc><toc><type>h1</type><title>Chapter Two</title><start>" + split + "</start><end>" + end + "</end></toc></tocs>"));
        Crypt.write(new File(dir, "text"), Crypt.encryptChunks(Crypt.BOOK_KEY.getBytes(), (one + two).getBytes("UTF-8")));
        // With this icon set, the quick share button is visible; ReaderActivityTest clears the
        // icon to hide the button.
        shadowOf(context.getPackageManager()).setApplicationIcon(SHARE_APP.getPackageName(), new ColorDrawable(0xff3f51b5));
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(SHARE_APP);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addDataType("text/plain");
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(SHARE_APP, filter);
        // The row points at the folder just written, with book number 5 and author "Hafez", which
        // highlights take as their reference.
        return LibraryDatabaseHelper.getInstance(context).addBook(new BookEntry(title, "Hafez", "1390", dir.getPath(),
                dir.getPath() + "/pic", 5, -1, -1, -1, "", "1", "en", 0));
    }
}
