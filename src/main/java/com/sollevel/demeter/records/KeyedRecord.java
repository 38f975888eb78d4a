package com.sollevel.demeter.records;

import app.util.Logger2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Base of the cell records (identity, signal, per-radio record, mobile record): the builder keeps
 * each value under its JSON key and the record writes them in that order; nested records and lists
 * of records are written as their JSON, and a null value leaves its key out.
 */
public abstract class KeyedRecord extends BaseRecord {
    private final Map<String, Object> values;

    protected KeyedRecord(Builder builder) {
        super(builder);
        // A copy: the helper reuses one builder for every record of a type.
        values = new LinkedHashMap<>(builder.values);
    }

    @Override
    public JSONObject getJSONObject() {
        JSONObject json = new JSONObject();
        try {
            for (Map.Entry<String, Object> entry : values.entrySet())
                json.put(entry.getKey(), toJson(entry.getValue()));
        } catch (JSONException e) {
            Logger2.e("OM.KeyedRecord", "JSONException:", e.getMessage());
        }
        return json;
    }

    private static Object toJson(Object value) {
        if (value instanceof BaseRecord)
            return ((BaseRecord) value).getJSONObject();
        if (value instanceof List) {
            JSONArray array = new JSONArray();
            for (Object item : (List<?>) value)
                array.put(toJson(item));
            return array;
        }
        return value;
    }

    public abstract static class Builder extends BaseRecordBuilder {
        private final Map<String, Object> values = new LinkedHashMap<>();

        public Builder put(String key, Object value) {
            values.put(key, value);
            return this;
        }
    }
}
