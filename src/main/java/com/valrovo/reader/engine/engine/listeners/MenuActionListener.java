/*
 * Handles clicks on the selection popup's overflow menu. Three items pass a base web address to
 * openUrlWithSelection. The others use the selected text to start a site search, a name search in
 * the open book, or a search over all books, or they switch the popup to note editing. The text
 * comes from the reader's current selection when no items are selected, and otherwise from the
 * popup's selected items.
 */
package com.valrovo.reader.engine.engine.listeners;

import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.PopupMenu;
import android.view.MenuItem;

import com.valrovo.reader.R;
import com.valrovo.reader.engine.engine.search.SearchActivityAllBook;

import java.net.URLEncoder;

final class MenuActionListener implements PopupMenu.OnMenuItemClickListener {
    final SelectionPopup popup;

    MenuActionListener(SelectionPopup popup) {
        this.popup = popup;
    }

    @Override
    public final boolean onMenuItemClick(MenuItem menuItem) {
        // Each id is tested in its own if, and since a menu item carries one id, at most one
        // branch runs.
        if (menuItem.getItemId() == R.id.menu_search_google) {
            popup.openUrlWithSelection("http://www.google.com/#q=");
        }
        if (menuItem.getItemId() == R.id.menu_search_wikifeqh) {
            popup.openUrlWithSelection("http://www.wikifeqh.ir/");
        }
        if (menuItem.getItemId() == R.id.menu_search_translate) {
            popup.openUrlWithSelection("https://translate.google.com/#fa/en/");
        }
        if (menuItem.getItemId() == R.id.menu_open_in_valrovo) {
            // The encoded query is placed in both the searchword and the pages parameters of the
            // address below.
            final String query = URLEncoder.encode(popup.selectedItems == null?popup.reader.getCurrentSelection().text:popup.getSelectedText());
            final String url = "http://www.bookreader.example/?option=com_ghsearch&subjectformid=15&searchword=" + query + "&flname=pages&pages=" + query + "&tmpl=component";
            final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            popup.reader.startActivity(intent);
        }
        if (menuItem.getItemId() == R.id.menu_find_names) {
            String selectedText = popup.selectedItems == null ? popup.reader.getCurrentSelection().text : popup.getSelectedText();
            // The true flag is passed unchanged to the reader's search panel along with the text.
            popup.reader.searchPanel.search(selectedText, true);
        }

        if(menuItem.getItemId() == R.id.menu_find_in_allbooks){
            String selectedText = popup.selectedItems == null?popup.reader.getCurrentSelection().text:popup.getSelectedText();
            Intent searchIntent = new Intent(popup.reader, SearchActivityAllBook.class);
            // The search activity receives the text under the extra key "q".
            searchIntent.putExtra("q", selectedText);
            popup.reader.startActivity(searchIntent);
        }
        if (menuItem.getItemId() == R.id.menu_add_note) {
            popup.showAt(false, null);
            popup.setEditMode(true, true, false);
        }
        // Returning false reports the click as not consumed, even when a branch above ran.
        return false;
    }
}
