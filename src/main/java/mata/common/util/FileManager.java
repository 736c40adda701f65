/*
 * Small file helpers: writing one line of text, finding the folder of the running code, and
 * creating or deleting paths.
 */
package mata.common.util;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URISyntaxException;

public class FileManager {

	/** Writes the text as one line, appending or replacing. A failure is printed, not thrown. */
	public void fileWriter(String path, String text, boolean append) {
		try (FileWriter writer = new FileWriter(path, append)) {
			// A line separator follows the text, so repeated appends give one entry per line, and
			// Files.readAllLines reads them back.
			writer.write(text + System.lineSeparator());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** The folder that holds the running jar. */
	public String getExecuteFileLoc() throws URISyntaxException {
		// The code source is the jar or the classes directory; its parent folder is returned.
		return new File(FileManager.class.getProtectionDomain().getCodeSource()
				.getLocation().toURI()).getParent();
	}

	public void createDir(String dir) {
		// mkdirs reports failure only through a boolean, and that result is ignored here.
		new File(dir).mkdirs();
	}

	public void deleteFile(String path) {
		// A delete that fails is ignored in the same way.
		new File(path).delete();
	}
}
