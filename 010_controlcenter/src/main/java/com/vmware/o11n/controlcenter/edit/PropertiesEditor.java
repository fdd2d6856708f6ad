/*
 * Loads a properties file into a Configuration that callers edit in memory. It then writes that
 * Configuration back to the same file, optionally after a backup copy, or to another file.
 */
package com.vmware.o11n.controlcenter.edit;

import com.vmware.o11n.controlcenter.util.BackupNameGenerator;
import com.vmware.o11n.controlcenter.util.StructuredProperties;

import java.io.File;
import java.io.IOException;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.io.FileUtils;

public class PropertiesEditor implements FileEditor
{
    private File file;
    private Configuration configuration;

    public PropertiesEditor(File file)
            throws IOException
    {
        this(file, true);
    }

    /**
     * When failIfMissing is false, any IOException from loading, not only one for a missing file,
     * leaves the editor with an empty configuration.
     */
    public PropertiesEditor(File file, boolean failIfMissing)
            throws IOException
    {
        this.file = file;
        try
        {
            configuration = StructuredProperties.loadFromFile(file);
        }
        catch (IOException e)
        {
            if (failIfMissing)
            {
                throw e;
            }
            else
            {
                configuration = StructuredProperties.empty();
            }
        }
    }

    /**
     * Returns the held configuration itself, so edits made through it are what the save methods
     * write.
     */
    public Configuration getConfiguration()
    {
        return configuration;
    }

    @Override
    public void save()
            throws IOException
    {
        StructuredProperties.storeToFile(configuration, file);
    }

    @Override
    public void saveTo(File file)
            throws IOException
    {
        // Writes only to the given file; the editor's own file stays unchanged.
        StructuredProperties.storeToFile(configuration, file);
    }

    @Override
    public void backupAndSave()
            throws IOException
    {
        // The backup is skipped when the file does not exist, so a missing file does not stop the
        // save.
        if (file.exists())
        {
            FileUtils.copyFile(
                    file,
                    BackupNameGenerator.generateBackupName(file)
            );
        }
        save();
    }
}
