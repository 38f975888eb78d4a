package com.sollevel.aid;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

/** One ad ID record as posted to the ad ID feed; toString gives its JSON body. */
public class AidRecord
{
    private static final Gson GSON = new Gson();

    /** device record */
    public JsonObject dv;
    /** time of the record, ms since the epoch */
    public long t;
    /** advertising id */
    public String id;
    /** limit ad tracking */
    public boolean lat;
    public String ty;
    public String ver;
    /** client id */
    public String cid;

    @Override
    public String toString()
    {
        return GSON.toJson(this);
    }
}
