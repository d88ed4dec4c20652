/*
 * Runs the whole search inside onCreate. For each library book it loads the table of contents from
 * toc.xml in the book's folder, reads the book's text through the reader and collects matches with
 * SearchPanel.find. Three parallel lists are filled in step, one entry per match, so a list
 * position indexes the book, the result and the shown label alike. A book that throws while
 * loading or searching is logged and skipped, and the remaining books are still searched.
 */
package com.valrovo.reader.engine.engine.search;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.valrovo.reader.engine.data.BookEntry;
import com.valrovo.reader.engine.data.LibraryDatabaseHelper;
import com.valrovo.reader.engine.engine.ReaderActivity;
import com.valrovo.reader.engine.util.ResultEntry;
import com.valrovo.reader.engine.util.TocNode;

import java.io.File;
import java.util.ArrayList;

/**
 * Finds the text given in the intent ("q") in every book of the library and lists the places by book;
 * tapping one opens the reader there.
 */
public class SearchActivityAllBook extends Activity {
    /**
     * Parallel to results and to the shown labels: index i in each of the three lists belongs to
     * the same match.
     */
    final ArrayList<BookEntry> resultBooks = new ArrayList<>();
    final ArrayList<ResultEntry> results = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String query = getIntent().getStringExtra("q");
        setTitle(query);
        ArrayList<String> texts = new ArrayList<>();
        BookEntry[] books = LibraryDatabaseHelper.getInstance(this).getBooks();
        // A null book array leaves the list empty.
        for (int i = 0; books != null && i < books.length; i++) {
            try {
                byte[] text = ReaderActivity.readText(books[i], TocNode.loadToc(books[i].dirPath + File.separator + "toc.xml"));
                for (ResultEntry entry : SearchPanel.find(text, query)) {
                    resultBooks.add(books[i]);
                    results.add(entry);
                    // The label is the book title, a colon and the whole block holding the match,
                    // for example "Emma: It was a fine day".
                    texts.add(books[i].title + ": " + entry.text);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, texts));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(SearchActivityAllBook.this, ReaderActivity.class);
                // The reader receives the book id plus the block number and the index within the
                // block, the two values that find stored in position.
                intent.putExtra("bookId", resultBooks.get(position).bookId);
                intent.putExtra("block", results.get(position).position[0]);
                intent.putExtra("start", results.get(position).position[1]);
                startActivity(intent);
            }
        });
        setContentView(list);
    }
}
