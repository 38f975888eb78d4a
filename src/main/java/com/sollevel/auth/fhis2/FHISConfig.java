/*
 * FHISConfig holds a list of per-page action lists, where each action is a script string with an
 * optional placeholder and a completion flag, together with the config's source, blob id and the
 * raw actions JSON. parseJson builds it from a JSON array whose first object carries an "actions"
 * array of page objects. fhisConfigFromActions goes the other way, turning page-numbered element
 * lists into an array of the same page objects. FHISConfig, Actions and Action are Parcelable and
 * have clone methods for deep copies, and each Parcel constructor must read fields in exactly the
 * order writeToParcel wrote them.
 */
package com.sollevel.auth.fhis2;

import android.os.Parcel;
import android.os.Parcelable;

import app.util.Logger2;
import app.util.StringUtils;

import com.sollevel.auth.fhis2.html.HtmlElement;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The FHISConfig class is a POJO containing the information about the
 * FHIS dynamic config element
 */

public class FHISConfig implements Parcelable
{
    /**
     * Parcelled by ordinal and read back through values()[ordinal], so both sides must share the
     * same constant order.
     */
    public static enum ConfigSource
    {
        ID, SSID, PRP
    }

    /**
     * One scripted step on a page; placeholder is empty or null when the step needs no input
     * value.
     */
    public static class Action implements Parcelable
    {
        public String action;
        public String placeholder;
        public boolean completionAction = false;

        public Action()
        {

        }

        @Override
        public int describeContents()
        {
            return 0;
        }

        @Override
        public String toString()
        {
            return "Action{" +
                    "action=\"" + action + '"' +
                    ", placeholder=\"" + placeholder + '"' +
                    ", completionAction=" + completionAction +
                    '}';
        }

        @Override
        public void writeToParcel(Parcel dest, int flags)
        {
            dest.writeString(this.action);
            dest.writeString(this.placeholder);
            // The boolean goes over as one byte, 1 or 0, and the Parcel constructor turns any
            // non-zero byte back into true.
            dest.writeByte(this.completionAction ? (byte) 1 : (byte) 0);
        }

        /**
         * Shallow field copy is enough here because every field is a String or a primitive.
         */
        protected Action clone()
        {
            Action copy = new Action();
            copy.action = action;
            copy.placeholder = placeholder;
            copy.completionAction = completionAction;
            return copy;
        }

        /**
         * Read order must mirror writeToParcel: action, placeholder, then the completion byte.
         */
        protected Action(Parcel in)
        {
            this.action = in.readString();
            this.placeholder = in.readString();
            this.completionAction = in.readByte() != 0;
        }

        public static final Creator<Action> CREATOR = new Creator<Action>()
        {
            @Override
            public Action createFromParcel(Parcel source)
            {
                return new Action(source);
            }

            @Override
            public Action[] newArray(int size)
            {
                return new Action[size];
            }
        };
    }

    /**
     * All actions configured for one page, keyed by pageNumber.
     */
    public static class Actions implements Parcelable
    {
        public List<Action> actionList;
        public boolean isActionExecuted;
        public int pageNumber;

        public Actions()
        {
            actionList = new LinkedList<Action>();
        }

        @Override
        public int describeContents()
        {
            return 0;
        }

        @Override
        public String toString()
        {
            return "Actions{" +
                    "actionList=" + actionList +
                    ", isActionExecuted=" + isActionExecuted +
                    ", pageNumber=" + pageNumber +
                    '}';
        }

        @Override
        public void writeToParcel(Parcel dest, int flags)
        {
            // The list is written untyped, so reading it back needs Action's class loader, as the
            // Parcel constructor supplies.
            dest.writeList(this.actionList);
            dest.writeByte(this.isActionExecuted ? (byte) 1 : (byte) 0);
            dest.writeInt(this.pageNumber);
        }

        /**
         * Deep-copies each Action; isActionExecuted is not copied, so the copy starts with false.
         */
        protected Actions clone()
        {
            Actions copy = new Actions();
            copy.pageNumber = pageNumber;

            for (Action action : actionList)
            {
                copy.actionList.add(action.clone());
            }
            return copy;
        }

        protected Actions(Parcel in)
        {
            // Unparcelled lists are ArrayLists, while new instances start with a LinkedList;
            // callers only see List.
            this.actionList = new ArrayList<Action>();
            in.readList(this.actionList, Action.class.getClassLoader());
            this.isActionExecuted = in.readByte() != 0;
            this.pageNumber = in.readInt();
        }

        public static final Creator<Actions> CREATOR = new Creator<Actions>()
        {
            @Override
            public Actions createFromParcel(Parcel source)
            {
                return new Actions(source);
            }

            @Override
            public Actions[] newArray(int size)
            {
                return new Actions[size];
            }
        };
    }

    /** List of every page with the corresponding actions to be performed when the page is encountered */
    public List<Actions> pageActions;
    /** Source of the configuration, or null */
    public ConfigSource source;
    /** BlobID of the FHIS config */
    public long blobId;
    /** JSON of the actions */
    public String actionsJson;

    /**
     * Starts with an empty page list so parseJson and clone can add to it directly.
     */
    public FHISConfig()
    {
        pageActions = new LinkedList<Actions>();
    }

