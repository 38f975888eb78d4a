package com.sollevel.auth.fhis2;

import com.sollevel.auth.fhis2.html.HtmlAction;
import com.sollevel.auth.fhis2.html.HtmlElement;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * One page of a probe run: its number, a fingerprint of its HTML, its interactable elements and
 * the action sets found for it (keyed by their order).
 */
public class PageState
{
    public final int pageNumber;
    public final String fingerprint;
    public final List<HtmlElement> elements = new LinkedList<HtmlElement>();
    public final Map<Integer, HtmlAction> actions = new TreeMap<Integer, HtmlAction>();

    public PageState(int pageNumber, String html)
    {
        this.pageNumber = pageNumber;
        this.fingerprint = FHISProbeBaseActivity.fingerprint(html);
    }
}
