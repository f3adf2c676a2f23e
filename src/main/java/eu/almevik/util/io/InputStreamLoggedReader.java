/*
 * Decodes characters from a byte stream and copies each character handed back to the caller into a
 * log writer, flushing the log after every read call so it stays current with what has been
 * consumed.
 */
package eu.almevik.util.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Writer;

public class InputStreamLoggedReader extends InputStreamReader
{
	private Writer log;

	public InputStreamLoggedReader(InputStream in,Writer log)
	{
		super(in);
		this.log=log;
	}

	@Override
	public int read() throws IOException {

		int out = super.read();
		// -1 marks end of stream, so nothing is logged then, though the log is still flushed.
		if (out != -1) {
			log.write(out);
		}
		log.flush();

		return out;
	}

	@Override
	public int read(char[] cbuf, int offset, int length) throws IOException {

		int count = super.read(cbuf,offset,length);
		// Only the count characters actually filled are copied; a 0 or -1 result logs nothing.
		if (count > 0) {
			log.write(cbuf,offset,count);
		}
		log.flush();
		return count;
	}

	@Override
	public int read(char[] cbuf) throws IOException {
		// Reader.read(char[]) delegates to read(char[], int, int), which already logs
		return super.read(cbuf);
	}

}
