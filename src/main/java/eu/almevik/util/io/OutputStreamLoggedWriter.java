/*
 * Encodes characters to a byte stream while copying each written character or range to a log
 * writer and flushing it. Every override writes to the log before the underlying write, so text
 * reaches the log even if the encoding write then fails.
 */
package eu.almevik.util.io;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

public class OutputStreamLoggedWriter extends OutputStreamWriter
{
	private Writer log;

	public OutputStreamLoggedWriter(OutputStream out,Writer log)
	{
		super(out);
		this.log=log;
	}

	@Override
	public void write(int c) throws IOException {
		// Flushing the log per call makes logged text visible at once, while the encoded output
		// may stay buffered until this writer is flushed.
		log.write(c);
		log.flush();
		super.write(c);
	}

	@Override
	public void write(char[] cbuf, int offset, int length) throws IOException {
		log.write(cbuf,offset,length);
		log.flush();
		super.write(cbuf,offset,length);
	}

	@Override
	public void write(String str, int offset, int length) throws IOException {
		// The same offset and length go to both targets, so offset 2, length 3 of "abcdef" sends
		// "cde" to each.
		log.write(str,offset,length);
		log.flush();
		super.write(str,offset,length);
	}

	@Override
	public void write(char[] cbuf) throws IOException {
		// Writer.write(char[]) delegates to write(char[], int, int), which already logs
		super.write(cbuf);
	}

	@Override
	public void write(String str) throws IOException {
		// Writer.write(String) delegates to write(String, int, int), which already logs
		super.write(str);
	}

}
