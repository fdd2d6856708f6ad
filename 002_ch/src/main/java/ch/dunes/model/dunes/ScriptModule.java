/*
 * ScriptModule describes a named, categorized script action: its parameters are kept as an XML
 * string in xmlParameterString, and its script lives in a ScriptModuleContent fetched separately.
 * Parameters are parsed lazily from that string by ScriptModuleHelper and written back by
 * saveParameters, so the string is the persisted form and the collection is a working copy.
 * Content, category and version history are fetched from an IDunesObjectFactory on first access,
 * and invalidate clears them. Locking is kept as a 0/1 int, and actionPurpose is a bitmask.
 * Helpers build a signature string and a "category/name" full name, and split such a name back
 * apart.
 */
package ch.dunes.model.dunes;

import ch.dunes.log.IgnoredException;
import ch.dunes.model.IObjectFactory;
import ch.dunes.model.IOperationsVerifier;
import ch.dunes.model.IPackageable;
import ch.dunes.model.IParameter;
import ch.dunes.model.ModelObjectHandle;
import ch.dunes.model.ar.IAccessRightsOwner;
import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.dunes.xml.XmlScriptModuleWriter;
import ch.dunes.util.DunesServerException;
import ch.dunes.util.StringTruncator;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class ScriptModule extends DunesObject implements IPackageable, IVersionable, IDunesObjectContentHolder, IOperationsVerifier, ILockable
{

    /**
     * This is the value getDunesObjectName returns.
     */
    public static final String OBJECT_NAME = "ScriptModule";

    private static final long serialVersionUID = 6;

    /**
     * Joins category and action name in getActionFullName; parseFullyQualifiedName splits on the
     * same character.
     */
    private static final String NAME_SEPARATOR = "/";

    /**
     * These are the values meant for mode; setMode stores any int without checking them.
     */
    public static final int MODE_DEPRECATED = -1;
    public static final int MODE_RELEASE = 0;
    public static final int MODE_ALPHA = 1;
    public static final int MODE_BETA = 2;

    /**
     * These are bit flags for actionPurpose: GENERAL is 0, meaning no bit set, while WEBVIEW and
     * PRESENTATION use separate bits, so both together give 3.
     */
    public static final int ACTION_PURPOSE_GENERAL = 0;
    public static final int ACTION_PURPOSE_WEBVIEW = 1;
    public static final int ACTION_PURPOSE_PRESENTATION = 2;


    static
    {
        // Runs ScriptModuleHelper.init once when the class is loaded, before any instance is
        // built.
        ScriptModuleHelper.init();
    }

    /**
     * This is the serialized parameter list; null here makes loadParameters produce an empty
     * collection.
     */
    public String xmlParameterString;
    public String name;
    public String description;
    public String resultType;
    public int mode;
    public String scriptModuleCategoryId; // foreign key category
    public String version;
    public String allowedOperations;
    /**
     * Only exactly 1 counts as locked in isLocked.
     */
    public int locked = 0;
    public int actionPurpose = ACTION_PURPOSE_GENERAL;

    protected transient VersionHistory versionHistory;
    protected transient boolean versionHistoryLoaded = false;

    /**
     * Parsed from xmlParameterString on demand; edits reach the string only through saveParameters
     * or setParameters.
     */
    private transient Collection<ScriptModuleParameter> parameters;
    private transient ScriptModuleContent scriptModuleContent;
    private transient ScriptModuleCategory scriptModuleCategory;


    public ScriptModule(String id)
    {
        super(id);
    }


    public ScriptModule(IObjectFactory factory, String id)
    {
        super(factory, id);
    }


    @Override
    public String getName()
    {
        return name;
    }


    public void setName(String value)
    {
        name = StringTruncator.truncate(value, 100);
    }


    public String getXmlParameterString()
    {
        return xmlParameterString;
    }


    public void setXmlParameterString(String value)
    {
        xmlParameterString = value;
    }


    public String getResultType()
    {
        return resultType;
    }


    public void setResultType(String value)
    {
        resultType = value;
    }


    public int getMode()
    {
        return mode;
    }


    public void setMode(int value)
    {
        mode = value;
    }


    public String getDescription()
    {
        return description;
    }


    public void setDescription(String value)
    {
        description = StringTruncator.truncate(value, 1024);
    }


    @Override
    public void invalidate()
    {
        super.invalidate();
        scriptModuleContent = null;
        scriptModuleCategory = null;
        // Dropping parameters makes the next getParameters re-parse them from xmlParameterString.
        parameters = null;
        if (versionHistory != null)
        {
            versionHistory.invalidate();
        }
        versionHistory = null;
        versionHistoryLoaded = false;
    }


    public ScriptModuleContent getScriptModuleContent()
    {
        // Only RemoteException and DunesServerException are swallowed; other exceptions, including
        // a failed factory cast, reach the caller.
        if (scriptModuleContent == null)
        {
            try
            {
                scriptModuleContent = ((IDunesObjectFactory) getFactory()).getScriptModuleContent(this);
            }
            catch (RemoteException e)
            {
                IgnoredException.ignore(e);
            }
            catch (DunesServerException e)
            {
                IgnoredException.ignore(e);
            }
        }
        return scriptModuleContent;
    }


    /*
     * @see IDunesObject#getDunesObjectName
     */
    @Override
    public String getDunesObjectName()
    {
        return OBJECT_NAME;
    }


    public String getScriptModuleCategoryId()
    {
        return scriptModuleCategoryId;
    }


    public void setScriptModuleCategoryId(String value)
    {
        scriptModuleCategoryId = value;
    }


    public ScriptModuleCategory getScriptModuleCategory()
    {
        if (scriptModuleCategory == null)
        {
            try
            {
                scriptModuleCategory = ((IDunesObjectFactory) getFactory()).getScriptModuleCategory(this);
            }
            catch (RemoteException e)
            {
                IgnoredException.ignore(e);
            }
            catch (DunesServerException e)
            {
                IgnoredException.ignore(e);
            }
        }
        return scriptModuleCategory;
    }


    public void setScriptModuleCategory(ScriptModuleCategory value)
    {
        scriptModuleCategory = value;
        // A null value clears the cached category but leaves scriptModuleCategoryId unchanged.
        if (value != null)
        {
            scriptModuleCategoryId = value.getId();
        }
    }


    public Collection<ScriptModuleParameter> getParameters()
    {
        if (parameters == null)
        {
            loadParameters();
        }
        return parameters;
    }


    public Collection<ScriptModuleParameter> setParameters(Collection<ScriptModuleParameter> ps)
    {
        // Rewrites xmlParameterString at once, so the string and the collection match, then
        // returns the same collection.
        parameters = ps;
        saveParameters();
        return parameters;
    }


    public void saveParameters()
    {
        if (parameters != null)
        {
            xmlParameterString = ScriptModuleHelper.getXmlStringForParameters(parameters);
        }
        else
        {
            // An empty string rather than null, so a later loadParameters hands it to
            // ScriptModuleHelper instead of building an empty list itself.
            xmlParameterString = "";
        }
    }


    /**
     * Sends whatever content object is cached; it does not fetch content first.
     */
    @Override
    public void saveContent() throws RemoteException, DunesServerException
    {
        ((IDunesObjectFactory) getFactory()).updateScriptModuleWithContent(this, scriptModuleContent);
    }


    private void loadParameters()
    {
        if (xmlParameterString != null)
        {
            if (xmlParameterString == null || xmlParameterString.length() == 0)
            {
                System.out.println("Load action parameters : " + getName());
            }

            // Replaces any cached collection, so edits not yet written back through saveParameters
            // are lost.
            parameters = ScriptModuleHelper.getXmlParameterFromString(xmlParameterString);
        }
        else
        {
            parameters = new ArrayList<ScriptModuleParameter>();
        }
    }


    /**
     * This method gives the method signature , for exemple : <b>void myFunction(String param1 , String param2)</b>
     * 
     * @return String
     */
    public String getSignature()
    {
        // Example: result type "string", name "f", parameters (string a, number b) give "string
        // f(string a,number b)"; a null result type gives "void", and no parameters give "f()".
        StringBuffer buffer = new StringBuffer();
        if (getResultType() != null)
        {
            buffer.append(getResultType());
        }
        else
        {
            buffer.append("void");
        }

        buffer.append(" " + getName() + "(");
        Collection<ScriptModuleParameter> params = getParameters();
        if (params != null && params.size() > 0)
        {
            Iterator<ScriptModuleParameter> iter = params.iterator();
            while (iter.hasNext())
            {
                ScriptModuleParameter smp = iter.next();
                buffer.append("" + smp.getType() + " " + smp.getName());
                if (iter.hasNext())
                {
                    buffer.append(",");
                }
            }
        }
        buffer.append(")");

        return buffer.toString();
    }


    @Override
    public String getVersion()
    {
        return version;
    }


    @Override
    public void setVersion(String value)
    {
        version = value;
    }


    @Override
    public String getPackageableId()
    {
        // The id is the fetched category's name and this module's name joined by a hyphen; for
        // example, category "util" and name "f" give "util-f".
        return getScriptModuleCategory().getName() + "-" + getName();
    }


    public void initScriptModuleContent()
    {
        // The content reuses this module's own id, and its script starts out null.
        scriptModuleContent = new ScriptModuleContent(this.getFactory(), this.getId());
        scriptModuleContent.setScript(null);
    }


    public void loadContent()
    {
        // Content is fetched only if missing, but parameters are always re-parsed from the string,
        // which discards the cached collection.
        loadContent(getFactory());
        loadParameters();
    }


    @Override
    public void loadContent(IObjectFactory factory)
    {
        if (scriptModuleContent == null)
        {
            try
            {
                scriptModuleContent = ((IDunesObjectFactory) factory).getScriptModuleContent(this);
            }
            catch (RemoteException e)
            {
                IgnoredException.ignore(e);

            }
            catch (DunesServerException e)
            {
                IgnoredException.ignore(e);
            }
        }
    }


    public void fillFrom(ScriptModule values)
    {
        // Copies the descriptive fields and the script settings from another module; id, category
        // id, lock state, allowed operations and action purpose are not copied. The content of
        // both modules is fetched if needed.
        xmlParameterString = values.xmlParameterString;
        name = values.name;
        description = values.description;
        resultType = values.resultType;
        mode = values.mode;
        version = values.version;
        getScriptModuleContent().setScript(values.getScriptModuleContent().getScript());
        getScriptModuleContent().setObfuscationOwner(values.getScriptModuleContent().getObfuscationOwner());
    }


    @Override
    public IAccessRightsOwner getAccessRightsParent()
    {
        return getScriptModuleCategory();
    }


    @Override
    public ModelObjectHandle getParentObjectHandle()
    {
        return new ModelObjectHandle("ScriptModuleCategory", getScriptModuleCategoryId());
    }


    @Override
    public VersionHistory getVersionHistory()
    {
        loadVersionHistory(getFactory());
        return versionHistory;
    }


    @Override
    public String getVersionContent()
    {
        // The versioned payload is the whole module written by XmlScriptModuleWriter, not the bare
        // script.
        return XmlScriptModuleWriter.getXmlString(this);
    }


    @Override
    public void setVersionHistory(VersionHistory value)
    {
        versionHistory = value;
        if (value != null)
        {
            versionHistory.setDunesObjectId(getId());
        }
        // Marked as loaded even for null, so loadVersionHistory will not replace it.
        versionHistoryLoaded = true;
    }


    @Override
    public IDunesObjectContent getDunesObjectContent()
    {
        return getScriptModuleContent();
    }


    @Override
    public void loadVersionHistory(IObjectFactory factory)
    {
        if (!versionHistoryLoaded)
        {
            try
            {
                versionHistory = ((IDunesObjectFactory) factory).getVersionHistory(getId());
                // The flag is set only after a successful call; an exception leaves it false so
                // the next access retries.
                versionHistoryLoaded = true;
            }
            catch (Exception e)
            {
                IgnoredException.ignore(e);
            }
        }
    }


    @Override
    public void setDunesObjectContent(IDunesObjectContent content)
    {
        scriptModuleContent = (ScriptModuleContent) content;
    }


    @Override
    public String getAllowedOperations()
    {
        return allowedOperations;
    }


    @Override
    public void setAllowedOperations(String value)
    {
        allowedOperations = value;
    }


    @Override
    public void setLocked(boolean value)
    {
        // Stored as 1 or 0 so it matches the int form used by setLockedAsInt.
        locked = value ? 1 : 0;
    }


    @Override
    public boolean isLocked()
    {
        return locked == 1;
    }

    public void setLockedAsInt(int value)
    {
        // The raw int is stored unchecked; any value other than 1, such as 2, makes isLocked
        // return false.
        locked = value;
    }

    public int getLockedAsInt()
    {
        return locked;
    }


    /**
     * Check if there are already an {@link ScriptModuleParameter} with an equal name
     *
     * @param original
     *            exception (especially when you rename the parameter, to avoid to throw an exception with the parameter name itself)
     * @param newName
     *            name to check
     * @return true if there are no duplicate name
     */
    public boolean checkDuplicateParameterName(IParameter original, String newName)
    {
        // Checks only the collection already loaded; if parameters were never parsed, it returns
        // true without reading xmlParameterString.
        if (parameters != null)
        {
            for (IParameter param : parameters)
            {
                if (param != original)
                {
                    if (param.getName().equals(newName))
                    {
                        return false;
                    }
                }
            }
        }
        return true;
    }


    public int getActionPurpose() {
        return actionPurpose;
    }


    public void setActionPurpose(int value) {
        this.actionPurpose = value;
    }


    public boolean isActionForPresentation() {
        // A bit test: actionPurpose 3 is true here and in isActionForWeb, while GENERAL (0) is
        // false for both.
        return (this.actionPurpose & ACTION_PURPOSE_PRESENTATION) > 0;
    }


    public boolean isActionForWeb()
    {
        return (this.actionPurpose & ACTION_PURPOSE_WEBVIEW) > 0;
    }


    public void addActionPurposeToMask(int flag) {
        // Example: a mask of 0 with flag 2 added becomes 2; removing flag 2 from 3 leaves 1.
        this.actionPurpose |= flag;
    }


    public void removeActionPurposeToMask(int flag) {
        this.actionPurpose &= ~flag;
    }


    public String getActionFullName()
    {
        StringBuilder actionFullName = new StringBuilder();
        ScriptModuleCategory cat = getScriptModuleCategory();
        // When the category cannot be fetched, only the name is used; for example, category "util"
        // and name "f" give "util/f", and no category gives "f".
        if (cat != null)
        {
            actionFullName.append(cat.getName()).append(NAME_SEPARATOR);
        }

        return actionFullName.append(name).toString();
    }

    /**
     * {@inheritDoc}
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString()
    {
        String displayName = name;

        // The category lookup is tried only with an IVSOFactoryClient factory, and any failure
        // falls back to the plain name; the result looks like <ScriptModule @name='util/f'
        // @id='42'>.
        if (getFactory() instanceof IVSOFactoryClient)
        {
            try
            {
                displayName = getActionFullName();
            }
            catch (Exception e)
            {
                displayName = name;
            }
        }

        return String.format("<%s @name='%s' @id='%s'>",
                getClass().getSimpleName(),
                displayName == null ? "null" : displayName,
                getId() == null ? "null" : getId());
    }

    public String getScriptModuleCategoryName() {
        // Goes through the lazy category lookup.
        return getScriptModuleCategory().getName();
    }


    /**
     * parse the fully qualified name to obtain category and action name
     * @param fqn
     * @return String[] an array that contains the category:action split
     */
    public static String[] parseFullyQualifiedName(String fqn)
    {
        if (fqn == null)
        {
            throw new IllegalArgumentException("The fqn parameter can not be null!");
        }

        // The split takes a regular expression and drops trailing empty strings: "util/f" gives
        // two parts, while "a/b/c", "f" and "util/" give three, one and one, so each of those
        // throws.
        String[] scriptModuleQualifiers = fqn.split(NAME_SEPARATOR);

        if (scriptModuleQualifiers.length == 2)
        {
            return scriptModuleQualifiers;
        }

        throw new IllegalArgumentException("Invalid ScriptModule FQN " + fqn);
    }
}
