/*
 * Drives ReaderActivity through Robolectric on the two-chapter sample book: selecting text,
 * colouring and noting highlights, removing them, copying and sharing, the more menu, chapter
 * stepping, extending over noted highlights, export and dragging the popup card. setUp empties the
 * books and highlight tables, makes the book "Divan" and opens the reader on its id. Helpers idle
 * the main looper after clicks so posted work has run before assertions, and they read private
 * SelectionPopup fields by reflection. Results are checked both in the database and in the
 * annotation list's adapter. Block numbers run across the whole book: blocks 0 to 2 are chapter
 * one, and 3 and 4 are chapter two.
 */
package com.valrovo.reader.engine.engine;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v7.widget.PopupMenu;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valrovo.reader.R;
import com.valrovo.reader.engine.data.HighlightEntry;
import com.valrovo.reader.engine.data.LibraryDatabaseHelper;
import com.valrovo.reader.engine.engine.listeners.SelectionPopup;
import com.valrovo.reader.engine.engine.search.SearchActivityAllBook;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ReaderActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final LibraryDatabaseHelper db = LibraryDatabaseHelper.getInstance(context);
    private long bookId;
    private ReaderActivity reader;

    @Before
    public void setUp() throws Exception {
        db.getDatabase().delete("books", null, null);
        db.getDatabase().delete("highlight", null, null);
        bookId = SampleBook.make(context, "Divan");
        reader = open(new Intent().putExtra("bookId", bookId));
    }

    private ReaderActivity open(Intent intent) {
        // setup() runs the activity's lifecycle through resume and makes it visible, so views are
        // laid out before the test touches them.
        return Robolectric.buildActivity(ReaderActivity.class, intent.setClass(context, ReaderActivity.class)).setup().get();
    }

    private void click(int id) {
        reader.findViewById(id).performClick();
        // Idling runs whatever the click posted to the main looper; without it, dialogs, toasts
        // and list updates might not exist yet when asserted.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Children of the colour strip by index: 0 is the green swatch, 2 stores red and 3 stores
     * blue, as the tests' stored colours show.
     */
    private void clickColour(int index) {
        ((LinearLayout) reader.findViewById(R.id.colorsLayout_idm)).getChildAt(index).performClick();
    }

    private HighlightAdapter adapter() {
        return (HighlightAdapter) reader.annotationList.getAdapter();
    }

    private HighlightEntry[] stored(int block) {
        // Returns null when the block has no highlight, which the delete tests assert.
        return db.getHighlightsInBlock(bookId, block);
    }

    private TextView block(int index) {
        return (TextView) ((LinearLayout) reader.findViewById(R.id.text_container)).getChildAt(index);
    }

    private int colour(int id) {
        return context.getResources().getColor(id);
    }

    /** Highlights text of a block and taps it in the annotation list, as a user selects a highlight. */
    private HighlightEntry selectHighlight(int block, int start, int end, String note) {
        // goToPosition first moves to the block's chapter, so a block in chapter two, such as 4,
        // can be selected while chapter one is shown.
        reader.goToPosition(block, start);
        reader.select(block, start, end);
        HighlightEntry h = reader.createHighlight(colour(R.color.green));
        h.setNote(note);
        db.updateHighlight(h);
        // The selection is cleared before the list refreshes, and the new highlight is taken to be
        // the adapter's last item.
        reader.clearSelection(0);
        adapter().notifyDataSetChanged();
        // Scrolling to the last position and idling gets its view holder bound;
        // findViewHolderForAdapterPosition returns null for positions that are not laid out.
        reader.annotationList.scrollToPosition(adapter().getItemCount() - 1);
        ShadowLooper.idleMainLooper();
        reader.annotationList.findViewHolderForAdapterPosition(adapter().getItemCount() - 1).itemView.performClick();
        return h;
    }

    private ArrayList selectedItems() throws Exception {
        // selectedItems and moreMenu are private in SelectionPopup, so they are read by
        // reflection; selectedItems becomes null after a delete.
        Field f = SelectionPopup.class.getDeclaredField("selectedItems");
        f.setAccessible(true);
        return (ArrayList) f.get(reader.popup);
    }

    private Intent nextIntent() {
        return shadowOf(reader).getNextStartedActivity();
    }

    /**
     * Selecting "reader", characters 4 to 10 of block 1, shows the card. After idling, the more
     * button's visible rectangle is as wide as the button, so the card is not cut off at the
     * screen edge. The red highlight is stored with the chapter title and the reference "Hafez",
     * the sample book's author, and the shown text gets a background span starting at 4.
     */
    @Test
    public void highlightsSelectionInColour() {
        reader.select(1, 4, 10);
        assertEquals(View.VISIBLE, reader.findViewById(R.id.cardView_idm).getVisibility());
        ShadowLooper.idleMainLooper();
        View more = reader.findViewById(R.id.more_iv_idm);
        Rect onScreen = new Rect();
        assertTrue(more.getGlobalVisibleRect(onScreen));
        assertEquals(more.getWidth(), onScreen.width());
        clickColour(2);
        HighlightEntry h = stored(1)[0];
        assertEquals("reader", h.getText());
        assertEquals(colour(R.color.red), h.getColor());
        assertEquals("Chapter One", h.getChapterTitle());
        assertEquals("Hafez", h.getReference());
        assertEquals(1, adapter().getItemCount());
        assertNull(reader.getCurrentSelection());
        Spanned shown = (Spanned) block(1).getText();
        assertEquals(4, shown.getSpanStart(shown.getSpans(0, shown.length(), BackgroundColorSpan.class)[0]));
        ImageView green = (ImageView) ((LinearLayout) reader.findViewById(R.id.colorsLayout_idm)).getChildAt(0);
        assertEquals(colour(R.color.level7_green), ((GradientDrawable) green.getDrawable()).getColor().getDefaultColor());
    }

    /**
     * A font size of 60 pushes block 1 below the top, so a positive top shows that the scroll
     * really moved; native graphics gives real text measurement for that layout.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void opensAtTheBlockItNames() {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("reader_font_size", 60).commit();
        ReaderActivity opened = open(new Intent().putExtra("bookId", bookId).putExtra("block", 1));
        ShadowLooper.idleMainLooper();
        int top = ((LinearLayout) opened.findViewById(R.id.text_container)).getChildAt(1).getTop();
        assertTrue(top > 0);
        assertEquals(top, opened.findViewById(R.id.text_scroll).getScrollY());
    }

    @Test
    public void quickShareHiddenWithoutItsApp() {
        assertEquals(View.VISIBLE, reader.findViewById(R.id.share_iv_idm).getVisibility());
        // the saved app was uninstalled, then no app at all can share
        shadowOf(context.getPackageManager()).setApplicationIcon(SampleBook.SHARE_APP.getPackageName(), null);
        Intent intent = new Intent().putExtra("bookId", bookId);
        assertEquals(View.GONE, open(intent).findViewById(R.id.share_iv_idm).getVisibility());
        shadowOf(context.getPackageManager()).removeActivity(SampleBook.SHARE_APP);
        PreferenceManager.getDefaultSharedPreferences(context).edit().remove("last_share_package_name").commit();
        assertEquals(View.GONE, open(intent).findViewById(R.id.share_iv_idm).getVisibility());
    }

    @Test
    public void highlightButtonThenNoteSaved() {
        reader.select(2, 2, 11);
        click(R.id.highlight_iv_idm);
        assertTrue(reader.findViewById(R.id.editLayout_idm).isShown());
        ((TextView) reader.findViewById(R.id.note_et_idm)).setText("my note");
        click(R.id.save_note_btn_idm);
        assertEquals("my note", stored(2)[0].getNote());
        assertEquals("highlight", stored(2)[0].getText());
        assertEquals("my note", adapter().items.get(0).getNote());
    }

    @Test
    public void recoloursSelectedHighlight() throws Exception {
        HighlightEntry h = selectHighlight(0, 0, 2, null);
        assertEquals(h.getId(), ((HighlightEntry) selectedItems().get(0)).getId());
        clickColour(3);
        assertEquals(colour(R.color.blue), stored(0)[0].getColor());
        assertEquals(1, stored(0).length);
    }

    @Test
    public void removesNoteAfterConfirmationAndDeletes() throws Exception {
        selectHighlight(0, 0, 2, "a note");
        click(R.id.remove_note_iv_idm);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(stored(0));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(stored(0));
        assertEquals(0, adapter().getItemCount());

        selectHighlight(1, 0, 3, null);
        click(R.id.delete_iv_idm);
        assertNull(stored(1));
        assertNull(selectedItems());
    }

    @Test
    public void copiesAndShares() {
        reader.select(1, 4, 10);
        click(R.id.copy_iv_idm);
        String expected = reader.formatShareText("Chapter One", "Hafez", "reader", "", null);
        assertEquals("reader\n(Hafez, Chapter One)", expected);
        assertEquals(expected, ((ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString());

        click(R.id.shareDialog_iv_idm);
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(1, chooser.getListView().getAdapter().getCount());
        shadowOf(chooser).clickOnItem(0);
        Intent shared = nextIntent();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals(SampleBook.SHARE_APP, shared.getComponent());
        assertEquals(expected, shared.getStringExtra(Intent.EXTRA_TEXT));

        click(R.id.share_iv_idm);
        assertEquals(SampleBook.SHARE_APP, nextIntent().getComponent());
        assertEquals(SampleBook.SHARE_APP.getClassName(),
                PreferenceManager.getDefaultSharedPreferences(context).getString("last_share_activity_name", null));
    }

    @Test
    public void moreMenuItems() throws Exception {
        reader.select(1, 4, 10);
        click(R.id.more_iv_idm);
        Field f = SelectionPopup.class.getDeclaredField("moreMenu");
        f.setAccessible(true);
        PopupMenu menu = (PopupMenu) f.get(reader.popup);
        String[] urls = {"http://www.google.com/#q=reader", "http://www.wikifeqh.ir/reader", "https://translate.google.com/#fa/en/reader",
                "http://www.bookreader.example/?option=com_ghsearch&subjectformid=15&searchword=reader&flname=pages&pages=reader&tmpl=component"};
        int[] ids = {R.id.menu_search_google, R.id.menu_search_wikifeqh, R.id.menu_search_translate, R.id.menu_open_in_valrovo};
        for (int i = 0; i < ids.length; i++) {
            menu.getMenu().performIdentifierAction(ids[i], 0);
            Intent intent = nextIntent();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(urls[i], intent.getDataString());
        }

        // Find names lists two matches for "reader", in block 1 and block 4; clicking the second
        // jumps to chapter two.
        menu.getMenu().performIdentifierAction(R.id.menu_find_names, 0);
        ListView results = reader.findViewById(R.id.search_results);
        assertEquals(View.VISIBLE, results.getVisibility());
        assertEquals(2, results.getAdapter().getCount());
        results.performItemClick(null, 1, 1);
        assertEquals("Chapter Two", ((TextView) reader.findViewById(R.id.chapter_title)).getText().toString());

        reader.select(4, 17, 23);
        menu.getMenu().performIdentifierAction(R.id.menu_find_in_allbooks, 0);
        Intent all = nextIntent();
        assertEquals(SearchActivityAllBook.class.getName(), all.getComponent().getClassName());
        assertEquals("reader", all.getStringExtra("q"));
        // A second book is made before the search starts, so the all-books results show four
        // lines, two per book, each prefixed with its book title. The fourth line opens "Other" at
        // chapter two.
        long other = SampleBook.make(context, "Other");
        SearchActivityAllBook search = Robolectric.buildActivity(SearchActivityAllBook.class, all).setup().get();
        ListView found = (ListView) ((android.view.ViewGroup) search.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(4, found.getAdapter().getCount());
        assertEquals("Other: The reader opens books chapter by chapter.", found.getAdapter().getItem(2));
        found.performItemClick(null, 3, 3);
        Intent open = shadowOf(search).getNextStartedActivity();
        assertEquals(other, open.getLongExtra("bookId", -1));
        ReaderActivity opened = open(open);
        assertEquals("Chapter Two", ((TextView) opened.findViewById(R.id.chapter_title)).getText().toString());

        // Add note opens the editor with the send icon visible.
        menu.getMenu().performIdentifierAction(R.id.menu_add_note, 0);
        assertTrue(reader.findViewById(R.id.editLayout_idm).isShown());
        assertEquals(View.VISIBLE, reader.findViewById(R.id.note_send_iv_idm).getVisibility());
    }

    @Test
    public void extendsOverNotedHighlightsAndExports() throws Exception {
        selectHighlight(0, 0, 2, "first");
        selectHighlight(1, 4, 10, null);
        selectHighlight(4, 0, 6, "last");
        selectHighlight(2, 2, 11, "middle");
        click(R.id.entend_after_iv_idm);
        assertEquals("Search", ((HighlightEntry) selectedItems().get(0)).getText());
        assertEquals("Chapter Two", ((TextView) reader.findViewById(R.id.chapter_title)).getText().toString());
        assertEquals(View.INVISIBLE, reader.findViewById(R.id.entend_after_iv_idm).getVisibility());
        click(R.id.entend_before_iv_idm);
        click(R.id.entend_before_iv_idm);
        assertEquals("In", ((HighlightEntry) selectedItems().get(0)).getText());
        assertEquals(View.INVISIBLE, reader.findViewById(R.id.entend_before_iv_idm).getVisibility());

        click(R.id.export_iv_idm);
        File exported = new File(ShadowToast.getTextOfLatestToast());
        assertEquals("Divan\n\nChapter One\nIn\nfirst\n", new String(Files.readAllBytes(exported.toPath()), "UTF-8"));
    }

    @Test
    public void previousAndNextChapter() {
        reader.select(0, 0, 2);
        click(R.id.next_iv_idm);
        assertEquals("Chapter Two", ((TextView) reader.findViewById(R.id.chapter_title)).getText().toString());
        assertEquals(SampleBook.CHAPTER_TWO[0], block(0).getText().toString());
        click(R.id.next_iv_idm);
        assertEquals(SampleBook.CHAPTER_TWO.length, ((LinearLayout) reader.findViewById(R.id.text_container)).getChildCount());
        click(R.id.previous_iv_idm);
        assertEquals("Chapter One", ((TextView) reader.findViewById(R.id.chapter_title)).getText().toString());
    }

    @Test
    public void selectionOverTwoBlocksMergedIntoOneGroup() {
        reader.select(0, 7, 11);
        click(R.id.next_iv_idm);
        reader.select(4, 17, 23);
        assertEquals(1, reader.popup.pendingHighlights.size());
        clickColour(0);
        HighlightEntry first = stored(0)[0], second = stored(4)[0];
        assertEquals("name", first.getText());
        assertEquals("reader", second.getText());
        assertEquals("Chapter One", first.getChapterTitle());
        assertEquals(first.getId(), first.getBlockId());
        assertEquals(first.getId(), second.getBlockId());
        assertEquals(2, db.getRelatedHighlights(first.getId()).size());
        assertEquals(2, adapter().getItemCount());
        assertTrue(reader.popup.pendingHighlights.isEmpty());
    }

    @Test
    public void longPressLabelsAndDrag() {
        reader.select(0, 0, 2);
        reader.findViewById(R.id.copy_iv_idm).performLongClick();
        assertEquals("Copy", ShadowToast.getTextOfLatestToast());
        View next = reader.findViewById(R.id.next_iv_idm);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) reader.findViewById(R.id.cardView_idm).getLayoutParams();
        int left = params.leftMargin, top = params.topMargin;
        long now = SystemClock.uptimeMillis();
        next.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
        next.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 130, 140, 0));
        assertEquals(left + 30, params.leftMargin);
        assertEquals(top + 40, params.topMargin);
        next.performClick();
        assertEquals("Chapter One", ((TextView) reader.findViewById(R.id.chapter_title)).getText().toString());
    }
}
