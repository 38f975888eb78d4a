/*
 * HtmlElement subtype that the scanner creates for every element, whatever its type. It adds the
 * identifier of the enclosing form, and its hashCode is the key of the scanner's de-duplication
 * map.
 */
package com.sollevel.auth.fhis2.html;

/**
 *<pre>
 * HTML interactable element class {@link HtmlInputElement}
 * Check the supported list of interactable elements {@link HtmlElementType}
 *</pre>
 */
public class HtmlInputElement extends HtmlElement {

    private String inputValue;

    /**
     * Set only for email, password, text, image, tel and number inputs found inside a form during
     * the scanner's first pass. For all other elements it stays null.
     */
    String formIdentifierKey;

    String formIdentifierValue;

    private String monitorJs;


    HtmlInputElement(HtmlElementType htmlElementType, String identifierName, String identifierValue) {
        super(htmlElementType, identifierName, identifierValue);
    }

    @Override
    public int hashCode() {
        // Only identifier name, value and type feed the hash. Two inputs with the same id and type
        // in different forms therefore share one key, and the LinkedHashMap keeps the later value
        // in the earlier slot. A null field contributes 0.
        int result = 7;
        result = 31 * result + (identifierName == null ? 0 : identifierName.hashCode());
        result = 31 * result + (identifierValue == null ? 0 : identifierValue.hashCode());
        result = 31 * result + (htmlElementType != null ? htmlElementType.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "HtmlInputElement{" +
                "mElementType = " + htmlElementType + '\n' +
                ", mIdentifierName = " + identifierName + '\n' +
                ", mIdentifierValue = " + identifierValue + '\n' +
                ", clickerJs = " + clickerJs + '\n' +
                ", formIdentifierKey = " + formIdentifierKey + '\n' +
                ", formIdentifierValue = " + formIdentifierValue + '\n' +
                ", inputValue = " + inputValue + '\n' +
                ", monitorJs = " + monitorJs + '\n' +
                '}' + '\n';
    }

    @Override
    protected HtmlInputElement clone() {
        // Builds a new instance through the constructor and then copies the remaining fields one
        // by one.
        HtmlInputElement newObj = new HtmlInputElement(htmlElementType, identifierName, identifierValue);
        newObj.clickerJs = clickerJs;
        newObj.formIdentifierKey = formIdentifierKey;
        newObj.formIdentifierValue = formIdentifierValue;
        newObj.inputValue = inputValue;
        newObj.monitorJs = monitorJs;
        return newObj;
    }
}
