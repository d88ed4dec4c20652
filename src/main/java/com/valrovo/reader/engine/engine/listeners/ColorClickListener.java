package com.valrovo.reader.engine.engine.listeners;

import android.view.View;

import com.valrovo.reader.engine.data.HighlightEntry;
import com.valrovo.reader.engine.data.LibraryDatabaseHelper;
import com.valrovo.reader.engine.engine.HighlightAdapter;

final class ColorClickListener implements View.OnClickListener {
    final int color;
    final int flag;
    final int index;
    final SelectionPopup popup;

    ColorClickListener(SelectionPopup popup, int flag, int color, int index) {
        this.popup = popup;
        this.flag = flag;
        this.color = color;
        this.index = index;
    }

    @Override
    public final void onClick(View v) {
        if (popup.zoomLevel > 15.0D)
            return;
        popup.prefs.edit().putInt("reader_action_mode_last_color", flag)
                .commit();
        popup.setSelectedColorPadding(color, popup.colorPicker);

        if (popup.selectedItems == null) {
            LibraryDatabaseHelper dbHelper = LibraryDatabaseHelper.getInstance(popup.reader);
            HighlightAdapter adapter = (HighlightAdapter) popup.reader.annotationList.getAdapter();
            if (popup.pendingHighlights.size() == 0) {
                popup.reader.highlightSelection(flag);
            } else {
                long blockid = -1;
                for (HighlightEntry entry : popup.mergeHighlights()) {
                    entry.setColor(flag);
                    long id = dbHelper.addHighlight(entry);
                    entry.setId(id);
                    if (blockid == -1) {
                        blockid = id;
                    }
                    entry.setBlockId(blockid);
                    dbHelper.updateHighlight(entry);
                    adapter.addHighlight(entry);
                }
            }
            adapter.notifyDataSetChanged();
            popup.reader.setSelectionMode(0);
        } else {
            popup.applyColor(flag);
        }
    }
}
