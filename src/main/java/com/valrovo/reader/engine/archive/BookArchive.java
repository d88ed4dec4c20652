package com.valrovo.reader.engine.archive;

import android.content.Context;

import com.valrovo.reader.engine.util.BookInfoNode;
import com.valrovo.reader.engine.crypto.AesDecryptor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * Utility class for handling book archive operations.
 * 
 * This class provides static methods to:
 * - Load book information from a ZIP archive.
 * - Extract the contents of a ZIP file.
 * - Extract encrypted ZIP entries, decrypting sensitive files.
 * - Read picture data from a dedicated "pic" entry within a ZIP archive.
 */
public final class BookArchive {
    /**
     * Loads book information from the given file path in a ZIP archive.
     * It looks for the "bookinfo.xml" entry and then uses BookInfoNode to parse it.
     *
     * @param filePath The path to the ZIP archive.
     * @return An ArrayList containing book information (if found), or null.
     * @throws IOException if an I/O error occurs.
     * @throws ParserConfigurationException if a parser exception occurs.
     * @throws SAXException if an XML parsing error occurs.
     */
    public static ArrayList loadBookInfo(String filePath)
        throws IOException, ParserConfigurationException, SAXException {
        // Create a ZipInputStream to read entries from the file.
        final ZipInputStream zipInputStream = new ZipInputStream(new FileInputStream(filePath));
        // The entry name must match exactly, so only a root-level "bookinfo.xml" is found, and the
        // first match wins.
        ZipEntry zipEntry;
        // Loop over all entries until the "bookinfo.xml" entry is found.
        while ((zipEntry = zipInputStream.getNextEntry()) != null) {
            if (zipEntry.getName().equals("bookinfo.xml")) {
                final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                final byte buffer[] = new byte[4096];
                int read;
                // For a ZipInputStream, read returns -1 at the end of the current entry, so this
                // copies only this entry.
                while ((read = zipInputStream.read(buffer)) > 0) {
                    byteArrayOutputStream.write(buffer, 0, read);
                }
                byteArrayOutputStream.flush();
                byteArrayOutputStream.close();
                zipInputStream.closeEntry();
                // The stream is closed before parsing, so a parse failure does not keep the file
                // open.
                zipInputStream.close();
                // Parse the bytes into a list of book info objects.
                return BookInfoNode.parseBookInfos(byteArrayOutputStream.toByteArray());
            }
        }
        zipInputStream.close();
        // Callers must handle null when the archive has no "bookinfo.xml" entry.
        return null;
    }
    
    /**
     * Extracts the contents of a ZIP file to the specified destination directory.
     *
     * @param in An InputStream for the ZIP file.
     * @param destinationPath The directory where the contents will be extracted.
     * @throws IOException if an I/O error occurs.
     */
    public static void extractZip(final InputStream in, String destinationPath) throws IOException {
        // Only the last folder level is made here; prepareEntry makes any missing parents for each
        // file.
        new File(destinationPath).mkdir();
        ZipEntry entry;
        // One buffer is shared by every entry so it is not reallocated per file.
        byte[] buffer = new byte[8192];
        
        // Try-with-resources also closes the caller's stream.
        try (ZipInputStream zipInputStream = new ZipInputStream(in)) {
            while ((entry = zipInputStream.getNextEntry()) != null) {
                // Normalize path separators.
                String entryName = entry.getName().replaceAll("\\\\", "/");
                // Null means a directory entry, which has no data to copy.
                File destinationFile = prepareEntry(destinationPath, entryName);
                if (destinationFile != null) {
                    copyEntry(zipInputStream, destinationFile, buffer);
                }
            }
        }
    }

