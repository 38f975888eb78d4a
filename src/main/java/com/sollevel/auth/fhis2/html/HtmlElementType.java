/*
 * Classifies scanned page elements by the role they play. ActionListFactory reads the index: group
 * 1 elements are filled, toggled or chosen, group 2 elements are clicked, and FORM is submitted.
 * searchEnum turns an attribute's text into a type.
 */
package com.sollevel.auth.fhis2.html;

import com.openmobile.proguard.NonObfuscateable;

public enum HtmlElementType implements NonObfuscateable {
   // all input types
    TEL(1),
    NUMBER(1),
    TEXT(1),
    EMAIL(1),
    PASSWORD(1),
    CHECKBOX(1),
    RADIO(1),
    SELECT(1),
    UL(1),
    SUBMIT(2),
    BUTTON(2),
    /**
     * Only toString is overridden. searchEnum matches toString(), so the tag text "a" resolves to
     * ANCHOR.
     */
    ANCHOR(2){
        @Override public String toString() {
            return "a";
        }
    },
    SPAN(2),
    IMAGE(2),

    UNKNOWN(3),
    FORM(3);

    private final int index;
    private static HtmlElementType[] valuesCache;

    /**
     * Compares trimmed text with toString, ignoring case, so " Submit" gives SUBMIT and "a" gives
     * ANCHOR. Text that matches no type, such as "reset", yields UNKNOWN. str must not be null.
     */
    public static HtmlElementType searchEnum(String str) {
        if (valuesCache == null) {
            // values() returns a new array on each call, so it is fetched once and reused.
            valuesCache = HtmlElementType.values();
        }

        for (HtmlElementType type : valuesCache) {
            if (type.toString().compareToIgnoreCase(str.trim()) == 0) {
                return type;
            }
        }

        return UNKNOWN;
    }

    public int getIndex(){
        return index;
    }

    HtmlElementType(int i){
        index = i;
    }
}
