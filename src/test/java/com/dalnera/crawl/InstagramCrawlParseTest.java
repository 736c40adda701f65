/*
 * Runs the post crawler against the pages it fetches, with the program folder laid out again in a
 * temporary directory before each test. One test checks the links a tag search returns, with and
 * without using the search term as a caption filter. The other checks that crawling a post writes
 * one Solr XML file per post and per comment, and records each crawled item once in
 * urlcrawled.txt. It also checks that crawling the same post again adds nothing.
 */
package com.dalnera.crawl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;

import mata.main.crawl.MainCrawler;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class InstagramCrawlParseTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Before
	public void layOutProgramFolder() throws Exception {
		// All crawler code shares MainCrawler's static folder fields, so they are set again before
		// every test; existFile gets a new empty list so nothing from an earlier test carries
		// over.
		MainCrawler.currentFolder = folder.getRoot() + "/app";
		MainCrawler.out = MainCrawler.currentFolder + "\\outputcrawler";
		MainCrawler.existFile = new ArrayList<File>();
		// The crawl writes a gender field for each item, and this copy puts model.dat in the
		// program folder for the classifier.
		Files.copy(Paths.get("model.dat"), Paths.get(MainCrawler.currentFolder + "\\model.dat"));
	}

	@Test
	public void tagSearchFilterKeepsCaptionsNamingTheSearchBeyondTheHashtag() throws Exception {
		InstagramCrawlParse igp = new InstagramCrawlParse();
		// BxD4 has no caption: its hashtag is in its owner's comment.
		assertEquals(Arrays.asList("https://www.dalnera.com/p/BxA1", "https://www.dalnera.com/p/BxB2",
				"https://www.dalnera.com/p/BxD4"),
				igp.getInstagramPhotoSearch("tag", "travel", false));
		// With the filter on, only BxB2 is kept: a post whose caption matches only through the
		// hashtag is dropped, and so is a post with no caption.
		assertEquals(Arrays.asList("https://www.dalnera.com/p/BxB2"), igp.getInstagramPhotoSearch("tag", "travel", true));
	}

	@Test
	public void postCrawlWritesEachPostAndCommentOnceWithUtcDates() throws Exception {
		InstagramCrawlParse igp = new InstagramCrawlParse();
		igp.getPhotoComments("https://www.dalnera.com/p/BxA1");
		// Output files are grouped in a folder named by today's local date, each named IG_
		// followed by the id of the post or comment.
		String prefix = MainCrawler.out + "\\instagram\\" + LocalDate.now() + "\\IG_";
		// This checks the post author's display name and account id, and that the date is written
		// in UTC with a trailing Z.
		assertTrue(Files.readString(Paths.get(prefix + "5001.txt")).contains("<field name=\"author\">Budi Santoso</field>"
				+ "<field name=\"authorid\">budi.santoso</field><field name=\"date\">2023-11-14T22:13:20Z</field>"));
		assertTrue(Files.readString(Paths.get(prefix + "9001.txt")).contains("<field name=\"author\">Siti Rahmawati</field>"));
		// The whole file for comment 9002 shows the field order, the escaped comment text, no
		// whitespace between elements, and url and id values that are the post link plus different
		// # suffixes, the id's suffix being the comment number.
		assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?><add><doc>"
				+ "<field name=\"content\">Great &lt;shot&gt; &amp; colours</field><field name=\"author\">dewi88</field>"
				+ "<field name=\"authorid\">dewi88</field><field name=\"date\">2023-11-15T00:13:20Z</field>"
				+ "<field name=\"url\">https://www.dalnera.com/p/BxA1#104</field>"
				+ "<field name=\"id\">https://www.dalnera.com/p/BxA1#9002</field><field name=\"gender\">female</field>"
				+ "</doc></add>", Files.readString(Paths.get(prefix + "9002.txt")));
		Path crawled = Paths.get(MainCrawler.currentFolder + "\\urlcrawled.txt");
		// Three lines: the post and its two comments, each recorded once.
		assertEquals(3, Files.readAllLines(crawled).size());
		igp.getPhotoComments("https://www.dalnera.com/p/BxA1");
		// A second crawl of the same post adds no lines, so items already recorded are skipped.
		assertEquals(3, Files.readAllLines(crawled).size());
		// Budi's second post, his comment on it and Siti's second comment are each new.
		igp.getPhotoComments("https://www.dalnera.com/p/BxD4");
		// A post with no caption is still written, with an empty content field.
		assertTrue(Files.readString(Paths.get(prefix + "5004.txt")).contains("<field name=\"content\"></field>"));
		assertEquals(6, Files.readAllLines(crawled).size());
	}
}
