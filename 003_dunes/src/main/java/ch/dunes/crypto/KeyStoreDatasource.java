package ch.dunes.crypto;

import java.io.IOException;

/**
 * Where a keystore's bytes are kept.
 */
public interface KeyStoreDatasource {

	byte[] loadKeyStore() throws IOException;

	void saveKeyStore(byte[] data) throws IOException;

	boolean keyStoreExists();
}
