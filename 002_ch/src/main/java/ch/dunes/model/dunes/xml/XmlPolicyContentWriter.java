/*
 * Serializes a policy or policy template into a <dunes-policy> XML document and saves it through
 * the policy's factory. The root element carries name, type, api-version and optional id, version
 * and allowed-operations. Inside it come the description, the attributes, the policy-level events,
 * then each item with its own description and events. The string builders and savePolicyGeneric
 * all go through appendXmlContentFromPolicyGeneric: saveUri decides whether object items record
 * their URI, and excludeId whether the id attribute is written.
 */
package ch.dunes.model.dunes.xml;

import ch.dunes.io.UnicodeHelper;
import ch.dunes.model.Attribute;
import ch.dunes.model.BaseXmlModelWriter;
import ch.dunes.model.ScriptingConstants;
import ch.dunes.model.dunes.IDunesObjectFactory;
import ch.dunes.model.dunes.PolicyContent;
import ch.dunes.model.dunes.PolicyEventDescriptor;
import ch.dunes.model.dunes.PolicyGaugeEventDescriptor;
import ch.dunes.model.dunes.PolicyGeneric;
import ch.dunes.model.dunes.PolicyItem;
import ch.dunes.model.dunes.PolicyItemObject;
import ch.dunes.model.dunes.PolicyItemSchedule;
import ch.dunes.model.dunes.PolicyTemplate;
import ch.dunes.model.dunes.PolicyTriggerEventDescriptor;
import ch.dunes.model.workflow.BindingElement;
import ch.dunes.util.DunesServerException;
import ch.dunes.util.URI;
import ch.dunes.util.xml.XmlEncodingHelper;

