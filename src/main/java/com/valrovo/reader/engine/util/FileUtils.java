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
        String clearCacheDir = StoragePaths.getTempPath(context);
        System.out.println("### clearCacheDir = " + clearCacheDir);
        String[] children = new File(clearCacheDir).list();
        for (String sub : children) {
            System.out.println("### clearCacheDir = " + clearCacheDir
                    + File.separator + sub);
            (new File(clearCacheDir + File.separator + sub)).delete();
        }
        String randomStr = "" + new Random().nextInt();
        return new File(StoragePaths.getTempPath(context),
                randomStr);
    }

    public static byte[] readFully(InputStream tmpIn, long bytesNumInt)
            throws IOException {
        byte[] buffer = new byte[(int) bytesNumInt];
        int tmpOffset = 0;
        int tmpBytesToRead = (int) bytesNumInt;
        int t = 0;
        while ((tmpBytesToRead - tmpOffset) != 0) {
            if ((t = tmpIn.read(buffer, tmpOffset,
                    (tmpBytesToRead - tmpOffset))) == -1)
                break;
            tmpOffset += t;
        }
        return buffer;
    }

    public static byte[] readFileBytes(String fileInfoStrPath)
            throws IOException {

        File infoFile = new File(fileInfoStrPath);

        FileInputStream infoStream = new FileInputStream(infoFile);
        byte[] buffer = new byte[(int) infoFile.length()];
        int tmpOffset = 0;
        int tmpBytesToRead = (int) infoFile.length();
        int t = 0;
        while ((tmpBytesToRead - tmpOffset) != 0) {
            if ((t = infoStream.read(buffer, tmpOffset,
                    (tmpBytesToRead - tmpOffset))) == -1)
                break;
            tmpOffset += t;
        }
        infoStream.close();

        return buffer;
    }

    /**
     * Reads the bytes of the file from startIndex up to the end offset DesiredTotalSize,
     * which is cut to the file length. The buffer is sized before the offsets are clamped.
     */
    public static byte[] readFileRange(String Filepath, int startIndex,
                                       int DesiredTotalSize) throws IOException {

        int tmpTempCount;
        File dataFile = new File(Filepath);
        RandomAccessFile raf = new RandomAccessFile(dataFile, "r");
        byte[] buffer2 = new byte[DesiredTotalSize - startIndex];
        if (startIndex < 0)
            startIndex = 0;
        if (DesiredTotalSize > dataFile.length())
            DesiredTotalSize = (int) dataFile.length();
        raf.seek(startIndex);
        int tmpOffset2 = 0;
        int tmpBytesToRead2 = (int) DesiredTotalSize - startIndex;
        while ((tmpBytesToRead2 - tmpOffset2) != 0) {
            if ((tmpTempCount = raf.read(buffer2, tmpOffset2,
                    (tmpBytesToRead2 - tmpOffset2))) == -1)
                break;
            tmpOffset2 += tmpTempCount;
        }
        raf.close();
        return buffer2;
    }
}
