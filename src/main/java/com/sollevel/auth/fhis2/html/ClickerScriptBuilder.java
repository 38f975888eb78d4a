package com.sollevel.auth.fhis2.html;

import app.util.StringUtils;

import com.sollevel.auth.fhis2.FHISConfig;

/**
 * Composes clicker javascript from the html element and
 * provides placeholder filled js statements.
 */
public class ClickerScriptBuilder {

    /**
     * Only ANCHOR and FORM get a tag prefix. Every other type matches any tag carrying the pair.
     * Example: id="user" gives $('[id="user"]').
     */
    private static String buildSelector(HtmlElement inputElement) {
        StringBuilder selector = new StringBuilder();
        if (inputElement.htmlElementType == HtmlElementType.ANCHOR) {
            selector.append("a");
        } else if (inputElement.htmlElementType == HtmlElementType.FORM) {
            selector.append("form");
        }
        selector.append(attributeSelector(inputElement));
        return "$('" + jsString(selector.toString()) + "')";
    }

    /**
     * builds a css attribute selector of the form [name="value"]
     */
    private static String attributeSelector(HtmlElement inputElement) {
        // Example: name="a b" gives [name="a\20 b"].
        return "[" + cssIdentifier(inputElement.identifierName) + "=\"" + cssString(inputElement.identifierValue) + "\"]";
    }

    /**
     * Anything other than a letter, digit, '-' or '_' becomes a hex escape. The trailing space
     * ends the escape in CSS. Non-ASCII letters pass through unescaped. null gives "".
     */
    private static String cssIdentifier(String s) {
        StringBuilder sb = new StringBuilder();
        if (s == null) {
            return "";
        }
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (Character.isLetterOrDigit(c) || c == '-' || c == '_') {
                sb.append(c);
            } else {
                sb.append('\\').append(Integer.toHexString(c)).append(' ');
            }
        }
        return sb.toString();
    }

    /**
     * Quotes and backslashes get a backslash prefix. Control characters become hex escapes.
     */
    private static String cssString(String s) {
        StringBuilder sb = new StringBuilder();
        if (s == null) {
            return "";
        }
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < 0x20 || c == 0x7f) {
                sb.append('\\').append(Integer.toHexString(c)).append(' ');
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Applied after CSS escaping, so the CSS backslash is doubled and reaches the runtime as a
     * single backslash. '<' and '>' are encoded so the text cannot close a surrounding script tag.
     * U+2028 and U+2029 are encoded because older JavaScript ends string literals at them.
     */
    private static String jsString(String s) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' || c == '\'') {
                sb.append('\\').append(c);
            } else if (c < 0x20 || c == 0x7f || c == '<' || c == '>' || c == '\u2028' || c == '\u2029') {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * store the clicker JS in the htmlInputElement
     */
    static void buildClickerJs(HtmlElement inputElement) {
        StringBuilder script = new StringBuilder();

        script.append(buildSelector(inputElement));

        switch (inputElement.htmlElementType) {
            case FORM:
                script.append(".submit();");
                break;

            case TEXT:
                script.append(".val(\"");
                // The placeholder sits inside double quotes and is later replaced without
                // escaping.
                script.append("$PLACEHOLDER$");
                script.append("\");");


                // "email" is checked before "post", so an identifier containing both gets an
                // email.
                if (StringUtils.containsIgnoreCase(inputElement.identifierName, "email") ||
                        StringUtils.containsIgnoreCase(inputElement.identifierValue, "email"))
                    inputElement.placeHolderType = "randomEmail";
                else if (StringUtils.containsIgnoreCase(inputElement.identifierName, "post") ||
                        StringUtils.containsIgnoreCase(inputElement.identifierValue, "post")) {
                    inputElement.placeHolderType = "randomPostalCode";
                } else {
                    inputElement.placeHolderType = "randomUsername";
                }
                break;

            case EMAIL:
                script.append(".val(\"");
                script.append("$PLACEHOLDER$");
                script.append("\");");
                inputElement.placeHolderType = "randomEmail";
                break;

            case PASSWORD:
                script.append(".val(\"");
                script.append("$PLACEHOLDER$");
                script.append("\");");
                inputElement.placeHolderType = "randomPassword";
                break;

            case TEL:
            case NUMBER:
                script.append(".val(\"");
                script.append("$PLACEHOLDER$");
                script.append("\");");

                if (StringUtils.containsIgnoreCase(inputElement.identifierName, "post") ||
                        StringUtils.containsIgnoreCase(inputElement.identifierValue, "post")) {
                    inputElement.placeHolderType = "randomPostalCode";
                } else {
                    inputElement.placeHolderType = "randomTel";
                }
                break;

            case CHECKBOX:
                // dont click when there is already checked
                String selector = script.toString();
                script.setLength(0); // empty
                script.append("if(!")
                        .append(selector)
                        .append(".prop('checked')) {")
                        .append(selector)
                        .append(".click();}");
                break;

            case SELECT:
                // Selects the first option without firing a change event.
                script.append(".find('").
                        append("option:eq(0)").
                        append("').prop('selected',true);");
                break;

            case UL:
                // override the early script
                script.setLength(0);
                script.append("$('")
                        .append(jsString(attributeSelector(inputElement) + " li:first-child"))
                        .append("')")
                        .append(".trigger(\"click\");");
                break;

            case BUTTON:
            case SUBMIT:
            case IMAGE:
            case RADIO:
            case SPAN:
            case UNKNOWN:
                script.append(".click();");
                break;

            case ANCHOR:
                // [0] unwraps the DOM element so the native click runs, which follows href.
                // jQuery's own click only fires handlers.
                script.append("[0]");
                script.append(".click();");
                break;
        }

        inputElement.clickerJs = script.toString();
    }

    /**
     * Fill the place holder with the value and return the script
     *
     * @param action note to be valid with a typical fhis config file, see {@link FHISConfig.Action}.
     *
     * @return filled clicker js
     */
    public static String getPlaceHolderedAction(FHISConfig.Action action) {
        return fillPlaceholder(action.placeholder, action.action);
    }


    /**
     * Fill the place holder with the value and return the script
     *
     * @param elem the html element containing html elements
     *
     * @return filled clicker js
     */
    public static String getPlaceHolderedAction(HtmlElement elem) {
        return fillPlaceholder(elem.placeHolderType, elem.clickerJs);
    }

    /**
     * replaces the place holder in the target js action with corresponding
     * values.
     *
     * @param placeHolder the place holder {@link HtmlElement#placeHolderType}, can't
     *                    be null.
     * @param action      original clicker js statement
     *
     * @return the filled clicker js
     */
    private static String fillPlaceholder(String placeHolder, String action) {
        // Elements without a placeholder (forms, buttons, checkboxes) keep their script as it is.
        if (StringUtils.isNullOrEmpty(action)) {
            return "";
        }
        if (placeHolder == null) {
            return action;
        }
        return action.replace("$PLACEHOLDER$", PlaceholderValues.placeholderValue(placeHolder));
    }
}
