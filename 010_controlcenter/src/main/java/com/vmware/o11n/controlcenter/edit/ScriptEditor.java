/*
 * Adds to FileEditor a set of startup options that can be changed and listed, plus methods that
 * build debug option strings.
 */
package com.vmware.o11n.controlcenter.edit;

import java.util.List;

public interface ScriptEditor extends FileEditor
{
    void addOption(String opt);
    void removeOption(String opt);

    List<String> getOptions();

    String optionDebug();
    String optionDebug(int port, boolean suspend);
}
