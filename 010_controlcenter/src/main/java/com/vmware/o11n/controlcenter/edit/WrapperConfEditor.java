/*
 * Implements ScriptEditor with empty bodies: adding, removing and every save method do nothing.
 * getOptions and both optionDebug variants return null, so callers of those methods must handle a
 * null result.
 */
package com.vmware.o11n.controlcenter.edit;

import java.io.File;
import java.util.List;

public class WrapperConfEditor implements ScriptEditor
{
    @Override
    public void addOption(String opt)
    {

    }

    @Override
    public void removeOption(String opt)
    {

    }

    @Override
    public List<String> getOptions()
    {
        return null;
    }

    @Override
    public void save()
    {

    }

    @Override
    public void saveTo(File file)
    {

    }

    @Override
    public void backupAndSave()
    {

    }

    @Override
    public String optionDebug()
    {
        return null;
    }

    @Override
    public String optionDebug(int port, boolean suspend)
    {
        return null;
    }
}
