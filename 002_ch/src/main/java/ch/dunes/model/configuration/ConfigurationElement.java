/*
 * ConfigurationElement holds a named, versioned set of typed attributes, and its stored form is an
 * XML content object that is fetched lazily through an IConfigurationElementFactory. loadContent
 * fetches that content, then an XmlConfigurationElementContentReader fills this object from its
 * XML. saveContent goes the other way: it serializes with XmlConfigurationElementContentWriter and
 * sends the element together with its content to the factory. Content, attributes, category,
 * version history and category path are cached in transient fields, and invalidate clears all of
 * them so the next access reloads. Failed lazy loads are handed to IgnoredException and leave the
 * field null, so a later call tries again.
 */
package ch.dunes.model.configuration;

import ch.dunes.log.IgnoredException;
import ch.dunes.model.Attribute;
import ch.dunes.model.ICategoryPath;
import ch.dunes.model.IObjectFactory;
import ch.dunes.model.IPackageable;
import ch.dunes.model.IParameter;
import ch.dunes.model.ModelObjectHandle;
import ch.dunes.model.XmlModelWriter;
import ch.dunes.model.ar.IAccessRightsOwner;
import ch.dunes.model.dunes.DunesObject;
import ch.dunes.model.dunes.IDunesObjectContent;
import ch.dunes.model.dunes.IDunesObjectContentHolder;
import ch.dunes.model.dunes.IDunesObjectFactory;
import ch.dunes.model.dunes.IVersionable;
import ch.dunes.model.dunes.VersionHistory;
import ch.dunes.model.type.ConvertorContext;
import ch.dunes.model.type.ConvertorException;
import ch.dunes.util.DunesServerException;
import ch.dunes.util.StringTruncator;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.UUID;

public class ConfigurationElement extends DunesObject implements IPackageable, IVersionable, IDunesObjectContentHolder, ICategoryPath
{

	private static final long serialVersionUID = 2;


	/**
	 * These are the values meant for configStatus; setConfigStatus stores any int without checking
	 * it against them.
	 */
	public static final int CONFIG_STATUS_OK = 1;
	public static final int CONFIG_STATUS_NEED_CONFIG = 0;


	public String name;
	public String categoryId; // foreign key category
	public String version;
	public int configStatus;

	public String description;

	/**
	 * Null means not loaded yet or the last fetch failed; either way, loadContent fetches again.
	 */
	protected transient ConfigurationElementContent content;
	private transient ConfigurationElementCategory category;
	protected transient VersionHistory versionHistory;
	/**
	 * Separates "loaded, possibly as null" from "not loaded", so a null history is not refetched
	 * until invalidate resets the flag.
	 */
	protected transient boolean versionHistoryLoaded = false;

	/**
	 * Filled by the XML reader or set directly; loadContent replaces null with an empty list, so
	 * getAttributes never returns null.
	 */
	private transient Collection<Attribute> attributes;

	/**
	 * Cached result of ConfigurationElementHelper, cleared whenever the category is set and on
	 * invalidate.
	 */
	private transient String categoryPath;


	public ConfigurationElement(String anId)
	{
		super(anId);
	}


	public ConfigurationElement(IObjectFactory aFactory, String anId)
	{
		super(aFactory, anId);
	}


	@Override
	public String getName()
	{
		return name;
	}


	public void setName(String value)
	{
		// Passed through StringTruncator with a limit of 100 before storing; the description
		// setter below uses a limit of 1024.
		name = StringTruncator.truncate(value, 100);
	}


	public String getDescription()
	{
		return description;
	}


	public void setDescription(String value)
	{
		description = StringTruncator.truncate(value, 1024);
	}


	public int getConfigStatus()
	{
		return configStatus;
	}


	public void setConfigStatus(int value)
	{
		configStatus = value;
	}


	public String getConfigurationElementCategoryId()
	{
		return categoryId;
	}


