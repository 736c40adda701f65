/*
 * Checks against a Solr instance running on the local host's default port that run delivers a
 * file. It also checks that a file whose send fails stays in pendingpost.txt until runPendingFile
 * manages to send it.
 */
package mata.cax.indexer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;

import mata.main.crawl.MainCrawler;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PostTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private String writeDoc(String id) throws Exception {
		String file = folder.getRoot() + "/" + id + ".txt";
		Files.writeString(Paths.get(file), "<add><doc><field name=\"id\">" + id + "</field></doc></add>");
		return file;
	}

	/**
	 * A document counts as present only when the search by id finds exactly one match; ids made
	 * from System.nanoTime keep documents from earlier runs from matching.
	 */
	private boolean inSolr(String id) throws Exception {
		return new String(new URL("http://localhost:8983/solr/collection1/select?q=id:" + id).openStream()
				.readAllBytes()).contains("\"numFound\":1,");
	}

	@Test
	public void pushReachesSolrAndAFailedPushStaysPendingUntilSolrAnswers() throws Exception {
		MainCrawler.currentFolder = folder.getRoot() + "/app";
		String pushed = "pushed" + System.nanoTime();
		new Post().run(writeDoc(pushed));
		assertTrue(inSolr(pushed));

		String pending = "pending" + System.nanoTime();
		String file = writeDoc(pending);
		// Nothing listens on port 1 here, so push throws, and run records the file before
		// rethrowing.
		System.setProperty("solr.url", "http://localhost:1/solr/collection1/update");
		try {
			new Post().run(file);
			fail("a push to a closed port must throw");
		} catch (Exception expected) {
			// This retry still uses the closed port, so it fails, and the file must remain listed
			// exactly once.
			new Post().runPendingFile();
		} finally {
			// Clearing the property in finally keeps the bad address out of later tests in the
			// same JVM.
			System.clearProperty("solr.url");
		}
		java.nio.file.Path list = Paths.get(MainCrawler.currentFolder + "\\pendingpost.txt");
		assertEquals(Arrays.asList(file), Files.readAllLines(list));
		// With the default address back in place, the retry sends the file and leaves the list
		// empty.
		new Post().runPendingFile();
		assertTrue(inSolr(pending));
		assertEquals(Collections.emptyList(), Files.readAllLines(list));
	}
}
