/*
 * Scrapes pages whose HTML embeds their data as a JSON assignment in the first inline script. It
 * turns a tag page into a list of post links, and turns each post page into one output file for
 * the post and one for each of its comments. Every fetch takes that first script block, strips the
 * "window._sharedData = " prefix and the last character, and parses the rest with json-simple. The
 * constructor creates a dated output folder under MainCrawler.out, which getPhotoComments then
 * writes into. A file is skipped when its path is already in the shared MainCrawler.existFile
 * list; otherwise it is handed to Post.run, and failures are logged to log.txt.
 */
package com.dalnera.crawl;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import mata.cax.indexer.Post;
import mata.common.util.FileManager;
import mata.common.util.JsoupParser;
import mata.common.util.SystemControl;
import mata.lingpipe.classifier.PolarityBasic;
import mata.main.crawl.MainCrawler;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.jsoup.nodes.Document;

public class InstagramCrawlParse {
	String query = "";
	private String outputChildDir;
	/**
	 * Built once per instance from MainCrawler.currentFolder with a backslash separator; getGender
	 * passes it to the classifier as its model file.
	 */
	public String modeldatLoc = MainCrawler.currentFolder + "\\model.dat";
	public InstagramCrawlParse() {
		// outputChildDir is set only here, so the folders exist before getPhotoComments writes any
		// file.
		preparingWrite();
	}

	/**
	 * An empty string throws StringIndexOutOfBoundsException, since the end index becomes -1.
	 */
	private String removeLastChar(String str) {
		return str.substring(0, str.length() - 1);
	}

	/**
	 * The URL appends "s" to type, so type "tag" with search "cat" requests the path
	 * explore/tags/cat/. Only the first TagPage entry is read, because the method returns at the
	 * end of the first pass; an empty TagPage gives an empty list.
	 */
	public ArrayList<String> getInstagramPhotoSearch(String type, String search,
			boolean filter) throws Exception {
		JsoupParser jp = new JsoupParser();
		Document doc = jp.getDoc("https://www.dalnera.com/explore/" + type
				+ "s/" + search + "/", true);
		ArrayList<String> listBlock = jp.getBlocksContent(doc,
				"body > script[type=text/javascript]");
		// The ^ anchor means the prefix is removed only when the block starts with it.
		String JSONData = listBlock.get(0).replaceAll(
				"^window._sharedData = ", "");
		JSONData = removeLastChar(JSONData);
		ArrayList<String> listLink = new ArrayList<String>();
		JSONParser parser = new JSONParser();
		JSONObject obj = (JSONObject) parser.parse(JSONData);
		JSONObject entry_data = (JSONObject) obj.get("entry_data");
		JSONArray TagPage = (JSONArray) entry_data.get("TagPage");
		for (Iterator<?> i = TagPage.iterator(); i.hasNext();) {
			JSONObject page = (JSONObject) i.next();
			JSONObject tag = (JSONObject) page.get("tag");
			JSONObject top_posts = (JSONObject) tag.get("top_posts");
			JSONArray nodes = (JSONArray) top_posts.get("nodes");
			for (Iterator<?> i2 = nodes.iterator(); i2.hasNext();) {
				JSONObject datanodes = (JSONObject) i2.next();
				String content = (String) datanodes.get("caption");
				// With filter on, the hashtag itself is removed first. A post is then kept only if
				// its lowercased caption (none counts as empty) still contains the search text elsewhere.
				if (content == null)
					content = "";
				content = content.toLowerCase();
				// With search "Cat", the caption "#cat love cats" becomes " love cats", which
				// still contains "cat" and is kept; the caption "#cat" becomes "" and is dropped.
				content = content.replace("#" + search.toLowerCase(), "");
				// Without the filter, every top post node is added regardless of its caption.
				if (filter == false) {
					String code = (String) datanodes.get("code");
					listLink.add("https://www.dalnera.com/p/" + code);
				} else if (content.contains(search.toLowerCase())) {
					String code = (String) datanodes.get("code");
					listLink.add("https://www.dalnera.com/p/" + code);
				}
			}
			return listLink;
		}
		return listLink;
	}

	/**
	 * Input is in seconds, e.g. 60 becomes 60000 ms. The time is formatted in UTC, as the
	 * trailing Z says.
	 */
	private String convertDateJsJSON(long val) {
		java.util.Date date = new java.util.Date(val * 1000L); // *1000 is to
																// convert
																// seconds to
																// milliseconds
		SimpleDateFormat df2 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		df2.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
		return df2.format(date);
	}