    /**
     * Extracts the contents of a ZIP file while decrypting specific encrypted entries.
     * Some entries are written directly while others are first saved temporarily and then decrypted.
     *
     * @param filePath Path to the ZIP file.
     * @param destinationPath Destination directory where entries are extracted.
     * @param decryptor AesDecryptor instance for decrypting file contents.
     * @param context Application context for accessing the cache directory.
     * @throws IOException if an I/O error occurs.
     * @throws InvalidAlgorithmParameterException if the algorithm parameter is invalid.
     * @throws InvalidKeyException if the key is invalid.
     * @throws NoSuchAlgorithmException if the algorithm is not available.
     * @throws BadPaddingException if padding is invalid.
     * @throws IllegalBlockSizeException if the block size is illegal.
     * @throws NoSuchPaddingException if the padding is not available.
     */
    public static void extractEncryptedZip(String filePath, String destinationPath, AesDecryptor decryptor,
                                           Context context)
        throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException,
               BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        new File(destinationPath).mkdir();
        ZipEntry entry;
        byte[] buffer = new byte[8192];
        try (ZipInputStream zipInputStream = new ZipInputStream(new FileInputStream(filePath))) {
            while ((entry = zipInputStream.getNextEntry()) != null) {
                String entryName = entry.getName().replaceAll("\\\\", "/");
                // This also creates the parent folders that decryptFile needs, since it writes to
                // the same path as destinationFile.
                File destinationFile = prepareEntry(destinationPath, entryName);
                if (destinationFile == null) {
                    continue;
                }
                // Check if the entry is one of the files requiring decryption.
                if (entryName.equals("bookinfo.xml") || entryName.equals("map") || entryName.equals("map-pos")
                        || entryName.equals("out.xml") || entryName.equals("toc.xml") || entryName.equals("pages.xml")
                        || entryName.equals("blocks.xml")) {
                    // Create a temporary file for the encrypted content.
                    File encryptedFile = new File(context.getCacheDir(), "" + new Random().nextInt());
                    // The ciphertext goes to disk first because decryptFile takes file paths, not
                    // streams.
                    copyEntry(zipInputStream, encryptedFile, buffer);
                    // Decrypt the temporary file into its final location.
                    try {
                        decryptor.decryptFile(encryptedFile.getAbsolutePath(), destinationPath + File.separator + entryName);
                    } finally {
                        // The temporary file is deleted even if decryption throws, so encrypted
                        // copies do not pile up in the cache.
                        encryptedFile.delete();
                    }
                } else {
                    // For non-encrypted entries, extract the file directly.
                    copyEntry(zipInputStream, destinationFile, buffer);
                }
            }
        }
    }

    /**
     * Makes the folder of a directory entry, or the file of any other entry.
     *
     * @return The entry's file, or null for a directory entry.
     */
    private static File prepareEntry(String destinationPath, String entryName) throws IOException {
        File destinationFile = resolveEntry(destinationPath, entryName);
        // A directory entry only makes its folder.
        if (entryName.endsWith("/")) {
            destinationFile.mkdirs();
            return null;
        }
        // Create the file or directory structure if it does not exist.
        if (!destinationFile.exists()) {
            // Parent folders are made first because createNewFile does not create them.
            destinationFile.getParentFile().mkdirs();
            destinationFile.createNewFile();
        }
        return destinationFile;
    }

    /** Copies the rest of the current ZIP entry into a file and closes the entry. */
    private static void copyEntry(ZipInputStream zipInputStream, File file, byte[] buffer) throws IOException {
        // FileOutputStream truncates an existing file, so re-extracting overwrites old content.
        try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
            int count;
            while ((count = zipInputStream.read(buffer)) > 0) {
                fileOutputStream.write(buffer, 0, count);
            }
            fileOutputStream.flush();
        }
        // This moves the stream to the end of the entry so getNextEntry starts at the next one.
        zipInputStream.closeEntry();
    }

    /**
     * Resolves a ZIP entry name against the destination directory and makes sure
     * the result stays inside that directory.
     */
    private static File resolveEntry(String destinationPath, String entryName) throws IOException {
        // Canonical paths resolve ".." and symlinks. For example, destination "/data/books" and
        // entry "../x" give "/data/x", which throws.
        String basePath = new File(destinationPath + File.separator).getCanonicalPath();
        File target = new File(destinationPath + File.separator + entryName);
        String targetPath = target.getCanonicalPath();
        // With the separator added, base "/data/books" does not accept "/data/books2/x". A root
        // base already ends with one.
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        if (!targetPath.equals(basePath) && !targetPath.startsWith(prefix)) {
            throw new IOException("Entry is outside of the target directory: " + entryName);
        }
        return target;
    }

    /**
     * Reads and returns the contents of the "pic" entry from the given ZIP file.
     *
     * @param filePath Path to the ZIP file.
     * @return A byte array representing the contents of the "pic" entry, or null if not found.
     * @throws IOException if an I/O error occurs.
     */
    public static byte[] readPicEntry(String filePath) throws IOException {
        // The whole "pic" entry is held in memory. Only the first root-level match is returned, or
        // null if there is none.
        final ZipInputStream zipInputStream = new ZipInputStream(new FileInputStream(filePath));
        ZipEntry entry;
        while ((entry = zipInputStream.getNextEntry()) != null) {
            if (entry.getName().equals("pic")) {
                final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                final byte buffer[] = new byte[4096];
                int read;
                while ((read = zipInputStream.read(buffer)) > 0) {
                    byteArrayOutputStream.write(buffer, 0, read);
                }
                byteArrayOutputStream.flush();
                byteArrayOutputStream.close();
                zipInputStream.closeEntry();
                zipInputStream.close();
                return byteArrayOutputStream.toByteArray();
            }
        }
        zipInputStream.close();
        return null;
    }
}
