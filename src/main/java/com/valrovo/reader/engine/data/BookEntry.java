/*
 * Holds one library book's catalog data (title, author, subjects, versions, file paths) together
 * with the reader's saved position, as a mutable record with public fields. Three constructors
 * each fill a different subset of the fields. setReaderInfo later overwrites the position fields.
 * Equality and hashing depend on bookId alone, so two entries with the same id count as the same
 * book in sets and maps.
 */
package com.valrovo.reader.engine.data;

import android.graphics.drawable.BitmapDrawable;

public final class BookEntry {
    public String title;
    public String author;
    public String year;
    public String dirPath;
    public String picPath;
    /**
     * No constructor sets this; it stays null until a caller assigns it.
     */
    public BitmapDrawable coverDrawable;
    public int bookNumber;
    public boolean isNew;
    public int subject1;
    public int subject2;
    public int subject3;

    /**
     * These defaults describe a book with no saved position: first-page flag set, page -1, offset
     * 0, and the time the object was created. setReaderInfo replaces all of them.
     */
    public boolean readerInfoIsFirst = true;
    public long lastReadTime = System.currentTimeMillis();
    public boolean readerInfoIsLast = false;
    public int readerInfoPage = -1;

    public int readerInfoPos = 0;
    public String coverName;
    public String lang;
    public int version;
    public int onlineVersion;
    public String sourceUrl;
    public int buildVersion;
    public String publisher;
    public long bookId;

    /**
     * Full constructor. isNew arrives as an int and is stored as true for any nonzero value, e.g.
     * 2 gives true and 0 gives false.
     */
    public BookEntry(long bookId, String title, String author, String year,
                     String dirPath, String picPath, int bookNumber, int subject1,
                     int subject2, int subject3, String publisher,
                     int version, int onlineVersion,
                     String sourceUrl, String lang, int isNew, int buildVersion) {
        this.lang = lang;
        this.bookId = bookId;
        this.title = title;
        this.author = author;
        this.year = year;
        this.dirPath = dirPath;
        this.picPath = picPath;
        this.bookNumber = bookNumber;
        this.subject1 = subject1;
        this.subject2 = subject2;
        this.subject3 = subject3;
        this.publisher = publisher;
        this.version = version;
        this.onlineVersion = onlineVersion;
        this.sourceUrl = sourceUrl;
        this.isNew = isNew != 0;
        this.buildVersion = buildVersion;
    }

    /**
     * Leaves isNew false, onlineVersion 0 and sourceUrl null, their field defaults.
     */
    public BookEntry(long bookId, String title, String author, String year,
                     String dirPath, String picPath, int bookNumber, int subject1,
                     int subject2, int subject3, String publisher,
                     int version, String lang, int buildVersion) {
        this.bookId = bookId;
        this.title = title;
        this.author = author;
        this.year = year;
        this.dirPath = dirPath;
        this.picPath = picPath;
        this.bookNumber = bookNumber;
        this.subject1 = subject1;
        this.subject2 = subject2;
        this.subject3 = subject3;
        this.publisher = publisher;
        this.version = version;
        this.lang = lang;
        this.buildVersion = buildVersion;
    }

    /**
     * A missing version counts as version 1.
     */
    public BookEntry(String title, String author, String year, String dirPath,
                     String picPath, int bookNumber, int subject1, int subject2,
                     int subject3, String publisher, String version, String lang,
                     int buildVersion) {
        // bookId is not a parameter here, so it stays 0, and every entry built this way is equal
        // to every other one under equals and shares its hash.
        this.title = title;
        this.author = author;
        this.year = year;
        this.dirPath = dirPath;
        this.picPath = picPath;
        this.bookNumber = bookNumber;
        this.subject1 = subject1;
        this.subject2 = subject2;
        this.subject3 = subject3;
        this.publisher = publisher;
        // A version such as "3" gives 3; a non-numeric string such as "2a" makes Integer.parseInt
        // throw NumberFormatException out of the constructor.
        this.version = (version == null) ? 1 : Integer.parseInt(version);
        this.lang = lang;
        this.buildVersion = buildVersion;
    }

    /**
     * The int flags follow the same rule as isNew: any nonzero value means true. lastReadTime is
     * stored as given, replacing the creation time set at construction.
     */
    public final void setReaderInfo(int isFirst, int isLast, int pageIndex, int pos, long lastReadTime) {
        readerInfoIsFirst = isFirst != 0;
        readerInfoIsLast = isLast != 0;
        readerInfoPage = pageIndex;
        readerInfoPos = pos;
        this.lastReadTime = lastReadTime;
    }

    @Override
    public final boolean equals(Object object) {
        // Compares only bookId. A null or non-BookEntry argument makes the field read or the cast
        // throw; the exception is printed and false is returned.
        boolean isEqual = false;
        try {
            BookEntry obj = (BookEntry) object;
            if (obj.bookId == bookId) {
                isEqual = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return isEqual;
    }

    @Override
    public final int hashCode() {
        // Folds the 64-bit id into 32 bits by XOR of its high and low halves, so entries equal by
        // bookId share a hash. For example bookId 0x100000002 gives 1 ^ 2 = 3.
        return (int) (bookId ^ (bookId >>> 32));
    }

    @Override
    public final String toString() {
        // Debug text only; it leaves out coverName, sourceUrl, publisher, isNew and coverDrawable.
        String info = "[BookEntry] id: " + bookId;
        info += " title: " + title;
        info += " author: " + author;
        info += " year: " + year;
        info += " dir path: " + dirPath;
        info += " pic path: " + picPath;
        info += " bookNumber: " + bookNumber;
        info += " this.readerinfoIsFirst: " + readerInfoIsFirst;
        info += " this.readerinfoIsLast : " + readerInfoIsLast;
        info += " this.readerinfoPage   : " + readerInfoPage;
        info += " this.readerinfoPos    : " + readerInfoPos;
        info += " lastReadTime          : " + lastReadTime;
        info += " subject               : " + subject1;
        info += " subject               : " + subject2;
        info += " subject               : " + subject3;
        info += " Version: " + version;
        info += " onlineVersion: " + onlineVersion;
        info += " lang: " + lang;
        info += " buildVersion: " + buildVersion;
        return info;
    }
}
