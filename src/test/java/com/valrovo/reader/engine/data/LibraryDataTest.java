/*
 * Tests the library database helper in a Robolectric context: books, highlights and their groups,
 * saved searches, messages and the offline book list. setUp deletes every row from the six tables
 * the tests touch, so counts asserted later, such as two books or four highlights, include only
 * rows the test itself added. The book helper builds entries keyed by a number. The highlight
 * helper stores an entry and writes the returned row id back into it, which later updates, group
 * links and deletes rely on.
 */
package com.valrovo.reader.engine.data;

import static org.junit.Assert.*;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LibraryDataTest {
    private LibraryDatabaseHelper db;

    @Before
    public void setUp() {
        db = LibraryDatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
        SQLiteDatabase sql = db.getDatabase();
        for (String table : new String[]{"books", "highlight", "last_search", "messages", "offline_list_books", "offline_list_books_subject"}) {
            sql.delete(table, null, null);
        }
    }

    static BookEntry book(String title, int number) {
        // The number goes into both paths and becomes the book number that getBookByNumber matches
        // as a string, so book("Beta", 20) is found by "20". The fixed 3 and 4 come back as
        // subject3 and buildVersion after a save.
        return new BookEntry(title, "author", "1390", "/books/" + number, "/books/" + number + "/pic", number, 1, 2, 3, "pub", null, "fa", 4);
    }

    private HighlightEntry highlight(long bookId, int block, int start, String note) {
        // Each highlight spans five characters from start and gets text unique to its block and
        // start; the fifth argument is the block number that block lookups and stepping compare
        // against.
        HighlightEntry h = new HighlightEntry((int) bookId, start, start + 5, 7, block, "text" + block + start, "Book", note, "Chapter", "ref");
        // addHighlight returns the new row id; without setting it, the entry could not be updated,
        // grouped by id or deleted later.
        h.setId(db.addHighlight(h));
        return h;
    }

    /**
     * Collects every argument the helper passes to observers; the first one is the very entry that
     * was added.
     */
    @Test
    public void booksAddedUpdatedListedAndDeletedWithObserversTold() {
        final ArrayList<Object> told = new ArrayList<>();
        Observer observer = new Observer() {
            public void update(Observable o, Object arg) {
                told.add(arg);
            }
        };
        db.addObserver(observer);
        BookEntry b = book("Beta", 20);
        // A new entry starts at version 1 before it is stored.
        assertEquals(1, b.version);
        long id = db.addBook(b);
        db.addBook(book("Alpha", 10));
        assertSame(b, told.get(0));
        b.readerInfoPage = 5;
        b.lastReadTime = 99;
        b.dirPath = "/moved";
        db.saveBook(b);
        BookEntry read = db.getBook(id);
        assertEquals("Beta", read.title);
        assertEquals(5, read.readerInfoPage);
        assertEquals("/moved", read.dirPath);
        assertEquals(3, read.subject3);
        assertEquals(4, read.buildVersion);
        // The membership check goes through a HashSet, so it relies on BookEntry's equals and
        // hashCode matching the entry read back by id.
        assertTrue(new java.util.HashSet<>(java.util.Arrays.asList(db.getBooks())).contains(read));
        assertEquals(id, db.getBookByNumber("20").bookId);
        assertNull(db.getBookByNumber("99"));
        // Sorted by title, Alpha comes before Beta, although Beta was added first.
        assertEquals("Alpha", db.getBooksByTitle()[0].title);
        assertEquals(2, db.getBooks().length);
        assertEquals("Alpha", db.getRecentBooks()[0].title);
        // setFavorite takes the book number, 20, not the row id that addBook returned.
        db.setFavorite(20, true);
        assertTrue(db.getBooks()[0].isNew);
        // Four notifications have arrived by now; after removeObserver the delete leaves the count
        // at four, so a removed observer hears nothing.
        assertEquals(4, told.size());
        db.removeObserver(observer);
        // deleteBook returns the number of rows removed, here 1.
        assertEquals(1, db.deleteBook(id));
        assertNull(db.getBook(id));
        assertEquals(4, told.size());
    }

    @Test
    public void highlightsAndTheirGroups() {
        long bookId = db.addBook(book("B", 1));
        // As (block, start): a is (2,0), b is (2,10), c is (5,3) and d is (8,0). Only b and d
        // carry notes, which the stepping checks below depend on.
        HighlightEntry a = highlight(bookId, 2, 0, null);
        HighlightEntry b = highlight(bookId, 2, 10, "note b");
        HighlightEntry c = highlight(bookId, 5, 3, null);
        HighlightEntry d = highlight(bookId, 8, 0, "note d");
        Cursor cursor = db.getHighlightsCursor(bookId);
        assertEquals(4, cursor.getCount());
        assertEquals("ref", new HighlightEntry(cursor).getReference());
        cursor.close();
        // A book with no highlights yields null rather than an empty cursor, and an empty block
        // likewise yields null.
        assertNull(db.getHighlightsCursor(bookId + 100));
        assertEquals(2, db.getHighlightsInBlock(bookId, 2).length);
        assertNull(db.getHighlightsInBlock(bookId, 3));

        boolean[] more = new boolean[1];
        // Stepping after (2,0) lands on b at (2,10) and sets more[0], because c and d follow. With
        // the last flag true only noted highlights count, and the answer is still b.
        assertEquals(b.getId(), db.findHighlightAfter(bookId, 2, 0, 0, more, false).getId());
        assertTrue(more[0]);
        assertEquals(b.getId(), db.findHighlightAfter(bookId, 2, 0, 0, more, true).getId());
        assertTrue(more[0]);
        // From (2,10) with notes only, c is skipped for having no note and d is returned; more[0]
        // turns false since nothing noted follows d.
        assertEquals(d.getId(), db.findHighlightAfter(bookId, 2, 10, 0, more, true).getId());
        assertFalse(more[0]);
        // Backwards from (8,0) the nearest is c, but with notes only c is passed over for b. From
        // (2,0) nothing precedes, and a null more array is accepted.
        assertEquals(c.getId(), db.findHighlightBefore(bookId, 8, 0, 0, more, false).getId());
        assertEquals(b.getId(), db.findHighlightBefore(bookId, 8, 0, 0, more, true).getId());
        assertNull(db.findHighlightBefore(bookId, 2, 0, 0, null, false));
        assertNull(db.findHighlightAfter(bookId, 8, 0, 0));

        // Giving both c and a the id of a as blockId joins them into one group led by a.
        // getRelatedHighlights then returns both entries, and an id of 0 yields null.
        c.setBlockId(a.getId());
        c.setNote("changed");
        db.updateHighlight(c);
        a.setBlockId(a.getId());
        db.updateHighlight(a);
        assertEquals(2, db.getRelatedHighlights(a.getId()).size());
        assertNull(db.getRelatedHighlights(0));
        // the group is skipped when stepping from one of its members
        assertEquals(b.getId(), db.findHighlightAfter(bookId, 2, 0, a.getId(), null, false).getId());
        // From (2,10) the next entry, c, now belongs to a's group, so stepping passes it and
        // returns d.
        assertEquals(d.getId(), db.findHighlightAfter(bookId, 2, 10, a.getId(), null, false).getId());

        // Deleting a removes its whole group, two rows, leaving b and d.
        assertEquals(2, db.deleteHighlight(a));
        assertEquals(2, db.getHighlightsCursor(bookId).getCount());
    }

    /**
     * Both entries join the group led by first, so second's answer follows first's note rather
     * than its own null note; an empty note on first counts as none, and a fresh copy of second
     * reports a note once first holds "n".
     */
    @Test
    public void hasNoteLooksAtTheGroupsFirstEntry() {
        long bookId = db.addBook(book("B", 1));
        HighlightEntry first = highlight(bookId, 1, 0, "");
        HighlightEntry second = highlight(bookId, 1, 9, null);
        first.setBlockId(first.getId());
        db.updateHighlight(first);
        second.setBlockId(first.getId());
        db.updateHighlight(second);
        assertFalse(second.hasNote(RuntimeEnvironment.getApplication()));
        first.setNote("n");
        db.updateHighlight(first);
        assertTrue(new HighlightEntry(second).hasNote(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void highlightsInRangeAcrossBooksAndMoved() {
        long one = db.addBook(book("One", 1));
        long two = db.addBook(book("Two", 2));
        long three = db.addBook(book("Three", 3));
        // A highlight in block 6 of book one whose start and end are both 4, stored without the
        // helper, so its id is not kept.
        HighlightEntry mark = new HighlightEntry((int) one, 4, 4, 1, 6, "", "One", null, "c", "r");
        db.addHighlight(mark);
        HighlightEntry inTwo = highlight(two, 1, 0, null);
        highlight(two, 3, 0, null);
        assertFalse(db.hasHighlightInRange(one, 6, 5, 9, true));
        assertTrue(db.hasHighlightInRange(one, 6, 0, 4, false));
        // Going forward from book one gives book two's first highlight, inTwo in block 1. Going
        // back from book two gives the block 6 mark in book one, and going back from book one
        // gives null.
        assertEquals(inTwo.getId(), db.findAdjacentBookHighlight(one, true).getId());
        assertEquals(6, db.findAdjacentBookHighlight(two, false).getBlockNumber());
        assertNull(db.findAdjacentBookHighlight(one, false));
        assertTrue(db.hasHighlightInRange(one, 6, 0, 4, true));
        assertFalse(db.hasHighlightInRange(one, 6, 0, 4, false));
        // moveHighlights reassigns every highlight of book two to book three, so two's cursor
        // becomes null and three's holds both.
        db.moveHighlights(two, three);
        assertNull(db.getHighlightsCursor(two));
        assertEquals(2, db.getHighlightsCursor(three).getCount());
    }

    @Test
    public void savedSearchesMessagesAndOfflineList() {
        db.saveSearch(" hafez ");
        db.saveSearch("hafez divan");
        db.saveSearch("hafez");
        // Three saves leave two matches for "afe", so the padded and plain "hafez" ended up as one
        // stored search. Searching "hafez" itself returns only "hafez divan", read from column 1.
        Cursor c = db.searchLastSearches("hafez");
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals("hafez divan", c.getString(1));
        c.close();
        c = db.searchLastSearches("afe");
        assertEquals(2, c.getCount());
        c.close();

        SQLiteDatabase sql = db.getDatabase();
        // Messages 10, 20 and 30 get dates 3, 2 and 1, and only 20 is marked read, which leaves
        // two unread.
        for (int i = 1; i <= 3; i++) {
            ContentValues v = new ContentValues();
            v.put("_id", 10 * i);
            v.put("date", 4 - i);
            v.put("readed", i == 2 ? 1 : 0);
            sql.insert("messages", null, v);
        }
        assertEquals(2, db.getUnreadMessageCount());
        // Id 30 comes first; it has both the highest id and the lowest date.
        assertEquals(30, db.getMessageIds().get(0));

        ContentValues offline = new ContentValues();
        offline.put("_id", 5);
        offline.put("subject", 11);
        offline.put("subject_1", 12);
        offline.put("subject_2", 13);
        offline.put("version", 9);
        offline.put("file_name", "5-fa-book.zip");
        // An offline row whose _id, 5, equals the book number of the book added next.
        sql.insert("offline_list_books", null, offline);
        assertArrayEquals(new int[]{11, 12, 13}, db.getBookSubjects(5));
        // Once book 5 exists, getBooks fills onlineVersion and sourceUrl from the offline row with
        // the same number.
        long id = db.addBook(book("Listed", 5));
        BookEntry listed = db.getBooks()[0];
        assertEquals(id, listed.bookId);
        assertEquals(9, listed.onlineVersion);
        assertEquals("5-fa-book.zip", listed.sourceUrl);
        // After the offline list is cleared, subjects read as null and onlineVersion falls back to
        // 1.
        db.clearOfflineList();
        assertNull(db.getBookSubjects(5));
        assertEquals(1, db.getBooks()[0].onlineVersion);

        OfflineBook book = new OfflineBook("t", "a", "1390", "123-ar-name.zip", "p", "isbn", "1", "zip", "10", "c", "tr", "ed", "cat", "pic", "s", "d", 1);
        // The language comes out as "ar", the part of the file name "123-ar-name.zip" between its
        // first two dashes.
        assertEquals("ar", book.language);
    }
}