	/**
	 * Fetches one post page and writes a seven-field record for the post and for each comment. The
	 * page URL serves as the base of each record's links. Each comment costs one extra page fetch
	 * through getUser.
	 */
	public void getPhotoComments(String url) throws Exception {
		JsoupParser jp = new JsoupParser();
		Document doc = jp.getDoc(url, true);
		ArrayList<String> listBlock = jp.getBlocksContent(doc,
				"body > script[type=text/javascript]");
		String JSONData = listBlock.get(0).replaceAll(
				"^window._sharedData = ", "");
		JSONData = removeLastChar(JSONData);
		ArrayList<String> fileToWrite = new ArrayList<String>();
		ArrayList<String> fileToWrite2;
		JSONParser parser = new JSONParser();
		JSONObject obj = (JSONObject) parser.parse(JSONData);
		JSONObject entry_data = (JSONObject) obj.get("entry_data");
		JSONArray PostPage = (JSONArray) entry_data.get("PostPage");
		for (Iterator<?> i = PostPage.iterator(); i.hasNext();) {
			JSONObject page = (JSONObject) i.next();
			JSONObject media = (JSONObject) page.get("media");
			JSONObject owner = (JSONObject) media.get("owner");
			JSONObject comments = (JSONObject) media.get("comments");
			JSONArray commentPage = (JSONArray) comments.get("nodes");
			String bodyMain = (String) media.get("caption");
			String userIdMain = (String) owner.get("username");
			String userMain = (String) owner.get("full_name");
			// A missing full name falls back to the username, which is also what getGender
			// classifies.
			if (userMain==null)
				userMain = userIdMain;
			String idMain = (String) owner.get("id");
			Long dateMain = (Long) media.get("date");
			// These seven entries are passed to XmlWriter in this order. The link appears twice,
			// and the comment block below builds the same list with the comment's id in the second.
			fileToWrite.add(bodyMain);
			fileToWrite.add(userMain);
			fileToWrite.add(userIdMain);
			fileToWrite.add(convertDateJsJSON(dateMain));
			fileToWrite.add(url + "#" + idMain);
			fileToWrite.add(url + "#" + idMain);
			fileToWrite.add(getGender(userMain));
			// The file is named by the media id, while the record's links use the owner id.
			String outputFile1 = outputChildDir + "\\IG_" + media.get("id") + ".txt";
			// fileExist also registers the path, so a second pass over the same post in this run
			// writes nothing.
			if (!fileExist(outputFile1)) {
				XmlWriter xmlwriter = new XmlWriter(outputFile1);
				xmlwriter.xmlWriter(fileToWrite);
				// A failed Post.run does not stop the crawl; the written file stays on disk and
				// the failure is logged.
				try {
					new Post().run(outputFile1);
				} catch (Exception e) {
					new FileManager().fileWriter(MainCrawler.currentFolder
							+ "\\log.txt", SystemControl.getCurrentTime()
							+ " - FAILED TO PUSH TO SOLR, SERVER DEAD. PUT IN LIST  - FILE : "
							+ outputFile1, true);
				}
				try {
					// Progress is recorded only when the file exists, and any exception from these
					// log writes is swallowed.
					if ((new File(outputFile1)).exists()) {
						new FileManager().fileWriter(MainCrawler.currentFolder
								+ "\\urlcrawled.txt",
								SystemControl.getCurrentTime() + " - IG_"
										+ idMain, true);
						new FileManager().fileWriter(MainCrawler.currentFolder
								+ "\\urlrecentlycrawled.txt",
								SystemControl.getCurrentTime() + " - IG_"
										+ idMain, true);
					}
				} catch (Exception e) {
				}
			}
			for (Iterator<?> i2 = commentPage.iterator(); i2.hasNext();) {
				fileToWrite2 = new ArrayList<String>();
				JSONObject commentSection = (JSONObject) i2.next();
				String body = (String) commentSection.get("text");
				Long date = (Long) commentSection.get("created_at");
				JSONObject commentUser = (JSONObject) commentSection.get("user");
				String userid = (String) commentUser.get("username");
				// Any exception from this fetch escapes the method, so no later comments are
				// processed.
				String user = getUser("https://www.dalnera.com/" + userid
						+ "/");
				// getUser returns null only when full_name is missing. An empty ProfilePage gives
				// "", which is kept as the name.
				if (user==null)
					user = userid;
				String id = (String) commentUser.get("id");
				String commentId = (String) commentSection.get("id");
				fileToWrite2.add(body);
				fileToWrite2.add(user);
				fileToWrite2.add(userid);
				fileToWrite2.add(convertDateJsJSON(date));
				fileToWrite2.add(url + "#" + id);
				fileToWrite2.add(url + "#" + commentId);
				fileToWrite2.add(getGender(user));
				// Comment files are keyed by the comment's id, post files by the post's.
				String outputFile = outputChildDir + "\\IG_" + commentId + ".txt";
				if (!fileExist(outputFile)) {
					XmlWriter xmlwriter2 = new XmlWriter(outputFile);
					xmlwriter2.xmlWriter(fileToWrite2);
					try {
						new Post().run(outputFile);
					} catch (Exception e) {
						new FileManager()
								.fileWriter(MainCrawler.currentFolder
										+ "\\log.txt",
										SystemControl.getCurrentTime()
												+ " - FAILED TO PUSH TO SOLR, SERVER DEAD. PUT IN LIST  - FILE : "
												+ outputFile, true);
					}
					try {
						if ((new File(outputFile)).exists()) {
							// Comment entries are logged with the commenter's id and no "IG_"
							// prefix, unlike post entries.
							new FileManager().fileWriter(
									MainCrawler.currentFolder + "\\urlcrawled.txt",
									SystemControl.getCurrentTime() + " - "
											+ id, true);
							new FileManager().fileWriter(
									MainCrawler.currentFolder
											+ "\\urlrecentlycrawled.txt",
									SystemControl.getCurrentTime() + " - " + id,
									true);
						}
					} catch (Exception e) {
					}
				}
			}
		}
		// Reached only if no exception escaped the loops above.
		System.out.println("photo url : " + url + " crawled!");
		new FileManager().fileWriter(MainCrawler.currentFolder + "\\log.txt",
				SystemControl.getCurrentTime() + " - photo url : " + url
						+ " crawled!", true);
	}

