/*
 * Shows one book from the library, a chapter at a time, and manages text selection and highlights.
 * onCreate loads the table of contents and the book's decrypted text, then maps each chapter to
 * the number of its first block, where a block is one newline-separated line counted across the
 * whole text. showChapter builds one selectable TextView per block, tagged with its global block
 * number, with stored highlights painted as background spans. select, the popup and the highlight
 * methods share the current Selection, and goToPosition maps a block back to its chapter through
 * chapterOf.
 */
package com.valrovo.reader.engine.engine;

import android.app.Activity;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.valrovo.reader.R;
import com.valrovo.reader.engine.crypto.EncryptedChunkReader;
import com.valrovo.reader.engine.data.BookEntry;
import com.valrovo.reader.engine.data.HighlightEntry;
import com.valrovo.reader.engine.data.LibraryDatabaseHelper;
import com.valrovo.reader.engine.engine.listeners.SelectionPopup;
import com.valrovo.reader.engine.engine.search.SearchPanel;
import com.valrovo.reader.engine.util.TocNode;
import com.valrovo.reader.gui.storage.StoragePaths;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * The reader screen: shows the book whose id comes in the intent ("bookId"), a chapter at a time,
 * one block (line of the book's text) per view, and opens the selection popup over selected text.
 * An intent may also name a place to go to ("block", "start").
 */
public class ReaderActivity extends Activity {
    /** Key of the book's text entry, chunk-encrypted. */
    static final byte[] BOOK_KEY = "BOOK_KEY_PLACEHOLDER".getBytes();

    public BookEntry book;
    public Typeface typeface;
    public float textScale = 1f;
    public RecyclerView annotationList;
    public SearchPanel searchPanel;
    public SelectionPopup popup;
    /**
     * TocNode entries, in the order loadToc returned them; an index here is a chapter index.
     */
    ArrayList chapters;
    /**
     * Global block number of each chapter's first line, filled once in onCreate and used by
     * showChapter and chapterOf.
     */
    int[] chapterFirstBlocks;
    /**
     * The book's plain UTF-8 bytes from offset 0 to the largest chapter endPos; TocNode positions
     * index into this array.
     */
    public byte[] text;
    /**
     * Stays -1 until the first showChapter, so the first goToPosition always builds a chapter.
     */
    int chapterIndex = -1;
    private LinearLayout textContainer;
    private ScrollView scrollView;
    private TextView chapterTitle;
    private Selection selection;

    /** The selected text of one block. */
    public static final class Selection {
        public String text;
        public int block;
        public int start;
        public int end;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.reader);
        LibraryDatabaseHelper db = LibraryDatabaseHelper.getInstance(this);
        // A missing "bookId" extra is passed on as -1.
        book = db.getBook(getIntent().getLongExtra("bookId", -1));
        // A failed TOC load or decryption ends the activity after a toast, before any view or
        // chapter state is set up.
        try {
            chapters = TocNode.loadToc(book.dirPath + File.separator + "toc.xml");
            text = readText(book, chapters);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        chapterFirstBlocks = new int[chapters.size()];
        // b carries over from one chapter to the next, so the text is scanned only once. Example:
        // for text "ab\ncd\nef" with chapters starting at 0 and 3, the first gets block 0 and the
        // second counts the one newline before offset 3, giving block 1. The loop never moves b
        // back, so a chapter whose startPos is below the previous one gets the same count.
        int blocks = 0, b = 0;
        for (int i = 0; i < chapters.size(); i++) {
            for (; b < ((TocNode) chapters.get(i)).startPos; b++) {
                if (text[b] == '\n') {
                    blocks++;
                }
            }
            chapterFirstBlocks[i] = blocks;
        }
        textContainer = (LinearLayout) findViewById(R.id.text_container);
        scrollView = (ScrollView) findViewById(R.id.text_scroll);
        chapterTitle = (TextView) findViewById(R.id.chapter_title);
        annotationList = (RecyclerView) findViewById(R.id.annotation_list);
        annotationList.setLayoutManager(new LinearLayoutManager(this));
        annotationList.setAdapter(new HighlightAdapter(this, db.getHighlightsCursor(book.bookId)));
        searchPanel = new SearchPanel(this, (ListView) findViewById(R.id.search_results));
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // The first size is 8 dp turned into pixels for this screen, passed along with the
        // screen's width and height.
        popup = new SelectionPopup(this, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, metrics),
                metrics.widthPixels, metrics.heightPixels);
        int block = getIntent().getIntExtra("block", -1);
        if (block >= 0) {
            goToPosition(block, getIntent().getIntExtra("start", 0));
        } else {
            // The saved page is clamped into the chapter range; for example, 12 with 5 chapters
            // opens chapter 4, and a negative value opens chapter 0.
            showChapter(Math.max(0, Math.min(book.readerInfoPage, chapters.size() - 1)));
        }
    }

    /** The whole plain text of the book, up to the end of its last chapter. */
    public static byte[] readText(BookEntry book, ArrayList chapters) throws Exception {
        // The read stops at the furthest endPos of any chapter, not at the last chapter's, so
        // unordered TOC entries are still fully covered.
        int end = 0;
        for (Object chapter : chapters) {
            end = Math.max(end, ((TocNode) chapter).endPos);
        }
        EncryptedChunkReader reader = new EncryptedChunkReader(book.dirPath + File.separator + "text", 0, end, BOOK_KEY);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        while (reader.hasMore()) {
            out.write(reader.nextChunk());
        }
        return out.toByteArray();
    }

    /**
     * Rebuilds the whole chapter view each time, so spans for highlights added since the last call
     * appear only after this runs.
     */
    final void showChapter(int index) {
        chapterIndex = index;
        TocNode chapter = (TocNode) chapters.get(index);
        chapterTitle.setText(chapter.title);
        textContainer.removeAllViews();
        String chapterText = new String(text, chapter.startPos, chapter.endPos - chapter.startPos, StandardCharsets.UTF_8);
        // String.split drops trailing empty strings, so blank lines at the end of a chapter get no
        // view, while blank lines in the middle still do.
        String[] lines = chapterText.split("\n");
        LibraryDatabaseHelper db = LibraryDatabaseHelper.getInstance(this);
        float size = FontScale.get(this, book).getSize() * textScale;
        for (int i = 0; i < lines.length; i++) {
            // A line's global number is its chapter's first block plus its index within the
            // chapter; highlights are stored and looked up by that number.
            final int block = chapterFirstBlocks[index] + i;
            final TextView view = new TextView(this);
            SpannableString line = new SpannableString(lines[i]);
            HighlightEntry[] highlights = db.getHighlightsInBlock(book.bookId, block);
            if (highlights != null) {
                for (HighlightEntry h : highlights) {
                    // Both ends are clamped to the line's length, so a stored highlight never
                    // reaches past the shown text.
                    line.setSpan(new BackgroundColorSpan(h.getColor()), Math.min(h.getStartIndex(), line.length()),
                            Math.min(h.getEndIndex(), line.length()), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
            view.setText(line);
            // The tag holds the global block number, which lets blockView find the view later with
            // findViewWithTag.
            view.setTag(block);
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
            if (typeface != null) {
                view.setTypeface(typeface);
            }
            view.setTextIsSelectable(true);
            // Opening the selection action mode is what hands the selection to select(); returning
            // true keeps the mode open.
            view.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
                public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                    select(block, view.getSelectionStart(), view.getSelectionEnd());
                    return true;
                }

                public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                    return false;
                }

                public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                    return false;
                }

                public void onDestroyActionMode(ActionMode mode) {
                }
            });
            textContainer.addView(view);
        }
    }

    private TextView blockView(int block) {
        return (TextView) textContainer.findViewWithTag(block);
    }

    /**
     * Gives the horizontal centre and the top edge of the block's view in window coordinates, or
     * (0, 0) when the block is not in the shown chapter.
     */
    private Point pointOf(int block) {
        int[] location = new int[2];
        TextView view = blockView(block);
        if (view != null) {
            view.getLocationInWindow(location);
            location[0] += view.getWidth() / 2;
        }
        return new Point(location[0], location[1]);
    }

    /** Text from start to end of a block of the current chapter was selected. */
    public final void select(int block, int start, int end) {
        // When the new selection is in another block, the old one is queued on the popup as a
        // highlight with color 0 before it is replaced.
        if (selection != null && selection.block != block) {
            popup.pendingHighlights.add(buildHighlight(0));
        }
        selection = new Selection();
        selection.block = block;
        // The ends are put in order because a selection dragged backwards reports start after end.
        selection.start = Math.min(start, end);
        selection.end = Math.max(start, end);
        // The block must be in the shown chapter, since blockView returns null for any other
        // block.
        selection.text = blockView(block).getText().toString().substring(selection.start, selection.end);
        popup.setSelectedItems(null);
        popup.showAt(true, pointOf(block));
    }

    /** A highlight of the annotation list was tapped. */
    final void selectHighlight(HighlightEntry highlight) {
        // This may switch chapters first, so the block's view exists when pointOf looks it up.
        goToPosition(highlight.getBlockNumber(), highlight.getStartIndex());
        ArrayList selected = new ArrayList();
        selected.add(highlight);
        popup.setSelectedItems(selected);
        popup.showAt(true, pointOf(highlight.getBlockNumber()));
    }

    public final Selection getCurrentSelection() {
        return selection;
    }

    private String chapterTitle(int block) {
        return ((TocNode) chapters.get(chapterOf(block))).title;
    }

    /**
     * Linear scan for the last chapter whose first block is at or before block. Example: with {0,
     * 4, 9}, block 5 gives 1 and block 9 gives 2; a block below every entry gives 0.
     */
    private int chapterOf(int block) {
        int index = 0;
        while (index + 1 < chapterFirstBlocks.length && chapterFirstBlocks[index + 1] <= block) {
            index++;
        }
        return index;
    }

    /**
     * Needs a current selection; the book id is narrowed to int for HighlightEntry.
     */
    private HighlightEntry buildHighlight(int color) {
        return new HighlightEntry((int) book.bookId, selection.start, selection.end, color, selection.block,
                selection.text, book.title, null, chapterTitle(selection.block), book.author);
    }

    /** Stores a highlight of the selection and adds it to the annotation list. */
    public final HighlightEntry createHighlight(int color) {
        HighlightEntry highlight = buildHighlight(color);
        // The id returned by the database is set before the entry reaches the adapter, so the list
        // item carries its stored id.
        highlight.setId(LibraryDatabaseHelper.getInstance(this).addHighlight(highlight));
        ((HighlightAdapter) annotationList.getAdapter()).addHighlight(highlight);
        return highlight;
    }

    public final void highlightSelection(int color) {
        createHighlight(color);
    }

    public final void setSelectionMode(int mode) {
        clearSelection(mode);
    }

    /** Ends the selection and shows the chapter with its highlights. */
    public final void clearSelection(int mode) {
        // After the selection and the popup are reset, the chapter is rebuilt so new highlights
        // appear as spans.
        selection = null;
        popup.reset();
        popup.showAt(false, null);
        showChapter(chapterIndex);
    }

    public final String[] getSelectionInfo() {
        return new String[]{book.title, chapterTitle(selection.block), book.author, selection.text, ""};
    }

    /**
     * The parts are trimmed, and blank notes are left out. Example: text " hi ", note "n" and a
     * blank highlightNote give "hi\nn\n(author, page)".
     */
    public final String formatShareText(String page, String author, String text, String note, String highlightNote) {
        StringBuilder shared = new StringBuilder(text == null ? "" : text.trim());
        for (String part : new String[]{note, highlightNote}) {
            if (!TextUtils.isEmpty(part) && !TextUtils.isEmpty(part.trim())) {
                shared.append("\n").append(part.trim());
            }
        }
        return shared.append("\n(").append(author).append(", ").append(page).append(")").toString();
    }

    public final void goToPosition(int block, int start) {
        int index = chapterOf(block);
        if (index != chapterIndex) {
            showChapter(index);
        }
        final TextView view = blockView(block);
        if (view != null) {
            // Posted so that the scroll runs after the new views have been laid out; before
            // layout, getTop would still be 0.
            scrollView.post(new Runnable() {
                public void run() {
                    scrollView.scrollTo(0, view.getTop());
                }
            });
        }
    }

    public final void goToPrevious() {
        if (chapterIndex > 0) {
            showChapter(chapterIndex - 1);
        }
    }

    public final void goToNext() {
        if (chapterIndex + 1 < chapters.size()) {
            showChapter(chapterIndex + 1);
        }
    }

    /** Writes the highlights to a text file under the base folder and shows its path. */
    public final void exportHighlights(ArrayList highlights, boolean all) {
        // The file goes into the parent of the temp folder, named after the title with path
        // separators replaced, e.g. "a/b" becomes "a_b-highlights.txt"; an existing file with that
        // name is overwritten.
        File file = new File(new File(StoragePaths.getTempPath(this)).getParentFile(), book.title.replace(File.separatorChar, '_') + "-highlights.txt");
        StringBuilder out = new StringBuilder(book.title).append("\n");
        for (Object item : highlights) {
            HighlightEntry h = (HighlightEntry) item;
            // Each highlight is written as a blank line, its chapter title and its text, followed
            // by its note when one is present.
            out.append("\n").append(h.getChapterTitle()).append("\n").append(h.getText()).append("\n");
            if (!TextUtils.isEmpty(h.getNote())) {
                out.append(h.getNote()).append("\n");
            }
        }
        try (FileOutputStream stream = new FileOutputStream(file)) {
            stream.write(out.toString().getBytes(StandardCharsets.UTF_8));
            Toast.makeText(this, file.getPath(), Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
        }
    }
}
