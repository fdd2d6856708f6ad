/*
 * Holds static helpers for script modules. They register type names for URI conversion, write and
 * read module parameters as XML, copy a module, check a name against its category, split a dotted
 * name and collect composite types. getXmlParameter writes one <param> element with n and t
 * attributes and an optional CDATA description, and the private ParameterReader parses that same
 * shape back into ScriptModuleParameter objects numbered in document order. Every member is
 * static, and the constructor is private so no instance can be made.
 */
package ch.dunes.model.dunes;

import ch.dunes.model.IVSOFactory;
import ch.dunes.model.authorization.AuthorizationElement;
import ch.dunes.model.authorization.AuthorizationReference;
import ch.dunes.model.configuration.ConfigurationElement;
import ch.dunes.model.configuration.ConfigurationElementCategory;
import ch.dunes.model.resource.ResourceElement;
import ch.dunes.model.resource.ResourceElementCategory;
import ch.dunes.model.task.Task;
import ch.dunes.model.type.Type;
import ch.dunes.model.type.TypeConverter;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.model.workflow.WorkflowCategory;
import ch.dunes.model.workflow.WorkflowInput;
import ch.dunes.model.workflow.WorkflowToken;
import ch.dunes.util.CollectionCopyHelper;
import ch.dunes.util.DunesServerException;
import ch.dunes.util.ObjectCompare;
import ch.dunes.util.xml.BasicXmlReader;

