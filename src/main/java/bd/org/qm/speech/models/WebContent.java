/*
 * Holds a speech's title, HTML description, publication date and view count. It serializes these
 * to and from JSON, storing the date as epoch milliseconds. It also derives display forms: a
 * formatted date, a styled description and a cached plain-text summary.
 */
package bd.org.qm.speech.models;

import android.text.Html;
import android.text.Spanned;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class WebContent {
    public static final String KEY_TITLE = "title";
    public static final String KEY_DES = "des";
    public static final String KEY_TIME = "time";
    public static final String KEY_TOTAL_VIEW = "totalView";


    public final String title;
    public final String description;
    public final Date publishedDate;
    public final long totalView;

    /**
     * Built on first request and reused afterwards. The description it is built from is final, so
     * the cached value cannot go stale.
     */
    private String descriptionSummary;

    public WebContent(
            String title,
            String description,
            Date publishedDate,
            long totalViewCount
    ) {
        this.title = title;
        this.description = description;
        this.publishedDate = publishedDate;
        this.totalView = totalViewCount;
    }

    public String getHumanReadableDate() {
        // Locale.US keeps month abbreviations in English whatever the device locale is, and a new
        // formatter is built on every call.
        return new SimpleDateFormat("dd MMM yyyy", Locale.US).format(publishedDate);
    }

    public Spanned getSpannedDescription() {
        return Html.fromHtml(description);
    }


    public String getDescriptionSummary() {
        if (descriptionSummary == null) {
            // The HTML is rendered to plain text, trimmed, and split on runs of whitespace. An
            // empty description gives one empty word, so its summary is " ...".
            String[] words = Html.fromHtml(description).toString().trim().split("\\s+");
            // Keeps at most the first 50 words, each followed by a space, and always appends
            // "...". For example, "a b c" becomes "a b c ...".
            int limit = Math.min(50, words.length);
            StringBuilder summaryBuilder = new StringBuilder();
            for (int i = 0; i < limit; i++) {
                summaryBuilder.append(words[i] + " ");
            }
            summaryBuilder.append("...");
            descriptionSummary = summaryBuilder.toString();
        }
        return descriptionSummary;
    }

    public JSONObject toJSON() {
        JSONObject ob = new JSONObject();
        try {
            ob.put(KEY_TITLE, title);
            ob.put(KEY_DES, description);
            // Stored as milliseconds, which fromJSON reads back with new Date(getLong).
            ob.put(KEY_TIME, publishedDate.getTime());
            ob.put(KEY_TOTAL_VIEW, totalView);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ob;
    }

    /**
     * A missing key or a malformed value is printed and gives null.
     */
    public static WebContent fromJSON(String info) {
        try {
            JSONObject ob = new JSONObject(info);
            return new WebContent(
                    ob.getString(KEY_TITLE),
                    ob.getString(KEY_DES),
                    new Date(ob.getLong(KEY_TIME)),
                    ob.getLong(KEY_TOTAL_VIEW));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public String toString() {
        return toJSON().toString();
    }
}
