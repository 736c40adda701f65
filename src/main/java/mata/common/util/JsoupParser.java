/*
 * Fetches pages with jsoup and collects the content of the elements a CSS selector picks out.
 */
package mata.common.util;

import java.io.IOException;
import java.util.ArrayList;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class JsoupParser {

	public Document getDoc(String url, boolean followRedirects) throws IOException {
		// jsoup's get() throws an IOException on network errors and on error status codes.
		return Jsoup.connect(url).followRedirects(followRedirects).get();
	}

	/** The content of each element that matches the query; for a script, its data. */
	public ArrayList<String> getBlocksContent(Document doc, String cssQuery) {
		ArrayList<String> blocks = new ArrayList<String>();
		for (Element element : doc.select(cssQuery)) {
			// For a script element, html() would give escaped text, while data() gives the script
			// source unchanged.
			blocks.add(element.tagName().equals("script") ? element.data() : element.html());
		}
		return blocks;
	}
}
