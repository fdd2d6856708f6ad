/*
 * Turns a Workflow model into an XML string and can store that string back on the workflow.
 * getXmlContentFromWorkflow writes the inherited header and then appendXmlContent.
 * appendXmlContent holds the workflow's monitor, loads its content, writes the root element's
 * attributes and then its children in a fixed order: display name, description, error handler,
 * reference types, start position, inputs, outputs, attributes, notes, items and presentation.
 * Each item branches on its concrete type to choose a type attribute and its extra children. Free
 * text goes into CDATA, and scripts and attribute values are Unicode-encoded first when they
 * contain special characters, with a flag recording that.
 */
package ch.dunes.model.workflow;

import ch.dunes.io.UnicodeHelper;
import ch.dunes.model.Attribute;
import ch.dunes.model.BaseXmlModelWriter;
import ch.dunes.model.ScriptingConstants;
import ch.dunes.model.dunes.ScriptModuleParameter;
import ch.dunes.model.presentation.XmlPresentationWriter;
import ch.dunes.util.DunesServerException;
import ch.dunes.util.xml.XmlEncodingHelper;

import java.rmi.RemoteException;
import java.util.Collection;

import org.apache.commons.lang.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XmlWorkflowContentWriter extends BaseXmlModelWriter{
	
	protected static final Logger s_log = LoggerFactory.getLogger(XmlWorkflowContentWriter.class);
	
	/**
	 * Written into xsi:schemaLocation after the namespace URI and a space, which is the
	 * namespace-then-location pair format that XML Schema instances use.
	 */
	private static final String SCHEMA_LOCATION = "http://vmware.com/vco/workflow/Workflow-v4.xsd";
	private static final String SCHEMA_INSTANCE_NAMESPACE = "http://www.w3.org/2001/XMLSchema-instance";
	private static final String SCHEMA_INSTANCE_PREFIX = "xsi";
	private static final String XML_NAMESPACE_ATTR = "xmlns";
	private static final String SCHEMA_LOCATION_ATTR = "schemaLocation";
	
	/**
	 * get xml content from a workflow instance, with potentially unsaved changes.
	 */
	public String getXmlContentFromWorkflow(Workflow workflow) {
		StringBuilder builder = new StringBuilder();
		// The header comes from BaseXmlModelWriter and must precede the root element.
		appendXmlHeader(builder);
		appendXmlContent(builder, workflow);
		return builder.toString();
	}
	
	@Override
	public StringBuilder appendXmlContent(StringBuilder builder, Object obj) {
		Workflow workflow = (Workflow) obj;
		// Holds the workflow's monitor for the whole write, so other code synchronized on the same
		// workflow cannot interleave with loadContent or with the many getter reads that follow.
		synchronized (workflow) {		
			//load data 
			workflow.loadContent();	
			
			builder.append("<workflow ");
			builder.append(XML_NAMESPACE_ATTR).append("=\"").append("http://vmware.com/vco/workflow").append("\" ");
      		builder.append(XML_NAMESPACE_ATTR).append(':').append(SCHEMA_INSTANCE_PREFIX).append("=\"").append(SCHEMA_INSTANCE_NAMESPACE).append("\" ");
      		builder.append(SCHEMA_INSTANCE_PREFIX).append(':').append(SCHEMA_LOCATION_ATTR).append("=\"")
      		                                                         .append("http://vmware.com/vco/workflow").append(' ')
      		                                                         .append(SCHEMA_LOCATION).append("\" ");
			
			// Optional root attributes are written only when non-null, while api-version,
			// restartMode and resumeFromFailedMode below are always written.
			if(workflow.getRootItemName() != null) builder.append("root-name=\"" + workflow.getRootItemName() + "\" ");
			String oName = workflow.getObjectName();
			if (oName != null) {
				// Quote, apostrophe, ampersand and angle-bracket characters are dropped rather
				// than escaped, so an object name of a<b>"c" is written as abc.
				oName = oName.replaceAll("[\"'&<>]", "");
				builder.append("object-name=\""+ oName + "\" ");
			}
			if(workflow.getId() != null) builder.append("id=\"" + workflow.getId() + "\" ");
			if(workflow.getVersion() != null) builder.append(" version=\"" + workflow.getVersion() + "\" ");
			builder.append("api-version=\"" + ScriptingConstants.getScriptingVersion() + "\" ");
			if(workflow.getAllowedOperations() != null) builder.append("allowed-operations=\"" + workflow.getAllowedOperations() + "\" ");
			if(workflow.getIconId() != null) builder.append("icon-id=\"" + workflow.getIconId() + "\" ");
			builder.append("restartMode=\"" + workflow.getRestartMode() + "\" ");
			builder.append("resumeFromFailedMode=\"" + workflow.getResumeFromFailedMode() + "\" ");
			
			// Closes the root start tag; every child element is written after this point.
			builder.append(">\n");
	      	
			appendDisplayName(builder, workflow.getName());
			appendDescription(builder, workflow.getDescription());
			appendGlobalErrorHandler(builder, workflow);
	      	appendReferenceTypes(builder, workflow.getReferenceTypes());
			appendPosition(builder, workflow.getStartX(), workflow.getStartY());
			
			// The input wrapper is left out entirely when the list is null or empty, so an empty
			// input element is never produced.
			if (workflow.getParameters() != null && workflow.getParameters().size() > 0) {
				builder.append("<input>");
				for (ScriptModuleParameter param : workflow.getParameters()) {
					appendParameter(builder, param);
				}
				builder.append("</input>");
			}
			
			if (workflow.getOutParameters() != null && workflow.getOutParameters().size() > 0) {
				builder.append("<output>");
				for (ScriptModuleParameter param : workflow.getOutParameters()) {
					appendParameter(builder, param);
				}
				builder.append("</output>");			
			}
	
			// Attributes have no wrapper element and sit directly under the root.
			if (workflow.getAttributes() != null) {
				for (Attribute att : workflow.getAttributes()) {
					appendAttribute(builder, att);
				}
			}
			
			if (workflow.getWorkflowNotes()!=null) {
				for (WorkflowNote note : workflow.getWorkflowNotes()) {
					appendWorkflowNote(builder, note);
				}
			}
	
			// Items are read by index and cast, so every element of this list must be a
			// WorkflowItem or the cast fails.
			if (workflow.getWorkflowItems() != null) {
				for (int i=0; i < workflow.getWorkflowItems().size(); i++) {
					WorkflowItem item = (WorkflowItem) workflow.getWorkflowItems().get(i);
					appendWorkflowItem(builder, item);
				}
			}
	      	// The presentation comes last, just before the closing root tag.
	      	XmlPresentationWriter writer = new XmlPresentationWriter();
			builder.append(writer.writePresentation(workflow.getPresentation()));
			builder.append("</workflow>");
		}
		return builder;
	}

	/**
	 * Writes nothing unless a default error-handler item name is set; the handler's own start
	 * position comes from the error start coordinates, not the main ones.
	 */
	private static void appendGlobalErrorHandler(StringBuilder builder, Workflow workflow) {
		if (workflow.getDefaultErrorHandlerItemName() != null) {
	    	builder.append("<error-handler name=\""+workflow.getDefaultErrorHandlerItemName()+"\"");

	    	if (workflow.getDefaultErrorHandlerExceptionBindingName()!=null) {
	    		builder.append(" throw-bind-name=\""+workflow.getDefaultErrorHandlerExceptionBindingName()+"\"");
	    	}
	    	builder.append(">");

			appendPosition(builder, workflow.getErrorStartX(), workflow.getErrorStartY());
	    	builder.append("</error-handler>\n");
		}
	}

	/**
	 * Attributes use single quotes; the description child appears only for a non-null, non-empty
	 * description.
	 */
	private void appendParameter(StringBuilder builder, ScriptModuleParameter param) {
		builder.append("<param ");
		builder.append("name='" + param.getName() + "' ");
		builder.append("type='" + param.getType() + "' ");
		builder.append(">\n");
		if(param.getDescription() != null) appendDescription(builder, param.getDescription());
		builder.append("</param>\n");						
	}

	/**
	 * Writes one attrib element; conf-id and conf-key appear only for attributes backed by a
	 * configuration element.
	 */
	private void appendAttribute(StringBuilder builder, Attribute att) {
		builder.append("<attrib ");
		builder.append("name='" + att.getName() + "' ");
		builder.append("type='" + att.getTypeAsString() + "' ");
		builder.append("read-only='" + att.isReadOnly() + "' ");
		if (att.isUsingConfigurationElement()) {
			builder.append("conf-id=\"" + att.getConfigurationElementId() + "\" ");
			builder.append("conf-key=\"" + att.getConfigurationElementKey() + "\" ");			
		}
		
		builder.append(">");
		// The value element is skipped both for null and for the literal text null, so an
		// attribute whose string value is null is written without a value.
		if (att.getStringValue() != null && !att.getStringValue().equals("null")) {		
			String val = att.getStringValue();

			// When special characters are present the value is encoded before it goes into CDATA,
			// and encoded='y' tells a reader that the text must be decoded.
			boolean encoded = UnicodeHelper.hasSpecialCharacters(val);
			if (encoded) val = UnicodeHelper.encodeString(val);

			builder.append("<value encoded='" + (encoded?'y':'n') + "'>");
			XmlEncodingHelper.appendValidCDATA(builder, val);
			builder.append("</value>\n");
		}
		if (att.getDescription() != null) appendDescription(builder, att.getDescription());
		builder.append("</attrib>\n");
	}

	/**
	 * Geometry x, y, w and h is always written; color is optional and the note's text goes in as a
	 * description element.
	 */
	private void appendWorkflowNote(StringBuilder builder, WorkflowNote note) {
		builder.append("<workflow-note ");
		
		builder.append("x='" + note.getGraphX() + "' ");
		builder.append("y='" + note.getGraphY() + "' ");
		builder.append("w='" + note.getGraphWidth() + "' ");
		builder.append("h='" + note.getGraphHeight() + "' ");
		if (note.getItemColor() != null) builder.append("color='" + note.getItemColor() + "' ");
		
		builder.append(">");
		if (note.getText() != null) appendDescription(builder, note.getText());
		builder.append("</workflow-note>\n");		
	}

	/**
	 * Writes the attributes that all items share, then type-specific ones; the first matching
	 * instanceof branch wins, and an item matching none gets no type attribute.
	 */
	private static void appendWorkflowItem(StringBuilder builder, WorkflowItem item) {
		builder.append("<workflow-item ");
		builder.append("name='" + item.getName() + "' ");
		
		if (item.getItemColor() != null) builder.append("color='" + item.getItemColor() + "' ");
		if (item.getPrototypeId() != null) builder.append("prototype-id='" + item.getPrototypeId() + "' ");

		if (item.getOutName() != null) builder.append("out-name='" + item.getOutName() + "' ");
		if (item.getCatchName() != null) builder.append("catch-name='" + item.getCatchName() + "' ");
		if (item.getContentMode() != null)	builder.append("content-mode='" + item.getContentMode() + "' ");
		// Only business-status is passed through escapeXml, so "a&b" becomes "a&amp;b".
		if (item.getBusinessStatusChange() != null)	builder.append("business-status='" + org.apache.commons.lang.StringEscapeUtils.escapeXml(item.getBusinessStatusChange()) + "' ");
		if (item.getExceptionBindingName()!=null) builder.append("throw-bind-name='" + item.getExceptionBindingName() + "' ");

		// Task items record the script module, launched workflow and interaction when each is set.
		if (item instanceof WorkflowItemTask) {
			WorkflowItemTask task = (WorkflowItemTask)	item;
			builder.append("type='task' ");
			
			if (task.getScriptModuleName() != null) builder.append("script-module='" + task.getScriptModuleName() + "' ");
			if (task.getLaunchedWorkflowId() != null) builder.append("launched-workflow-id='" + task.getLaunchedWorkflowId() + "' ");
			if (task.getInteraction() != null) builder.append("interaction='" + task.getInteraction() + "' ");				
		} else if (item instanceof WorkflowItemGenericCondition) {
			WorkflowItemGenericCondition condition = (WorkflowItemGenericCondition)	item;
			builder.append("type='condition' ");
			if (condition.getAltOutName() != null) builder.append("alt-out-name='" + condition.getAltOutName() + "' ");
			// comparator is written even when getComparator returns null, in which case the text
			// null is written.
			builder.append("comparator='" + condition.getComparator() + "' ");
		} else if (item instanceof WorkflowItemCustomCondition) {
			WorkflowItemCondition condition = (WorkflowItemCondition) item;
			builder.append("type='custom-condition' ");
			if (condition.getAltOutName() != null) builder.append("alt-out-name='" + condition.getAltOutName() + "' ");
		} else if (item instanceof WorkflowItemLink) {
			WorkflowItemLink link = (WorkflowItemLink) item;
			builder.append("type='link' ");
			if (link.getLinkedWorkflowId() != null) builder.append("linked-workflow-id='" + link.getLinkedWorkflowId() + "' ");
		} else if (item instanceof WorkflowItemForeach) {
			builder.append("type = \"foreach\"");
		} else if (item instanceof WorkflowItemSubElements) {
			builder.append("type='multiple' ");
		} else if (item instanceof WorkflowItemInput) {
			builder.append("type='input' ");
		} else if (item instanceof WorkflowItemEnd) {
			WorkflowItemEnd wiEnd = (WorkflowItemEnd) item;
			builder.append("type='end' ");
			// end-mode is always written for end items.
			builder.append("end-mode='" + wiEnd.getEndMode() + "' ");				
		} else if (item instanceof WorkflowItemWaitingTimer) {
			builder.append("type='waiting-timer' ");
		} else if (item instanceof WorkflowItemWaitingEvent) {
			builder.append("type='waiting-event' ");
		} else if (item instanceof WorkflowItemDecisionActivity) {
			WorkflowItemDecisionActivity condition = (WorkflowItemDecisionActivity)	item;
			builder.append("type='decision-activity' ");
			if (condition.getAltOutName() != null) builder.append("alt-out-name='" + condition.getAltOutName() + "' ");			
		} else if (item instanceof WorkflowItemSwitch) {
			builder.append("type='switch' ");
		} 

		// Closes the item start tag; children follow in a fixed order: display name, script,
		// bindings, conditions, type-specific extras, description and position.
		builder.append(">\n");
		appendDisplayName(builder, item.getDisplayName());
		// Only runnable items carry a script element.
		if (item instanceof WorkflowItemRunnable) appendScriptContent(builder, (WorkflowItemRunnable)item);
		appendBindings(builder, item);
		
		// Generic conditions and switches both write their condition list through the same helper.
		if (item instanceof WorkflowItemGenericCondition) {
			appendConditions(builder, ((WorkflowItemGenericCondition) item).getConditions());
		} else if (item instanceof WorkflowItemSwitch) {
			appendConditions(builder, ((WorkflowItemSwitch) item).getConditions());
		}
		
		if(item instanceof WorkflowItemDecisionActivity){
			WorkflowItemDecisionActivity decisionActivity = (WorkflowItemDecisionActivity) item;
			// A decision activity writes its reference first and its single condition after it.
			appendReferenceElement(builder, decisionActivity.getReferenceElement());
			appendConditionElement(builder, decisionActivity.getConditionElement());
		}
		
		if (item instanceof WorkflowItemForeach) {
			// A foreach writes its iteration reference before its catch block.
			appendReferenceElement(builder, ((WorkflowItemForeach) item).getIterationElement());
			appendForeachCatchBlock(builder, (WorkflowItemForeach) item);
		}

		if (item instanceof WorkflowItemSubElements) {		
			appendSubElements(builder, (WorkflowItemSubElements) item);
		}		
		
		// Input items embed their own presentation, written by a fresh XmlPresentationWriter.
		if (item instanceof WorkflowItemInput) {
			XmlPresentationWriter writer = new XmlPresentationWriter();
			builder.append(writer.writePresentation(((WorkflowItemInput)item).getPresentation()));
		}
		
		appendDescription(builder, item.getDescription());
		appendPosition(builder, item.getGraphX(), item.getGraphY());
		builder.append("</workflow-item>\n");
	}

	// writes the loop's catch script wrapped in an <iteration-catch-block> element
	private static void appendForeachCatchBlock(StringBuilder builder, WorkflowItemForeach workflowItemForeach) {
		
		if(workflowItemForeach.getLoopInnerCatchBlock() == null){
			return;
		}
	
		builder.append("<iteration-catch-block>");
		appendScriptContent(builder, workflowItemForeach.getLoopInnerCatchBlock());
		builder.append("</iteration-catch-block>");
	}

	/**
	 * A null reference writes nothing; otherwise a self-closing element carries the referenced
	 * type and id.
	 */
	private static void appendReferenceElement(StringBuilder builder, ReferenceElement<?> referenceElement) {
		if (referenceElement != null) {
		
			builder.append("<reference type=\"")
				.append(referenceElement.getReferencedType()).append("\" id=\"")
				.append(referenceElement.getReferencedId()).append("\"/>");
		}
	}

	/**
	 * Each wrapper is written when its list is non-null, even if the list is empty, unlike the
	 * input and output wrappers on the workflow.
	 */
	private static void appendBindings(StringBuilder builder, WorkflowItem item) {
		if (item.getInBinding()!=null) {
			builder.append("<in-binding>");
			for (BindingElement be : item.getInBinding()) {
				appendBindingElement(builder, be);
			}
			builder.append("</in-binding>");
		}
		
		if (item.getOutBinding()!=null) {
			builder.append("<out-binding>");
			for (BindingElement be : item.getOutBinding()) {
				appendBindingElement(builder, be);
			}
			builder.append("</out-binding>");
		}
	}

	/**
	 * A null collection writes nothing.
	 */
	private static void appendConditions(StringBuilder builder, Collection<ConditionElement> conditions) {			
		if (conditions!=null) {
			for (ConditionElement ce : conditions) {				
				appendConditionElement(builder, ce);
			}
		}
	}
	
	/**
	 * The list wrapper is always written, so a null sub-element list yields an empty wrapper.
	 */
	private static void appendSubElements(StringBuilder builder, WorkflowItemSubElements item) {
		builder.append("<workflow-subelements-list>\n");			
		if (item.getWfItemSubElements() != null) {
			for (WorkflowItemSubElement subElt : item.getWfItemSubElements()) {
				appendSubElement(builder, subElt);
			}
		}
		builder.append("</workflow-subelements-list>\n");
	}
	
	private static void appendSubElement(StringBuilder builder, WorkflowItemSubElement item) {
		// name and linked-workflow-id are written unconditionally; a null value becomes the text
		// null through string concatenation.
		builder.append("<workflow-subelement name='" + item.getName() + "' ");
		builder.append("linked-workflow-id='" + item.getLinkedWorkflowId() + "' ");
		
		// The connection and credential attributes are each optional.
		if (item.getServerUri() != null) builder.append("serverUri='" + item.getServerUri() + "' ");
		if (item.getRunningUserName() != null) builder.append("username='" + item.getRunningUserName() + "' ");
		if (item.getRunningPassword() != null) builder.append("password='" + item.getRunningPassword() + "' ");
		if (item.getLinkedCredentialParameterName() != null) builder.append("credential-parameter-name='" + item.getLinkedCredentialParameterName() + "' ");

		builder.append(">\n");
		appendDisplayName(builder, item.getDisplayName());
		appendDescription(builder, item.getDescription());
		// Passing the sub-element to appendBindings requires it to be a WorkflowItem, so it
		// carries bindings in the same form as any item.
		appendBindings(builder, item);			
		builder.append("</workflow-subelement>\n");
	}
	
	
	private static void appendConditionElement(StringBuilder builder,
			ConditionElement ce) {
		// A condition is written only when it and its variable are both non-null; the name and
		// label are escaped with escapeXml, and the comparison follows as element content without
		// CDATA.
		if(ce != null){
			if(ce.getVariable() != null){ 
				builder.append("<condition name='" + StringEscapeUtils.escapeXml(ce.getVariable()) + "' type='" + ce.getType() + "' comparator='" + ce.getComparator() + "' label='" + StringEscapeUtils.escapeXml(ce.getConditionLabel()) + "' >");
				if (ce.getComparison() != null)	builder.append(ce.getComparison());
				builder.append("</condition>\n");
			}			
		}		
	}

	private static void appendBindingElement(StringBuilder builder,
			BindingElement be) {
		// explicitly-not-bound appears only when true, and an iterator binding prefixes its export
		// name with an asterisk, so an export name of items is written as *items.
		builder.append("<bind name='" + be.getLocalName() + "' type='" + be.getType() + "' ");
		if(be.isExplicitlyNotBound()) builder.append("explicitly-not-bound='true' ");
		if(be.getExportName() != null) builder.append("export-name=\"" + (be.isIterator()?"*":"") + be.getExportName() + "\" ");
		builder.append(">");
		
		appendDescription(builder, be.getDescription());
		builder.append("</bind>\n");
	}

	/**
	 * Reads the item's script and hands it to the string overload, which does the encoding and
	 * writing.
	 */
	private static void appendScriptContent(StringBuilder builder, WorkflowItemRunnable item) {
		String s = item.getScriptContent();
		appendScriptContent(builder, s);
	}
	
	private static void appendScriptContent(StringBuilder builder, String script) {
		// A null script writes no element.
		if (script != null)	{
			String val = script;

			boolean encoded = UnicodeHelper.hasSpecialCharacters(val);
			if (encoded) val = UnicodeHelper.encodeString(val);

			// Scripts flag encoding as true or false, while attribute values use y or n.
			builder.append("<script encoded='" + (encoded?"true":"false") + "'>");
			XmlEncodingHelper.appendValidCDATA(builder, val);
			builder.append("</script>\n");
		}		
	}

	/**
	 * Skips both null and empty text, so no empty description element appears.
	 */
	private static void appendDescription(StringBuilder builder, String text) {		
		if (text != null) {
			if (text.length() > 0) {
				builder.append("<description>");
				XmlEncodingHelper.appendValidCDATA(builder, text);
				builder.append("</description>\n");
			}
		}		
	}
	
	/**
	 * Follows the same null-or-empty rule as descriptions.
	 */
	private void appendReferenceTypes(StringBuilder builder, String referenceTypes) {
		if (referenceTypes != null) {
			if (referenceTypes.length() > 0) {
				builder.append("<ref-types>");
				XmlEncodingHelper.appendValidCDATA(builder, referenceTypes);
				builder.append("</ref-types>\n");
			}
		}		
	}

	private static void appendDisplayName(StringBuilder builder, String text) {
		if (text != null) {
			if (text.length() > 0) {
				builder.append("<display-name>");
				XmlEncodingHelper.appendValidCDATA(builder, text);
				builder.append("</display-name>\n");
			}
		}		
	}
	
	/**
	 * Coordinates use Java's double formatting, so an x of 100 is written as 100.0.
	 */
	private static void appendPosition(StringBuilder builder, double x, double y) {
		builder.append("<position x='" + x + "' y='" + y + "'/>\n");
	}

	public void saveWorkflow(Workflow workflow) throws RemoteException {
		// The XML is stored on the workflow's content object, and the factory then persists that
		// same object. Without a factory the XML is set on the content but not persisted. Factory
		// errors are thrown on as RemoteException.
		WorkflowContent wfContent = workflow.getWorkflowContent();		
		// Building the XML also runs loadContent under the workflow's lock before the result is
		// stored.
		String xml = getXmlContentFromWorkflow(workflow);
		//replace also the content in the workflow content
		workflow.getWorkflowContent().setXmlContent(xml);
		//use the factory to store the updated content
		try {
			// The factory is cast to IWorkflowFactory, so any other factory type fails with a
			// ClassCastException.
			if(workflow.getFactory()!=null)((IWorkflowFactory)workflow.getFactory()).updateWorkflowWithContent(workflow, wfContent);
		} catch (RemoteException e) {
			// A RemoteException from the factory passes through unchanged, while a
			// DunesServerException below is wrapped with its message and kept as the cause.
			throw e;
		} catch (DunesServerException e) {
			throw new RemoteException(e.getMessage(), e);
		}				
	}	
}
