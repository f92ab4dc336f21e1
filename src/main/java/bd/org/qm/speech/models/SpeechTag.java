/*
 * Lazily created singleton that parses a fixed JSON table of tag keys to name strings once, in its
 * constructor, and then answers lookups by key.
 */
package bd.org.qm.speech.models;

import org.json.JSONObject;

public class SpeechTag {
    private static SpeechTag instance;
    private JSONObject ob;

    /**
     * org.json's parser accepts single-quoted strings, so this literal parses as an object with
     * six keys.
     */
    private static final String tags = "{'gurujee' : '\u0997\u09c1\u09b0\u09c1\u099c\u09c0\u09b0 \u0986\u09b2\u09cb\u099a\u09a8\u09be','alokaion' : '\u0986\u09b2\u09cb\u0995\u09be\u09df\u09a8','family' : '\u09aa\u09b0\u09bf\u09ac\u09be\u09b0','sadakaion' : '\u09b8\u09be\u09a6\u09be\u0995\u09be\u09df\u09a8','student' : '\u09b6\u09bf\u0995\u09cd\u09b7\u09be\u09b0\u09cd\u09a5\u09c0','yoga' : '\u0987\u09df\u09cb\u0997\u09be'}";

    public static SpeechTag getInstance() {
        if (instance == null) {
            instance = new SpeechTag();
        }
        return instance;
    }

    private SpeechTag() {
        try {
            ob = new JSONObject(tags);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * For an unknown key, getString throws; the trace is printed and null is returned.
     */
    public String getBnName(String type) {
        try {
            return ob.getString(type);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
