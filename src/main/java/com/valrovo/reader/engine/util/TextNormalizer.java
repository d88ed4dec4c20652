/*
 * Offers static string transforms for normalizing text: mapping one set of characters onto
 * another, dropping symbols, tags or a range of marks, and shortening a phrase. Each method
 * depends only on its input and the two fixed character tables, with no other shared state.
 */
package com.valrovo.reader.engine.util;

public final class TextNormalizer {
    /**
     * Parallel to arabicChars: the character at index i there is replaced by the one at index i
     * here. The last ten entries are the ASCII digits '0' to '9'.
     */
    static char[] persianChars = {'\u0647', '\u06cc', '\u06cc', '\u0627', '\u0627', '\u0627', '\u06a9', '\u06a9', '\u06cc', '\u0648',
            '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',};
    static char[] arabicChars = {'\u0629', '\u0649', '\u064a', '\u0622', '\u0623', '\u0625', '\u06aa', '\u0643', '\u0626', '\u0624',
            '\u06f0', '\u06f1', '\u06f2', '\u06f3', '\u06f4', '\u06f5', '\u06f6', '\u06f7', '\u06f8', '\u06f9'};

    /**
     * Applies one table position at a time. No replacement character appears in arabicChars, so
     * the order of the passes does not change the result. A null input throws
     * NullPointerException.
     */
    public static String toPersian(final String input) {
        String result = input;
        for (int i = 0; i < arabicChars.length; i++) {
            result = result.replace(arabicChars[i], persianChars[i]);
        }
        return result;
    }

    public static String passThrough(final String input) {
        return input;
    }

    /**
     * Keeps only characters in the listed ranges and single code points, plus the ASCII space;
     * everything else is dropped, tabs and newlines included.
     */
    public static String stripSymbols(final String input) {
        StringBuilder out = new StringBuilder();
        for (char c : input.toCharArray())
            if (c >= '\u0621' && c <= '\u064a' || c >= 'A' && c <= 'Z' || c >= 'a'
                    && c <= 'z' || c >= '\u0660' && c <= '\u0669' || c >= '0' && c <= '9'
                    || c == '\u067e' || c == '\u0686' || c == '\u0698' || c == '\u06a9' || c == '\u06af'
                    || c == '\u06cc' || c == ' ' || c == '\ufefc' || c == '\ufefb' || c == '\u06c0')
                out.append(c);
        return out.toString();
    }

    public static String stripHtml(final String input) {
        return input.replace('\ufffd', ' ') // Replace: question-mark
                .replaceAll("(.*)<h.>(.*)</h.>(.*)", "$1 $2 $3") // Strip: &lt;h<i>n</i>&gt;
                .replaceAll("<[^>]*>", " ") // Strip: <...>
                .replaceAll("#+", " "); // Strip: ###
    }

    /**
     * Drops the first and last words and appends an ellipsis, keeping the leading space. Example:
     * in "one two three four" the first space is at 3 and the last at 13, giving " two three . .
     * .". Input with fewer than two spaces after trimming comes back trimmed.
     */
    public static String abbreviate(final String input) {
        String part = input.trim();
        int last = part.lastIndexOf(" ");
        int first = part.indexOf(" ");
        if (last <= 0 || first <= 0 || last == first) {
            return part;
        }
        return part.substring(first, last) + " . . .";
    }

    /**
     * Removes every character inside the two ranges and keeps all others in order.
     */
    public static String removeDiacritics(String input) {
        StringBuilder out = new StringBuilder();
        for (char c : input.toCharArray()) {
            if (c >= '\u064b' && c <= '\u065e' || c >= '\ufc5e' && c <= '\ufc62') {
                continue;
            }
            out.append(c);
        }
        return out.toString();
    }
}
