/*
 * Serializes a script module into a <dunes-script-module> XML document, either as a string or to a
 * file. The root carries name, result-type and api-version, plus id, version, allowed-operations
 * and the category name when present or requested. After it come the description, one <param>
 * element per parameter in the form ScriptModuleHelper writes and reads, and the script.
 */
package ch.dunes.model.dunes.xml;

import ch.dunes.io.UnicodeHelper;
import ch.dunes.model.BaseXmlModelWriter;
import ch.dunes.model.ScriptingConstants;
import ch.dunes.model.dunes.ScriptModule;
import ch.dunes.model.dunes.ScriptModuleHelper;
import ch.dunes.model.dunes.ScriptModuleParameter;
import ch.dunes.util.xml.XmlEncodingHelper;

import java.io.FileWriter;
import java.io.IOException;

public class XmlScriptModuleWriter extends BaseXmlModelWriter  {

	/**
	 * FileWriter uses the platform default charset, and the finally block closes the file even
	 * when writing fails.
	 */
	public void writeScriptModuleToFile(ScriptModule sm, String path) throws IOException {
		 String content = XmlScriptModuleWriter.getXmlString(sm);
		 FileWriter writer = new FileWriter(path);
		 try {
			 writer.write(content);
			 writer.flush();
		 } finally {
			 writer.close();
		 }
	}

	/**
	 * Appends without a header and without the category name.
	 */
	@Override
	public StringBuilder appendXmlContent(StringBuilder builder, Object obj) {
		ScriptModule sm = (ScriptModule)obj;
		return appendXmlContent(builder, sm, false);
	}
	
	public static String getXmlString(ScriptModule sm) {
		return getXmlString(sm, false);
	}
	
	/**
	 * With includeCategoryName true, a category-name attribute taken from the module's category is
	 * added to the root.
	 */
	public static String getXmlString(ScriptModule sm, boolean includeCategoryName) {
		StringBuilder builder = new StringBuilder();
		appendXmlHeader(builder);
		appendXmlContent(builder, sm, includeCategoryName);
		return builder.toString();
	}
	
	private static StringBuilder appendXmlContent(StringBuilder builder, ScriptModule sm, boolean includeCategoryName) {
		builder.append("<dunes-script-module name=\""+sm.getName()+"\" result-type=\""+sm.getResultType()+"\"");
		builder.append(" api-version=\""+ScriptingConstants.getScriptingVersion()+"\" ");
		if (sm.getId()!=null) {
			builder.append(" id=\""+sm.getId()+"\" ");
		}
		if (sm.getVersion() != null) {
			builder.append(" version=\""+sm.getVersion()+"\" ");
		}
		if (sm.getAllowedOperations() != null) {
			builder.append(" allowed-operations=\""+sm.getAllowedOperations()+"\" ");
		}
		if (includeCategoryName) {
			builder.append("category-name=\"").append(sm.getScriptModuleCategoryName()).append("\"");
		}
		builder.append(">");
		if (sm.getDescription()!=null && sm.getDescription().length()>0) {
			builder.append("<description>");
			XmlEncodingHelper.appendValidCDATA(builder, sm.getDescription());
			builder.append("</description>\n");
		}
			  
		for (ScriptModuleParameter param : sm.getParameters()) {
			builder.append(ScriptModuleHelper.getXmlParameter(param));
		}
		
		// The script is written only when non-empty, encoded by UnicodeHelper when it has special
		// characters, and the encoded attribute records which form was stored.
		if (sm.getScriptModuleContent().getScript()!=null && sm.getScriptModuleContent().getScript().length()>0) {
			String val = sm.getScriptModuleContent().getScript();
			boolean encoded = UnicodeHelper.hasSpecialCharacters(val);
			if (encoded) {
				val = UnicodeHelper.encodeString(val);
			}
			builder.append("<script encoded='"+(encoded?"true":"false")+"'>");
			XmlEncodingHelper.appendValidCDATA(builder, val);
			builder.append("</script>\n");
		}

		builder.append("</dunes-script-module>");
		return builder;
	}
}
