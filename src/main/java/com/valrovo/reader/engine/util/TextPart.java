/*
 * Holds three heading strings, a body and a list of parts, tied to an owning TextDecoder.
 */
package com.valrovo.reader.engine.util;

import java.util.LinkedList;
import java.util.List;

public final class TextPart {
    public String heading1;
    final TextDecoder owner;
    public String heading2;
    public String heading3;
    public String body;
    public List parts;

    public TextPart(TextDecoder owner) {
        this.owner = owner;
        parts = new LinkedList<>();
    }


    @Override
    public final String toString() {
        StringBuffer sb = new StringBuffer("[TextPart] ");
        sb.append("H1: " + heading1 + " H2: " + heading2 + " H3: " + heading3);
        for (Object part : parts) {
            // Each part is cast to String, so any other element type makes toString throw
            // ClassCastException; parts are joined with no separator.
            sb.append((String) part);
        }
        return sb.toString();
    }
}
