/*
 * Edits a shell script by owning one block of lines between start and end marker lines, each line
 * appending one option to CATALINA_OPTS. The constructor parses the file into three parts: the
 * text before the block, the option set, and the text after it. addOption and removeOption change
 * only the in-memory set. save and saveTo rewrite the whole file as the before-text, a regenerated
 * block, then the after-text. If the file has no start marker, all of it becomes the before-text,
 * and saving appends a new block at the end.
 */
package com.vmware.o11n.controlcenter.edit;

import com.vmware.o11n.controlcenter.util.BackupNameGenerator;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;

/**
 * CLASS IS NOT THREAD-SAFE
 */
public class SetEnvEditor implements ScriptEditor
{
    private static final String OPT_TAG = "OPTS} ";
    private static final String MARKER_START = "##CC-START";
    private static final String MARKER_END = "##CC-END";

    /**
     * Insertion-ordered and free of duplicates, so options are written back in the order they were
     * first read or added.
     */
    private final Set<String> options;
    private final File file;

    private String before;
    private String after;

    public SetEnvEditor(File file)
            throws IOException
    {
        this.file = file;
        this.options = new LinkedHashSet<String>();
        parse();
    }

    private void parse()
            throws IOException
    {
        FileReader fr = null;
        BufferedReader reader = null;

        try
        {
            fr = new FileReader(file);
            reader = new BufferedReader(fr);

            String line;

            after = "";
            before = "";

            while ((line = reader.readLine()) != null)
            {
                if (line.startsWith(MARKER_START))
                {
                    // The marker line itself is not kept; saveTo writes a fresh one.
                    break;
                }
                else
                {
                    before += line + "\n";
                }
            }
            while ((line = reader.readLine()) != null)
            {
                if (line.startsWith(MARKER_END))
                {
                    break;
                }
                // Example: for CATALINA_OPTS="${CATALINA_OPTS} -Xmx2g" the tag is found past index
                // 0. The substring drops the tag and the final character, which is the closing
                // quote, and yields -Xmx2g. That is the same text option() wraps on output.
                int i = line.indexOf(OPT_TAG);
                if (i > 0)
                {
                    String opt = line.substring(i + OPT_TAG.length(), line.length() - 1);
                    options.add(opt);
                }
            }
            while ((line = reader.readLine()) != null)
            {
                after = (after + line) + "\n";
            }
        }
        finally
        {
            IOUtils.closeQuietly(fr);
            IOUtils.closeQuietly(reader);
        }

    }

    @Override
    public void addOption(String opt)
    {
        options.add(opt);
    }

    @Override
    public void removeOption(String opt)
    {
        options.remove(opt);
    }

    @Override
    public List<String> getOptions()
    {
        // Returns a copy, so callers can change the option set only through addOption or
        // removeOption.
        return new ArrayList<String>(options);
    }

    @Override
    public void save()
            throws IOException
    {
        saveTo(file);
    }

    @Override
    public void saveTo(File file)
            throws IOException
    {
        FileWriter writer = null;

        try
        {
            writer = new FileWriter(file);

            writer.write(before);

            writer.write(MARKER_START + "\n");
            writeOptions(writer);
            writer.write(MARKER_END + "\n");

            // only write the rest if something remains besides a trailing newline
            if (StringUtils.chomp(after).length() != 0)
            {
                writer.write(after);
            }
        }
        finally
        {
            IOUtils.closeQuietly(writer);
        }
    }

    private void writeOptions(FileWriter writer)
            throws IOException
    {
        for (String opt : options)
        {
            option(opt, writer);
        }
    }

    private void option(String opt, FileWriter writer)
            throws IOException
    {
        writer.write("CATALINA_OPTS=\"${CATALINA_OPTS} " + opt+"\"\n");
    }

    @Override
    public void backupAndSave()
            throws IOException
    {
        // Copies without checking that the file exists; if it is gone, copyFile throws and save is
        // not reached.
        FileUtils.copyFile(
                file,
                BackupNameGenerator.generateBackupName(file)
        );
        save();
    }

    @Override
    public String optionDebug(int port, boolean suspend) {
        final String suspendString = suspend ? "y" : "n";
        // For example, optionDebug(5055, false) yields
        // -Xrunjdwp:transport=dt_socket,server=y,suspend=n,address=5055.
        return String.format(
                "-Xrunjdwp:transport=dt_socket,server=y,suspend=%s,address=%d",
                suspendString,
                port
        );
    }

    @Override
    public String optionDebug() {
        return optionDebug(5055, false);
    }
}
