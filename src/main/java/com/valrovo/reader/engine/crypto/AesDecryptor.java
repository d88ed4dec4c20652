package com.valrovo.reader.engine.crypto;

import com.valrovo.reader.engine.util.FileUtils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * Decrypts whole files encrypted with the cipher set-up of {@link ChunkDecryptor}.
 */
public final class AesDecryptor {

	/** Decryptor holding the key. */
	private final ChunkDecryptor decryptor;

	public AesDecryptor(byte[] key) {
		decryptor = new ChunkDecryptor(key);
	}

	/** Returns the decrypted content of the file at path. */
	public final byte[] decrypt(String path)
			throws IOException,
			InvalidAlgorithmParameterException,
			InvalidKeyException,
			NoSuchAlgorithmException,
			BadPaddingException,
			IllegalBlockSizeException,
			NoSuchPaddingException {
		return decryptor.decrypt(FileUtils.readFileBytes(path));
	}

	/** Decrypts the file at src and writes the plain content to dest. */
	public final void decryptFile(String src, String dest)
			throws IOException,
			InvalidAlgorithmParameterException,
			InvalidKeyException,
			NoSuchAlgorithmException,
			BadPaddingException,
			IllegalBlockSizeException,
			NoSuchPaddingException {
		FileOutputStream out = new FileOutputStream(dest);
		try {
			out.write(decrypt(src));
		} finally {
			out.close();
		}
	}
}
