// Stand-in for the server's keystore manager: reports whether the JSSE key store file (javax.net.ssl.keyStore) is present.
package ch.dunes.crypto;

import java.io.File;

public class KeyStoreManager {
    public boolean exists() {
        String path = System.getProperty("javax.net.ssl.keyStore");
        return path != null && new File(path).isFile();
    }
}
