/*
 * Handles a tap on one colour swatch of the selection popup. Unless the popup was just dragged, it
 * saves the tapped colour as the last one used and marks its swatch. With no selected items it
 * either colours the reader's current selection or stores the popup's pending highlights as one
 * linked block. With selected items it recolours them instead.
 */
package com.valrovo.reader.engine.engine.listeners;

import android.view.View;

import com.valrovo.reader.engine.data.HighlightEntry;
import com.valrovo.reader.engine.data.LibraryDatabaseHelper;
import com.valrovo.reader.engine.engine.HighlightAdapter;

final class ColorClickListener implements View.OnClickListener {
    final int swatchIndex;
    final int pressedColor;
    final int normalColor;
    final SelectionPopup popup;

    ColorClickListener(SelectionPopup popup, int pressedColor, int swatchIndex, int normalColor) {
        this.popup = popup;
        this.pressedColor = pressedColor;
        this.swatchIndex = swatchIndex;
        this.normalColor = normalColor;
    }

    @Override
    public final void onClick(View v) {
        // TouchDragListener sets dragDistance while the card is moved, so a touch that travelled
        // more than 15 pixels counts as a drag, not a swatch tap.
        if (popup.dragDistance > 15.0D)
            return;
        popup.prefs.edit().putInt("reader_action_mode_last_color", pressedColor)
                .commit();
        popup.setSelectedColorPadding(swatchIndex, popup.colorPicker);

        if (popup.selectedItems == null) {
            LibraryDatabaseHelper dbHelper = LibraryDatabaseHelper.getInstance(popup.reader);
            HighlightAdapter adapter = (HighlightAdapter) popup.reader.annotationList.getAdapter();
            if (popup.pendingHighlights.size() == 0) {
                popup.reader.highlightSelection(pressedColor);
            } else {
                long blockId = -1;
                for (HighlightEntry entry : popup.mergeHighlights()) {
                    entry.setColor(pressedColor);
                    long id = dbHelper.addHighlight(entry);
                    entry.setId(id);
                    // The first inserted row's id becomes the block id shared by every merged
                    // entry: ids 41, 42, 43 all get block 41. The update call is needed because
                    // each row is inserted before its id is known.
                    if (blockId == -1) {
                        blockId = id;
                    }
                    entry.setBlockId(blockId);
                    dbHelper.updateHighlight(entry);
                    adapter.addHighlight(entry);
                }
            }
            adapter.notifyDataSetChanged();
            popup.reader.setSelectionMode(0);
        } else {
            // Existing selected items are recoloured rather than turned into new highlights.
            popup.applyColor(pressedColor);
        }
    }
}
