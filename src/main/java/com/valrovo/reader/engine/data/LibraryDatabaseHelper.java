/*
 * Stores a reader's library in a local SQLite database: books on the device, highlights inside
 * them, recent search queries, messages, and a downloaded catalog of books and subjects that is
 * joined to local books by book number. One shared helper holds a single writable connection, and
 * each query or write method reopens it first if it is missing or closed. Changes made through
 * setFavorite, addBook, updateBook and deleteBook can be announced to java.util.Observer instances
 * registered on the shared notifier; highlight, search and message changes are never announced.
 * Highlights are located by block number plus a start index inside that block, and that pair sets
 * the order used by every navigation query.
 */
package com.valrovo.reader.engine.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Observer;

/**
 * Instances are only created through getInstance, so all callers share one connection handle and
 * one observer list.
 */
public final class LibraryDatabaseHelper extends SQLiteOpenHelper {
    private static LibraryDatabaseHelper instance;
    /**
     * Cached handle; it is null until the first openDatabase call and is replaced whenever it is
     * found closed.
     */
    private SQLiteDatabase database;
    /**
     * Observers added through addObserver receive the affected BookEntry as the argument, or no
     * argument after deleteBook.
     */
    private DatabaseNotifier notifier = new DatabaseNotifier(this);

    private LibraryDatabaseHelper(Context context) {
        // Version 54 is the schema that onCreate builds directly; opening a file stored at a lower
        // version runs onUpgrade from that stored version instead.
        super(context, "zohoorlibrary", null, 54);
    }

