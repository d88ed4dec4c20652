/*
 * Drives a floating action card for text selections and saved highlights in the reader: it places
 * the card near a touch point, recolors and stores highlights, edits their notes, and copies,
 * shares or exports the chosen text. State is shared across calls: selectedItems holds the saved
 * highlights the card acts on, and null there means a plain text selection; pendingHighlights
 * gathers selection pieces that mergeHighlights joins per block. The constructor looks up every
 * view in the ReaderActivity layout and then setupControls wires the listeners, so the layout must
 * already be set when the card is built. Every click is routed through onClick by view id, and
 * every long click shows a toast naming the button. Each database write through
 * LibraryDatabaseHelper is paired with the matching change in the HighlightAdapter of the
 * annotation list.
 */
package com.valrovo.reader.engine.engine.listeners;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.CardView;
import android.support.v7.widget.PopupMenu;
import android.text.ClipboardManager;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valrovo.reader.R;
import com.valrovo.reader.engine.data.HighlightEntry;
import com.valrovo.reader.engine.data.LibraryDatabaseHelper;
import com.valrovo.reader.engine.engine.FontScale;
import com.valrovo.reader.engine.engine.HighlightAdapter;
import com.valrovo.reader.engine.engine.ReaderActivity;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * One instance is the click and long-click listener for every card button, telling them apart by
 * view id, while a shared touch listener handles dragging.
 */
public final class SelectionPopup implements View.OnClickListener, View.OnLongClickListener {
    private final ImageView previousButton;
    private final ImageView nextButton;
    /**
     * Holds the last visible flag passed to showAt, so it is true while the card is showing.
     */
    public boolean anchored;
    /**
     * Set by setEditMode to whether the note panel was last opened or closed.
     */
    public boolean editMode;
    /**
     * Set back to 0 by reset.
     */
    public int selectedIndex = 0;
    /**
     * Raw list of HighlightEntry objects the card acts on; null means a fresh text selection,
     * which decides which buttons showAt reveals and which branch buildShareFields takes.
     */
    ArrayList selectedItems;
    public HighlightEntry activeHighlight;
    /**
     * Selection pieces collected before highlighting; mergeHighlights adds the current selection
     * and joins the pieces block by block.
     */
    public ArrayList<HighlightEntry> pendingHighlights = new ArrayList();
    /**
     * Shared with the touch listener built from this object; onClick and onLongClick drop the
     * event when it exceeds 15.
     */
    double dragDistance;
    ReaderActivity reader;
    SharedPreferences prefs;
    CardView menuCard;
    LinearLayout colorPicker;
    final ImageView deleteButton;
    private final ImageView copyButton;
    private final ImageView shareDialogButton;
    final ImageView quickShareButton;
    private final ImageView highlightButton;
    private final ImageView moreButton;
    private final ImageView exportButton;
    /**
     * Gap in pixels that showAt keeps between the card and each screen edge.
     */
    private final float margin;
    private final int screenWidth;
    private final int screenHeight;
    private final ImageView addNoteButton;
    private final ImageView removeNoteButton;
    private final View editContainer;
    private final ImageView editNoteButton;
    private final AppCompatButton cancelButton;
    private final ImageView extendBeforeButton;
    private final ImageView extendAfterButton;
    private final AppCompatButton saveNoteButton;
    private final ImageView sendButton;
    private final ImageView sendChooserButton;
    final EditText noteEditor;
    final TextView noteText;
    final TextView sourceText;
    /**
     * Last point the card was anchored at, reused when the add-note button reshows the card.
     */
    private Point touchPoint;
    /**
     * One listener instance is attached to the action buttons and the color swatches, so they
     * share drag handling.
     */
    View.OnTouchListener touchListener = new TouchDragListener(this);
    private PopupMenu moreMenu;
    /**
     * Share fields computed when the panel opens in view mode; the two send buttons read page and
     * author from it.
     */
    private String[] shareParts;
    /**
     * Builds the card from views already in the reader layout, sets the note fonts and text sizes,
     * then wires listeners.
     */
    public SelectionPopup(ReaderActivity reader, float margin, int screenWidth, int screenHeight) {
        this.reader = reader;
        this.margin = margin;
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        menuCard = (CardView) reader.findViewById(R.id.cardView_idm);
        colorPicker = (LinearLayout) reader.findViewById(R.id.colorsLayout_idm);
        deleteButton = (ImageView) reader.findViewById(R.id.delete_iv_idm);
        copyButton = (ImageView) reader.findViewById(R.id.copy_iv_idm);
        shareDialogButton = (ImageView) reader.findViewById(R.id.shareDialog_iv_idm);
        quickShareButton = (ImageView) reader.findViewById(R.id.share_iv_idm);
        highlightButton = (ImageView) reader.findViewById(R.id.highlight_iv_idm);
        moreButton = (ImageView) reader.findViewById(R.id.more_iv_idm);
        exportButton = (ImageView) reader.findViewById(R.id.export_iv_idm);
        previousButton = (ImageView) reader.findViewById(R.id.previous_iv_idm);
        nextButton = (ImageView) reader.findViewById(R.id.next_iv_idm);
        editContainer = reader.findViewById(R.id.editLayout_idm);
        noteEditor = (EditText) reader.findViewById(R.id.note_et_idm);
        noteText = (TextView) reader.findViewById(R.id.note_tv_idm);
        sourceText = (TextView) reader.findViewById(R.id.source_tv_idm);
        // The reader's custom typeface is optional; without one the views keep the font from the
        // layout.
        if (reader.typeface != null) {
            noteEditor.setTypeface(reader.typeface);
            noteText.setTypeface(reader.typeface);
            sourceText.setTypeface(reader.typeface);
        }
        // Selectable text lets the user copy parts of a note or of the source passage.
        noteText.setTextIsSelectable(true);
        sourceText.setTextIsSelectable(true);
        // The note size follows the book's font scale so the note matches the page text.
        FontScale fontScale = FontScale.get(reader, reader.book);
        float textSize = fontScale.getSize();
        DisplayMetrics metrics = reader.getResources().getDisplayMetrics();
        textSize *= reader.textScale;
        // setTextSize(float) reads its argument as sp, so the scaled size is divided by
        // scaledDensity; for example size 30 with textScale 1.0 and scaledDensity 2.0 gives 15.
        textSize /= metrics.scaledDensity;
        noteText.setTextSize(textSize);
        // The source passage is drawn at 80 percent of the note size, so 15 becomes 12.
        sourceText.setTextSize(0.8f * textSize);
        noteEditor.setTextSize(textSize);
        addNoteButton = (ImageView) reader.findViewById(R.id.add_note_iv_idm);
        removeNoteButton = (ImageView) reader.findViewById(R.id.remove_note_iv_idm);
        editNoteButton = (ImageView) reader.findViewById(R.id.edit_note_iv_idm);
        cancelButton = (AppCompatButton) reader.findViewById(R.id.cancel_note_btn_idm);
        extendBeforeButton = (ImageView) reader.findViewById(R.id.entend_before_iv_idm);
        extendAfterButton = (ImageView) reader.findViewById(R.id.entend_after_iv_idm);
        saveNoteButton = (AppCompatButton) reader.findViewById(R.id.save_note_btn_idm);
        sendButton = (ImageView) reader.findViewById(R.id.note_send_iv_idm);
        sendChooserButton = (ImageView) reader.findViewById(R.id.note_send_chooser_iv_idm);
        // prefs must be assigned before setupControls, which reads the last color and share target
        // from it.
        prefs = PreferenceManager.getDefaultSharedPreferences(reader);
        setupControls();

        // Only the action-bar buttons get the drag listener here; the swatches get it in
        // setupControls, and the note-panel buttons get none.
        deleteButton.setOnTouchListener(touchListener);
        copyButton.setOnTouchListener(touchListener);
        shareDialogButton.setOnTouchListener(touchListener);
        quickShareButton.setOnTouchListener(touchListener);
        highlightButton.setOnTouchListener(touchListener);
        moreButton.setOnTouchListener(touchListener);
        exportButton.setOnTouchListener(touchListener);
        previousButton.setOnTouchListener(touchListener);
        nextButton.setOnTouchListener(touchListener);
    }

