/*
 * Runs the packaged crawler jar as a separate process from a temporary folder and follows it
 * through its log file. The crawler must start, crawl a filtered search result, begin a new round,
 * and exit once start.cfg is switched to stop. A second test runs TaskTimer in this process and
 * checks that a missing start.cfg is logged.
 */
package mata.main.crawl;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import mata.common.util.TaskTimer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MainCrawlerTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private String read(String path) throws Exception {
		return Files.readString(Paths.get(path));
	}

	@Test
	public void jarCrawlsARoundAndStopsWhenStartCfgSaysStop() throws Exception {
		String app = folder.newFolder("app").getPath();
		// The jar-with-dependencies must already be built; it is copied into app, so app becomes
		// the folder that holds the running jar.
		Files.copy(Paths.get("target/crawler-jar-with-dependencies.jar"), Paths.get(app, "crawler.jar"));
		Files.copy(Paths.get("model.dat"), Paths.get(app + "\\model.dat"));
		// These settings ask for a tag search with the search term used as a caption filter, so
		// the crawl should reach only BxB2.
		Files.writeString(Paths.get(app + "\\configrun.cfg"),
				"delaybetweenrequest=1\nsearchtype=tag\nsearch=travel\nusesearchasfilter=true\n");
		// The child JVM resolves host names through stubs/hosts and trusts certificates from
		// stubs/truststore.jks, so its HTTPS requests reach local stubs. Its output is discarded,
		// and progress is read from the log instead.
		ProcessBuilder builder = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"-Djdk.net.hosts.file=" + new File("stubs/hosts").getAbsolutePath(),
				"-Djavax.net.ssl.trustStore=" + new File("stubs/truststore.jks").getAbsolutePath(), "-jar",
				"app/crawler.jar").directory(folder.getRoot()).redirectErrorStream(true)
				.redirectOutput(ProcessBuilder.Redirect.DISCARD);
		// With stubs first on PATH, commands the crawler starts find the stub programs before any
		// real ones; the colon separator assumes a Unix-style PATH.
		builder.environment().put("PATH", new File("stubs").getAbsolutePath() + ":" + System.getenv("PATH"));
		Process crawler = builder.start();
		try {
			String log = app + "\\log.txt";
			// This polls once a second, for at most sixty seconds, until the log shows the restart
			// that follows a finished round.
			for (int i = 0; i < 60 && !(new File(log).exists() && read(log).contains("CRAWLER RE-STARTING")); i++) {
				Thread.sleep(1000);
			}
			assertTrue(read(log).contains("CRAWLER STARTED"));
			assertTrue(read(log).contains("photo url : https://www.dalnera.com/p/BxB2 crawled!"));
			assertTrue(read(log).contains("CRAWLER RE-STARTING"));
			Path startCfg = Paths.get(app + "\\start.cfg");
			// Changing startcrawl to stop is how a running crawler is told to end, and the process
			// must then exit within fifteen seconds.
			Files.writeString(startCfg, Files.readString(startCfg).replace("startcrawl=start", "startcrawl=stop"));
			assertTrue(crawler.waitFor(15, TimeUnit.SECONDS));
			assertTrue(read(log).contains("CRAWLER STOPED"));
		} finally {
			// Killing the process in finally keeps a failed assertion from leaving the crawler
			// running.
			crawler.destroyForcibly();
		}
	}

	@Test
	public void timerLogsAMissingStartCfg() throws Exception {
		MainCrawler.currentFolder = folder.getRoot() + "/app";
		// No start.cfg is ever created at this path, so run must log that it is missing rather
		// than throw.
		MainCrawler.fileStart = MainCrawler.currentFolder + "\\start.cfg";
		new TaskTimer().run();
		assertTrue(read(MainCrawler.currentFolder + "\\log.txt").contains(" - START.CFG NOT FOUND"));
	}
}