	/**
	 * Returns the full_name of the last ProfilePage entry, or "" when that array is empty.
	 */
	private String getUser(String url) throws Exception {
		String user = "";
		JsoupParser jp = new JsoupParser();
		Document doc = jp.getDoc(url, true);
		ArrayList<String> listBlock = jp.getBlocksContent(doc,
				"body > script[type=text/javascript]");
		String JSONData = listBlock.get(0).replaceAll(
				"^window._sharedData = ", "");
		JSONData = removeLastChar(JSONData);
		JSONParser parser = new JSONParser();
		JSONObject obj = (JSONObject) parser.parse(JSONData);
		JSONObject entry_data = (JSONObject) obj.get("entry_data");
		JSONArray ProfilePage = (JSONArray) entry_data.get("ProfilePage");
		for (Iterator<?> i = ProfilePage.iterator(); i.hasNext();) {
			JSONObject page = (JSONObject) i.next();
			JSONObject profileUser = (JSONObject) page.get("user");
			user = (String) profileUser.get("full_name");
		}
		return user;
	}

	/**
	 * The check and the registration happen together: the first call for a path returns false and
	 * adds it, and later calls return true. Stored paths are compared in absolute form and
	 * ignoring case, so a relative currentFile never matches.
	 */
	private boolean fileExist(String currentFile) {
		for (Iterator<?> iterator = MainCrawler.existFile.iterator(); iterator.hasNext();) {
			File existing = (File) iterator.next();
			if (existing.getAbsoluteFile().toString()
					.equalsIgnoreCase(currentFile)) {
				return true;
			}
		}
		MainCrawler.existFile.add(new File(currentFile));
		return false;
	}

	private String getCurrentDateDash() {
		DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
		Date date = new Date();
		// The date is formatted with slashes and then turned into year-month-day joined by dashes,
		// giving one folder per day of construction.
		return dateFormat.format(date).replace("/", "-");
	}

	private void preparingWrite() {
		String dateDir = getCurrentDateDash();
		String outputdir = MainCrawler.out + "\\instagram";
		File dir = new File(outputdir);
		outputChildDir = outputdir + "\\" + dateDir;
		File childDir = new File(outputChildDir);
		if (!dir.isDirectory())
			dir.mkdirs();
		if (!childDir.isDirectory())
			childDir.mkdirs();
	}
	/**
	 * Builds a new classifier on each call from the name and the model path, and returns its
	 * label.
	 */
	private String getGender(String username) throws Exception{
		String[] polarityArgs = {username,modeldatLoc};
		PolarityBasic pb = new PolarityBasic(polarityArgs);
		return pb.evaluateSentence();
	}

}