    /**
     * The chosen swatch gets 4 dp of padding and the rest 8 dp, so its circle draws larger; at
     * density 2.0 that is 8 px against 16 px.
     */
    void setSelectedColorPadding(int selectedIndex, LinearLayout colorPicker) {
        for (int i = 0; i < colorPicker.getChildCount(); i++) {
            ImageView iv = (ImageView) colorPicker.getChildAt(i);
            int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, i == selectedIndex ? 4 : 8, reader.getResources().getDisplayMetrics());
            iv.setPadding(padding, padding, padding, padding);
        }
    }

    // Recolors every selected highlight and stores the change.
    void applyColor(int color) {
        // Does nothing when no saved highlights are chosen; each entry is changed in memory,
        // written to the database and replaced in the adapter.
        if (selectedItems != null && selectedItems.size() != 0) {
            LibraryDatabaseHelper dbHelper = LibraryDatabaseHelper.getInstance(reader);
            HighlightAdapter adapter = (HighlightAdapter) reader.annotationList.getAdapter();
            for (HighlightEntry entry : (ArrayList<HighlightEntry>) selectedItems) {
                entry.setColor(color);
                dbHelper.updateHighlight(entry);
                adapter.updateHighlight(entry);
            }
            // One refresh after the loop redraws the list once rather than per entry.
            reader.annotationList.getAdapter().notifyDataSetChanged();
        }
    }

    // Opens the given URL prefix with the encoded selected text appended.
    void openUrlWithSelection(String urlPrefix) {
        // With no saved highlights the reader's live selection text is used; otherwise
        // getSelectedText joins the entries with spaces, and the text is URL-encoded so "a b"
        // becomes "a+b".
        String url = urlPrefix + URLEncoder.encode(selectedItems == null ? reader.getCurrentSelection().text : getSelectedText());
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        reader.startActivity(intent);
    }

    /**
     * Shows the copied text in a toast, then puts it on the clipboard through the legacy text
     * ClipboardManager.
     */
    private void copyToClipboard(String data) {
        // A null text copies nothing and shows no toast.
        if (data == null) return;
        Toast.makeText(reader, data, Toast.LENGTH_SHORT).show();
        ClipboardManager clipboard = (ClipboardManager) reader.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setText(data);
    }

    /**
     * Paints the five color swatches, wires all buttons, picks the quick-share target and builds
     * the overflow menu.
     */
    private void setupControls() {
        Resources res = reader.getResources();
        // The last color used, stored as a color int, falls back to level7_yellow here.
        int selectedColor = prefs.getInt("reader_action_mode_last_color", res.getColor(R.color.level7_yellow));
        // Handles exactly the first five children of colorPicker, so the layout needs at least
        // five ImageView children.
        for (int i = 0; i < 5; i++) {
            ImageView iv = (ImageView) colorPicker.getChildAt(i);
            int normalColor = 0, pressedColor = 0;
            // Index picks the stored color of the swatch: 0 green, 1 yellow, 2 red, 3 blue, 4
            // menuHighlight.
            if (i == 0) {
                normalColor = res.getColor(R.color.level7_green);
            }
            else if (i == 1) {
                normalColor = res.getColor(R.color.level7_yellow);
            }
            else if (i == 2) {
                normalColor = res.getColor(R.color.level7_red);
            }
            else if( i == 3) {
                normalColor = res.getColor(R.color.level7_blue);
            } else if(i == 4){
                normalColor = res.getColor(R.color.menuHighlight);
            }
            // Each index also gets a second color from the plain palette, with highlight for index
            // 4, passed to the click listener beside the swatch color.
            if( i ==0 ){
                pressedColor = res.getColor(R.color.green);
            }else if( i ==1 ){
                pressedColor = res.getColor(R.color.yellow);
            }else if( i ==2 ){
                pressedColor = res.getColor(R.color.red);
            }else if( i ==3 ){
                pressedColor = res.getColor(R.color.blue);
            }else{
                pressedColor = res.getColor(R.color.highlight);
            }

            iv.setOnTouchListener(touchListener);
            // ColorClickListener gets the second color, the index and the swatch color, so a tap
            // can act on both colors.
            iv.setOnClickListener(new ColorClickListener(this, pressedColor, i, normalColor));
            // Only a swatch whose color equals the stored int is marked; if none match, every
            // swatch keeps the default padding.
            if (selectedColor == normalColor) {
                setSelectedColorPadding(i, colorPicker);
            }
            // mutate gives each swatch its own drawable state, so setColor on one circle does not
            // recolor the others sharing the resource.
            GradientDrawable circle = (GradientDrawable) reader.getResources().getDrawable(R.drawable.circle_shape).mutate();
            circle.setColor(normalColor);
            iv.setImageDrawable(circle);
        }
        deleteButton.setOnClickListener(this);
        copyButton.setOnClickListener(this);
        shareDialogButton.setOnClickListener(this);
        quickShareButton.setOnClickListener(this);
        highlightButton.setOnClickListener(this);
        moreButton.setOnClickListener(this);
        exportButton.setOnClickListener(this);
        addNoteButton.setOnClickListener(this);
        removeNoteButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        extendBeforeButton.setOnClickListener(this);
        extendAfterButton.setOnClickListener(this);
        editNoteButton.setOnClickListener(this);
        saveNoteButton.setOnClickListener(this);
        sendButton.setOnClickListener(this);
        sendChooserButton.setOnClickListener(this);
        previousButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        deleteButton.setOnLongClickListener(this);
        copyButton.setOnLongClickListener(this);
        shareDialogButton.setOnLongClickListener(this);
        quickShareButton.setOnLongClickListener(this);
        highlightButton.setOnLongClickListener(this);
        moreButton.setOnLongClickListener(this);
        exportButton.setOnLongClickListener(this);
        addNoteButton.setOnLongClickListener(this);
        removeNoteButton.setOnLongClickListener(this);
        cancelButton.setOnLongClickListener(this);
        extendBeforeButton.setOnLongClickListener(this);
        extendAfterButton.setOnLongClickListener(this);
        editNoteButton.setOnLongClickListener(this);
        saveNoteButton.setOnLongClickListener(this);
        sendButton.setOnLongClickListener(this);
        sendChooserButton.setOnLongClickListener(this);
        previousButton.setOnLongClickListener(this);
        nextButton.setOnLongClickListener(this);

        // The quick-share button targets one remembered app and activity kept in preferences.
        String lastPackage = prefs.getString("last_share_package_name", null);
        // With nothing stored yet, the first activity that accepts plain-text ACTION_SEND is
        // chosen and saved with commit, which writes at once.
        if (TextUtils.isEmpty(lastPackage)) {
            //see if any packages can share
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            PackageManager pm = reader.getPackageManager();
            ActivityInfo info;
            List<ResolveInfo> targets = pm.queryIntentActivities(intent, 0);
            if (!targets.isEmpty()) {
                info = targets.get(0).activityInfo;
                prefs.edit().putString("last_share_package_name", info.packageName).putString("last_share_activity_name", info.name).commit();
                lastPackage = info.packageName;
            }

        }

        // The button shows the target app's icon; if that package can no longer be found the
        // button is hidden.
        if (!TextUtils.isEmpty(lastPackage)) {
            quickShareButton.setVisibility(View.VISIBLE);
            try {
                Drawable image = reader.getPackageManager().getApplicationIcon(lastPackage);
                quickShareButton.setImageDrawable(image);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                quickShareButton.setVisibility(View.GONE);
            }
        } else {
            quickShareButton.setVisibility(View.GONE);
        }
        // The overflow menu is inflated once here and only shown on each tap of the more button.
        moreMenu = new PopupMenu(moreButton.getContext(), moreButton);
        moreMenu.getMenuInflater().inflate(R.menu.menu_more, moreMenu.getMenu());
        moreMenu.setOnMenuItemClickListener(new MenuActionListener(this));
    }

    /**
     * Lists every activity that accepts plain-text ACTION_SEND in a dialog; the click listener
     * gets the same list and the text to send.
     */
    private void showShareChooser(String shareText) {
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");

        PackageManager pm = reader.getPackageManager();
        List<ResolveInfo> activities = pm.queryIntentActivities(sendIntent, 0);
        ShareTargetAdapter adapter = new ShareTargetAdapter(this, reader, activities, activities, pm);

        new AlertDialog.Builder(reader)
                .setTitle(R.string.share)
                .setAdapter(adapter, new ShareTargetClickListener(this, activities, pm, shareText))
                .show();
    }



    /**
     * Joins the pending pieces plus the current selection into one highlight per block; for
     * example pieces in block 4 at 10..20 "ab" and 25..30 "cd" give one entry 10..30 with text
     * "abcd" and both notes joined by a newline.
     */
    final ArrayList<HighlightEntry> mergeHighlights() {
        // The current selection is built with color 0 and is added only if no pending piece
        // compares equal to it.
        HighlightEntry currentSelection = reader.createHighlight(0);
        boolean found = false;
        for (HighlightEntry entry : pendingHighlights) {
            if (entry.compareTo(currentSelection) == 0) {
                found = true;
                break;
            }
        }
        if (!found) {
            pendingHighlights.add(currentSelection);
        }
        LibraryDatabaseHelper dbHelper = LibraryDatabaseHelper.getInstance(reader);
        // Any stored copy of the current selection is removed from the database and the list
        // before merging.
        dbHelper.deleteHighlight(currentSelection);
        ((HighlightAdapter) reader.annotationList.getAdapter()).removeHighlight(currentSelection);
        // Pieces are grouped by block number, each group keeping its pieces in list order until
        // sorted below.
        HashMap<Integer, ArrayList<HighlightEntry>> sortedList = new HashMap<>();
        ArrayList<HighlightEntry> currentList;
        HighlightEntry highlight;
        for (HighlightEntry entry : pendingHighlights) {
            if (!sortedList.containsKey(entry.getBlockNumber())) {
                currentList = new ArrayList<>();

                currentList.add(entry);
                sortedList.put(entry.getBlockNumber(), currentList);
            } else {
                currentList = sortedList.get(entry.getBlockNumber());
                currentList.add(entry);
            }
        }
        Set keys = sortedList.keySet();
        ArrayList highlightEntries = new ArrayList();
        Iterator<Integer> iterator = keys.iterator();
        while (iterator.hasNext()) {
            int key = iterator.next();
            currentList = sortedList.get(key);
            // Sorting each group puts the first piece's start and the last piece's end at the ends
            // of the range.
            Collections.sort(currentList);
            int startOffset = currentList.get(0).getStartIndex();
            int endOffset = currentList.get(currentList.size() - 1).getEndIndex();
            List<String> notes = new ArrayList<>();
            String newSelectedText = "";
            // Texts are joined with no separator and only the pieces themselves are kept, so text
            // between pieces is left out.
            for (HighlightEntry entry : currentList) {
                newSelectedText += entry.getText();
                notes.add(entry.getNote());
            }
            // The merged entry copies the first piece, so book, block and color come from it.
            highlight = new HighlightEntry(currentList.get(0));
            highlight.setStartIndex(startOffset);
            highlight.setEndIndex(endOffset);
            highlight.setText(newSelectedText);
            highlight.setNote(TextUtils.join("\n", notes));
            highlightEntries.add(highlight);
        }
        // HashMap key order is not defined, so the final sort puts the merged blocks back in
        // reading order.
        Collections.sort(highlightEntries);
        return highlightEntries;
    }

    /**
     * Joins the texts of the saved highlights, each followed by a space, so "a" and "b" give "a b
     * "; with none it returns an empty string.
     */
    final String getSelectedText() {
        String text = "";
        if (selectedItems != null && selectedItems.size() != 0) {
            for (HighlightEntry item : (ArrayList<HighlightEntry>) selectedItems) {
                text = text + item.getText() + " ";
            }
        }
        return text;
    }

    /**
     * Builds six share fields: title, page, author, selected text, joined notes and the first
     * highlight's own note; callers pass slots 1 to 5 to formatShareText.
     */
    private String[] buildShareFields() {
        String[] res = new String[6];

        // A fresh selection with no pending pieces takes its first five fields from the reader and
        // leaves the note slot null.
        if (selectedItems == null && pendingHighlights.size() == 0) {
            String[] metadata = reader.getSelectionInfo();
            res[0] = metadata[0];
            res[1] = metadata[1];
            res[2] = metadata[2];
            res[3] = metadata[3];
            res[4] = metadata[4];
            res[5] = null;
        } else if (selectedItems == null && pendingHighlights.size() != 0) {
            String title = null;
            String page = null;
            String author = null;
            String note = "";
            String selectedText = "";
            // mergeHighlights also deletes the current selection from the database and adds it to
            // pendingHighlights, so this branch changes state.
            ArrayList<HighlightEntry> selection = mergeHighlights();
            for (HighlightEntry entry : selection) {
                // Title, page and author each keep the first non-empty value met in the entries.
                if (TextUtils.isEmpty(title)) {
                    title = LibraryDatabaseHelper.getInstance(reader).getBook(entry.getBookId()).title;
                }
                if (TextUtils.isEmpty(page)) {
                    page = entry.getChapterTitle();
                }
                if (TextUtils.isEmpty(author)) {
                    author = entry.getReference();
                }
                selectedText += entry.getText();
                String entryNote = entry.getNote();
                // Empty notes are skipped and each kept note ends with a newline.
                if (!TextUtils.isEmpty(entryNote))
                    note += entryNote + "\n";
            }
            res[0] = title;
            res[1] = page;
            res[2] = author;
            res[3] = selectedText;
            res[4] = note;
            res[5] = null;
        } else {
            String title = null;
            String page = null;
            String author = null;
            String note = "";
            String selectedText = "";
            for (HighlightEntry entry : (ArrayList<HighlightEntry>) selectedItems) {
                if (TextUtils.isEmpty(title)) {
                    title = LibraryDatabaseHelper.getInstance(reader).getBook(entry.getBookId()).title;
                }
                if (TextUtils.isEmpty(page)) {
                    page = entry.getChapterTitle();
                }
                if (TextUtils.isEmpty(author)) {
                    author = entry.getReference();
                }
                selectedText += entry.getText();
                String entryNote = entry.getNote();
                if (!TextUtils.isEmpty(entryNote))
                    note += entryNote + "\n";
            }
            res[0] = title;
            res[1] = page;
            res[2] = author;
            res[3] = selectedText;
            res[4] = note;
            // Slot 5 is the first chosen highlight's note on its own.
            res[5] = ((HighlightEntry)selectedItems.get(0)).getNote();
        }
        return res;
    }

    /**
     * Clears the pending pieces and the active highlight so the next selection starts fresh.
     */
    public final void reset() {
        pendingHighlights.clear();
        selectedIndex = 0;
        activeHighlight = null;
    }

    public final void setTouchPoint(Point pt) {
        this.touchPoint = pt;
    }

    /**
     * Sends the text straight to one named activity; NEW_TASK lets it start from this context in
     * its own task.
     */
    public final void shareWithApp(String packageName, String className, String note) {
        ComponentName componentName = new ComponentName(packageName, className);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setComponent(componentName);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, note);
        reader.startActivity(intent);
    }

    public final void setSelectedItems(ArrayList selectedItems) {
        this.selectedItems = selectedItems;
    }

    /**
     * Shows or hides the card and, when menuPoint is given, centers it above that point inside the
     * screen margins.
     */
    public final void showAt(boolean visible, Point menuPoint) {

        anchored = visible;
        // Delete and export show only for saved highlights; previous and next show only for a
        // plain selection.
        deleteButton.setVisibility((selectedItems != null) ? View.VISIBLE : View.GONE);
        exportButton.setVisibility((selectedItems != null) ? View.VISIBLE : View.GONE);
        previousButton.setVisibility((selectedItems != null) ? View.GONE : View.VISIBLE);
        nextButton.setVisibility((selectedItems != null) ? View.GONE : View.VISIBLE);
        if (menuPoint != null) {
            touchPoint = menuPoint;
            // With point (500, 800), card 400 by 200, screen 1080 by 1920 and margin 16, the card
            // goes to left 300, top 600.
            float leftPos = menuPoint.x - menuCard.getWidth() / 2;
            float topPos = menuPoint.y - menuCard.getHeight();
            // Right and bottom clamps run first and left and top last, so a card wider than the
            // room is pinned to the left margin; point x 1000 gives left 800, past 1064, so left
            // becomes 664.
            if (leftPos + menuCard.getWidth() >= screenWidth - margin) {
                leftPos = screenWidth - menuCard.getWidth() - margin;
            }
            if (topPos + menuCard.getHeight() >= screenHeight - margin) {
                topPos = screenHeight - menuCard.getHeight() - margin;
            }
            if (leftPos < margin) {
                leftPos = margin;
            }
            if (topPos < margin) {
                topPos = margin;
            }
            // The position is set through top and left margins, so the card's parent must be a
            // RelativeLayout.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) menuCard.getLayoutParams();
            params.setMargins((int) leftPos, (int) topPos, 0, 0);
            menuCard.setLayoutParams(params);
        }
        // Visibility is set even when menuPoint is null, which hides or shows the card in place.
        menuCard.setVisibility((visible) ? View.VISIBLE : View.GONE);
    }

    /**
     * Opens or closes the note panel; isViewMode shows share text with send buttons, otherwise the
     * note of the first saved highlight with edit buttons, and cancelled skips saving on close.
     */
    public final void setEditMode(boolean enabled, boolean isViewMode, boolean cancelled) {

        editMode = enabled;
        // The panel is still visible here because its visibility changes only at the end, so this
        // test sees whether it was open before the call.
        if (!enabled && editContainer.getVisibility() == View.VISIBLE && selectedItems != null && !cancelled) {
            String newText = noteEditor.getText().toString();
            if (selectedItems != null && selectedItems.size() != 0) {
                LibraryDatabaseHelper dbHelper = LibraryDatabaseHelper.getInstance(reader);
                HighlightAdapter adapter = ((HighlightAdapter) reader.annotationList.getAdapter());
                HighlightEntry currentSelection = (HighlightEntry) selectedItems.get(0);
                currentSelection.setNote(newText);
                dbHelper.updateHighlight(currentSelection);
                adapter.updateHighlight(currentSelection);
                adapter.notifyDataSetChanged();
            }
        }
        // Starts from the read-only layout; the edit branch below swaps in the editor when the
        // note is empty.
        noteEditor.setVisibility(View.GONE);
        noteText.setVisibility(View.VISIBLE);
        sourceText.setVisibility(View.VISIBLE);
        if (enabled && !isViewMode && selectedItems != null) {
            noteEditor.setText(((HighlightEntry) selectedItems.get(0)).getNote());
            noteText.setText(((HighlightEntry) selectedItems.get(0)).getNote());
            sourceText.setText(((HighlightEntry) selectedItems.get(0)).getText());
            // A highlight with no note opens straight into the editor instead of an empty text
            // view.
            if (TextUtils.isEmpty(((HighlightEntry) selectedItems.get(0)).getNote())) {
                noteEditor.setVisibility(View.VISIBLE);
                noteText.setVisibility(View.GONE);
                sourceText.setVisibility(View.GONE);
            }
        } else if (enabled && isViewMode) {
            // The fields are kept in shareParts so the send buttons can reuse page and author
            // later.
            shareParts = buildShareFields();
            noteEditor.setText(shareParts[3]);
            noteText.setText(shareParts[3]);
            sourceText.setText("");
        } else {
            noteEditor.setText("");
            noteText.setText("");
            sourceText.setText("");
        }
        if (isViewMode) {
            removeNoteButton.setVisibility(View.GONE);
            cancelButton.setVisibility(View.GONE);
            addNoteButton.setVisibility(View.GONE);
            extendBeforeButton.setVisibility(View.GONE);
            extendAfterButton.setVisibility(View.GONE);
            editNoteButton.setVisibility(View.GONE);
            saveNoteButton.setVisibility(View.GONE);
            sendButton.setVisibility(View.VISIBLE);
            sendChooserButton.setVisibility(View.VISIBLE);
        } else {
            removeNoteButton.setVisibility(View.VISIBLE);
            cancelButton.setVisibility(View.VISIBLE);
            addNoteButton.setVisibility(View.VISIBLE);
            extendBeforeButton.setVisibility(View.VISIBLE);
            extendAfterButton.setVisibility(View.VISIBLE);
            editNoteButton.setVisibility(View.VISIBLE);
            // The save button stays hidden in both modes.
            saveNoteButton.setVisibility(View.GONE);
            sendButton.setVisibility(View.GONE);
            sendChooserButton.setVisibility(View.GONE);
        }
        // The container is switched last so the save test at the top saw its earlier state.
        editContainer.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    @Override
    public final void onClick(View v) {

        // A press that moved more than 15 cancels the click.
        if (dragDistance > 15) return;

        // One-element holder the find calls below can set; if it stays false, the matching extend
        // button is hidden.
        final boolean[] result = new boolean[1];
        String addedText;
        switch (v.getId()) {
            // Deletes every chosen highlight, closes the panel, clears the reader's selection and
            // sets selectedItems to null so the card goes back to plain-selection mode.
            case R.id.delete_iv_idm: {

                if (selectedItems == null) return;
                LibraryDatabaseHelper dbHelper = LibraryDatabaseHelper.getInstance(reader);
                HighlightAdapter adapter = ((HighlightAdapter) reader.annotationList.getAdapter());
                for (HighlightEntry entry : (ArrayList<HighlightEntry>) selectedItems) {
                    dbHelper.deleteHighlight(entry);
                    adapter.removeHighlight(entry);
                }
                setEditMode(false, false, false);
                reader.clearSelection(0);
                adapter.notifyDataSetChanged();
                selectedItems = null;
                break;
            }
            case R.id.copy_iv_idm: {
                // Copies the formatted share text built from the same fields the share buttons
                // use.
                String[] currentSelection = buildShareFields();
                copyToClipboard(reader.formatShareText(currentSelection[1], currentSelection[2], currentSelection[3], currentSelection[4], currentSelection[5]));
                break;
            }
            case R.id.more_iv_idm:
                moreMenu.show();
                break;
            // Hides the card, saves the selection as highlights when none are chosen yet, then
            // opens the note panel for the first of them.
            case R.id.highlight_iv_idm:
                showAt(false, null);

                if (selectedItems == null) {
                    LibraryDatabaseHelper dbHelper = LibraryDatabaseHelper.getInstance(reader);

                    HighlightAdapter adapter = ((HighlightAdapter) reader.annotationList.getAdapter());

                    int lastSelectedColor = prefs.getInt("reader_action_mode_last_color", reader.getResources().getColor(R.color.yellow) );
                    selectedItems = new ArrayList();
                    // With no pending pieces, one highlight is made from the live selection in the
                    // last used color.
                    if (pendingHighlights.size() == 0) {
                        HighlightEntry currentSelection = reader.createHighlight(lastSelectedColor);
                        selectedItems.add(currentSelection);
                    } else {

                        ArrayList<HighlightEntry> selection = mergeHighlights();
                        long blockId = -1;
                        for (HighlightEntry entry : selection) {
                            entry.setColor(lastSelectedColor);
                            // Each merged piece is inserted first so it gets an id; the first id
                            // becomes the block id of every piece, so ids 41 and 42 both get block
                            // id 41.
                            long id = dbHelper.addHighlight(entry);
                            entry.setId(id);
                            if (blockId == -1) {
                                blockId = id;
                            }
                            entry.setBlockId(blockId);
                            // A second write stores the block id, which is known only after the
                            // first insert.
                            dbHelper.updateHighlight(entry);
                            adapter.addHighlight(entry);
                            selectedItems.add(entry);
                        }

                    }
                    adapter.notifyDataSetChanged();
                }
                setEditMode(true, false, false);
                break;
            // Reshows the card at the last touch point and closes the panel; closing without
            // cancel also stores the editor text.
            case R.id.add_note_iv_idm:
                showAt(true, touchPoint);
                setEditMode(false, false, false);
                break;
            // Switches the panel to the editor without changing the stored note.
            case R.id.edit_note_iv_idm:
                noteEditor.setVisibility(View.VISIBLE);
                noteText.setVisibility(View.GONE);
                sourceText.setVisibility(View.GONE);
                break;
            case R.id.remove_note_iv_idm:
                // A non-empty note needs confirmation: a bold HTML header is joined to the note
                // text and the delete button's action runs from ConfirmClickListener.
                if (selectedItems != null && !TextUtils.isEmpty(((HighlightEntry) selectedItems.get(0)).getNote())) {
                    addedText = "<b>" + reader.getString( R.string.are_you_sure_you_want_to_delete_your_note_and_highlight ) + "</b><br/>";
                    Spanned styledText = Html.fromHtml(addedText);
                    CharSequence finalText = TextUtils.concat(styledText, ((HighlightEntry) selectedItems.get(0)).getNote());
                    new AlertDialog.Builder(reader)
                            .setTitle( R.string.delete_highlight_title )
                            .setCancelable(false)
                            .setMessage(finalText)
                            .setPositiveButton(reader.getString( R.string.delete ), new ConfirmClickListener(this))
                            .setNegativeButton(reader.getString( R.string.cancel ), null)
                            .show();
                } else {
                    // Without a note the panel closes first, then callOnClick runs the delete case
                    // through onClick again.
                    setEditMode(false, false, false);
                    deleteButton.callOnClick();
                }
                break;
            case R.id.cancel_note_btn_idm:
                // Passing cancelled makes setEditMode skip storing the editor text.
                setEditMode(false, false, true);
                break;
            case R.id.save_note_btn_idm:
                // The typed text is shown in a toast, then stored by the non-cancelled close
                // before the reader's selection is cleared.
                addedText = noteEditor.getText().toString();
                Toast.makeText(reader, addedText, Toast.LENGTH_SHORT).show();
                setEditMode(false, false, false);
                reader.clearSelection(0);
                break;
            case R.id.entend_after_iv_idm: {
                // Looks up the highlight after the first chosen one, using the book, block, start
                // and block id; when found it becomes the only chosen item, the reader scrolls to
                // it and the panel reopens on it.
                HighlightEntry currentSelection = (HighlightEntry) selectedItems.get(0);
                HighlightEntry nextSelection = LibraryDatabaseHelper.getInstance(reader).findHighlightAfter(reader.book.bookId, currentSelection.getBlockNumber(), currentSelection.getStartIndex(), currentSelection.getBlockId(), result, true);
                if (nextSelection != null) {
                    selectedItems = new ArrayList();
                    selectedItems.add(nextSelection);
                    reader.goToPosition(nextSelection.getBlockNumber(), nextSelection.getStartIndex());
                    setEditMode(true, false, false);
                }
                // Moving on reshows the opposite button; this direction's button is hidden only
                // when the lookup leaves result false.
                extendBeforeButton.setVisibility(View.VISIBLE);
                if (!result[0]) {
                    extendAfterButton.setVisibility(View.INVISIBLE);
                }
                break;
            }
            case R.id.entend_before_iv_idm: {
                HighlightEntry currentSelection = (HighlightEntry) selectedItems.get(0);
                // Mirrors the case above, searching backwards from the same position.
                HighlightEntry newSelection = LibraryDatabaseHelper.getInstance(reader).findHighlightBefore(reader.book.bookId, currentSelection.getBlockNumber(), currentSelection.getStartIndex(), currentSelection.getBlockId(), result, true);
                if (newSelection != null) {
                    selectedItems = new ArrayList();
                    selectedItems.add(newSelection);
                    reader.goToPosition(newSelection.getBlockNumber(), newSelection.getStartIndex());
                    setEditMode(true, false, false);
                }
                extendAfterButton.setVisibility(View.VISIBLE);
                if (!result[0]) {
                    extendBeforeButton.setVisibility(View.INVISIBLE);
                }
                break;
            }
            case R.id.note_send_iv_idm: {
                // Sends the edited text with the page and author kept in shareParts, so the panel
                // must have been opened in view mode first.
                String noteText = noteEditor.getText().toString();
                copyToClipboard(reader.formatShareText(shareParts[1], shareParts[2], noteText, null, null));
                break;
            }
            case R.id.note_send_chooser_iv_idm: {
                String noteText = noteEditor.getText().toString();
                showShareChooser(reader.formatShareText(shareParts[1], shareParts[2], noteText, null, null));
                break;
            }
            case R.id.shareDialog_iv_idm: {
                String[] parts = buildShareFields();
                // The same fields as the copy button, sent through the chooser dialog.
                showShareChooser(reader.formatShareText(parts[1], parts[2], parts[3], parts[4], parts[5]));
                break;
            }
            case R.id.share_iv_idm: {
                String[] parts = buildShareFields();
                String shareText = reader.formatShareText(parts[1], parts[2], parts[3], parts[4], parts[5]);
                // Sends to the app and activity remembered in preferences by setupControls.
                shareWithApp(prefs.getString("last_share_package_name", null), prefs.getString("last_share_activity_name", null), shareText);
                break;
            }
            case R.id.previous_iv_idm:
                reader.goToPrevious();
                break;
            case R.id.next_iv_idm:
                reader.goToNext();
                break;
            case R.id.export_iv_idm:
                // Exports the chosen highlights, then hides the card.
                reader.exportHighlights( selectedItems, false );
                showAt(false, null);
                break;

        }
    }

    @Override
    public final boolean onLongClick(View v) {

        if (dragDistance > 15) return false;

        String text = "";
        switch (v.getId()) {
            case R.id.delete_iv_idm:
                text = reader.getString(R.string.delete);
                break;
            case R.id.copy_iv_idm:
                text = reader.getString(R.string.copy);
                break;
            case R.id.more_iv_idm:
                text = reader.getString(R.string.more);
                break;
            case R.id.export_iv_idm:
                text = reader.getString( R.string.export );
                break;
            case R.id.highlight_iv_idm:
                text = reader.getString(R.string.highlight);
                break;
            case R.id.add_note_iv_idm:
                text = reader.getString(R.string.add_note);
                break;
            case R.id.remove_note_iv_idm:
                text = reader.getString(R.string.remove);
                break;
            case R.id.edit_note_iv_idm:
                text = reader.getString(R.string.note_note);
                break;
            case R.id.cancel_note_btn_idm:
                text = reader.getString(R.string.cancel_text);
                break;
            case R.id.save_note_btn_idm:
                text = reader.getString(R.string.save);
                break;
            case R.id.entend_before_iv_idm:
                text = reader.getString(R.string.expand_selection_top);
                break;
            case R.id.entend_after_iv_idm:
                text = reader.getString(R.string.expand_selection_bottom);
                break;
            case R.id.note_send_chooser_iv_idm:
                text = reader.getString( R.string.share );
                break;
            case R.id.note_send_iv_idm:
                text = reader.getString(R.string.copy);
                break;
            case R.id.shareDialog_iv_idm:
                text = reader.getString( R.string.share );
                break;
            case R.id.share_iv_idm:
                text = reader.getString(R.string.note_to_app);
                break;
            case R.id.previous_iv_idm:
                text = reader.getString(R.string.slide_previous);
                break;
            case R.id.next_iv_idm:
                text = reader.getString(R.string.slide_next);
                break;
        }
        Toast.makeText(reader, text, Toast.LENGTH_SHORT).show();
        return true;
    }

}
