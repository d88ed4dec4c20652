/*
 * Stand-in for the outside file-copy library that the app calls: copies a
 * folder with all it holds, handing the work on to commons-io.
 */
package lib.io.file.util;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

public final class FileCopier {

	public static void copy(File source, File destination) throws IOException {
		FileUtils.copyDirectory(source, destination);
	}
}
