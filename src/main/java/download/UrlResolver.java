/*
 * Requests a download's referer URL on a separate thread, reads the whole reply and throws it
 * away. Any failure is only printed, and the connection is always disconnected.
 */
package download;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Requests the referer page of a download once, in the background.
 */
final class UrlResolver extends Thread {

	final DownloadManager manager;

	final String referer;

	UrlResolver(DownloadManager manager, String referer) {
		this.manager = manager;
		this.referer = referer;
	}

	@Override
	public final void run() {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(referer).openConnection();
			// Connecting and each read give up after 25 seconds.
			connection.setConnectTimeout(25000);
			connection.setReadTimeout(25000);
			InputStream input = connection.getInputStream();
			byte[] buffer = new byte[8192];
			// The body is read to end of stream in 8 KB pieces; its content is never used.
			while (input.read(buffer) >= 0) {
			}
			input.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
