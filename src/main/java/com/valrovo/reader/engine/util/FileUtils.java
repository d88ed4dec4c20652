/*
 * Provides static file helpers: preparing a scratch file in the app's temp directory, and reading
 * whole files, streams or byte ranges into memory. Each reader allocates its buffer up front from
 * a known length. It then loops on read until that many bytes arrive or input ends, so a short
 * source leaves the buffer's tail as zero bytes.
 */
package com.valrovo.reader.engine.util;

import android.content.Context;

import com.valrovo.reader.gui.storage.StoragePaths;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.Random;

public final class FileUtils {

    /**
     * Empties the temp directory and returns a randomly named file inside it.
     */
    public static File createTempCacheFile(Context context) {
        // The temp directory must exist, because File.list returns null for a missing path and the
        // loop would then throw NullPointerException. Results of delete are ignored, so a
        // non-empty subdirectory stays.
        String tempDir = StoragePaths.getTempPath(context);
        System.out.println("### clearCacheDir = " + tempDir);
        String[] children = new File(tempDir).list();
        for (String child : children) {
            System.out.println("### clearCacheDir = " + tempDir
                    + File.separator + child);
            (new File(tempDir + File.separator + child)).delete();
        }
        // Only a File object is returned; nothing is created on disk. nextInt can be negative,
        // giving names such as "-1234".
        String randomStr = "" + new Random().nextInt();
        return new File(StoragePaths.getTempPath(context),
                randomStr);
    }

    public static byte[] readFully(InputStream in, long length)
            throws IOException {
        // length is cast to int, so it must fit in an int. For length 0 the loop never runs and an
        // empty array comes back. The stream is left open.
        byte[] buffer = new byte[(int) length];
        int offset = 0;
        int bytesToRead = (int) length;
        int count = 0;
        while ((bytesToRead - offset) != 0) {
            if ((count = in.read(buffer, offset,
                    (bytesToRead - offset))) == -1)
                break;
            offset += count;
        }
        return buffer;
    }

    public static byte[] readFileBytes(String path)
            throws IOException {

        File file = new File(path);

        FileInputStream stream = new FileInputStream(file);
        // Sized from File.length(); a missing file never reaches this line because FileInputStream
        // throws FileNotFoundException first.
        byte[] buffer = new byte[(int) file.length()];
        int offset = 0;
        int bytesToRead = (int) file.length();
        int count = 0;
        while ((bytesToRead - offset) != 0) {
            if ((count = stream.read(buffer, offset,
                    (bytesToRead - offset))) == -1)
                break;
            offset += count;
        }
        stream.close();

        return buffer;
    }

    /**
     * Reads the bytes of the file from startIndex up to the end offset endIndex,
     * which is cut to the file length. The buffer is sized before the offsets are clamped.
     */
    public static byte[] readFileRange(String filePath, int startIndex,
                                       int endIndex) throws IOException {

        int count;
        File file = new File(filePath);
        RandomAccessFile raf = new RandomAccessFile(file, "r");
        // Example: for a 100-byte file with startIndex 90 and endIndex 120, the buffer holds 30
        // bytes, only 10 are read, and the last 20 stay zero. A negative startIndex likewise
        // enlarges the buffer, and endIndex below startIndex throws NegativeArraySizeException.
        byte[] buffer = new byte[endIndex - startIndex];
        if (startIndex < 0)
            startIndex = 0;
        if (endIndex > file.length())
            endIndex = (int) file.length();
        raf.seek(startIndex);
        int offset = 0;
        int bytesToRead = endIndex - startIndex;
        while ((bytesToRead - offset) != 0) {
            if ((count = raf.read(buffer, offset,
                    (bytesToRead - offset))) == -1)
                break;
            offset += count;
        }
        raf.close();
        return buffer;
    }
}
