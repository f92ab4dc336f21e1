/*
 * Holds a speech's category and tag keys and converts them to and from a JSON object under the
 * category and tags keys. It looks up the display name of the first tag through SpeechTag.
 */
package bd.org.qm.speech.models;

import bd.org.qm.speech.utils.JsonUtils;

import org.json.JSONObject;

public class Categorization {
    public static final String KEY_CATEGORY = "category";
    public static final String KEY_TAGS = "tags";

    public final String category;
    public final String[] tags;

    public Categorization(String category, String[] tags) {
        this.category = category;
        this.tags = tags;
    }

    /**
     * Returns null when there are no tags. Otherwise it returns SpeechTag's name for tags[0],
     * which is null for a key missing from its table.
     */
    public String getFirstBanglaTagName() {
        if ((tags == null) || tags.length==0) {
            return null;
        } else {
            return SpeechTag.getInstance().getBnName(tags[0]);
        }
    }

    public JSONObject toJSON() {
        JSONObject ob = new JSONObject();
        try {
            ob.put(KEY_CATEGORY, category);
            ob.put(KEY_TAGS, JsonUtils.toJSONArray(tags));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ob;
    }

    /**
     * Any parse failure, such as a missing tags array, is printed and gives null, so callers must
     * check the result.
     */
    public static Categorization fromJSON(String info) {
        try {
            JSONObject ob = new JSONObject(info);
            return new Categorization(
                    ob.getString(KEY_CATEGORY),
                    JsonUtils.toStringArray(ob.getJSONArray(KEY_TAGS)));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
