/*
 * Background thread that moves the library to a new base folder. It copies the whole old directory
 * tree to the new one, rewrites the stored book paths, and registers any book in the new
 * standalones subfolder that the library database lacks. It then reloads settings and posts a
 * CopyTaskNotifier to the handler it was given. That handler is created on the calling thread in
 * StoragePaths.changeBaseFolder, so the notifier runs there.
 */
package com.valrovo.reader.gui.storage;

import android.content.Context;
import android.os.Handler;

import com.valrovo.reader.engine.util.BookInfoNode;
import com.valrovo.reader.engine.crypto.AesDecryptor;
import com.valrovo.reader.engine.data.BookEntry;
import com.valrovo.reader.engine.data.LibraryDatabaseHelper;
import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;

final class StorageCopyTask extends Thread {
	final String oldBasePath;

	final String newBasePath;

	final Context context;

	final Runnable onDone;

	final Handler handler;

	StorageCopyTask(Context context, String oldBasePath, String newBasePath, Runnable onDone, Handler handler) {
		this.context = context;
		this.oldBasePath = oldBasePath;
		this.newBasePath = newBasePath;
		this.onDone = onDone;
		this.handler = handler;
	}

	@Override
	public final void run() {
		// If the copy throws, the path rewrite is skipped as well, so database paths keep the old
		// base, but the scan below still runs.
		try {
			FileUtils.copyDirectory(new File(oldBasePath), new File(newBasePath));
			StoragePaths.replacePathInBooks(context, oldBasePath, newBasePath);
		} catch (IOException e) {
			e.printStackTrace();
		}
		// getStandalonesPath rereads the base folder from preferences, which changeBaseFolder has
		// already set to the new path, so this lists the copied tree and creates the folder if it
		// is absent. listFiles returns null when the path is not a readable directory.
		File[] files = new File(StoragePaths.getStandalonesPath(context)).listFiles();
		AesDecryptor decryptor = new AesDecryptor("BOOK_KEY_PLACEHOLDER".getBytes());
		LibraryDatabaseHelper lib = LibraryDatabaseHelper.getInstance(context);
		if (files != null) {
			BookEntry bookEntry;
			BookInfoNode bookInfo;
			// Register every standalone book found in the new location that the library does not know yet
			for (File f : files) {
				try {
					// Each book folder carries an encrypted bookinfo.xml, and only the first node
					// parsed from it is used.
					byte[] bookInfoBytes = decryptor.decrypt(f.getPath() + File.separator + "bookinfo.xml");
					bookInfo = (BookInfoNode) BookInfoNode.parseBookInfos(bookInfoBytes).get(0);
					// The directory path is the book folder itself and the picture path is its pic
					// subfolder; the three -1 values are fixed here rather than read from
					// bookinfo.
					bookEntry = new BookEntry(bookInfo.title, bookInfo.author, bookInfo.year, f.getPath(), f.getPath() + File.separator + "pic", bookInfo.bookNumber, -1, -1, -1, bookInfo.description, bookInfo.version, bookInfo.language, bookInfo.buildVersion);

					// A book already known by its number is left alone, so running the scan again
					// adds no duplicates. A failure in one folder is printed and the loop moves on
					// to the next.
					if (lib.getBookByNumber("" + bookEntry.bookNumber) == null)
						lib.addBook(bookEntry);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		// Reloading here means the static settings reflect the new base folder before the caller
		// is notified.
		StoragePaths.loadSettings(context);
		if (onDone != null)
			handler.post(new CopyTaskNotifier(this));
	}
}
