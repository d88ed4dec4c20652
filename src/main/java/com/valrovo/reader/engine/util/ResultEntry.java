package com.valrovo.reader.engine.util;

/**
 * One search result: its text and its position as {block number, start index}.
 */
public final class ResultEntry {
    public String text;
    public int[] position;

    public ResultEntry(int[] position) {
        this.position = position;
    }
}
