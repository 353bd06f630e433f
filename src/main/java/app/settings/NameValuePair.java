/*
 * Name/value pair that round-trips through a JSON object with a required name and an optional
 * value. The name is never null, because it starts empty and setName ignores null. The value may
 * be null, and equals and hashCode treat a null value as matching only another null.
 */
package app.settings;

import org.json.JSONException;
import org.json.JSONObject;

public class NameValuePair {
    private String name = "";
    private String value = null;

    /**
     * Returns null instead of throwing when the text is not valid JSON or lacks a name; an absent
     * value stays null.
     */
    public static NameValuePair fromJson(String json) {
        NameValuePair nvp = new NameValuePair();

        try {
            JSONObject pairJson = new JSONObject(json);

            nvp.setName(pairJson.getString("name"));
            nvp.setValue(pairJson.optString("value", null));
        } catch (JSONException e) {
            nvp = null;
        }

        return nvp;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other)
            return true;

        if (other == null || getClass() != other.getClass())
            return false;

        NameValuePair n = (NameValuePair) other;

        return (name.equals(n.name) && (value != null ? value.equals(n.value) : n.value == null));
    }

    @Override
    public int hashCode() {
        int result = name.hashCode();
        result = 31 * result + (value != null ? value.hashCode() : 0);
        return result;
    }

    @Override public String toString() {
        String nvpJson = null;
        JSONObject nvp = new JSONObject();

        try {
            nvp.put("name", name);

            // A null value is left out of the object, so fromJson reads it back as null.
            if (value != null)
                nvp.put("value", value);

            // If a put fails, the method returns null instead of a string.
            nvpJson = nvp.toString();
        } catch (JSONException e) {
            /* ignore */
        }

        return nvpJson;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public void setName(String name) {
        if (name != null)
            this.name = name;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
