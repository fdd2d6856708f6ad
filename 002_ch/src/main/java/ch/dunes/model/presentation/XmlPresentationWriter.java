/*
 * Serializes a Presentation tree into an XML string built in a StringBuffer. writePresentation
 * writes the root element, then its description, its type qualifier values and its top-level
 * elements. appendPresentationElement writes each element and recurses into groups, so nested
 * groups and steps appear nested in the output. Title and description text goes through
 * XmlEncodingHelper.appendValidCDATA, while each TypeQualifierValue writes its own markup through
 * appendXml.
 */
package ch.dunes.model.presentation;

import ch.dunes.model.type.TypeQualifierValue;
import ch.dunes.util.xml.XmlEncodingHelper;

import java.util.Collection;
import java.util.List;

public class XmlPresentationWriter {
    
    /**
     * A null presentation still yields an empty root, "<presentation>\n</presentation>". Children
     * are written in a fixed order: description, then definitions, then elements, and any null
     * part is skipped.
     */
    public String writePresentation(Presentation pres) {
        StringBuffer buffer = new StringBuffer("<presentation>\n");
        
        if (pres != null) {
            // description
            appendDescription(buffer, pres.getDescription());
            
            // defs
            Collection<TypeQualifierValue> typeQualifierValues = pres.getTypeQualifierValues();
            if (typeQualifierValues != null) {
                for (TypeQualifierValue value: typeQualifierValues) {
                    value.appendXml(buffer);
                }
            }
            
            // elements
            List<PresentationElement> elements = pres.getElements();
            if (elements != null) {
                for (PresentationElement element: elements) {
                    appendPresentationElement(buffer, element);
                }
            }
        }
        
        buffer.append("</presentation>");
        return buffer.toString();
    }
    
    private void appendPresentationElement(StringBuffer buffer, PresentationElement pe) {
        if (pe instanceof PresentationGroup) {
            PresentationGroup pg = (PresentationGroup)pe;
            String elementTag = "p-group";
            // A step takes the same path as a group and differs only in its tag, p-step instead of
            // p-group. Both get a title, a description, definitions and their children written
            // recursively.
            if (pg instanceof PresentationStep) {
                elementTag = "p-step";
            }
            buffer.append("<" + elementTag + ">\n");
            
            // title
            appendTitle(buffer, pg.getTitle());
            
            // description
            appendDescription(buffer, pg.getDescription());
            
            // defs
            Collection<TypeQualifierValue> typeQualifierValues = pe.getTypeQualifierValues();
            if (typeQualifierValues != null) {
                for (TypeQualifierValue value: typeQualifierValues) {
                    value.appendXml(buffer);
                }
            }
            
            // elements
            List<PresentationElement> elements = pg.getElements();
            if (elements != null) {
                for (PresentationElement element: elements) {
                    // recursive
                    appendPresentationElement(buffer, element);
                }
            }
            
            // The closing tag reuses elementTag, so it always matches the opening tag chosen
            // above.
            buffer.append("</" + elementTag + ">\n");
        }
        else if (pe instanceof PresentationParameter) {
            PresentationParameter pp = (PresentationParameter)pe;
            
            buffer.append("<p-param name=\"" + pp.getParameterName() + "\">");
            
            // description
            appendDescription(buffer, pe.getDescription());
            
            // defs
            Collection<TypeQualifierValue> typeQualifierValues = pp.getTypeQualifierValues();
            if (typeQualifierValues != null) {
                for (TypeQualifierValue value: typeQualifierValues) {
                    value.appendXml(buffer);
                }
            }
            
            // no elements
            
            
            buffer.append("</p-param>\n");
        }
    }
    
    
    /**
     * Null or empty text writes no desc element at all, not an empty one. appendTitle below
     * follows the same rule for titles.
     */
    private static void appendDescription(StringBuffer buffer, String text) {
        if (text != null && text.length() > 0) {
            buffer.append("<desc>");
            XmlEncodingHelper.appendValidCDATA(buffer, text);
            buffer.append("</desc>\n");
        }
    }
    
    private static void appendTitle(StringBuffer buffer, String text) {
        if (text != null && text.length() > 0) {
            buffer.append("<title>");
            XmlEncodingHelper.appendValidCDATA(buffer, text);
            buffer.append("</title>\n");
        }
    }

}
