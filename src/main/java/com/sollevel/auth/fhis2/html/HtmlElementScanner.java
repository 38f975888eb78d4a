package com.sollevel.auth.fhis2.html;

import app.util.StringUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Attribute;
import org.jsoup.nodes.Attributes;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * This class scans the web pages (based on
 * Jsoup lib) to categorize the HTML elements on
 * the page. Then these elements can be sorted(see {@link ElementOrderComparator}),
 * filtered and used to form the {@link HtmlAction}s. See {@link ActionListFactory}.
 * 
 */
public class HtmlElementScanner {

    // NOTE - Don't change orders of following identifiers.
    private static final String[] identifierAttributes = { "id", "name", "class" };

    /**
     * These are substring tests, not parsed CSS. For example, "display:block; border:none" counts
     * as hidden because both words appear.
     */
    private static boolean isHidden(Element element) {
        String styleAttr = element.attr("style");
        String classAttr = element.attr("class");

        return (StringUtils.containsIgnoreCase(styleAttr, "display") && StringUtils.containsIgnoreCase(styleAttr, "none")) ||
                StringUtils.containsIgnoreCase(classAttr, "ng-hide") ||
                (StringUtils.containsIgnoreCase(styleAttr, "visibility") && StringUtils.containsIgnoreCase(styleAttr, "hidden"));
    }

    /**
     * The type test is case-sensitive, so type="HIDDEN" is not excluded here. Ancestors are
     * checked all the way up the tree.
     */
    private static boolean isExcluded(Element element) {
        // always exclude hidden inputs
        if (element.attr("type").equals("hidden"))
            return true;

        // having display none, visibility hidden or ngHide
        if (isHidden(element))
            return true;

        // any parents having display none, visibility hidden, or ngHide
        for (Element el : element.parents()) {
            if (isHidden(el))
                return true;
        }

        return false;
    }

    /**
     * Return the list of all the forms found in the page
     *
     * @param html the content of the page
     *
     * @return list of all the forms found in the page
     */
    public static List<String> getForms(String html) {
        List<String> forms = new LinkedList<>();

        // Returns each form's outer HTML in document order. The list is empty when the page has no
        // form.
        Document document = Jsoup.parse(html);
        for (Element element : document.select("form"))
            forms.add(element.outerHtml());

        return forms;
    }

