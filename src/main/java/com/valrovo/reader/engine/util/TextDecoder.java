package com.valrovo.reader.engine.util;

/**
 * Turns a title taken from the book's markup into the text that is shown.
 */
public final class TextDecoder {

    public static String decode(final String text) {
        return TextNormalizer.stripHtml(text).trim();
    }
}
