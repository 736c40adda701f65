/*
 * Turns a list of strings into a Solr add request holding one document, pairing each value with
 * the field name at the same position in FIELDS. The result is written as UTF-8 to the path given
 * at construction, replacing anything already in that file.
 */
package com.dalnera.crawl;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamWriter;

/** Writes one Solr XML update document: the values in the order of FIELDS. */
public class XmlWriter {
	/**
	 * values.get(i) is written under FIELDS[i], so callers must follow this order and pass at
	 * least seven entries, or get(i) throws IndexOutOfBoundsException; any entries past the
	 * seventh are ignored.
	 */
	private static final String[] FIELDS = { "content", "author", "authorid", "date", "url", "id", "gender" };
	private String path;

	public XmlWriter(String path) {
		this.path = path;
	}

	public void xmlWriter(ArrayList<String> values) throws Exception {
		try (OutputStream out = new FileOutputStream(path)) {
			XMLStreamWriter writer = XMLOutputFactory.newInstance().createXMLStreamWriter(out, "UTF-8");
			writer.writeStartDocument("UTF-8", "1.0");
			writer.writeStartElement("add");
			writer.writeStartElement("doc");
			for (int i = 0; i < FIELDS.length; i++) {
				writer.writeStartElement("field");
				writer.writeAttribute("name", FIELDS[i]);
				// writeCharacters escapes markup, so a value such as a<b is stored as a&lt;b.
				writer.writeCharacters(values.get(i));
				writer.writeEndElement();
			}
			// writeEndDocument also closes the doc and add elements that are still open.
			writer.writeEndDocument();
			// Closing the writer does not close the stream underneath; the try block closes out.
			writer.close();
		}
	}
}
