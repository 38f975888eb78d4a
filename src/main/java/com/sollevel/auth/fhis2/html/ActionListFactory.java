package com.sollevel.auth.fhis2.html;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Builder class of {@link HtmlAction}
 */
public class ActionListFactory {

    public ActionListFactory() {
    }

    /**
     * Generates a list of HtmlActions from the given parameter list of html elements.
     * See {@link HtmlAction} for more info about HtmlAction
     *
     * @param htmlElements interactable html elements list.
     *
     * @return an ordered list of {@link HtmlAction}
     */
    public static LinkedList<HtmlAction> createActionList(List<HtmlElement> htmlElements) {

        // Result order: one action per trigger (each joined with every field), then one per form
        // with every field, then each form alone. Example: 2 fields, 1 submit and 1 form give 3
        // actions.
        LinkedList<HtmlAction> htmlActions = new LinkedList<>();

        List<HtmlElement> 
        inputElements = new LinkedList<>();
        // Index-3 types other than FORM, such as UNKNOWN, fall into no list and never reach an
        // action.
        for (HtmlElement e : htmlElements)
            if (e.htmlElementType.getIndex() == 1) {
                inputElements.add(e);
            }

        List<HtmlElement> submitElements = new LinkedList<>();
        for (HtmlElement e : htmlElements)
            if (e.htmlElementType.getIndex() == 2) {
                submitElements.add(e);
            }

        List<HtmlElement> formElements = new LinkedList<>();
        for (HtmlElement e : htmlElements)
            if (e.htmlElementType == HtmlElementType.FORM) {
                formElements.add(e);
            }

        // If we have submit buttons then the action list will be based on them
        if (submitElements.size() > 0) {
            for (HtmlElement submitButtonElement : submitElements) {
                List<HtmlElement> list = new LinkedList<>();
                list.add(submitButtonElement);
                list.addAll(inputElements);
                // Sorting puts the trigger in its place among the fields, following
                // ElementOrderComparator.
                Collections.sort(list, new ElementOrderComparator());
                htmlActions.add(new HtmlAction(list));
            }
        }

        // if there are no submit buttons ever try to submit the form itself.
        if (submitElements.size() == 0 || formElements.size() > 0) {
            for (HtmlElement formElement : formElements) {
                List<HtmlElement> list = new LinkedList<>();
                list.add(formElement);
                list.addAll(inputElements);
                Collections.sort(list, new ElementOrderComparator());
                htmlActions.add(new HtmlAction(list));
            }
        }

        // try submitting the forms alone.
        for (HtmlElement formElement : formElements) {
            List<HtmlElement> list = new LinkedList<>();
            list.add(formElement);
            htmlActions.add(new HtmlAction(list));
        }

        return htmlActions;
    }


}
