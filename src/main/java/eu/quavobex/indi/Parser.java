package eu.quavobex.indi;

import java.io.EOFException;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayDeque;
import java.util.Base64;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;

/**
 * Reads an INDI stream, a run of XML elements without a root, one top-level element at a time,
 * and hands its events to the subclass.
 * 
 */
public abstract class Parser {
	protected Reader in;
	protected Writer out;

	/** the stream that reader parses */
	private Reader source;
	private XMLStreamReader reader;

	protected abstract void startElement(String name, Map<String, String> attributes) throws Exception;

	protected abstract void endElement(String name) throws Exception;

	protected abstract void text(String text) throws Exception;

	/**
	 * Parses the next whole top-level element of the input. Each element's own text is handed
	 * to text() just before its endElement().
	 * 
	 * @throws Exception at the end of the stream, or on malformed input
	 */
	protected void parse() throws Exception {
		// A new input, such as a new connection, gets a fresh reader. The old reader's state is
		// dropped.
		if (reader == null || source != in) {
			source = in;
			XMLInputFactory factory = XMLInputFactory.newInstance();
			// Adjacent text pieces arrive as one event. The loop appends every piece anyway.
			factory.setProperty(XMLInputFactory.IS_COALESCING, Boolean.TRUE);
			reader = factory.createXMLStreamReader(new RootedReader(source));
			// the added root
			reader.nextTag();
		}
		// One buffer per open element. The loop ends when the top-level element closes and the
		// stack is empty again.
		Deque<StringBuilder> texts = new ArrayDeque<StringBuilder>();
		do {
			// Text and whitespace between top-level elements are skipped, since no buffer is open
			// for them.
			switch (reader.next()) {
			case XMLStreamConstants.START_ELEMENT:
				Map<String, String> attributes = new HashMap<String, String>();
				for (int i = 0; i < reader.getAttributeCount(); i++) {
					attributes.put(reader.getAttributeLocalName(i), reader.getAttributeValue(i));
				}
				texts.push(new StringBuilder());
				startElement(reader.getLocalName(), attributes);
				break;
			case XMLStreamConstants.CHARACTERS:
			case XMLStreamConstants.CDATA:
			case XMLStreamConstants.SPACE:
				if (!texts.isEmpty()) {
					texts.peek().append(reader.getText());
				}
				break;
			case XMLStreamConstants.END_ELEMENT:
				// An end tag with nothing open can only close the added root, which means the
				// input ended.
				if (texts.isEmpty()) {
					throw new EOFException("end of stream");
				}
				text(texts.pop().toString());
				endElement(reader.getLocalName());
				break;
			case XMLStreamConstants.END_DOCUMENT:
				throw new EOFException("end of stream");
			default:
				break;
			}
		} while (!texts.isEmpty());
	}

	/**
	 * decodes the Base64 text of a BLOB
	 * 
	 * @param text Base64 text
	 * @return the bytes
	 */
	protected byte[] decode(String text) {
		// The MIME decoder ignores line breaks inside the BLOB text.
		return Base64.getMimeDecoder().decode(text);
	}

	/**
	 * the input behind an opening root element, so that the stream reads as one document
	 */
	private static class RootedReader extends Reader {
		private Reader in;
		/**
		 * Handed out before any input. It is never closed, because the stream has no end tag of
		 * its own.
		 */
		private String root = "<indi>";

		RootedReader(Reader in) {
			this.in = in;
		}

		@Override
		public int read(char[] cbuf, int off, int len) throws IOException {
			if (root.isEmpty()) {
				return in.read(cbuf, off, len);
			}
			// A short read splits the root: a len of 4 gives "<ind", then "i>".
			int n = Math.min(len, root.length());
			root.getChars(0, n, cbuf, off);
			root = root.substring(n);
			return n;
		}

		@Override
		public void close() throws IOException {
			in.close();
		}
	}
}