	public void setConfigurationElementCategoryId(String value)
	{
		categoryId = value;
	}


	public ConfigurationElementCategory getConfigurationElementCategory()
	{
		// On any exception, including a failed cast of the factory, the result stays null and the
		// next call retries.
		if (category == null)
		{
			try
			{
				category = ((IConfigurationElementFactory) getFactory()).getConfigurationElementCategory(this);
			}
			catch (Exception ex)
			{
				IgnoredException.ignore(ex);
			}
		}
		return category;
	}


	public void setConfigurationElementCategory(ConfigurationElementCategory value)
	{
		category = value;
		// A null value clears the cached category but leaves categoryId as it was.
		if (value != null)
		{
			categoryId = value.getId();
		}

		// invalidate the path
		categoryPath = null;
	}


	public ConfigurationElementContent getConfigurationElementContent()
	{
		// Goes through loadContent, so a null attribute list is also replaced by an empty one as a
		// side effect.
		loadContent(getFactory());
		return content;
	}


	public void setConfigurationElementContent(ConfigurationElementContent aContent)
	{
		content = aContent;
	}


	private void loadConfigurationElementModel()
	{
		// With no content or no XML text nothing is parsed, and attributes keep their current
		// value.
		if (content != null)
		{
			String xmlContent = content.getXmlContent();
			if (xmlContent != null)
			{
				XmlConfigurationElementContentReader reader = new XmlConfigurationElementContentReader();
				reader.fillConfigurationElement(this, xmlContent);
			}
		}
	}


	/**
	 * Loads while content or attributes is null. If content was supplied through the setter,
	 * attributes are not parsed from it and may be empty here.
	 */
	public synchronized Collection<Attribute> getAttributes()
	{
		// Because loadContent fetches only when content is null, content given through the setter
		// is not parsed here; it only turns a null attribute list into an empty one.
		if (content == null || attributes == null)
		{
			loadContent();
		}

		return attributes;
	}


	public void setAttributes(Collection<Attribute> value)
	{
		this.attributes = value;
	}


	@Override
	public IDunesObjectContent getDunesObjectContent()
	{
		return getConfigurationElementContent();
	}


	@Override
	public void loadContent(IObjectFactory factory)
	{
		if (content == null)
		{
			try
			{
				// A null result leaves content null, so the model is not parsed and the next call
				// asks the factory again.
				content = ((IConfigurationElementFactory) factory).getConfigurationElementContent(this);
				if (content != null)
				{
					loadConfigurationElementModel();
				}
			}
			catch (Exception ex)
			{
				IgnoredException.ignore(ex);
			}
		}

		// Runs even when the fetch failed or threw, so the attribute list is non-null after every
		// call.
		if (attributes == null)
		{
			attributes = new ArrayList<Attribute>();
		}
	}


	@Override
	public void setDunesObjectContent(IDunesObjectContent content)
	{
		setConfigurationElementContent((ConfigurationElementContent) content);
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
		return getId();
	}


	@Override
	public String getVersionContent()
	{
		// Loads content lazily first, then returns its XML text as the versioned payload.
		return getConfigurationElementContent().getXmlContent();
	}


	@Override
	public VersionHistory getVersionHistory()
	{
		loadVersionHistory(getFactory());
		return versionHistory;
	}


	@Override
	public void setVersionHistory(VersionHistory value)
	{
		// The flag is set even for null, so loadVersionHistory will not overwrite a value given
		// here.
		versionHistory = value;
		if (value != null)
		{
			versionHistory.setDunesObjectId(getId());
		}
		versionHistoryLoaded = true;
	}


	@Override
	public void loadVersionHistory(IObjectFactory factory)
	{
		if (!versionHistoryLoaded)
		{
			try
			{
				// The flag is set only after the call returns; if it throws, the flag stays false
				// and the next access retries.
				versionHistory = ((IDunesObjectFactory) factory).getVersionHistory(getId());
				versionHistoryLoaded = true;
			}
			catch (Exception ex)
			{
				IgnoredException.ignore(ex);
			}
		}
	}


