package com.sollevel.auth.fhis2;

/**
 * Whether a downloaded page is a page the probe has seen before.
 */
public class PageMatchData
{
    public boolean matched;
}
