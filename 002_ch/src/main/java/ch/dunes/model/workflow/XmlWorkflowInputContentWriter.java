/*
 * Turns a WorkflowInputContent into a workflow-input XML document with an atts section of token
 * attributes, a parameters section and an optional presentation. Each attribute value can first be
 * encrypted, when the writer was built with encryptSensitives set, and is then Unicode-encoded if
 * it contains special characters, with a y or n flag recording that. saveWorkflowInput has the
 * content store its XML and then passes that same content object to the workflow factory.
 */
package ch.dunes.model.workflow;

import ch.dunes.io.UnicodeHelper;
import ch.dunes.model.BaseXmlModelWriter;
import ch.dunes.model.dunes.ScriptModuleParameter;
import ch.dunes.model.presentation.XmlPresentationWriter;
import ch.dunes.model.type.ConvertorException;
import ch.dunes.util.DunesServerException;
import ch.dunes.util.xml.XmlEncodingHelper;

import java.rmi.RemoteException;
import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An extension to the {@link BaseXmlModelWriter} able to write out workflow input state.
 */
public class XmlWorkflowInputContentWriter  extends BaseXmlModelWriter{
		
	private static Logger log = LoggerFactory.getLogger(XmlWorkflowInputContentWriter.class);
		
	/** Whether the writer encrypts sensitive attribute values, which come as decoded (String) at this point */
	private final boolean encryptSensitives;
	

	/**  
	 * Instantiate a writer that does not encrypt sensitive values.
	 */
	public XmlWorkflowInputContentWriter()
	{
		// The no-argument constructor never encrypts.
		this(false);
	}

	/**
	 * Instantiate a writer
	 * @param encryptSensitives  whether sensitive attribute values are encrypted before being written
	 */
	public XmlWorkflowInputContentWriter(boolean encryptSensitives)
	{
		this.encryptSensitives = encryptSensitives;
	}

	@Override
	protected StringBuilder appendXmlContent(StringBuilder builder, Object obj) {
		
		// The atts and parameters wrappers are always written, even when their lists are null, but
		// the presentation is omitted when it is null.
		WorkflowInputContent wiContent = (WorkflowInputContent)obj;
		
		builder.append("<workflow-input>\n");
	      
	    builder.append("<atts>");			
	    if (wiContent.attributes != null) {
			for (Iterator<WorkflowTokenAttribute> iter=wiContent.attributes.iterator(); iter.hasNext(); ) {
			    WorkflowTokenAttribute att = iter.next();
			    appendAttribute(builder, att);
			}        	
	    }
			builder.append("</atts>\n");
		
			builder.append("<parameters>");			
			if (wiContent.parameters != null) {
			    for (Iterator<ScriptModuleParameter> iter=wiContent.parameters.iterator(); iter.hasNext(); ) {
				    ScriptModuleParameter param = iter.next();
				    appendParameter(builder, param);				
			    }        	
			}        		
			builder.append("</parameters>\n");
			
       	XmlPresentationWriter pWriter = new XmlPresentationWriter();
        if (wiContent.presentation!= null) {
      		String pres = pWriter.writePresentation(wiContent.presentation);
      		builder.append(pres);
        }
      	builder.append("</workflow-input>\n");  		
      	return builder;	
	}
	
	private void appendParameter(StringBuilder builder,
			ScriptModuleParameter param) {
		builder.append("<param ");
		builder.append("name='" + param.getName() + "' ");
		builder.append("type='" + param.getType() + "' ");
		builder.append(">\n");
		if(param.getDescription() != null) appendDescription(builder, param.getDescription());
		builder.append("</param>\n");								
	}
	
	private void appendAttribute(StringBuilder builder,
	    		WorkflowTokenAttribute att) {
		// Null attributes are skipped and produce no att element.
		if(null!= att){
			String type = att.getType();
			String val = att.getValue(); // comes as String
			// Encryption runs only for a non-null value on an encrypting writer; a
			// ConvertorException becomes an unchecked RuntimeException, which aborts the whole
			// write.
			if(null!= val && this.encryptSensitives){
				try {
					val = WorkflowTokenHelper.encryptSensitiveValues(type, val);
				}catch (ConvertorException e){
					throw new RuntimeException("cannot convert value of " + att.getName() +" to decrypt it",e);
				}

			}
			// The special-character check runs on the value after any encryption, so the e flag
			// describes the text actually written.
			boolean encoded =UnicodeHelper.hasSpecialCharacters(val); 
			// Short attribute names are used here: n for name, t for type and e for the encoded
			// flag.
			builder.append("<att n='").append(att.getName()).append("' t='").append(type).append("' e='").append(encoded?'y':'n').append("'>");
			// A null value still produces an att element with its flag but with no CDATA body.
			if(null!=val) { 
				XmlEncodingHelper.appendValidCDATA(builder, encoded?UnicodeHelper.encodeString(val):val);
			}
			builder.append("</att>\n");       		
		}    	
	}
		/**
		 * Skips both null and empty text.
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
		public void saveWorkflowInput(WorkflowInput workflowInput) throws RemoteException, DunesServerException{
			
			WorkflowInputContent wiContent = workflowInput.getWorkflowInputContent();
			// The content stores its XML first, and the factory then receives that same content
			// object; exceptions from either step propagate to the caller.
			wiContent.storeXml();
			//use the factory to store the updated content
			((IWorkflowFactory)workflowInput.getFactory()).updateWorkflowInputWithContent(workflowInput, wiContent);				
		}	
}
