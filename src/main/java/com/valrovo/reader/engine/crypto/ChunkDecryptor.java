package com.valrovo.reader.engine.crypto;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypts data written with AES/CBC/PKCS5Padding. The AES key is the SHA-256
 * digest of the given key bytes; the IV is sixteen zero bytes.
 */
public final class ChunkDecryptor {

	/** Key bytes the AES key is derived from. */
	private final byte key[];

	public ChunkDecryptor(byte[] key) {
		this.key = key;
	}

	public final byte[] decrypt(byte[] chunk)
			throws InvalidAlgorithmParameterException,
			InvalidKeyException,
			NoSuchAlgorithmException,
			BadPaddingException,
			IllegalBlockSizeException,
			NoSuchPaddingException {
		byte[] aesKey = MessageDigest.getInstance("SHA-256").digest(key);
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aesKey, "AES"), new IvParameterSpec(new byte[16]));
		return cipher.doFinal(chunk);
	}
}
