/*
 * Loads a JSON object of prompt overrides from a zip on disk by passing it and a classpath public
 * key to VTLicenseReader.getJsonFile, then serves string values from that object with
 * caller-supplied defaults. init must be called before getValue can return anything but defaults.
 * Any failure during loading leaves the object null, so every lookup returns its default.
 */
package com.calvitra.llm;

import com.calvitra.licensereader.VTLicenseReader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Optional;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LLMPromptConfig {

    private JSONObject promptJson;

    private final VTLicenseReader vtLicenseReader;

    protected static final String PROMPTS_CONFIG_ZIP_PATH = "promptsConfig/promptsConfig.zip";

    private static final String PUBLIC_KEY = "public.key";

    private static final Logger LOGGER = LoggerFactory.getLogger(LLMPromptConfig.class);

    public LLMPromptConfig(VTLicenseReader vtLicenseReader) {

        this.vtLicenseReader = vtLicenseReader;
        this.promptJson = null;
    }

    public void init() {
        try {
            File configZip = getConfigZip();
            File publicKeyFile = getPublicKeyFile();

            // An empty Optional is turned into an IOException so that the single catch below
            // handles it the same way as a missing file.
            Optional<File> decryptedJson = vtLicenseReader.getJsonFile(configZip, publicKeyFile);

            if (decryptedJson.isEmpty()) {
                throw new IOException("Could not decrypt prompts config file. Using default prompts.");
            }

            promptJson = new JSONObject(new String(Files.readAllBytes(decryptedJson.get().toPath()), StandardCharsets.UTF_8));

        } catch (Exception e) {
            // Resets to null even if an earlier init had succeeded, so a failed reload discards
            // the old overrides instead of keeping them.
            promptJson = null;

            LOGGER.info(e.getMessage());
        }
    }

    private File getPublicKeyFile() throws IOException {
        ClassLoader classLoader = this.getClass().getClassLoader();

        try (InputStream resource = classLoader.getResourceAsStream(PUBLIC_KEY)) {
            if (resource == null) {
                throw new FileNotFoundException("Public key file not found");
            }

            try {
                // createTempFile already creates an empty file, which is why the copy needs
                // REPLACE_EXISTING; without it Files.copy would throw FileAlreadyExistsException.
                Path tempFile = Files.createTempFile("public", ".key");
                Files.copy(resource, tempFile, StandardCopyOption.REPLACE_EXISTING);

                return tempFile.toFile();
            } catch (Exception e) {
                throw new IOException("Failed to access the public key file", e);
            }
        }
    }

    protected File getConfigZip() throws IOException {
        // A relative path, resolved against the process working directory.
        File file = new File(PROMPTS_CONFIG_ZIP_PATH);
        if (!file.exists()) {
            throw new IOException("Prompts config file not found");
        }
        return file;
    }

    public String getValue(String key, String defaultValue) {

        if (promptJson == null) {
            return defaultValue;
        }

        // Only keys present in the loaded JSON are read; a missing key, or a config that never
        // loaded, yields defaultValue.
        return promptJson.has(key) ? promptJson.getString(key) : defaultValue;
    }
    
    public JSONObject getPromptJson() {
        return promptJson;
    }
}
