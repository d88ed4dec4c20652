/*
 * Represents one highlighted span of book text, located by a block number plus start and end
 * indexes inside that block, with its color, optional note and chapter title. Entries are built
 * from explicit values, copied from another entry, or read from a database cursor row, and the
 * setters let callers edit a highlight in place. compareTo sorts highlights into reading order.
 * hasNote asks the database helper for other highlights of the same block and caches that lookup
 * in the entry.
 */
package com.valrovo.reader.engine.data;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import java.util.ArrayList;

public final class HighlightEntry implements Comparable {

    private long id;
    private int startIndex;
    private int endIndex;
    private int color;
    private int blockNumber;
    private long blockId;
    private String text;
    private String title;
    private String note;
    private String chapterTitle;

    private int bookId;
    /**
     * Filled lazily by hasNote with the highlights stored for blockId; null means not loaded yet.
     * No constructor sets it.
     */
    private ArrayList sameBlockEntries;
    private String reference;

    /**
     * For a highlight not yet stored: id and blockId stay 0 until setId and setBlockId assign
     * them.
     */
    public HighlightEntry(int bookId, int startIndex, int endIndex, int color,
                          int blockNumber, String text, String title, String note,
                          final String chapterTitle, String reference) {
        this.bookId = bookId;
        this.startIndex = startIndex;
        this.endIndex = endIndex;
        this.color = color;
        this.blockNumber = blockNumber;
        this.text = text;
        this.title = title;
        this.note = note;
        this.chapterTitle = chapterTitle;
        this.reference = reference;
    }

    public HighlightEntry(long id, int bookId, int startIndex, int endIndex,
                          int color, int blockNumber, String text, String title,
                          String note, String chapterTitle, long blockId, String reference) {
        this.id = id;
        this.bookId = bookId;
        this.startIndex = startIndex;
        this.endIndex = endIndex;
        this.color = color;
        this.blockNumber = blockNumber;
        this.text = text;
        this.title = title;
        this.note = note;
        this.chapterTitle = chapterTitle;
        this.blockId = blockId;
        this.reference = reference;
    }

    /**
     * Copies every field except sameBlockEntries, so the copy repeats the database lookup on its
     * first hasNote call.
     */
    public HighlightEntry(HighlightEntry src) {
        startIndex = src.startIndex;
        endIndex = src.endIndex;
        color = src.color;
        bookId = src.bookId;
        id = src.id;
        blockNumber = src.blockNumber;
        text = src.text;
        title = src.title;
        note = src.note;
        chapterTitle = src.chapterTitle;
        blockId = src.blockId;
        reference = src.reference;
    }

    /**
     * Reads the current row by column position, so the query must select its columns in this
     * order: id, book id, start, end, color, block number, text, title, note, chapter title, block
     * id, reference. The cursor must already be positioned on a row.
     */
    public HighlightEntry(Cursor cursor) {
        id = cursor.getLong(0);
        bookId = cursor.getInt(1);
        startIndex = cursor.getInt(2);
        endIndex = cursor.getInt(3);
        color = cursor.getInt(4);
        blockNumber = cursor.getInt(5);
        text = cursor.getString(6);
        title = cursor.getString(7);
        note = cursor.getString(8);
        chapterTitle = cursor.getString(9);
        blockId = cursor.getLong(10);
        reference = cursor.getString(11);
    }


    public final void setNote(String note) {
        this.note = note;
    }

    public final void setStartIndex(int startIndex) {
        this.startIndex = startIndex;
    }

    public final void setEndIndex(int endIndex) {
        this.endIndex = endIndex;
    }

    public final void setColor(int color) {
        this.color = color;
    }

    public final void setId(long id) {
        this.id = id;
    }

    public final void setText(String text) {
        this.text = text;
    }

    public final void setReference(String reference) {
        this.reference = reference;
    }

    /**
     * True if this entry has a note, or else the first highlight stored for the same block has one.
     */
    public final boolean hasNote(Context context) {
        boolean hasNote = !TextUtils.isEmpty(note);

        if (!hasNote) {
            // The lookup runs only when this entry's own note is empty and nothing is cached yet.
            // A null result leaves the field null, so the query runs again on the next call.
            if (sameBlockEntries == null) {

                sameBlockEntries = LibraryDatabaseHelper.getInstance(context)
                        .getRelatedHighlights(blockId);
            }
            // Only the first related highlight's note is checked, in whatever order
            // getRelatedHighlights returns them. An empty list gives false.
            if (sameBlockEntries != null && sameBlockEntries.size() > 0) {
                HighlightEntry first = (HighlightEntry) sameBlockEntries
                        .get(0);
                hasNote = !TextUtils.isEmpty(first.note);
            }
        }
        return hasNote;
    }

    public final long getId() {
        return id;
    }

    public final int getStartIndex() {
        return startIndex;
    }

    public final int getEndIndex() {
        return endIndex;
    }

    public final int getBookId() {
        return bookId;
    }

    public final int getColor() {
        return color;
    }

    public final int getBlockNumber() {
        return blockNumber;
    }

    public final long getBlockId() {
        return blockId;
    }

    public final void setBlockId(long blockId) {
        this.blockId = blockId;
    }

    public final String getText() {
        return text;
    }

    public final String getTitle() {
        return title;
    }

    public final String getNote() {
        return note;
    }

    public final String getChapterTitle() {
        return chapterTitle;
    }

    public final String getReference() {
        return reference;
    }

    @Override
    public final int compareTo(Object another) {
        if (another instanceof HighlightEntry) {
            HighlightEntry otherHighlight = (HighlightEntry) another;

            // Orders by blockNumber first, then by startIndex; endIndex is ignored. For example
            // (block 3, start 10) sorts before (block 3, start 25) and after (block 2, start 90).
            // Two highlights with the same block and start compare as 0.
            if (otherHighlight.blockNumber < blockNumber)
                return 1;
            if (otherHighlight.blockNumber > blockNumber)
                return -1;

            if (otherHighlight.startIndex < startIndex)
                return 1;
            if (otherHighlight.startIndex > startIndex)
                return -1;

            return 0;
        }

        // Any argument that is not a HighlightEntry, null included, reports this entry as the
        // smaller one.
        return -1;
    }

    @Override
    public final String toString() {
        // Debug text only; it leaves out chapterTitle, blockId and reference.
        String info = "[HighlightEntry] id: " + id;
        info += " bookId: " + bookId;
        info += " startIndex: " + startIndex;
        info += " endIndex: " + endIndex;
        info += " color: " + color;
        info += " blockNumber: " + blockNumber;
        info += " Text: " + text;
        info += " title: " + title;
        info += " note: " + note;
        return info;
    }
}
