/*
 * Backs a RecyclerView list of highlights held in one in-memory ArrayList. The list is filled once
 * from a database cursor and then changed through the add, remove and update calls, which match
 * entries by id. Each row is a plain padded TextView that shows the highlight's text, with its
 * note on a second line when there is one, on the highlight's colour. Tapping a row hands that
 * highlight back to the reader activity.
 */
package com.valrovo.reader.engine.engine;

import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valrovo.reader.engine.data.HighlightEntry;

import java.util.ArrayList;

/**
 * Lists the book's highlights; tapping one selects it in the reader.
 */
public final class HighlightAdapter extends RecyclerView.Adapter<HighlightAdapter.Holder> {
    final ArrayList<HighlightEntry> items = new ArrayList<>();
    private final ReaderActivity reader;

    static final class Holder extends RecyclerView.ViewHolder {
        Holder(TextView view) {
            super(view);
        }
    }

    public HighlightAdapter(ReaderActivity reader, Cursor cursor) {
        this.reader = reader;
        if (cursor != null) {
            // The do-while reads the current row before moving, so the cursor must already sit on
            // its first row; a null cursor leaves the list empty.
            do {
                items.add(new HighlightEntry(cursor));
            } while (cursor.moveToNext());
            cursor.close();
        }
    }

    /**
     * Matches by id rather than by object identity, so a freshly built HighlightEntry with the
     * same id finds the stored one; returns -1 when no entry matches.
     */
    private int indexOf(HighlightEntry highlight) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getId() == highlight.getId()) {
                return i;
            }
        }
        return -1;
    }

    public final void addHighlight(HighlightEntry highlight) {
        items.add(highlight);
    }

    public final void removeHighlight(HighlightEntry highlight) {
        int index = indexOf(highlight);
        if (index >= 0) {
            items.remove(index);
        }
    }

    public final void updateHighlight(HighlightEntry highlight) {
        int index = indexOf(highlight);
        if (index >= 0) {
            // Replaces in place, so the entry keeps its position in the list.
            items.set(index, highlight);
        }
    }

    @Override
    public final Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        TextView view = new TextView(parent.getContext());
        view.setPadding(16, 8, 16, 8);
        return new Holder(view);
    }

    @Override
    public final void onBindViewHolder(Holder holder, int position) {
        // Declared final so the click listener below captures this row's own entry.
        final HighlightEntry highlight = items.get(position);
        TextView view = (TextView) holder.itemView;
        // A null or empty note shows only the text; text "foo" with note "bar" shows "foo" and
        // "bar" on two lines.
        view.setText(TextUtils.isEmpty(highlight.getNote()) ? highlight.getText() : highlight.getText() + "\n" + highlight.getNote());
        view.setBackgroundColor(highlight.getColor());
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reader.selectHighlight(highlight);
            }
        });
    }

    @Override
    public final int getItemCount() {
        return items.size();
    }
}