    /**
     * Synchronized so two threads cannot each create an instance; the context passed on later
     * calls is ignored once the instance exists.
     */
    public static synchronized LibraryDatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = new LibraryDatabaseHelper(context);
        }
        return instance;
    }

    /**
     * getWritableDatabase is also where onCreate or onUpgrade run on the very first open, so
     * schema setup happens lazily on the first real operation.
     */
    private void openDatabase() {
        if (database == null || !database.isOpen()) {
            database = getWritableDatabase();
        }
    }

    public final synchronized long setFavorite(int bookNumber, boolean favorite) {
        openDatabase();
        ContentValues values = new ContentValues();
        values.put("is_favorite", favorite ? 1 : 0);
        // Rows are matched by book_number, not by _id, so every row carrying that number changes;
        // the result is the count of updated rows, 0 when the number is unknown.
        long rows = database.update("books", values, "book_number = ?", new String[]{String.valueOf(bookNumber)});
        // Re-read after the update so observers get the stored state; this is null when no row has
        // the number, and observers are still notified with null.
        BookEntry book = getBookByNumber(String.valueOf(bookNumber));
        notifier.setChanged();
        notifier.notifyObservers(book);
        return rows;
    }

    public final synchronized long addBook(BookEntry book) {
        System.out.println("### addBook,  book = " + book);
        openDatabase();
        ContentValues values = new ContentValues();
        values.put("title", book.title);
        values.put("author", book.author);
        values.put("year", book.year);
        values.put("pic_path", book.picPath);
        values.put("dir_path", book.dirPath);
        values.put("book_number", book.bookNumber);
        // The publisher field goes into the description column, which the read methods return at
        // column index 15.
        values.put("description", book.publisher);
        values.put("version", book.version);
        values.put("lang", book.lang);
        values.put("build_version", book.buildVersion);
        values.put("reader_info_isfirst", book.readerInfoIsFirst);
        values.put("reader_info_islast", book.readerInfoIsLast);
        values.put("reader_info_page", book.readerInfoPage);
        values.put("reader_info_pos", book.readerInfoPos);
        values.put("last_read_time", book.lastReadTime);
        // insert returns the new row id, or -1 when the insert fails.
        long id = database.insert("books", null, values);
        // Writing the id back matters because updateBook matches rows on _id, not on book number.
        book.bookId = id;
        notifier.setChanged();
        notifier.notifyObservers(book);
        return id;
    }

    /**
     * Writes only the subject, reading-position, path and last-read columns; title, author, year,
     * version and the other columns keep their inserted values. The entry's bookId must match an
     * existing _id, otherwise 0 rows change.
     */
    public final synchronized long updateBook(BookEntry book, boolean notify) {
        openDatabase();
        ContentValues values = new ContentValues();
        // The subject fields shift names by one: subject1 goes to subject, subject2 to subject_1,
        // subject3 to subject_2.
        values.put("subject", book.subject1);
        values.put("subject_1", book.subject2);
        values.put("subject_2", book.subject3);
        values.put("reader_info_isfirst", book.readerInfoIsFirst);
        values.put("reader_info_islast", book.readerInfoIsLast);
        values.put("reader_info_page", book.readerInfoPage);
        values.put("reader_info_pos", book.readerInfoPos);
        values.put("last_read_time", book.lastReadTime);
        values.put("dir_path", book.dirPath);
        values.put("pic_path", book.picPath);
        long rows = database.update("books", values, "_id = ?", new String[]{book.bookId + ""});
        // With notify false the row still changes but observers are not called; saveBook always
        // passes true.
        if (notify) {
            notifier.setChanged();
            notifier.notifyObservers(book);
        }
        return rows;
    }

    public final synchronized long deleteHighlight(HighlightEntry highlight) {
        openDatabase();
        String whereClause = "_id = ? ";
        String[] whereArgs = new String[]{highlight.getId() + ""};
        // A positive block id also removes every highlight grouped under it: for id 12 and block
        // id 7, row 12 and all rows with related_id 7 are deleted. The result is the number of
        // rows removed.
        if (highlight.getBlockId() > 0) {
            whereClause = "_id = ? OR related_id = ? ";
            whereArgs = new String[]{highlight.getId() + "", highlight.getBlockId() + ""};
        }
        return database.delete("highlight", whereClause, whereArgs);
    }

    /**
     * Returns null rather than an empty cursor; a non-null cursor is already on its first row, in
     * reading order by block then start index, and the caller must close it.
     */
    public final synchronized Cursor getHighlightsCursor(long bookId) {
        openDatabase();
        Cursor cursor = database.query("highlight", new String[]{"_id", "book_id", "start_index", "end_index", "color", "block_number", "description_text", "description_title", "note", "page_in_book", "related_id", "ref"}, "book_id = ?", new String[]{String.valueOf(bookId)}, null, null, "block_number ,start_index");
        if (!cursor.moveToFirst()) {
            cursor.close();
            return null;
        }
        return cursor;
    }

    public final SQLiteDatabase getDatabase() {
        openDatabase();
        return this.database;
    }

    /**
     * Finds the highlight just before a position in reading order, skipping highlights grouped
     * under relatedId. When multiHighlight is non-null it must have at least one element, and its
     * first slot reports whether a second earlier match exists.
     */
    public final HighlightEntry findHighlightBefore(long bookId, int blockNumber, int startIndex, long relatedId, boolean[] multiHighlight, boolean withNote) {
        openDatabase();
        // For block 5, start 30 this matches rows in block 5 starting before 30 and any row in
        // blocks 0 to 4; descending order puts the nearest one first. Rows with related_id 0
        // always pass, while rows whose related_id is NULL satisfy neither comparison and are left
        // out. withNote keeps only rows with a non-empty note.
        Cursor c = database.query("highlight", new String[]{"_id", "book_id", "start_index", "end_index","color","block_number","description_text",  "description_title", "note", "page_in_book", "related_id", "ref"}
                , " (related_id == 0 or related_id != ?) and book_id = ? and ((start_index < ? and block_number == ?) or (block_number < ? ))" + (withNote ? " and note IS NOT NULL and note !=''" : ""), new String[]{String.valueOf(relatedId), String.valueOf(bookId), String.valueOf(startIndex), String.valueOf(blockNumber), String.valueOf(blockNumber)}, null, null, "block_number desc,start_index desc", "2");
        HighlightEntry highlight = null;
        if (c.moveToFirst()) {
            highlight = new HighlightEntry(c);
        }
        if (multiHighlight != null) {
            multiHighlight[0] = false;
        }
        // The limit of 2 rows is enough to tell one match from several without reading all of
        // them.
        if (c.getCount() > 1 && multiHighlight != null && multiHighlight.length > 0) {
            multiHighlight[0] = true;
        }
        c.close();
        return highlight;
    }

    /**
     * Convenience form with no multiple-match flag and notes not required.
     */
    public final synchronized HighlightEntry findHighlightAfter(long bookId, int blockNumber, long startIndex, long relatedId) {
        return findHighlightAfter(bookId, blockNumber, startIndex, relatedId, null, false);
    }

    /**
     * Mirror of findHighlightBefore: strictly later start in the same block, or any later block,
     * ascending so the nearest following highlight comes first.
     */
    public final synchronized HighlightEntry findHighlightAfter(long bookId, int blockNumber, long startIndex, long relatedId, boolean[] multiHighlight, boolean withNote) {
        openDatabase();
        HighlightEntry highlight = null;
        Cursor c = database.query("highlight", new String[]{"_id", "book_id", "start_index", "end_index","color","block_number","description_text",  "description_title", "note", "page_in_book", "related_id", "ref"}
                , "(related_id == 0 or related_id != ?) and book_id = ? and ((start_index > ? and block_number == ?) or (block_number > ? ))" + (withNote ? " and note IS NOT NULL and note !=''" : ""), new String[]{String.valueOf(relatedId), String.valueOf(bookId), String.valueOf(startIndex), String.valueOf(blockNumber), String.valueOf(blockNumber)}, null, null, "block_number ,start_index", "2");
        if (c.moveToFirst()) {
            highlight = new HighlightEntry(c);
        }
        if (multiHighlight != null) {
            multiHighlight[0] = false;
        }
        if (c.getCount() > 1 && multiHighlight != null && multiHighlight.length > 0) {
            multiHighlight[0] = true;
        }
        c.close();
        return highlight;
    }

    /**
     * Jumps to the neighbouring book that has highlights and returns its first highlight when
     * moving forward, or its last when moving backward; null when there is no such book.
     */
    public final synchronized HighlightEntry findAdjacentBookHighlight(long bookId, boolean forward) {
        openDatabase();
        // Books that have highlights, in order of their first highlight; pick the one after or before bookId
        Cursor cursor = database.rawQuery("select book_id, min(_id) from highlight group by book_id order by 2", null);
        // -1 marks "no neighbour"; the final query then looks for book_id -1 and returns null
        // unless a row has that id.
        long targetBookId = -1;
        if (forward) {
            if (cursor.moveToFirst()) {
                do {
                    // With books ordered [4, 9, 2], forward from 9 gives 2; forward from 2 finds
                    // no next row, leaves -1, and the loop ends because moveToNext already failed.
                    if (cursor.getInt(0) == bookId) {
                        targetBookId = -1;
                        if (cursor.moveToNext()) {
                            targetBookId = cursor.getInt(0);
                            break;
                        }
                    }
                } while (cursor.moveToNext());
            }
        } else if (cursor.moveToFirst()) {
            // Backward keeps the previous row's id: from 9 it gives 4, and from 4, the first row,
            // it stays -1. A bookId absent from the list also leaves -1.
            int previousBookId = -1;
            while (true) {
                int dbId = cursor.getInt(0);
                if (dbId == bookId) {
                    targetBookId = previousBookId;
                    break;
                }
                previousBookId = dbId;
                if (!cursor.moveToNext()) {
                    break;
                }
            }
        }
        cursor.close();
        // Descending order for a backward move makes the first row the book's last highlight in
        // reading order.
        cursor = database.query("highlight", new String[]{"_id", "book_id", "start_index", "end_index", "color", "block_number", "description_text", "description_title", "note", "page_in_book", "related_id", "ref"}, "book_id = ?", new String[]{String.valueOf(targetBookId)}, null, null, "block_number" + (forward ? "" : " Desc") + " ,start_index" + (forward ? "" : " Desc"));
        HighlightEntry highlight = null;
        if (cursor.moveToFirst()) {
            highlight = new HighlightEntry(cursor);
        }
        cursor.close();
        return highlight;
    }

    /**
     * Reassigns every highlight of book src to book dest in one statement; observers are not
     * notified and the return gives no count.
     */
    public final void moveHighlights(long src, long dest) {
        System.out.println("### moveHighlights sourceId = " + src + " destinationId = " + dest);
        openDatabase();
        database.execSQL("update highlight set book_id = ? where book_id = ?", new String[]{String.valueOf(dest), String.valueOf(src)});
    }

    /**
     * Records a search so that each distinct trimmed query is kept only once, with its latest
     * time.
     */
    public final synchronized void saveSearch(String query) {
        if (query != null) {
            query = query.trim();
        }
        openDatabase();
        // When the query already exists the subquery yields its _id, so the replace overwrites
        // that row with the new time; otherwise it yields NULL and the row gets a fresh
        // autoincrement id. The scope is always stored as 1.
        database.execSQL("insert or replace into last_search (_id, time, scope, query) values ( (select _id from last_search where query = ? limit 1), ?, ?, ? )", new String[]{query, System.currentTimeMillis() + "", "1", query});
    }

    public final void addObserver(Observer observer) {
        this.notifier.addObserver(observer);
    }

    /**
     * Looks for a zero-length highlight (start equals end) in one block whose start lies in
     * startFrom..startTo, both ends inclusive. Only the first match found is optionally deleted
     * before returning true.
     */
    public final boolean hasHighlightInRange(long bookId, int blockNumber, int startFrom, int startTo, boolean removeIt) {
        openDatabase();
        Cursor c = database.query("highlight", new String[]{"_id", "book_id", "start_index", "end_index","color","block_number","description_text",  "description_title", "note", "page_in_book", "related_id", "ref"}
                , "book_id = ? and block_number =? and start_index=end_index", new String[]{String.valueOf(bookId), String.valueOf(blockNumber)}, null, null, null);
        if (c.moveToFirst()) {
            do {
                int startIndex = c.getInt(2);
                if (startIndex >= startFrom && startIndex <= startTo) {
                    if (removeIt) {
                        // deleteHighlight also removes rows sharing the match's related id, so
                        // more than one row can go.
                        deleteHighlight(new HighlightEntry(c));
                    }
                    c.close();
                    return true;
                }
            } while (c.moveToNext());
        }
        c.close();
        return false;
    }

    /**
     * Reads the catalog table, keyed by the catalog _id, not the local books table; returns the
     * three subject ids in column order, or null when the catalog has no such book.
     */
    public final synchronized int[] getBookSubjects(int bookId) {
        int[] subjectIds;
        openDatabase();
        Cursor c = database.query("offline_list_books", new String[]{"subject", "subject_1", "subject_2"}, "_id = ? ", new String[]{String.valueOf(bookId)}, null, null, null);
        if (c.moveToFirst()) {
            subjectIds = new int[]{c.getInt(0), c.getInt(1), c.getInt(2)};
        } else {
            System.out.println("Model not find book subjects");
            subjectIds = null;
        }
        c.close();
        return subjectIds;
    }

    /**
     * Returns null instead of an empty array; no ORDER BY is given, so the order of highlights
     * within the block is not defined.
     */
    public final synchronized HighlightEntry[] getHighlightsInBlock(long bookId, int blockNumber) {
        openDatabase();
        Cursor cursor = database.query("highlight", new String[]{"_id", "book_id", "start_index", "end_index", "color", "block_number", "description_text", "description_title", "note", "page_in_book", "related_id", "ref"}, "book_id = ? and block_number = ?", new String[]{String.valueOf(bookId), String.valueOf(blockNumber)}, null, null, null);
        if (cursor.moveToFirst()) {
            HighlightEntry[] highlights = new HighlightEntry[cursor.getCount()];
            int i = 0;
            do {
                HighlightEntry highlight = new HighlightEntry(cursor);
                highlights[i++] = highlight;
            } while (cursor.moveToNext());
            cursor.close();
            return highlights;
        }
        cursor.close();
        return null;
    }

    public final synchronized long saveBook(BookEntry book) {
        return updateBook(book, true);
    }

    /**
     * Stores the block id in related_id and the chapter title in page_in_book, matching what
     * HighlightEntry reads back from those columns. Returns the new row id or -1; unlike addBook,
     * the entry's own id is not set here.
     */
    public final synchronized long addHighlight(HighlightEntry highlight) {
        openDatabase();
        ContentValues cv = new ContentValues();
        cv.put("book_id", highlight.getBookId());
        cv.put("start_index", highlight.getStartIndex());
        cv.put("end_index", highlight.getEndIndex());
        cv.put("color", highlight.getColor());
        cv.put("block_number", highlight.getBlockNumber());
        cv.put("description_text", highlight.getText());
        cv.put("description_title", highlight.getTitle());
        cv.put("note", highlight.getNote());
        cv.put("page_in_book", highlight.getChapterTitle());
        cv.put("related_id", highlight.getBlockId());
        cv.put("ref", highlight.getReference());

        long id = database.insert("highlight", null, cv);
        System.out.println("[Model] addHighLight " + highlight + " with new id: " + id);
        return id;
    }

    /**
     * Suggests up to five earlier searches containing the trimmed text, newest first, leaving out
     * the exact query itself. LIKE in SQLite ignores ASCII case, and % or _ typed by the user act
     * as wildcards. The caller closes the cursor.
     */
    public final synchronized Cursor searchLastSearches(String query) {
        if (query != null) {
            query = query.trim();
        }
        openDatabase();
        String q = "%" + query + "%";
        return database.query("last_search", new String[]{"_id", "query"}, "query LIKE ? AND query != ?", new String[]{q, query}, null, null, "time DESC", "5");
    }

    /**
     * Column 0 of messages is _id in the schema built here, so the list holds message ids as
     * Integer, oldest date first; it is empty, not null, when there are none.
     */
    public final ArrayList getMessageIds() {
        openDatabase();
        Cursor cursor = database.query("messages", null, null, null, null, null, "date");
        ArrayList messageIDs = new ArrayList();
        if (cursor.moveToFirst()) {
            do {
                messageIDs.add(cursor.getInt(0));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return messageIDs;
    }

    /**
     * Returns every highlight grouped under relatedId in reading order. The result is null both
     * for ids of 0 or below and when nothing matches, never an empty list.
     */
    public final synchronized ArrayList getRelatedHighlights(long relatedId) {
        ArrayList highlights = null;
        if (relatedId <= 0) {
            return null;
        }
        openDatabase();
        Cursor cursor = database.query("highlight", new String[]{"_id", "book_id", "start_index", "end_index", "color", "block_number", "description_text", "description_title", "note", "page_in_book", "related_id", "ref"}, "related_id = ?", new String[]{String.valueOf(relatedId)}, null, null, "block_number ,start_index");
        if (cursor.moveToFirst()) {
            highlights = new ArrayList();
            do {
                highlights.add(new HighlightEntry(cursor));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return highlights;
    }

    public final void removeObserver(Observer observer) {
        this.notifier.deleteObserver(observer);
    }

    /**
     * Messages whose readed flag is NULL or 0 both count as unread.
     */
    public final int getUnreadMessageCount() {
        openDatabase();
        Cursor cursor = database.rawQuery("select Count(*) from messages where readed is null or readed = 0", null);
        int count = cursor.moveToFirst() ? cursor.getInt(0) : 0;
        cursor.close();
        return count;
    }

    /**
     * Removes only the book row; its highlights stay in the highlight table. Observers are
     * notified with no argument, since the entry no longer exists.
     */
    public final synchronized long deleteBook(long bookId) {
        openDatabase();
        long deletedItemsCount = database.delete("books", "_id = ?", new String[]{String.valueOf(bookId)});
        this.notifier.setChanged();
        this.notifier.notifyObservers();
        return deletedItemsCount;
    }

    /**
     * Overwrites every highlight column of the row whose _id equals the entry's id and returns the
     * updated-row count.
     */
    public final synchronized long updateHighlight(HighlightEntry highlight) {
        openDatabase();
        ContentValues cv = new ContentValues();
        cv.put("book_id", highlight.getBookId());
        cv.put("start_index", highlight.getStartIndex());
        cv.put("end_index", highlight.getEndIndex());
        cv.put("color", highlight.getColor());
        cv.put("block_number", highlight.getBlockNumber());
        cv.put("description_text", highlight.getText());
        cv.put("description_title", highlight.getTitle());
        cv.put("note", highlight.getNote());
        cv.put("page_in_book", highlight.getChapterTitle());
        cv.put("related_id", highlight.getBlockId());
        cv.put("ref", highlight.getReference());
        return database.update("highlight", cv, "_id= ?", new String[]{"" + highlight.getId()});
    }

    /**
     * Lists all local books, each joined to its catalog entry through book_number = catalog _id;
     * field must be a books column name, and null leaves the order undefined. Returns null rather
     * than an empty array.
     */
    public final synchronized BookEntry[] getBooksOrderedBy(String field) {
        BookEntry[] books = null;
        openDatabase();
        // Positional arguments fill the query: %5$s is the 20 books columns, at indexes 0 to 19,
        // followed by IFNULL(catalog version, 1) at index 20 and the catalog file_name at index
        // 21. A book with no catalog row gets version 1 and a null file name.
        Cursor cursor = this.database.rawQuery(String.format("Select %5$s , IFNULL(%2$s.%6$s,1), %2$s.%8$s from %1$s left join %2$s on %1$s.%3$s = %2$s.%4$s Order By %7$s ", new Object[]{
                "books", "offline_list_books", "book_number", "_id", TextUtils.join(", ", new String[]{"books._id", "books.title", "books.author", "books.year", "books.dir_path", "books.pic_path", "books.book_number", "books.reader_info_isfirst", "books.reader_info_islast", "books.reader_info_page", "books.reader_info_pos", "books.last_read_time", "books.subject", "books.subject_1", "books.subject_2", "books.description", "books.version", "books.lang", "books.is_favorite", "books.build_version"}), "version", field == null ? "1" : "books." + field, "file_name"}), null);
        if (cursor.moveToFirst()) {
            books = new BookEntry[cursor.getCount()];
            int i = 0;
            do {
                // Indexes 7 to 11 are the reading-position columns and go to setReaderInfo instead
                // of the constructor; index 16 is the local version and 20 the catalog version.
                BookEntry book = new BookEntry(cursor.getLong(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(4), cursor.getString(5), cursor.getInt(6), cursor.getInt(12), cursor.getInt(13), cursor.getInt(14), cursor.getString(15), cursor.getInt(16), cursor.getInt(20), cursor.getString(21), cursor.getString(17), cursor.getInt(18), cursor.getInt(19));
                book.setReaderInfo(cursor.getInt(7), cursor.getInt(8), cursor.getInt(9), cursor.getInt(10), cursor.getLong(11));
                books[i++] = book;
            } while (cursor.moveToNext());
            cursor.close();
            return books;
        }
        cursor.close();
        return null;
    }

    public final synchronized BookEntry getBook(long bookId) {
        BookEntry entry;
        openDatabase();
        // Uses 19 columns without is_favorite, so build_version sits at index 18 and the shorter
        // constructor is used; the favorite flag is not loaded here.
        Cursor cursor = this.database.query("books", new String[]{"_id", "title", "author", "year", "dir_path", "pic_path", "book_number", "reader_info_isfirst", "reader_info_islast", "reader_info_page", "reader_info_pos", "last_read_time", "subject", "subject_1", "subject_2", "description", "version", "lang", "build_version"}, "_id = ? ", new String[]{String.valueOf(bookId)}, null, null, null);
        if (cursor.moveToFirst()) {
            // _id is read as text and parsed; it is an INTEGER PRIMARY KEY, so the text is always
            // numeric.
            entry = new BookEntry(Long.parseLong(cursor.getString(0)), cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(4), cursor.getString(5), cursor.getInt(6), cursor.getInt(12), cursor.getInt(13), cursor.getInt(14), cursor.getString(15), cursor.getInt(16), cursor.getString(17), cursor.getInt(18));
            entry.setReaderInfo(cursor.getInt(7), cursor.getInt(8), cursor.getInt(9), cursor.getInt(10), cursor.getLong(11));
            cursor.close();
        } else {
            cursor.close();
            entry = null;
        }
        return entry;
    }

    /**
     * Same columns and mapping as getBook, but matched on book_number; if several rows share the
     * number, only the first returned is used.
     */
    public final synchronized BookEntry getBookByNumber(String bookNumber) {
        BookEntry entry;
        openDatabase();
        Cursor c = this.database.query("books", new String[]{"_id", "title", "author", "year", "dir_path", "pic_path", "book_number", "reader_info_isfirst", "reader_info_islast", "reader_info_page", "reader_info_pos", "last_read_time", "subject", "subject_1", "subject_2", "description", "version", "lang", "build_version"}, "book_number = ? ", new String[]{bookNumber}, null, null, null);
        if (c.moveToFirst()) {
            entry = new BookEntry(Long.parseLong(c.getString(0)), c.getString(1), c.getString(2), c.getString(3), c.getString(4), c.getString(5), c.getInt(6), c.getInt(12), c.getInt(13), c.getInt(14), c.getString(15), c.getInt(16), c.getString(17), c.getInt(18));
            entry.setReaderInfo(c.getInt(7), c.getInt(8), c.getInt(9), c.getInt(10), c.getLong(11));
            c.close();
        } else {
            c.close();
            entry = null;
        }
        return entry;
    }

    /**
     * Empties both catalog tables and leaves local books untouched, so joined queries then report
     * version 1 and a null file name for every book.
     */
    public final synchronized void clearOfflineList() {
        openDatabase();
        database.delete("offline_list_books", null, null);
        database.delete("offline_list_books_subject", null, null);
    }

    /**
     * Same join as getBooks, sorted by books.title.
     */
    public final synchronized BookEntry[] getBooksByTitle() {
        return getBooksOrderedBy("title");
    }

    /**
     * Passes null, so the rows come back in no defined order.
     */
    public final synchronized BookEntry[] getBooks() {
        return getBooksOrderedBy(null);
    }

    /**
     * The ten most recently read books; SQLite sorts NULL last_read_time lowest, so books never
     * opened come last. Column layout and mapping match getBooksOrderedBy.
     */
    public final synchronized BookEntry[] getRecentBooks() {
        BookEntry[] books = null;
        openDatabase();
        Cursor cursor = this.database.rawQuery(String.format("Select %5$s , IFNULL(%2$s.%6$s,1), %2$s.%8$s from %1$s left join %2$s on %1$s.%3$s = %2$s.%4$s Order By %1$s.%7$s Desc limit 10", new Object[]{
                "books", "offline_list_books", "book_number", "_id",
                TextUtils.join(", ", new String[]{"books._id", "books.title", "books.author", "books.year", "books.dir_path", "books.pic_path", "books.book_number", "books.reader_info_isfirst", "books.reader_info_islast", "books.reader_info_page", "books.reader_info_pos", "books.last_read_time", "books.subject", "books.subject_1", "books.subject_2", "books.description", "books.version", "books.lang", "books.is_favorite", "books.build_version"}),
                "version", "last_read_time", "file_name"}), null);
        if (cursor.moveToFirst()) {
            books = new BookEntry[cursor.getCount()];
            int i = 0;
            do {
                BookEntry book = new BookEntry(cursor.getLong(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(4), cursor.getString(5), cursor.getInt(6), cursor.getInt(12), cursor.getInt(13), cursor.getInt(14), cursor.getString(15), cursor.getInt(16), cursor.getInt(20), cursor.getString(21), cursor.getString(17), cursor.getInt(18), cursor.getInt(19));
                book.setReaderInfo(cursor.getInt(7), cursor.getInt(8), cursor.getInt(9), cursor.getInt(10), cursor.getLong(11));
                books[i++] = book;
            } while (cursor.moveToNext());
            cursor.close();
            return books;
        }
        cursor.close();
        return null;
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {
        System.out.println("[Model] onCreate");
        db.execSQL("CREATE TABLE books(_id INTEGER PRIMARY KEY AUTOINCREMENT ,title TEXT" +
                ",dir_path TEXT,pic_path TEXT,book_number INTEGER,author TEXT, description TEXT," +
                " year TEXT,subject INTEGER  default -1, subject_1 INTEGER default -1, " +
                "subject_2 INTEGER default -1, version INTEGER DEFAULT 1, " +
                "build_version INTEGER DEFAULT 0, lang TEXT, is_favorite INTEGER DEFAULT 0, " +
                "reader_info_isfirst INTEGER, reader_info_islast INTEGER, reader_info_page INTEGER, " +
                "reader_info_pos INTEGER, last_read_time INTEGER) ");

        db.execSQL("CREATE TABLE line_info(_id INTEGER PRIMARY KEY AUTOINCREMENT ,book_id INTEGER,text_size INTEGER, " +
                "font_name TEXT, line_height_top INTEGER, line_height_bottom INTEGER, " +
                "is_landscape INTEGER, padding INTEGER, line_info BLOB)");

        db.execSQL("CREATE TABLE highlight(_id INTEGER PRIMARY KEY AUTOINCREMENT ," +
                "book_id INTEGER,start_index INTEGER, block_number INTEGER, end_index INTEGER," +
                " color INTEGER, description_title TEXT, description_text TEXT,note TEXT, " +
                "page_in_book TEXT, related_id INTEGER, ref TEXT )");

        db.execSQL("CREATE TABLE last_search(_id INTEGER PRIMARY KEY AUTOINCREMENT ,time INTEGER,scope INTEGER, query TEXT)");
        db.execSQL("CREATE TABLE offline_list_books(_id INTEGER PRIMARY KEY  ,author TEXT,download_count INTEGER, file_name TEXT, file_size INTEGER, pic_name TEXT, price INTEGER, publish INTEGER, publisher_id INTEGER, publisher TEXT, lang TEXT, subject INTEGER, subject_1 INTEGER, subject_2 INTEGER, link_id INTEGER, title TEXT, year INTEGER, order_ INTEGER, version INTEGER DEFAULT 1)");
        db.execSQL("CREATE TABLE offline_list_books_subject(_id INTEGER PRIMARY KEY  ,parent_id INTEGER,title TEXT ,title_ar TEXT ,title_en TEXT ,inner_book_count INTEGER)");
        db.execSQL("CREATE TABLE messages(_id INTEGER PRIMARY KEY,date INTEGER,readed INTEGER DEFAULT 0,subject TEXT,body TEXT)");
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        System.out.println(String.format("[Model] onUpgrade oldVersion=%s,  newVersion=%s", oldVersion, newVersion));
        if (oldVersion < 37) {
            db.execSQL("ALTER TABLE highlight ADD COLUMN note TEXT;");
        }
        if (oldVersion < 38) {
            db.execSQL("ALTER TABLE books ADD COLUMN subject INTEGER default -1;");
            db.execSQL("ALTER TABLE books ADD COLUMN subject_1 INTEGER default -1;");
            db.execSQL("ALTER TABLE books ADD COLUMN subject_2 INTEGER default -1;");
        }
        if (oldVersion < 39) {
            db.execSQL("ALTER TABLE offline_list_books ADD COLUMN order_ INTEGER default -1;");
        }
        // The messages and last_search tables are created, not altered, because stores older than
        // these versions have no such table.
        if (oldVersion < 42) {
            System.out.println("Create table messages");
            db.execSQL("CREATE TABLE messages(_id INTEGER PRIMARY KEY,date INTEGER,readed INTEGER DEFAULT 0,subject TEXT,body TEXT)");
        }
        if (oldVersion < 44) {
            db.execSQL("ALTER TABLE books ADD COLUMN description TEXT;");
        }
        if (oldVersion < 45) {
            db.execSQL("ALTER TABLE offline_list_books_subject ADD COLUMN title_ar TEXT;");
            db.execSQL("ALTER TABLE offline_list_books_subject ADD COLUMN title_en TEXT;");
            db.execSQL("ALTER TABLE offline_list_books ADD COLUMN publisher TEXT;");
            db.execSQL("ALTER TABLE offline_list_books ADD COLUMN lang TEXT;");
        }
        if (oldVersion < 46) {
            db.execSQL("ALTER TABLE offline_list_books ADD COLUMN link_id INTEGER;");
        }
        if (oldVersion < 47) {
            db.execSQL("ALTER TABLE offline_list_books ADD COLUMN version INTEGER DEFAULT 1;");
            db.execSQL("ALTER TABLE books ADD COLUMN version INTEGER DEFAULT 1;");
        }
        if (oldVersion < 48) {
            db.execSQL("ALTER TABLE books ADD COLUMN lang TEXT;");
        }
        if (oldVersion < 49) {
            db.execSQL("ALTER TABLE books ADD COLUMN is_favorite INTEGER DEFAULT 0;");
        }
        if (oldVersion < 50) {
            db.execSQL("ALTER TABLE books ADD COLUMN build_version INTEGER DEFAULT 0;");
        }
        if (oldVersion < 51) {
            db.execSQL("CREATE TABLE last_search(_id INTEGER PRIMARY KEY AUTOINCREMENT ,time INTEGER,scope INTEGER, query TEXT)");
        }
        if (oldVersion < 52) {
            db.execSQL("ALTER TABLE highlight ADD COLUMN page_in_book TEXT;");
        }
        if (oldVersion < 53) {
            db.execSQL("ALTER TABLE highlight ADD COLUMN related_id INTEGER;");
        }
        if (oldVersion < 54) {
            db.execSQL("ALTER TABLE highlight ADD COLUMN ref TEXT;");
        }
    }
}
