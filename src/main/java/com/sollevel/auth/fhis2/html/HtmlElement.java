package com.sollevel.auth.fhis2.html;

/**
 * An element of a portal page that the probe can act on: its type, the attribute pair that
 * identifies it, the script that clicks or fills it, and the kind of filler value it takes.
 */
public class HtmlElement
{
    HtmlElementType htmlElementType;
    String identifierName;
    String identifierValue;
    /** Script run on the page to click or fill the element. */
    public String clickerJs;
    /** Kind of filler value (randomEmail, randomPassword, ...), null for elements that take none. */
    public String placeHolderType;
    /** Page of the probe run the element was found on. */
    public int pageNumber;

    public HtmlElement(HtmlElementType htmlElementType, String identifierName, String identifierValue)
    {
        this.htmlElementType = htmlElementType;
        this.identifierName = identifierName;
        this.identifierValue = identifierValue;
    }
}
