package ch.dunes.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ByteArrayHelper
{
	/**
	 * Copies the whole input to the output, bufferSize bytes at a time. Neither stream is closed.
	 */
	public static void fillOutputStream(InputStream in, OutputStream out, int bufferSize) throws IOException
	{
		byte[] buffer = new byte[bufferSize];
		int read;
		while( (read = in.read(buffer)) != -1 )
		{
			out.write(buffer, 0, read);
		}
	}
}
