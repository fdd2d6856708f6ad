/*
 * Reads and writes single named settings in the control-center state file and leaves every path
 * getter to subclasses. Each call opens a fresh PropertiesEditor on getControlCenterState(), so no
 * values are cached between calls.
 */
package com.vmware.o11n.controlcenter.config;

import com.vmware.o11n.controlcenter.edit.PropertiesEditor;

import java.io.IOException;

public abstract class AbstractConfiguration implements Configuration {

    @Override
    public String getConfig(String name) {
        try {
            PropertiesEditor editor = new PropertiesEditor(getControlCenterState(), false);
            org.apache.commons.configuration.Configuration conf = editor.getConfiguration();
            // Commons Configuration returns null for a key that is not present.
            return conf.getString(name);
        } catch (IOException e) {
            // The IOException is wrapped in an unchecked exception so the interface methods
            // declare no checked exceptions.
            throw new RuntimeException("Unable to load configuration", e);
        }
    }

    @Override
    public void setConfig(String name, String value) {
        try {
            PropertiesEditor editor = new PropertiesEditor(getControlCenterState(), false);
            org.apache.commons.configuration.Configuration conf = editor.getConfiguration();
            conf.setProperty(name, value);
            // setProperty changes only the loaded copy; the change reaches the file through
            // backupAndSave.
            editor.backupAndSave();
        } catch (IOException e) {
            throw new RuntimeException("Unable to save configuration", e);
        }
    }
}
