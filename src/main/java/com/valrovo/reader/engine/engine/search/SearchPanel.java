/*
 * Searches the open book's text held by the reader and shows the matches in the given ListView.
 * The results field keeps the last search so that a tapped row's position maps to its match. find
 * is static and is also used by the library-wide search activity.
 */
package com.valrovo.reader.engine.engine.search;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.valrovo.reader.engine.engine.ReaderActivity;
import com.valrovo.reader.engine.util.ResultEntry;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * Finds text in the reader's book and lists the places; tapping one goes there.
 */
public final class SearchPanel {
    private final ReaderActivity reader;
    private final ListView resultList;
    ArrayList<ResultEntry> results = new ArrayList<>();

    public SearchPanel(ReaderActivity reader, ListView resultList) {
        this.reader = reader;
        this.resultList = resultList;
        resultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row position equals the index in results, because the adapter is built from
                // results in the same order.
                int[] place = SearchPanel.this.results.get(position).position;
                SearchPanel.this.reader.goToPosition(place[0], place[1]);
            }
        });
    }

    /** The places of query in a book's text: the block's text and {block number, index in the block}. */
    public static ArrayList<ResultEntry> find(byte[] text, String query) {
        ArrayList<ResultEntry> found = new ArrayList<>();
        String needle = query.trim();
        // The text is decoded as UTF-8 and split on newlines, so a block is one line and a match
        // never spans blocks; indices count chars in the decoded line, not bytes.
        String[] blocks = new String(text, StandardCharsets.UTF_8).split("\n");
        // A query that is blank after trimming finds nothing, since the loop condition fails at
        // once.
        for (int block = 0; block < blocks.length && needle.length() > 0; block++) {
            // Each new search starts one past the last hit, so overlapping hits count: needle "aa"
            // in "aaa" gives indices 0 and 1.
            for (int index = blocks[block].indexOf(needle); index >= 0; index = blocks[block].indexOf(needle, index + 1)) {
                ResultEntry entry = new ResultEntry(new int[]{block, index});
                entry.text = blocks[block];
                found.add(entry);
            }
        }
        return found;
    }

    public final void search(String query, boolean findNames) {
        results = find(reader.text, query);
        ArrayList<String> texts = new ArrayList<>();
        for (ResultEntry entry : results) {
            texts.add(entry.text);
        }
        resultList.setAdapter(new ArrayAdapter<>(reader, android.R.layout.simple_list_item_1, texts));
        // The list is shown even when nothing matched, in which case it is empty.
        resultList.setVisibility(View.VISIBLE);
    }
}