import java.rmi.RemoteException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class ScriptModuleHelper
{
	public static final String TYPE_TASK = "Task";
	public static final String TYPE_POLICY = "Policy";
	public static final String TYPE_WORKFLOW = "Workflow";
	public static final String TYPE_ACTION = "Action";
	public static final String TYPE_MODULE = "Module";
	public static final String TYPE_VOID = "void";
	
	
	static {
		// Maps each type name to its model class in the process-wide shared converter. This runs
		// once, when the class is first loaded, so code resolving these names needs
		// ScriptModuleHelper loaded first.
		TypeConverter.getSharedConverter().registerForURIConversion(TYPE_TASK,Task.class);
		TypeConverter.getSharedConverter().registerForURIConversion(TYPE_POLICY,Policy.class);
		TypeConverter.getSharedConverter().registerForURIConversion(TYPE_WORKFLOW,Workflow.class);
		TypeConverter.getSharedConverter().registerForURIConversion(TYPE_MODULE,ScriptModuleCategory.class);
		TypeConverter.getSharedConverter().registerForURIConversion(TYPE_ACTION,ScriptModule.class);
		TypeConverter.getSharedConverter().registerForURIConversion("WorkflowCategory",WorkflowCategory.class);
		TypeConverter.getSharedConverter().registerForURIConversion("PolicyTemplate",PolicyTemplate.class);
		TypeConverter.getSharedConverter().registerForURIConversion("PolicyTemplateCategory",PolicyTemplateCategory.class);
		TypeConverter.getSharedConverter().registerForURIConversion("Package",ch.dunes.model.pkg.Package.class);
	    TypeConverter.getSharedConverter().registerForURIConversion("WorkflowToken",WorkflowToken.class);
		TypeConverter.getSharedConverter().registerForURIConversion("WorkflowInput",WorkflowInput.class);
		TypeConverter.getSharedConverter().registerForURIConversion("ConfigurationElementCategory", ConfigurationElementCategory.class);
		TypeConverter.getSharedConverter().registerForURIConversion("ConfigurationElement", ConfigurationElement.class);
		 TypeConverter.getSharedConverter().registerForURIConversion("ResourceElementCategory", ResourceElementCategory.class);
		 TypeConverter.getSharedConverter().registerForURIConversion("ResourceElement", ResourceElement.class);
		 TypeConverter.getSharedConverter().registerForURIConversion("AuthorizationElement", AuthorizationElement.class);
		 TypeConverter.getSharedConverter().registerForURIConversion("AuthorizationReference", AuthorizationReference.class);
		 TypeConverter.getSharedConverter().registerForURIConversion("LogEvent", LogEvent.class);
	}
	
	public static void init() {
		// Calling this forces the static initializer to run
	}
	 
	private ScriptModuleHelper() {}
		
	/**
	 * A null collection gives an empty <parameters></parameters>. Every element must be a
	 * ScriptModuleParameter, or the cast throws ClassCastException.
	 */
	public static String getXmlStringForParameters(Collection params) {
		StringBuffer buffer = new StringBuffer();
				
		buffer.append("<parameters>");
	
		if (params != null) {
			Iterator iter = params.iterator();
			while (iter.hasNext()) {
				ScriptModuleParameter p = (ScriptModuleParameter)iter.next();
				buffer.append(getXmlParameter(p));
			}
		}
		
		buffer.append("</parameters>");
		return buffer.toString();
	}
	
	/**
	 * The description is written as CDATA only when it is non-null. ParameterReader reads a
	 * missing description back as an empty string, so null becomes "" after a round trip.
	 */
	public static String getXmlParameter(ScriptModuleParameter p) {
		StringBuffer buffer = new StringBuffer();
		buffer.append("<param n=\""+p.getName()+"\" t=\""+p.getType()+"\">");
		if (p.getDescription() != null) {
			buffer.append("<![CDATA[");
			buffer.append(p.getDescription());
			buffer.append("]]>");	
		}
		buffer.append("</param>");
		return buffer.toString();
	}	
	
	public static Vector getXmlParameterFromString(String xml) {
		ParameterReader reader = new ParameterReader();
		return reader.parseString(xml); 		
	}

	/**
	 * Searches only the category of ignore, so the result is false when ignore is null or has no
	 * category. Otherwise it is true when that category holds a module with this name whose id
	 * differs from ignore's id, so a module keeping its own name is not counted as a clash.
	 */
	public static boolean nameAlreadyExists(
			String name, IVSOFactory factory, ScriptModule ignore)
		throws RemoteException, DunesServerException
	{
		ScriptModuleCategory category = ignore != null ? ignore.getScriptModuleCategory() : null;
		ScriptModule sm = null;
		if (category != null) {
			sm = category.getScriptModuleWithName(name);	
		}		
		if (sm != null) {
			if (ignore == null) {
				return true;
			}
			
			if (!ObjectCompare.equals(sm.getId(), ignore.getId())) {
				return true;
			}
		} 
		return false;
	}
	
	
	//Parameter  Lecteur XML		
	private static class ParameterReader extends BasicXmlReader {
		/**
		 * Parse state: the parameter being read, the result list, the text gathered inside the
		 * current <param>, and that parameter's zero-based index.
		 */
		ScriptModuleParameter currentParameter;
		Vector currentVector;
		StringBuffer currentDesc;
		int pos = 0;
						
		/**
		 * Null input throws NullPointerException, and an empty string returns an empty Vector
		 * without parsing. Otherwise the vector made in preProcessDocument is returned after the
		 * callbacks have filled it.
		 */
		public Vector parseString(String xml) {
			if (xml == null) {
				throw new NullPointerException("xml string is null");
			}
			
			if (xml.length() == 0) {
				LoggerFactory.getLogger(ScriptModuleHelper.class).debug("Empty xml String : ScriptModuleHelper.ParameterReader.parseString()");
				return new Vector(); 
			}
			
			parseWithContent(xml);
			return currentVector;
		}
	
		/**
		 * Each <param> starts a parameter at index pos with its n and t attributes and opens a
		 * fresh text buffer. Other elements such as <parameters> are ignored.
		 */
		protected void processStartElement(String elm, Attributes att) throws SAXException {
			if (elm.equals("param")) {
				String n = att.getValue("n");
				String t = att.getValue("t");
				currentParameter = new ScriptModuleParameter(pos, n, t);	
				currentDesc = new StringBuffer();
			} 
		}
		
		/**
		 * Stores the gathered text as the description, appends the parameter and advances pos, so
		 * parameters are numbered 0, 1, 2 in document order. Clearing currentDesc stops text
		 * between parameters from being kept.
		 */
		protected void processEndElement(String elm) throws SAXException {
			if (elm.equals("param")) {
				currentParameter.setDescription(currentDesc.toString());		
				currentVector.add(currentParameter);
				currentParameter = null;
				pos++;
				currentDesc = null;
			} 						
		}
	
		protected void postProcessDocument() throws SAXException {
			currentParameter = null;
		}
		
		
		protected void preProcessDocument() throws SAXException {
			currentVector = new Vector();	
			pos = 0;
		}
		
		/**
		 * Only text inside a <param> is kept, which includes the CDATA description. A parser may
		 * split text over several calls, hence the appending.
		 */
		public void characters(char[] chars, int start, int length) throws SAXException {
			if (currentDesc != null) {
				currentDesc.append(chars, start, length);
			}
		}
	} 
	
	/**
	 * Loads the source history's item content before the copy reads the history's XML. The name
	 * copied from sm is then replaced by newName.
	 */
	public static ScriptModule cloneScriptModule(ScriptModule sm, String newName) {
		sm.getVersionHistory().loadItemsContent();
		
		ScriptModule result = new ScriptModule(null, null);
		result.initScriptModuleContent();
		cloneScriptModule(sm, result);
		
		result.setName(newName);
		return result;
	}
	
	/**
	 * result must already have a ScriptModuleContent, as the other overload ensures with
	 * initScriptModuleContent. Parameters are deep-copied and the version history is rebuilt from
	 * its XML, so the two modules do not share those objects; other values are set as the getters
	 * return them.
	 */
	public static void cloneScriptModule(ScriptModule sm, ScriptModule result) {
		result.setName(sm.getName());
		result.setDescription(sm.getDescription());
		result.setMode(sm.getMode());
		result.setParameters(CollectionCopyHelper.deepCopy(sm.getParameters()));
		result.setResultType(sm.getResultType());
		result.getScriptModuleContent().setObfuscationOwner(sm.getScriptModuleContent().getObfuscationOwner());
		result.getScriptModuleContent().setScript(sm.getScriptModuleContent().getScript());
		result.setVersion(sm.getVersion());
		result.setAllowedOperations(sm.getAllowedOperations());
			
		VersionHistory vh = VersionHistory.newWithXmlContent(sm.getVersionHistory().getXmlContent());
		result.setVersionHistory(vh);		
	}
	
	public static Object findScriptModule(IDunesObjectFinder factory, String categoryName, String actionName) 
		throws RemoteException, DunesServerException
	{
		return factory.getScriptModule(categoryName, actionName);				
	}
	
	/**
	 * Splits at the last dot, so "a.b.c" gives {"a.b", "c"}. fullName must contain a dot, since
	 * lastIndexOf then returns -1 and substring(0, -1) throws StringIndexOutOfBoundsException.
	 */
	public static String[] extractModuleAndAction(String fullName) {
		int index = fullName.lastIndexOf('.');
		String moduleName = fullName.substring(0, index);
		String actionName = fullName.substring(index+1);
		return new String[] {moduleName, actionName};
	}
	
	/**
	 * Returns the distinct composite type names used by the result and parameter types, with an
	 * array counting as its element type. A null module gives an immutable empty list, and the set
	 * keeps a type used in several places only once.
	 */
	public static Collection<String> collectCustomTypes(ScriptModule module) {
		
		if(module == null) {
			return Collections.emptyList();
		}
		
		Collection<String> customTypes = new HashSet<String>();
		
		String resultBaseType = Type.isArray(module.getResultType()) ? Type.getElementType(module.getResultType()) : module.getResultType();
		if(Type.isCompositeType(resultBaseType)) {
			customTypes.add(resultBaseType);
		}
		
		for(ScriptModuleParameter param : module.getParameters()) {
			String baseType = Type.isArray(param.getType()) ? Type.getElementType(param.getType()) : param.getType();
			
			if(Type.isCompositeType(baseType)) {
				customTypes.add(baseType);
			}
		}
		
		return customTypes;
	}
}
