/*
 * Contract for an editor that writes its in-memory content back to its file, to its file after a
 * backup copy, or to another file.
 */
package com.vmware.o11n.controlcenter.edit;

import java.io.File;
import java.io.IOException;

public interface FileEditor
{
    public void save()
            throws IOException;

    public void backupAndSave()
            throws IOException;

    public void saveTo(File f)
            throws IOException;
}
