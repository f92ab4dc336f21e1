/*
 * Fetches speech records from a JSON web API and turns them into QuantumSpeech objects. getNext
 * walks the feed page by page using a cursor kept in the singleton, while
 * getUpdatedListUpdatedFrom asks for records updated after a given time. Both read the response
 * through getResponseFrom and take the first element of the top-level array as the page. They pass
 * its results array through getFromJsonArray and fromJSON, which builds the model parts and gets a
 * local id from SpeechCache. Network and parse errors are printed and turn into a null result, and
 * dropInstance resets the cursor by discarding the singleton.
 */
package bd.org.qm.speech.web;

import android.os.Build;
import android.util.Log;

import bd.org.qm.speech.cache.SpeechCache;
import bd.org.qm.speech.models.Categorization;
import bd.org.qm.speech.models.QuantumSpeech;
import bd.org.qm.speech.models.WebContent;
import bd.org.qm.speech.models.WebId;
import bd.org.qm.speech.models.WebMedia;
import bd.org.qm.speech.utils.JsonUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebApi {

    public static final String KEY_AUDIO_URL_PREFIX = "https://files.speechapp.example/media/audio/speech/";

    private static WebApi instance;
    /**
     * The value "0" means no page has been requested yet, so the first call goes to the bare root
     * URL; afterwards this holds the server's page_next value, and a null or the text "null" marks
     * the end.
     */
    private String pageNext = "0";

    private static final String TAG = WebApi.class.getSimpleName();
    /**
     * The root can be overridden with the speech.api.url system property, read once when the class
     * loads.
     */
    private static final String API_ROOT_URL = System.getProperty("speech.api.url", "https://speech.speechapp.example/api/v1");

    public static WebApi getInstance() {
        if (instance == null) {
            instance = new WebApi();
        }
        return instance;
    }

    public static void dropInstance() {
        instance = null;
    }

    public List<QuantumSpeech> getUpdatedListUpdatedFrom(long fromDateTime) {
        try {
            // For example, 1700000000123 ms becomes 1700000000 s, because integer division drops
            // the millisecond remainder.
            fromDateTime /= 1000; // API Use Second Instead of Millisecond
            String apiUrl = API_ROOT_URL;
            apiUrl += "?update_gt=" + fromDateTime;
            String apiResponse = getResponseFrom(apiUrl);
            JSONObject jsonObjectPage = new JSONArray(apiResponse).getJSONObject(0);
            JSONArray results = jsonObjectPage.getJSONArray("results");
            return getFromJsonArray(results);
        } catch (IOException | JSONException | ParseException e) {
            e.printStackTrace();
        }
        return null;
    }

    public List<QuantumSpeech> getNext() {
        try {
            if (hasNext()) {
                String apiUrl = API_ROOT_URL;
                // With the cursor at "5" this produces the root URL followed by ?page_next=5.
                apiUrl += pageNext.equals("0") ? "" : "?page_next=" + pageNext;
                String apiResponse = getResponseFrom(apiUrl);
                JSONObject jsonObjectPage = new JSONArray(apiResponse).getJSONObject(0);
                // The cursor advances as soon as the page is read, before its results are
                // converted.
                pageNext = jsonObjectPage.getString("page_next");
                JSONArray results = jsonObjectPage.getJSONArray("results");
                return getFromJsonArray(results);
            }
        } catch (IOException | JSONException | ParseException e) {
            e.printStackTrace();
        }
        // Null here covers both the case of no further page and a failed request or parse.
        return null;
    }

    public boolean hasNext() {
        return pageNext != null && !pageNext.equalsIgnoreCase("null");
    }

    /**
     * A single malformed entry throws out of the loop, so no partial list is returned.
     */
    public List<QuantumSpeech> getFromJsonArray(JSONArray results) throws JSONException, ParseException {
        List<QuantumSpeech> speeches = new ArrayList<>();
        for (int i = 0; i < results.length(); i++) {
            JSONObject jsonObject = results.getJSONObject(i);
            QuantumSpeech speech = fromJSON(jsonObject);
            speeches.add(speech);
        }
        return speeches;
    }

    public QuantumSpeech fromJSON(JSONObject jsonObject) throws JSONException, ParseException {

        // Required fields use get*, which throws JSONException when a field is absent; the four
        // array fields are checked with isNull, so an absent or null array becomes an empty one.
        String webId = jsonObject.getString("nod_node_id");
        Log.d(TAG, "Translating : " + webId);

        String title = jsonObject.getString("nod_title");
        String description = jsonObject.getString("nod_description");
        String publishedDateStr = jsonObject.getString("nod_published_date");
        String category = jsonObject.getString("nod_category");

        String[] nodTags = new String[0];
        if (!jsonObject.isNull("nod_tags")) {
            nodTags = JsonUtils.toStringArray(jsonObject.getJSONArray("nod_tags"));
        }

        String[] nodAudio = new String[0];
        if (!jsonObject.isNull("nod_audio")) {
            nodAudio = JsonUtils.toStringArray(jsonObject.getJSONArray("nod_audio"));
        }

        String[] nodVideo = new String[0];
        if (!jsonObject.isNull("nod_video_embedded")) {
            nodVideo = JsonUtils.toStringArray(jsonObject.getJSONArray("nod_video_embedded"));
        }

        String[] nodImages = new String[0];
        if (!jsonObject.isNull("nod_images")) {
            nodImages = JsonUtils.toStringArray(jsonObject.getJSONArray("nod_images"));
        }

        long totalView = jsonObject.getLong("nod_total_view");

        WebId wId = new WebId(webId);
        WebContent wContent = new WebContent(title, description, parseDate(publishedDateStr), totalView);
        WebMedia wMedia = new WebMedia(nodImages, nodAudio, nodVideo);
        Categorization cat = new Categorization(category, nodTags);

        // SpeechCache maps the web id to the local int id that the list and detail screens use.
        int generatedId = SpeechCache.getInstance().getId(wId);
        return new QuantumSpeech(generatedId, wId, wContent, wMedia, cat);
    }

    private String getResponseFrom(String apiUrl) throws IOException {
        InputStream inputStream = new URL(apiUrl).openStream();
        Log.e(TAG, "Opening : " + apiUrl);

        String jsonResponse;
        try {
            // API 18 and older use the local reader, and newer versions use commons-io; both
            // decode the bytes as UTF-8.
            jsonResponse = Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2 ? toString(inputStream) : IOUtils.toString(inputStream, "UTF-8");
        } finally {
            // The stream is closed in finally, so it is released even when reading throws.
            inputStream.close();
        }
        return jsonResponse;
    }

    // Reads the whole stream into a String as UTF-8
    private String toString(InputStream inputStream) {
        String inputStreamString = "";
        try {
            int BUFFER_SIZE = 1024;
            char[] inputBuffer = new char[BUFFER_SIZE];
            StringBuilder sb = new StringBuilder();
            Reader in = new InputStreamReader(inputStream, "UTF-8");
            int l;
            // Reads up to 1024 chars per pass until read returns -1; on an IOException the partial
            // text is discarded and an empty string is returned.
            while ((l = in.read(inputBuffer, 0, inputBuffer.length)) > 0) {
                sb.append(inputBuffer, 0, l);
            }
            inputStreamString = sb.toString();
        } catch (IOException ignored) {
        }
        return inputStreamString;
    }

    private Date parseDate(String webDate) throws ParseException {
        // A new formatter is made on each call; the pattern expects the form "year-month-day
        // hour:minute:second", read in the device's default time zone, and a mismatching string
        // throws ParseException.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(webDate);
    }
}
