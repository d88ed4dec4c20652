/*
 * Tests the book file readers against data built with Crypt: archive info and covers, plain and
 * encrypted zip extraction, encrypted TOC parsing, ranged reads of chunk-encrypted text, the
 * search-results format, text normalisation and file helpers. Each test writes its input into a
 * temporary folder that JUnit removes afterwards.
 */
package com.valrovo.reader.engine;

import static org.junit.Assert.*;

import android.content.Context;

import com.valrovo.reader.engine.archive.BookArchive;
import com.valrovo.reader.engine.crypto.AesDecryptor;
import com.valrovo.reader.engine.crypto.EncryptedChunkReader;
import com.valrovo.reader.engine.util.BookInfoNode;
import com.valrovo.reader.engine.util.FileUtils;
import com.valrovo.reader.engine.util.ResultArrayReader;
import com.valrovo.reader.engine.util.ResultEntry;
import com.valrovo.reader.engine.util.TextNormalizer;
import com.valrovo.reader.engine.util.TocNode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BookFilesTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private String read(File f) throws Exception {
        return new String(FileUtils.readFileBytes(f.getPath()), "UTF-8");
    }

    @Test
    public void readsBookInfoAndCoverFromArchive() throws Exception {
        File zip = Crypt.zip(tmp.newFile("b.zip"), "pic", new byte[]{1, 2, 3},
                "bookinfo.xml", Crypt.bookInfo("Title", "Author", 42).getBytes());
        BookInfoNode info = (BookInfoNode) BookArchive.loadBookInfo(zip.getPath()).get(0);
        assertEquals("Title", info.title);
        assertEquals("Author", info.author);
        assertEquals(42, info.bookNumber);
        // These three values are fixed inside Crypt.bookInfo, not passed in.
        assertEquals(7, info.buildVersion);
        assertEquals("3", info.version);
        assertEquals("fa", info.language);
        assertArrayEquals(new byte[]{1, 2, 3}, BookArchive.readPicEntry(zip.getPath()));
        // An archive without a bookinfo.xml or pic entry yields null from both readers.
        File empty = Crypt.zip(tmp.newFile("e.zip"), "other", new byte[]{0});
        assertNull(BookArchive.loadBookInfo(empty.getPath()));
        assertNull(BookArchive.readPicEntry(empty.getPath()));
    }

    @Test
    public void extractsPlainAndEncryptedArchives() throws Exception {
        // The archive mixes a directory entry, a name with a backslash, an encrypted toc.xml and a
        // raw "text" entry. The assertions show that the backslash becomes a folder and that only
        // toc.xml is decrypted.
        File zip = Crypt.zip(tmp.newFile("b.zip"), "dir/", new byte[0], "dir\\a.txt", "plain".getBytes(),
                "toc.xml", Crypt.encrypt(Crypt.BOOK_KEY, "<tocs/>"), "text", "raw".getBytes());
        File out = new File(tmp.getRoot(), "plain");
        BookArchive.extractZip(new FileInputStream(zip), out.getPath());
        assertEquals("plain", read(new File(out, "dir/a.txt")));

        File enc = new File(tmp.getRoot(), "enc");
        Context context = RuntimeEnvironment.getApplication();
        BookArchive.extractEncryptedZip(zip.getPath(), enc.getPath(), new AesDecryptor(Crypt.BOOK_KEY.getBytes()), context);
        assertEquals("<tocs/>", read(new File(enc, "toc.xml")));
        assertEquals("raw", read(new File(enc, "text")));
        assertEquals("plain", read(new File(enc, "dir/a.txt")));
    }

    @Test
    public void refusesEntryOutsideTargetFolder() throws Exception {
        // An entry whose name climbs out of the target folder must end with an IOException
        // mentioning "outside", and nothing may be written outside that folder.
        File zip = Crypt.zip(tmp.newFile("evil.zip"), "../escaped.txt", "x".getBytes());
        try {
            BookArchive.extractZip(new FileInputStream(zip), new File(tmp.getRoot(), "out").getPath());
            fail();
        } catch (java.io.IOException expected) {
            assertTrue(expected.getMessage().contains("outside"));
        }
        assertFalse(new File(tmp.getRoot(), "escaped.txt").exists());
    }

    @Test
    public void loadsEncryptedToc() throws Exception {
        // The title holds escaped tags; after decoding, each tag becomes a space and the ends are
        // trimmed, so " <b>Part</b> One " becomes "Part  One". Types h1 and H2 map to levels 1 and
        // 2, so case is ignored, and an unknown type gives level 0.
        String xml = "<tocs><toc><type>h1</type><title> &lt;b&gt;Part&lt;/b&gt; One </title><start>0</start><end>10</end></toc>"
                + "<toc><type>H2</type><title>Two</title><start>10</start><end>25</end></toc><toc><type>x</type></toc></tocs>";
        File toc = Crypt.write(tmp.newFile("toc.xml"), Crypt.encrypt(Crypt.TOC_KEY, xml));
        ArrayList list = TocNode.loadToc(toc.getPath());
        assertEquals(3, list.size());
        TocNode first = (TocNode) list.get(0), second = (TocNode) list.get(1);
        assertEquals("Part  One", first.title);
        assertEquals(1, first.getLevel());
        assertEquals(2, second.getLevel());
        assertEquals(0, ((TocNode) list.get(2)).getLevel());
        assertEquals(10, second.startPos);
        assertEquals(25, second.endPos);
    }

    private byte[] readRange(File f, int start, int end) throws Exception {
        EncryptedChunkReader reader = new EncryptedChunkReader(f.getPath(), start, end, "key".getBytes());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        while (reader.hasMore()) {
            out.write(reader.nextChunk());
        }
        return out.toByteArray();
    }

    @Test
    public void readsRangesOfChunkEncryptedFile() throws Exception {
        // Forty thousand bytes make three chunks of 16383, 16383 and 7234 bytes. The ranges check
        // a read across the first chunk boundary at 16383, a read across all chunks, a negative
        // start clamped to 0, and a start at 32766, the first byte of the third chunk.
        byte[] plain = new byte[40000];
        for (int i = 0; i < plain.length; i++) {
            plain[i] = (byte) ('a' + i % 26);
        }
        File f = Crypt.write(tmp.newFile("text"), Crypt.encryptChunks("key".getBytes(), plain));
        assertArrayEquals(Arrays.copyOfRange(plain, 16000, 17000), readRange(f, 16000, 17000));
        assertArrayEquals(Arrays.copyOfRange(plain, 100, 39000), readRange(f, 100, 39000));
        assertArrayEquals(Arrays.copyOfRange(plain, 0, 50), readRange(f, -5, 50));
        assertArrayEquals(Arrays.copyOfRange(plain, 32766, 32800), readRange(f, 32766, 32800));
    }

    @Test
    public void readsSearchResultsFile() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(2);
        // The file layout is an int count, then per entry an int byte length, the text bytes, an
        // int block number and an int start index.
        for (Object[] r : new Object[][]{{"first\nhit", 3, 14}, {"", 9, 0}}) {
            byte[] text = ((String) r[0]).getBytes();
            out.writeInt(text.length);
            out.write(text);
            out.writeInt((Integer) r[1]);
            out.writeInt((Integer) r[2]);
        }
        File f = Crypt.write(tmp.newFile("res"), bytes.toByteArray());
        ResultEntry[] entries = ResultArrayReader.loadEntries(f.getPath());
        assertEquals("first\nhit", entries[0].text);
        assertArrayEquals(new int[]{3, 14}, entries[0].position);
        assertEquals("", entries[1].text);
        assertArrayEquals(new int[]{9, 0}, entries[1].position);
        // A missing file gives null rather than an exception.
        assertNull(ResultArrayReader.loadEntries(new File(tmp.getRoot(), "missing").getPath()));
    }

    @Test
    public void normalisesText() {
        assertEquals("\u0647\u06cc\u0627\u06a9 12", TextNormalizer.toPersian("\u0629\u064a\u0623\u0643 \u06f1\u06f2"));
        assertEquals("ab \u0628", TextNormalizer.stripSymbols("a-b! \u0628."));
        assertEquals("x title y z ", TextNormalizer.stripHtml("x<h2>title</h2>y<br/>z##"));
        // Four words lose their first and last word and get " . . ." added, while two words come
        // back unchanged.
        assertEquals(" two three . . .", TextNormalizer.abbreviate(" one two three four "));
        assertEquals("one two", TextNormalizer.abbreviate("one two"));
        assertEquals("\u0628\u0628", TextNormalizer.removeDiacritics("\u0628\u064e\u0628\u0651"));
        assertEquals("same", TextNormalizer.passThrough("same"));
    }

    @Test
    public void fileHelpers() throws Exception {
        File f = Crypt.write(tmp.newFile("data"), "0123456789".getBytes());
        // The range is end-exclusive: 2 to 6 gives "2345". Past the end of the file, the array
        // still has the requested length of 4 but only its first 2 bytes are filled.
        assertEquals("2345", new String(FileUtils.readFileRange(f.getPath(), 2, 6)));
        byte[] tail = FileUtils.readFileRange(f.getPath(), 8, 12);
        assertEquals(4, tail.length);
        assertEquals("89", new String(tail, 0, 2));
        assertEquals("0123", new String(FileUtils.readFully(new ByteArrayInputStream("0123456789".getBytes()), 4)));
        // Asking for 5 bytes from a 3-byte stream still returns a 5-byte array.
        assertEquals(5, FileUtils.readFully(new ByteArrayInputStream("abc".getBytes()), 5).length);

        Context context = RuntimeEnvironment.getApplication();
        File first = FileUtils.createTempCacheFile(context);
        Crypt.write(first, new byte[]{1});
        File second = FileUtils.createTempCacheFile(context);
        // Creating a second temp file removes the first one, and both are in the same folder.
        assertFalse(first.exists());
        assertEquals(first.getParent(), second.getParent());
    }
}
