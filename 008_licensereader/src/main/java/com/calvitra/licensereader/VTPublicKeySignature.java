/*
 * Supplies the expected signature over a public key's encoded bytes, which the reader's key check
 * verifies with that same key; which signature is returned depends on the calvitra.fips.enable
 * system property.
 */
package com.calvitra.licensereader;

import java.util.Base64;

public class VTPublicKeySignature {

  public static byte[] getPublicKeySignature() {
    String fipsEnable = System.getProperty("calvitra.fips.enable", "false");
    String signature = "Eb575wGNxVqFOVCSj1tFPXYud8NCuiso2WNTmUebrDWhIHEZM1TsM+Hq11QlTUgT0pmiZZBIjm5t1VPkvU/ACALQE3RBuGNH9o5HJzjV5E5ZsUyu4FBVj2RWwPyNLtR1yrTKOL2BBBrAx5A8RSsf09k3sdKblU6+3jOafwc9x0I=";
    // Only the exact string "true" selects the FIPS signature; "TRUE" or any other value keeps the
    // default one.
    if (fipsEnable.equals("true") ) {
      signature = "htZcyx+/M9QjvtIWNe1zJu0Psc7EICH8dxR/sb4ztRwSDTbeiNXDnTi9OliYYvP1TOgbfXk6yAClgeLnq3s1BuBRXbr2Is5f2gBhWRVafHkwT2B+umybQW5Zf2rajDxhci9+WFB8X2A26SfkFg+IAHBAP+WCsZOT8/wIjNw8DMXUks925zvYFh2mg2nAIociYWaVVERGIyVyWBr4d3hR18BeEcOZU+4LD2UfK+MeJ8bVfnXLwyUVKgkJ09vHRnv9PGapUA9o4oICRLt9qlzyj6BOKonD63dR5OXccizy4gMgCcSUI7+W77M/+MJ5/WwqXqO8V4d56bBKTY4lNYdJmw==";
    }
    // Decoding runs on every call, so each caller gets a newly allocated array.
    return Base64.getDecoder().decode(signature);
  }
}