import java.rmi.RemoteException;
import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XmlPolicyContentWriter extends BaseXmlModelWriter {
	protected static final Logger log = LoggerFactory.getLogger(XmlPolicyContentWriter.class);

	public static void main(String[] args) {
	}
	
	public String getXmlContentFromPolicyGeneric(PolicyGeneric policy, boolean saveUri) {
		return getXmlContentFromPolicyGeneric(policy, saveUri, false);
	}
	
	/**
	 * The XML header from the base writer comes first. With excludeId true, the id attribute is
	 * left out even when the policy has one.
	 */
	public String getXmlContentFromPolicyGeneric(PolicyGeneric policy, boolean saveUri, boolean excludeId) {
		StringBuilder builder = new StringBuilder();
		appendXmlHeader(builder);
		appendXmlContentFromPolicyGeneric(builder, policy, saveUri, excludeId);
		return builder.toString();
	}

	/**
	 * Appends without a header, keeping both item URIs and the id.
	 */
	@Override
	public StringBuilder appendXmlContent(StringBuilder builder, Object obj) {
		return appendXmlContentFromPolicyGeneric(builder, (PolicyGeneric)obj, true, false);
	}
		
	private StringBuilder appendXmlContentFromPolicyGeneric(StringBuilder builder, PolicyGeneric policy, boolean saveUri, boolean excludeId) {
		builder.append("<dunes-policy name=\""+escapeAttribute(policy.getName())+"\"");
		builder.append(" type=\""+escapeAttribute(policy.getType())+"\"");
		builder.append(" api-version=\""+ScriptingConstants.getScriptingVersion()+"\" ");
		if (policy.getId()!=null && !excludeId) {
			builder.append(" id=\""+escapeAttribute(policy.getId())+"\" ");
		}
		// Version and allowed-operations are written only for PolicyTemplate instances, and only
		// when non-null.
		if (policy instanceof PolicyTemplate && ((PolicyTemplate) policy).getVersion() != null) {
			builder.append(" version=\""+escapeAttribute(((PolicyTemplate) policy).getVersion())+"\" ");
		}
		if (policy instanceof PolicyTemplate && ((PolicyTemplate) policy).getAllowedOperations() != null) {
			builder.append(" allowed-operations=\""+escapeAttribute(((PolicyTemplate) policy).getAllowedOperations())+"\" ");
		}
		builder.append(">\n");
			
		appendDescription(builder, policy.getDescription());
		for (Attribute attribute : policy.getAttributes()) {
			appendAttribute(builder, attribute);
		}
		
		for (Object e : policy.getEvents()) {
			appendEvent(builder, (PolicyEventDescriptor)e);
		}
		
		for (PolicyItem item : policy.getPolicyItems()) {
			appendItem(builder, item, saveUri);
		}
		
		builder.append("</dunes-policy>");
		return builder;
	}
	
	/**
	 * Writes one <event> with its kind, the gauge's min-value and max-value when set, and the
	 * active flag. A <workflow> element with its in-bindings follows when a workflow id is set,
	 * and a <script> element when a script is set.
	 */
	private static void appendEvent(StringBuilder builder, PolicyEventDescriptor event) {
		String type = event.getName();
		
		if (event instanceof PolicyGaugeEventDescriptor) {
			PolicyGaugeEventDescriptor pged = (PolicyGaugeEventDescriptor)event;
			builder.append("<event type='"+type+"' kind='gauge'");
			
			if (pged.getMinValue() != null) {
				builder.append(" min-value='"+pged.getMinValue()+"'");
			}
			
			if (pged.getMaxValue() != null) {
				builder.append(" max-value='"+pged.getMaxValue()+"'");
			}
				
		} else if (event instanceof PolicyTriggerEventDescriptor) {
			builder.append("<event type='"+type+"' kind='trigger'");
		}	
		
		builder.append(" active='"+event.isActive()+"'");
		builder.append(">\n");
		
		if (event.getWorkflowId() != null) {
			builder.append("<workflow id=\""+event.getWorkflowId()+"\" >");
			// Bindings are written only when the collection is non-null; an empty collection still
			// gives an empty <in-bindings> element.
			if (event.getBindings() != null) {
				builder.append("<in-bindings>");
				for (Object binding : event.getBindings())
				{
					appendBindingElement(builder, (BindingElement) binding);
				}
				builder.append("</in-bindings>");
			}
			builder.append("</workflow>");
		}
		
		if (event.getScript() != null) {
			String val = event.getScript();
			// A script with special characters is stored encoded by UnicodeHelper, and the encoded
			// attribute records which form was stored. The text is then wrapped by
			// appendValidCDATA.
			boolean encoded = UnicodeHelper.hasSpecialCharacters(val);
			if (encoded) {
				val = UnicodeHelper.encodeString(val);
			}
			
			builder.append("<script encoded='"+(encoded?"true":"false")+"'>");
			XmlEncodingHelper.appendValidCDATA(builder, val);
			builder.append("</script>\n");
		}
		builder.append("</event>\n");
	}
	
	private static void appendBindingElement(StringBuilder builder, BindingElement be)
	{
		builder.append("<bind name='"+be.getLocalName()+"' type='"+be.getType()+"' ");
		// explicitly-not-bound and export-name appear only when they apply, so their absence means
		// false and no export name.
		if (be.isExplicitlyNotBound()) {
			builder.append("explicitly-not-bound='true' ");
		}
		if (be.getExportName() != null)
		{
			builder.append("export-name='"+ be.getExportName() + "' ");
		}
		builder.append(">");
		builder.append("</bind>\n");
	}

	private static void appendAttribute(StringBuilder builder, Attribute att) {
		builder.append(att.toXmlElement()+"\n");
	}
	
	/**
	 * Object items write their numeric type and their SDK type, "Any" when none is set, plus a
	 * <uri> element when saveUri is true and a URI exists. Schedule items write their mode as
	 * periode, their pattern as when, and an optional timezone. Every item then gets its
	 * description and events before </item>.
	 */
	private static void appendItem(StringBuilder builder, PolicyItem item, boolean saveUri) {
		String tag = item.getTag();
		if (item instanceof PolicyItemObject) {
			int type = ((PolicyItemObject)item).getType();
			String sdkType = ((PolicyItemObject)item).getSdkType();
			if (sdkType == null) { sdkType = "Any"; }
			builder.append("<item tag=\""+escapeAttribute(tag)+"\" type=\""+type+"\" sdkType=\""+sdkType+"\">\n");
			URI uri = ((PolicyItemObject)item).getUri();
			if (uri!=null && saveUri) {
				builder.append("<uri>");
				XmlEncodingHelper.appendValidCDATA(builder, uri.toString());
				builder.append("</uri>\n");
			}
		} else if (item instanceof PolicyItemSchedule) {
			String type = ((PolicyItemSchedule)item).getModeForXml();
			String when = ((PolicyItemSchedule)item).getPattern();
			String tz = ((PolicyItemSchedule)item).getTimezoneID();
			builder.append("<item tag=\""+escapeAttribute(tag)+"\" periode=\""+type+"\" when=\""+when+"\"");
			if (tz != null) {
				builder.append(" timezone=\""+tz+"\"");
			}
			builder.append(" >\n");
		}
		appendDescription(builder,item.getDescription());
		
		Collection<PolicyEventDescriptor> events = item.getEvents();
		for (PolicyEventDescriptor e : events) {
			appendEvent(builder,e);
		}
				
		builder.append("</item>\n");
	}
	
	/**
	 * Builds the XML with URIs and id, stores it in the policy's content, then asks the factory to
	 * persist policy and content. The factory must be an IDunesObjectFactory, or the cast throws
	 * ClassCastException.
	 */
	public void savePolicyGeneric(PolicyGeneric policyGeneric) throws RemoteException {
		PolicyContent content = policyGeneric.getPolicyContent();
		
		String xml = getXmlContentFromPolicyGeneric(policyGeneric, true);
		content.setXmlContent(xml);
		
		// Update failures are thrown on as RemoteException, but the content already holds the new
		// XML.
		try {
			((IDunesObjectFactory)policyGeneric.getFactory()).updatePolicyWithContent(policyGeneric, content);
		} catch(RemoteException e) {
			throw e;
		} catch (DunesServerException e) {
			// DunesServerException is wrapped with its message and cause, so callers handle only
			// RemoteException.
			throw new RemoteException(e.getMessage(), e);
		}
	}
	
	/**
	 * & is replaced first so the & of entities added afterwards is not escaped again: a<"b"
	 * becomes a&lt;&quot;b&quot;. A null value becomes the text "null" through String.valueOf.
	 * Single quotes are left as they are, which fits the double-quoted attributes this is used
	 * for.
	 */
	private static String escapeAttribute(Object value) {
		String s = String.valueOf(value);
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/**
	 * A null or empty description writes nothing, so no empty <description> element appears.
	 */
	private static void appendDescription(StringBuilder builder, String text) {
		if (text != null && text.length() > 0) {
			builder.append("<description>");
			XmlEncodingHelper.appendValidCDATA(builder, text);
			builder.append("</description>\n");
		}
	}
}