    /**
     * returns the list of interactable elements on the page. It does complex processing
     * based on the identifier attributes like id, name, class and all.
     * Input elements are correlated with their enclosing forms.
     *
     * @param html the content of the page
     *
     * @return list of interactable elements {@link HtmlElement}
     */
    public static List<HtmlElement> getInteractableElements(String html) {

        // hashcache is based on a unique combination of identifier name, value and type
        HashMap<Integer, HtmlElement> hashCache = new LinkedHashMap<>();
        // Holds the identifiers already used in the current pass so createElement can avoid
        // duplicates. It is cleared between passes.
        List<HtmlElement> elements = new LinkedList<>();

        Document document = Jsoup.parse(html);

        // A hidden form is skipped along with all its fields. The form itself is built with a null
        // list, so its identifier is never renamed.
        for (Element form : document.select("form")) {
            if (isHidden(form))
                continue;
            HtmlElement htmlFormElement = createElement(form, HtmlElementType.FORM, null);

            // we need to correlate the elements with the form attributes
            String formidName = htmlFormElement.identifierName;
            String formidValue = htmlFormElement.identifierValue;

            // select() also finds inputs nested at any depth inside the form.
            for (Element inputElement : form.select("input")) {
                if (isExcluded(inputElement))
                    continue;

                // In this pass a field needs a type or a role. An input with neither is skipped
                // here, unlike the later pass that treats it as a button.
                String role = "";
                if (inputElement.hasAttr("type"))
                    role = inputElement.attr("type");
                else if (inputElement.hasAttr("role"))
                    role = inputElement.attr("role");
                else
                    continue;

                if (StringUtils.isNullOrEmpty(role))
                    continue;

                // "image" resolves to IMAGE, which has index 2. It therefore becomes a trigger
                // even though it is collected next to the fields.
                switch (role.toLowerCase()) {
                    // text types also end up here, because we want the data to be entered.
                    case "email":
                    case "password":
                    case "text":
                    case "image":
                    case "tel":
                    case "number":
                        // The cast holds because createElement always returns an HtmlInputElement.
                        HtmlInputElement inputHtmlElement = (HtmlInputElement) createElement(inputElement,
                                HtmlElementType.searchEnum(role), elements);
                        inputHtmlElement.formIdentifierKey = formidName;
                        inputHtmlElement.formIdentifierValue = formidValue;
                        // If an entry with the same hash exists, it is replaced by the later
                        // element. LinkedHashMap keeps the position of the first insertion.
                        hashCache.put(inputHtmlElement.hashCode(), inputHtmlElement);
                        elements.add(inputHtmlElement);
                        break;

                    default:
                }
            }

            // add the enclosing cached form
            hashCache.put(htmlFormElement.hashCode(), htmlFormElement);
        }

        // Clearing here means identifier clashes are only checked within the next pass, not
        // against the form fields.
        elements.clear();

        // Next priority is type="submit"
        for (Element inputElement : document.select("input")) {
            if (isExcluded(inputElement))
                continue;

            String role = "";
            if (inputElement.hasAttr("type"))
                role = inputElement.attr("type");
            else if (inputElement.hasAttr("role"))
                role = inputElement.attr("role");
            else
                continue;

            if (StringUtils.isNullOrEmpty(role))
                continue;

            switch (role.toLowerCase()) {
                // are type="submit" that requires triggers
                case "submit":
                    HtmlInputElement formHtmlElement = (HtmlInputElement) createElement(inputElement,
                            HtmlElementType.searchEnum(role), elements);
                    hashCache.put(formHtmlElement.hashCode(), formHtmlElement);
                    elements.add(formHtmlElement);
                    break;
                // there is no point in handling other stuff here
                default:
            }
        }

        elements.clear();

        // Next priority is a button with type=button or type=submit
        for (Element buttonElement : document.select("button")) {
            if (isExcluded(buttonElement))
                continue;

            String role = "";
            if (buttonElement.hasAttr("type"))
                role = buttonElement.attr("type");
            else if (buttonElement.hasAttr("role"))
                role = buttonElement.attr("role");

            // An HTML button without a type submits by default, so it is recorded as BUTTON.
            if (StringUtils.isNullOrEmpty(role)) { // Default type of button element is submit
                HtmlElement buttonHtmlElement = createElement(buttonElement,
                        HtmlElementType.BUTTON, elements);
                hashCache.put(buttonHtmlElement.hashCode(), buttonHtmlElement);
                elements.add(buttonHtmlElement);
                continue;
            }

            // Other types such as "reset" are ignored.
            switch (role.toLowerCase()) {
                // are type="submit" that requires triggers
                case "button":
                case "submit":
                    HtmlElement buttonHtmlElement = createElement(buttonElement,
                            HtmlElementType.searchEnum(role), elements);
                    hashCache.put(buttonHtmlElement.hashCode(), buttonHtmlElement);
                    elements.add(buttonHtmlElement);
                    break;
                // there is no point in handling other stuff here
                default:
            }
        }

        elements.clear();

        // Next are input elements with type=button or type=submit; without a type they are taken as a button
        for (Element inputElement : document.select("input")) {
            if (isExcluded(inputElement))
                continue;

            String role = "";
            if (inputElement.hasAttr("type"))
                role = inputElement.attr("type");
            else if (inputElement.hasAttr("role"))
                role = inputElement.attr("role");

            // An input with no type and no role, or with an empty one, is taken as a button here.
            if (StringUtils.isNullOrEmpty(role)) {
                HtmlElement inputHtmlElement = createElement(inputElement,
                        HtmlElementType.BUTTON, elements);
                hashCache.put(inputHtmlElement.hashCode(), inputHtmlElement);
                elements.add(inputHtmlElement);
                continue;
            }

            switch (role.toLowerCase()) {
                // are type="submit" that requires triggers
                case "button":
                case "submit":
                    HtmlElement inputHtmlElement = createElement(inputElement,
                            HtmlElementType.searchEnum(role), elements);
                    hashCache.put(inputHtmlElement.hashCode(), inputHtmlElement);
                    elements.add(inputHtmlElement);
                    break;
                // there is no point in handling other stuff here
                default:
            }
        }

        elements.clear();

        // Also some "button"s in the page are not like these but are very much a button
        for (Element inputElement : document.select("input")) {
            if (isExcluded(inputElement))
                continue;

            String role = "";
            if (inputElement.hasAttr("type"))
                role = inputElement.attr("type");
            else if (inputElement.hasAttr("role"))
                role = inputElement.attr("role");
            else
                continue;

            // No empty check is needed here: "" falls through to default.
            switch (role.toLowerCase()) {
                // radio and checkbox inputs need a click
                case "radio":
                case "checkbox":
                    HtmlElement inputHtmlElement = createElement(inputElement,
                            HtmlElementType.searchEnum(role), elements);
                    hashCache.put(inputHtmlElement.hashCode(), inputHtmlElement);
                    elements.add(inputHtmlElement);
                    break;
                // there is no point in handling other stuff here
                default:
            }
        }

        elements.clear();

        // Need to handle simple html links.
        for (Element anchorElement : document.select("a")) {
            if (isExcluded(anchorElement))
                continue;

            // attr() gives "" for a missing attribute, so toLowerCase cannot meet null.
            String classValue = anchorElement.attr("class").toLowerCase();
            boolean hasHref = anchorElement.hasAttr("href");
            // 1. class="button" and href other than "."
            // 2. Should have onclick for button based elements
            // 3. having href as javascript method.
            if ((anchorElement.hasAttr("class") &&
                    (classValue.contains("button") || (classValue.contains("btn"))) &&
                    hasHref && !anchorElement.attr("href").equals(".")) ||
                    anchorElement.hasAttr("onclick") ||
                    (hasHref && StringUtils.containsIgnoreCase(anchorElement.attr("href"), "javascript"))) {
                HtmlElement anchorHtmlElement = createElement(anchorElement, HtmlElementType.ANCHOR, elements);
                hashCache.put(anchorHtmlElement.hashCode(), anchorHtmlElement);
                elements.add(anchorHtmlElement);
            }
        }

        // Needs to handle span elements generically
        for (Element spanElement : document.select("span")) {
            if (isExcluded(spanElement))
                continue;

            String classValue = "";
            if (spanElement.hasAttr("class"))
                classValue = spanElement.attr("class").toLowerCase();
            if ((spanElement.hasAttr("class") && (classValue.contains("button") || (classValue.contains("btn")))) ||
                    spanElement.hasAttr("onclick")) {
                HtmlElement spanHtmlElement = createElement(spanElement, HtmlElementType.SPAN, elements);
                hashCache.put(spanHtmlElement.hashCode(), spanHtmlElement);
                elements.add(spanHtmlElement);
            }
        }

        // select and ul elements go only into the cache. They are built with a null list, so their
        // identifiers are never renamed.
        for (Element el : document.select("select")) {
            if (isExcluded(el))
                continue;
            HtmlElement inputHtmlElement = createElement(el, HtmlElementType.SELECT, null);
            hashCache.put(inputHtmlElement.hashCode(), inputHtmlElement);
        }

        // sometime UL elements with onclick are also in need of a click.
        for (Element el : document.select("ul")) {
            // onclick is tested first, so most lists skip the walk up through their parents.
            if (!el.hasAttr("onclick") || isExcluded(el))
                continue;

            HtmlElement inputHtmlElement = createElement(el, HtmlElementType.UL, null);
            hashCache.put(inputHtmlElement.hashCode(), inputHtmlElement);
        }

        // Different elements that share a hash keep only the last one put. The survivors are
        // sorted by ElementOrderComparator.
        LinkedList<HtmlElement> result = new LinkedList<>(hashCache.values());
        Collections.sort(result, new ElementOrderComparator());
        return result;
    }

