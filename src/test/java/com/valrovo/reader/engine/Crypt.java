/*
 * Builds test inputs in the formats the reader code decrypts: whole-file AES, per-chunk AES for
 * book text, zip archives and bookinfo XML. The AES set-up matches ChunkDecryptor, so whatever is
 * encrypted here can be read back by AesDecryptor and EncryptedChunkReader.
 */
package com.valrovo.reader.engine;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** Writes test data in the app's formats: AES-encrypted files, chunk-encrypted text, zip archives. */
public final class Crypt {
    public static final String BOOK_KEY = "BOOK_KEY_PLACEHOLDER";
    public static final String TOC_KEY = "TOC_KEY_PLACEHOLDER";

    /**
     * The AES key is the SHA-256 digest of the key bytes, and the IV is sixteen zero bytes, the
     * same set-up ChunkDecryptor decrypts with.
     */
    public static byte[] encrypt(byte[] key, byte[] plain) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(key), "AES"),
                new IvParameterSpec(new byte[16]));
        return cipher.doFinal(plain);
    }

    public static byte[] encrypt(String key, String plain) throws Exception {
        return encrypt(key.getBytes(), plain.getBytes("UTF-8"));
    }

    /** Chunk-encrypts: each 16383 plain bytes with the key plus the chunk's index counted from 1. */
    public static byte[] encryptChunks(byte[] key, byte[] plain) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Each chunk's key is the base key followed by the chunk's 1-based index as a 4-byte
        // big-endian int. Each chunk is encrypted on its own and the results are simply joined.
        // Example: 40000 bytes give i = 0, 1, 2, with the last chunk covering bytes 32766 to
        // 39999.
        for (int i = 0; i * 16383 < plain.length; i++) {
            ByteBuffer chunkKey = ByteBuffer.allocate(key.length + 4).put(key).putInt(i + 1);
            out.write(encrypt(chunkKey.array(), Arrays.copyOfRange(plain, i * 16383, Math.min(plain.length, (i + 1) * 16383))));
        }
        return out.toByteArray();
    }

    public static File write(File file, byte[] data) throws Exception {
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(data);
        out.close();
        return file;
    }

    /** A zip of name/content pairs. */
    public static File zip(File file, Object... entries) throws Exception {
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file));
        for (int i = 0; i < entries.length; i += 2) {
            zip.putNextEntry(new ZipEntry((String) entries[i]));
            zip.write((byte[]) entries[i + 1]);
            zip.closeEntry();
        }
        zip.close();
        return file;
    }

    /**
     * Year, description, version, build version and language are fixed; only title, author and
     * number vary, and they are inserted without XML escaping.
     */
    public static String bookInfo(String title, String author, int number) {
        return "<bookinfos><bookinfo><title>" + title + "</title><author>" + author + "</author><year>1390</year>"
                + "<description>desc</description><version>3</version><buildVersion>7</buildVersion>"
                + "<language>fa</language><booknumber>" + number + "</booknumber></bookinfo></bookinfos>";
    }
}