	@Override
	public void invalidate()
	{
		super.invalidate();
		// Clearing every transient cache makes each lazy getter reload from the factory on next
		// use.
		attributes = null;

		content = null;
		category = null;
		if (versionHistory != null)
		{
			// Lets the old history drop its own cached state before the reference is released.
			versionHistory.invalidate();
		}
		versionHistory = null;
		versionHistoryLoaded = false;
		categoryPath = null;
	}


	@Override
	public String getDunesObjectName()
	{
		return "ConfigurationElement";
	}


	@Override
	public void saveContent() throws RemoteException, DunesServerException
	{
		XmlModelWriter writer = new XmlConfigurationElementContentWriter(true);
		// The writer built with true includes attribute values, and it calls loadContent under
		// this object's lock before reading them; the XML it returns then becomes the content's
		// text before both are sent to the factory.
		String xmlString = writer.writeAsXml(this);

		// puis on rempli le content et ensuite on le dépose sur
		// le serveur xml
		getConfigurationElementContent().setXmlContent(xmlString);
		((IConfigurationElementFactory) getFactory()).updateConfigurationElementWithContent(this, content);

	}


	public void loadContent()
	{
		loadContent(getFactory());

	}


	public void initContent()
	{
		// The content gets an id made of the "pseudo:" prefix and a random UUID, and null XML, so
		// loadConfigurationElementModel would parse nothing from it.
		content = new ConfigurationElementContent(this.getFactory(), "pseudo:" + UUID.randomUUID().toString());
		content.setXmlContent(null);
	}


	/**
	 * Check if there are already an Attribute with an equal name
	 *
	 * @param original
	 *            exception (especially when you rename the Attribute, to avoid to throw an exception with the Attribute name itself)
	 * @param newName
	 *            name to check
	 * @return true if there are no duplicate name
	 */
	public boolean checkDuplicateAttributeName(IParameter original, String newName)
	{
		// Identity comparison skips the parameter being renamed; matching is case-sensitive, and
		// getAttributes ensures the loop runs over a non-null list.
		for (IParameter param : getAttributes())
		{
			if (param != original)
			{
				if (param.getName().equals(newName))
				{
					return false;
				}
			}
		}
		return true;
	}


	public Attribute getAttributeWithKey(String key)
	{
		// Returns the first attribute whose name equals the key exactly; for example, key "att1"
		// matches only "att1", not "ATT1".
		for (Attribute param : getAttributes())
		{
			if (param.getName().equals(key))
			{
				return param;
			}
		}
		return null;
	}


	// Get a value for a given key path
	// Currently : only one level of key is accessible (no . => Internal. ...)
	public Object get(String key) throws ConvertorException
	{
		Attribute att = getAttributeWithKey(key);
		if (att != null)
		{
			// The value is resolved by the attribute through the factory with a Remote-mode
			// ConvertorContext; a key with no attribute yields null instead of an exception.
			return att.fetchValue(getFactory(), new ConvertorContext(ConvertorContext.Mode.Remote));
		}
		return null;

	}


	@Override
	public synchronized String getCategoryPath()
	{
		// Computed once and then cached; the method is synchronized so concurrent first calls do
		// not race on the field.
		if (categoryPath == null)
		{
			categoryPath = ConfigurationElementHelper.getCategroyPath(this);
		}

		return categoryPath;
	}


	@Override
	public IAccessRightsOwner getAccessRightsParent()
	{
		// Uses the lazy category lookup, so this returns null when the category could not be
		// fetched.
		return getConfigurationElementCategory();
	}


	@Override
	public ModelObjectHandle getParentObjectHandle()
	{
		// Built from the stored category id alone, so no category fetch happens here.
		return new ModelObjectHandle("ConfigurationElementCategory", getConfigurationElementCategoryId());
	}
}
