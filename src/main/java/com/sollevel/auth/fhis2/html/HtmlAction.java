package com.sollevel.auth.fhis2.html;

import java.util.List;

/**
 * One set of elements the probe acts on together (fill the inputs, then click or submit), and
 * how often it may still run.
 */
public class HtmlAction
{
    public final List<HtmlElement> actions;
    public int executionCount = 0;
    public int maxExecutions = 1;

    public HtmlAction(List<HtmlElement> actions)
    {
        this.actions = actions;
    }

    @Override
    public String toString()
    {
        return "HtmlAction{executionCount=" + executionCount + ", maxExecutions=" + maxExecutions + ", actions=" + actions + '}';
    }
}
