/*
 * Sends Solr XML update files by HTTP POST and keeps a list of the paths whose send failed. run
 * sends once, and on any failure it appends the path to the list before rethrowing. runPendingFile
 * sends every listed path again, then rewrites the list so it holds only the paths that failed
 * again. Both go through push, which reads the Solr address on every call, so a changed system
 * property takes effect on the next send.
 */
package mata.cax.indexer;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Paths;

import mata.common.util.FileManager;
import mata.main.crawl.MainCrawler;

/**
 * Pushes Solr XML update files to Solr's update handler (the system property solr.url, by default
 * collection1 on localhost). Files that fail are kept in pendingpost.txt in the program's folder.
 */
public class Post {

	/**
	 * The path is built with a backslash under MainCrawler.currentFolder, so that static field
	 * must be set before any call.
	 */
	private String pendingList() {
		return MainCrawler.currentFolder + "\\pendingpost.txt";
	}

	private void push(String file) throws Exception {
		String url = System.getProperty("solr.url", "http://localhost:8983/solr/collection1/update");
		// With commit=true, the document can be searched as soon as the request returns; the file
		// is sent unchanged as the body.
		HttpRequest request = HttpRequest.newBuilder(URI.create(url + "?commit=true"))
				.header("Content-Type", "text/xml; charset=UTF-8")
				.POST(HttpRequest.BodyPublishers.ofFile(Paths.get(file))).build();
		HttpResponse<String> response = HttpClient.newHttpClient().send(request,
				HttpResponse.BodyHandlers.ofString());
		// Any status other than 200, even another 2xx code, counts as a failure, and Solr's
		// response body goes into the message.
		if (response.statusCode() != 200) {
			throw new IOException("Solr answered " + response.statusCode() + ": " + response.body());
		}
	}

	/** Posts the file; on failure puts it in the pending list and throws. */
	public void run(String file) throws Exception {
		try {
			push(file);
		} catch (Exception e) {
			// FileManager prints write errors instead of throwing them, so the caller always gets
			// the original send exception.
			new FileManager().fileWriter(pendingList(), file, true);
			throw e;
		}
	}

	/** Pushes every pending file again; only those that fail again stay in the list. */
	public void runPendingFile() throws Exception {
		File list = new File(pendingList());
		// A missing list means no send has failed yet, so there is nothing to read.
		if (!list.exists()) {
			return;
		}
		StringBuilder failed = new StringBuilder();
		// A path listed twice is sent twice and, if it fails again, is listed twice again.
		for (String file : Files.readAllLines(list.toPath())) {
			try {
				push(file);
			} catch (Exception e) {
				failed.append(file).append(System.lineSeparator());
			}
		}
		// The list is rewritten even when every send worked, which leaves an empty file rather
		// than deleting it.
		Files.writeString(list.toPath(), failed);
	}
}
