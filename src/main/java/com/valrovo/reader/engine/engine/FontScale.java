package com.valrovo.reader.engine.engine;

import android.content.Context;
import android.preference.PreferenceManager;

import com.valrovo.reader.engine.data.BookEntry;

/**
 * The reader's text size for a book, in pixels, from the "reader_font_size" setting (sp).
 */
public final class FontScale {
    private final float size;

    private FontScale(float size) {
        this.size = size;
    }

    public static FontScale get(Context context, BookEntry book) {
        float sp = PreferenceManager.getDefaultSharedPreferences(context).getInt("reader_font_size", 18);
        return new FontScale(sp * context.getResources().getDisplayMetrics().scaledDensity);
    }

    public final float getSize() {
        return size;
    }
}