    /**
     * Checks if the content of the page contains a Meta refresh
     *
     * @param html the original content of the page
     *
     * @return true is a Meta refresh is found, false otherwise
     */
    public static boolean hasMetaRefresh(String html) {
        //<meta http-equiv="refresh" content="0">
        Document document = Jsoup.parse(html);
        for (Element element : document.select("meta")) {
            if (element.hasAttr("http-equiv") && element.attr("http-equiv").equalsIgnoreCase("refresh"))
                return true;
        }

        return false;
    }

    /**
     * Picks one attribute pair to identify the element. Always returns an HtmlInputElement whose
     * clickerJs is already set.
     */
    private static HtmlElement createElement(Element e, HtmlElementType htmlElementType, List<HtmlElement> existingElements) {
        HtmlInputElement htmlInputElement = null;
        Attributes attrs = e.attributes();
        if (attrs.size() > 0) {
            // identifierAttributes is searched in order id, name, class, and the first one present
            // wins.
            for (String key : identifierAttributes) {
                if (attrs.hasKey(key)) {
                    String keyValue = attrs.get(key);
                    boolean useTheKey = true;
                    // if you have seen the identifier before
                    // check if the type is same or different
                    if (existingElements != null) {
                        for (HtmlElement ele : existingElements) {
                            // The pair is already taken by an earlier element in this pass, so
                            // another attribute is chosen. The loop overwrites each time, so the
                            // last differing attribute wins. Example: id="x" already taken on
                            // <input id="x" type="text"> gives type="text".
                            if (ele.identifierName.equals(key) &&
                                    ele.identifierValue.equals(keyValue)) {
                                // bingo, we have seen this before
                                // assign using a different identifer in this case.
                                for (Attribute innerAttr : attrs) {
                                    if (ele.identifierName.equals(innerAttr.getKey())
                                            && ele.identifierValue.equals(innerAttr.getValue()))
                                        continue;
                                    useTheKey = false;
                                    htmlInputElement = new HtmlInputElement(htmlElementType,
                                            innerAttr.getKey(), innerAttr.getValue());
                                }
                            }
                        }
                    }

                    if (useTheKey)
                        htmlInputElement = new HtmlInputElement(htmlElementType, key, keyValue);
                    // Only the first identifier attribute present is considered, whether or not it
                    // was renamed.
                    break;
                }
            }

            if (htmlInputElement == null) {
                for (Attribute attr : attrs) { // If we can't find anything simple lets go with id, this too will have >0 attrs
                    // This matches any key containing "id", such as "data-id" or "hidden". The
                    // last match wins.
                    if (attr.getKey().contains("id")) {
                        htmlInputElement = new HtmlInputElement(htmlElementType, attr.getKey(), attr.getValue());
                    }
                }
            }

            if (htmlInputElement == null) {
                for (Attribute attr : attrs) {
                    htmlInputElement = new HtmlInputElement(htmlElementType, attr.getKey(), attr.getValue());
                    break;
                }
            }
        }

        if (htmlInputElement == null) {
            // With no attributes the selector becomes [=""].
            htmlInputElement = new HtmlInputElement(htmlElementType, "", "");
        }

        // Here is the javascript to be executed to trigger click or set values
        ClickerScriptBuilder.buildClickerJs(htmlInputElement);
        return htmlInputElement;
    }
}
