/*
 * Loads a binary file of result entries into a ResultEntry array. loadEntries opens the file and
 * turns any failure into a null return, while readEntries does the parsing.
 */
package com.valrovo.reader.engine.util;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads result entries from a binary file: a count, then per entry a
 * length-prefixed text followed by two ints.
 */
public final class ResultArrayReader {
    /**
     * DataInputStream reads the ints big-endian. Text bytes are decoded with the platform default
     * charset.
     */
    private static ResultEntry[] readEntries(InputStream idxStream) throws IOException {
        System.gc();

        DataInputStream dis = new DataInputStream(idxStream);
        int totalResults = dis.readInt();

        // The count comes straight from the file, so a negative value throws
        // NegativeArraySizeException and a truncated file throws EOFException.
        ResultEntry[] resultEntries = new ResultEntry[totalResults];

        int strLen;
        int blockNo, startIndex;

        byte[] strBuffer;

        for (int i = 0; i < totalResults; i++) {

            strLen = dis.readInt();

            strBuffer = new byte[strLen];
            dis.read(strBuffer);

            blockNo = dis.readInt();
            startIndex = dis.readInt();

            // The ResultEntry gets a two-int array holding the block number first and the start
            // index second.
            resultEntries[i] = new ResultEntry(
                    new int[]{blockNo, startIndex});
            resultEntries[i].text = new String(strBuffer);

        }
        dis.close();
        return resultEntries;
    }

    public static ResultEntry[] loadEntries(String resultPath) {
        try {
            return ResultArrayReader.readEntries(new FileInputStream(resultPath));
        } catch (Exception e) {
            System.out.println("#### Error getArrayResult");
            e.printStackTrace();
            // Callers must check for null, which means the file could not be opened or parsed.
            return null;
        }

    }
}