    /**
     * Parse a JSON blob and add all its FHIS actions to this object
     *
     * @param blobID - blob ID of the actions
     * @param json - string representation of the actions in JSON format
     * @param configSource - source of the FHIS config
     * @return ref to new FHISConfig object
     */
    public static FHISConfig parseJson(long blobID, String json, ConfigSource configSource)
    {
        FHISConfig fhisConfig = new FHISConfig();
        fhisConfig.blobId = blobID;
        fhisConfig.source = configSource;

        try
        {
            // Expected shape is
            // [{"actions":[{"pg":1,"pgActions":[{"action":"...","placeholder":"...","completion":true}]}]}];
            // only element 0 of the outer array is read and later elements are ignored.
            JSONArray actionsArray = new JSONArray(json);
            if (actionsArray.length() > 0)
            {
                JSONArray pageUrls = actionsArray.getJSONObject(0).getJSONArray("actions");
                // With org.json, getJSONArray throws JSONException when "actions" is missing, so
                // that case ends in the catch block below.
                if (pageUrls != null)
                {
                    // Keeps the inner "actions" array as text, the same shape
                    // fhisConfigFromActions produces.
                    fhisConfig.actionsJson = pageUrls.toString();
                    for (int i = 0; i < pageUrls.length(); i++)
                    {
                        JSONObject baseObject = pageUrls.getJSONObject(i);
                        if (baseObject != null)
                        {
                            Actions allActions = new Actions();
                            // optInt yields 0 when "pg" is absent, so such a page gets page number
                            // 0.
                            allActions.pageNumber = baseObject.optInt("pg");
                            JSONArray pageActions = baseObject.getJSONArray("pgActions");
                            for (int j = 0; j < pageActions.length(); j++)
                            {
                                JSONObject actionJson = pageActions.getJSONObject(j);
                                Action action = new Action();
                                // "action" is required and its absence aborts the whole parse; a
                                // missing placeholder becomes "" through optString, and a missing
                                // "completion" becomes false.
                                action.action = actionJson.getString("action");
                                action.placeholder = actionJson.optString("placeholder");
                                action.completionAction = actionJson.optBoolean("completion", false);
                                allActions.actionList.add(action);
                            }
                            fhisConfig.pageActions.add(allActions);
                        }
                    }
                }
            }
        }
        catch (JSONException e)
        {
            Logger2.e("SMC.FHISConfig", e.getMessage());
            // Any parse error drops every page added so far, while blobId, source and an
            // actionsJson already set at that point are kept. For "[]" the result simply has no
            // pages and a null actionsJson.
            fhisConfig.pageActions.clear();
        }
        return fhisConfig;
    }

    @Override
    public String toString()
    {
        return "FHISConfig{" +
                "allActions=" + pageActions +
                ", source=" + source +
                ", blobId=" + blobId +
                '}';
    }

    /**
     * Stamps each element's pageNumber with its map key, which changes the caller's elements. It
     * then emits one {"pg", "pgActions"} object per entry, with each element's clickerJs as
     * "action". A null or empty map gives "[]", and no "completion" key is ever written, so
     * parsing the result back sets completion to false.
     */
    public static String fhisConfigFromActions(Map<Integer, List<HtmlElement>> actions) throws JSONException
    {
        JSONArray pageActionsJSArray = new JSONArray();

        if(actions != null && actions.size() > 0)
        {
            for (Map.Entry<Integer, List<HtmlElement>> pageElements : actions.entrySet())
            {
                // setting page number
                for (HtmlElement htmlElem : pageElements.getValue())
                {
                    htmlElem.pageNumber = pageElements.getKey();
                }
            }

            for (Map.Entry<Integer, List<HtmlElement>> pageElements : actions.entrySet())
            {
                JSONObject configObj = new JSONObject();
                JSONArray configArray = new JSONArray();
                configObj.put("pg", pageElements.getKey());
                List<HtmlElement> htmlElemList = pageElements.getValue();
                for (int index = 0; index < htmlElemList.size(); ++index)
                {
                    HtmlElement htmlElement = htmlElemList.get(index);
                    JSONObject htmlObj = new JSONObject();
                    htmlObj.put("action", htmlElement.clickerJs);
                    // The placeholder key is left out when the type is null or empty; parseJson
                    // then reads it back as "".
                    if (!StringUtils.isNullOrEmpty(htmlElement.placeHolderType))
                    {
                        htmlObj.put("placeholder", htmlElement.placeHolderType);
                    }
                    configArray.put(htmlObj);
                }
                configObj.put("pgActions", configArray);
                pageActionsJSArray.put(configObj);
            }
        }

        return pageActionsJSArray.toString();
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // Field order here is pageActions, blobId, actionsJson, then the source ordinal, with -1
        // standing for null.
        dest.writeTypedList(this.pageActions);
        dest.writeLong(this.blobId);
        dest.writeString(this.actionsJson);
        dest.writeInt(this.source == null ? -1 : this.source.ordinal());
    }

    @Override
    public FHISConfig clone()
    {
        // Pages are cloned one by one through Actions.clone, so the copy shares no lists with this
        // object.
        FHISConfig copy = new FHISConfig();
        copy.blobId = blobId;
        copy.actionsJson = actionsJson;
        for (Actions actions : pageActions)
        {
            copy.pageActions.add(actions.clone());
        }
        copy.source = source;
        return copy;
    }

    protected FHISConfig(Parcel in)
    {
        // Reads back the typed list written first in writeToParcel, using the Actions creator.
        this.pageActions = in.createTypedArrayList(Actions.CREATOR);
        this.blobId = in.readLong();
        this.actionsJson = in.readString();
        int tmpSource = in.readInt();
        // Reverses the -1 encoding; for example an ordinal of 2 maps back to PRP, and -1 maps back
        // to null.
        this.source = tmpSource == -1 ? null : ConfigSource.values()[tmpSource];
    }

    public static final Parcelable.Creator<FHISConfig> CREATOR = new Parcelable.Creator<FHISConfig>()
    {
        @Override
        public FHISConfig createFromParcel(Parcel source)
        {
            return new FHISConfig(source);
        }

        @Override
        public FHISConfig[] newArray(int size)
        {
            return new FHISConfig[size];
        }
    };
}
