/*
 * Stores a key store as raw bytes in one file at a fixed path: loading reads the whole file into
 * memory, saving overwrites it with the given bytes, and the existence check looks only at that
 * path.
 */
package ch.dunes.crypto;

import ch.dunes.io.ByteArrayHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileDatasource implements KeyStoreDatasource {

	private String path;

	/**
	 * @param path the path of the datasource
	 */
	public FileDatasource(String path) {
		this.path = path;
	}

	@Override
	public byte[] loadKeyStore() throws IOException {

		FileInputStream in = new FileInputStream(path);

		// The file length only presets the buffer capacity; the stream still grows if more bytes
		// are read.
		int size = (int)new File(path).length();
		ByteArrayOutputStream out =	new ByteArrayOutputStream(size);

		try {
			ByteArrayHelper.fillOutputStream(in, out, 1024);
		} finally {
			in.close();
		}
		out.close();

		return out.toByteArray();
	}

	@Override
	public void saveKeyStore(byte[] data) throws IOException {
		FileOutputStream out = new FileOutputStream(path);
		try {
			out.write(data);
			out.flush();
		} finally {
			out.close();
		}
	}

	/**
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// Concatenating with an empty string yields the text null for a null path instead of
		// returning null.
		return path + "";
	}

    /**
     * @see ch.dunes.crypto.KeyStoreDatasource#keyStoreExists()
     */
    public boolean keyStoreExists() {
        File file = new File(path);
        return file.exists();        
    }

}
