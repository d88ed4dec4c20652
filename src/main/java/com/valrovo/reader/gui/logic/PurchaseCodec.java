/*
 * Uses Java object serialization wrapped in single-line Base64, so decode reverses encode and
 * every list element must be Serializable.
 */
package com.valrovo.reader.gui.logic;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Turns the purchase list into the one preference string "purchase" and back.
 */
public final class PurchaseCodec {

	public static String encode(List purchases) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		// Copies the input into an ArrayList, so a known serializable list class is written
		// whatever list was passed.
		out.writeObject(new ArrayList(purchases));
		// Closing flushes the object stream before its bytes are taken.
		out.close();
		return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
	}

	public static List decode(String encoded) throws IOException {
		// A null or empty string means nothing is stored yet and gives an empty list.
		if (encoded == null || encoded.length() == 0)
			return new ArrayList();
		ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(encoded, Base64.NO_WRAP)));
		try {
			return (List) in.readObject();
		} catch (ClassNotFoundException e) {
			throw new IOException(e);
		} finally {
			in.close();
		}
	}
}
