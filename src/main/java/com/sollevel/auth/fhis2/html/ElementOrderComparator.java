package com.sollevel.auth.fhis2.html;

import java.util.Comparator;

/**
 * Orders elements so that inputs come first, then buttons and links, then forms (the
 * HtmlElementType index); a stable sort keeps the page order within each group.
 */
public class ElementOrderComparator implements Comparator<HtmlElement>
{
    @Override
    public int compare(HtmlElement a, HtmlElement b)
    {
        return Integer.compare(a.htmlElementType.getIndex(), b.htmlElementType.getIndex());
    }
}
