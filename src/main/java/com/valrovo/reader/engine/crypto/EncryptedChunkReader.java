package com.valrovo.reader.engine.crypto;

import com.valrovo.reader.engine.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * Reads encrypted data in chunks from a file.
 * This class is used to read a specific range of an encrypted file by reading it in 16KB chunks
 * and decrypting accordingly.
 *
 * <p>The chunk size is defined by {@code CHUNK_SIZE}, and the block size by {@code BLOCK_SIZE}.</p>
 */
public final class EncryptedChunkReader {

	/** Size of each encrypted chunk in bytes (16KB). */
	private static final int CHUNK_SIZE = 16384; // 16KB

	/** Number of plain bytes carried by each chunk. */
	private static final int BLOCK_SIZE = 16383;

	/** Number of bytes already returned to the caller. */
	private int bytesReturned;

	boolean ready = true;

	/** Path to the encrypted file. */
	private String path;

	/** Start offset of the data range to read. */
	private int start;

	/** End offset of the data range to read. */
	private int end;

	/** Encryption key. */
	private byte key[];

	/** Underlying file object. */
	private File file;

	/** Number of complete chunks in the file. */
	private int fullChunkCount;

	/** Total number of chunks in the file. */
	private int chunkCount;

	/** Size of the trailing partial chunk. */
	private int lastChunkSize;

	/** Encrypted offset at which reading starts. */
	private int rangeStart;

	/** Encrypted offset at which reading ends. */
	private int rangeEnd;

	/** Index of the next chunk, used to build its key. */
	private int chunkIndex;

	/** Upper bound of the plain bytes in the range. */
	private int plainLength;

	/** Number of encrypted bytes already read from the range. */
	private int position;

	/** Number of plain bytes still to skip before the start offset. */
	private int skip;

	/** Length of the encrypted range. */
	private final int rangeLength;

	/**
	 * Constructs a new EncryptedChunkReader for a file.
	 *
	 * @param path     Path to the file.
	 * @param start    Start offset for reading.
	 * @param end      End offset for reading.
	 * @param password Encryption key.
	 */
	public EncryptedChunkReader(String path, int start, int end, byte[] password) {
		this.path = path;
		this.start = start;
		this.end = end;
		key = password;
		file = new File(path);

		if (this.start < 0) {
			this.start = 0;
		}

		if (this.end > file.length()) {
			this.end = (int) file.length() - 16;
		}

		fullChunkCount = (int) (file.length() / CHUNK_SIZE);
		chunkCount = fullChunkCount;
		lastChunkSize = (int) (file.length() - fullChunkCount * CHUNK_SIZE);
		rangeStart = this.start / BLOCK_SIZE * CHUNK_SIZE;
		rangeEnd = ((this.end - 1) / BLOCK_SIZE + 1) * CHUNK_SIZE;

		if (rangeEnd > file.length()) {
			rangeEnd = (int) file.length();
		}

		chunkIndex = this.start / BLOCK_SIZE + 1;
		plainLength = ((rangeEnd - rangeStart) / CHUNK_SIZE + 1) * BLOCK_SIZE;
		position = 0;
		skip = this.start - this.start / BLOCK_SIZE * BLOCK_SIZE;
		rangeLength = rangeEnd - rangeStart;
	}

	/** Returns whether there is more data left in the range. */
	public final boolean hasMore() {
		return position < rangeEnd - rangeStart;
	}

	/**
	 * Returns the next chunk of decrypted data.
	 * 
	 * @return Byte array of decrypted data or null if end of range reached.
	 */
	public final byte[] nextChunk()
			throws IOException,
			InvalidAlgorithmParameterException,
			InvalidKeyException,
			NoSuchAlgorithmException,
			BadPaddingException,
			IllegalBlockSizeException,
			NoSuchPaddingException {
		int length = CHUNK_SIZE;
		if (!hasMore()) {
			return null;
		}

		// Construct key for decryption: encryption key + block index
		ByteBuffer fullKey = ByteBuffer.allocate(key.length + 4);
		fullKey.put(key);
		fullKey.putInt(chunkIndex++);

		// Decrypt the chunk
		ChunkDecryptor chunkDecryptor = new ChunkDecryptor(fullKey.array());
		if (rangeLength - position <= CHUNK_SIZE) {
			length = rangeLength - position;
		}
		byte[] data = chunkDecryptor.decrypt(FileUtils.readFileRange(path, rangeStart + position, rangeStart + position + length));

		// Skip additional bytes if start is not at the beginning of a block
		if (skip > 0) {
			int count = Math.min(skip, data.length);
			data = Arrays.copyOfRange(data, count, data.length);
			skip -= count;
		}

		// Return only the data up to the specified end range
		byte[] result = Arrays.copyOfRange(data, 0, Math.min(data.length, end - start - bytesReturned));
		position = length + position;
		bytesReturned += result.length;
		return result;
	}

	/** Resets the reader state to start reading from the beginning of the range. */
	public final void reset() {
		bytesReturned = 0;
		position = 0;
		skip = start - start / BLOCK_SIZE * BLOCK_SIZE;
		chunkIndex = start / BLOCK_SIZE + 1;
	}
}
