/*
 * Holds a speech's image, audio and video id arrays and serializes them to and from JSON arrays.
 * From the first audio id it derives a streaming URL, a file name and a download location. The has
 * checks treat null and empty arrays alike. Every first-audio accessor returns null when there is
 * no audio, and so do the download path and the download file.
 */
package bd.org.qm.speech.models;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import bd.org.qm.speech.utils.JsonUtils;
import bd.org.qm.speech.web.WebApi;

import java.io.File;

import org.json.JSONObject;

public class WebMedia {
    public static final String KEY_IMAGE_IDS = "images";
    public static final String KEY_AUDIO_IDS = "audios";
    public static final String KEY_VIDEO_IDS = "vidoes";

    private final String[] imageIds;
    private final String[] audioIds;
    private final String[] videoIds;

    public WebMedia(String[] imageIds, String[] audioIds, String[] videoIds) {
        this.imageIds = imageIds;
        this.audioIds = audioIds;
        this.videoIds = videoIds;
    }

    /**
     * True only for a non-null, non-empty array; hasAudio and hasVideo apply the same rule to
     * their arrays.
     */
    public boolean hasImage() {
        return !((imageIds == null) || (imageIds.length == 0));
    }

    public boolean hasAudio() {
        return !((audioIds == null) || (audioIds.length == 0));
    }

    public boolean hasVideo() {
        return !((videoIds == null) || (videoIds.length == 0));
    }

    public String getFirstImageUrl() {
        return "";
    }

    public String getFirstVideoUrl() {
        return "";
    }

    public String getFirstAudioUrl() {
        if (hasAudio()) {
            // The first audio id is appended to the API's audio prefix as is, without encoding. For
            // example, id "a.mp3" gives a URL ending in "/a.mp3".
            return WebApi.KEY_AUDIO_URL_PREFIX + audioIds[0];
        } else {
            return null;
        }
    }

    public String getFirstAudioFileName() {
        // The audio id itself serves as the file name, and getFirstAudioTitle returns the same id.
        if (hasAudio()) {
            return audioIds[0];
        } else {
            return null;
        }
    }

    public String getFirstAudioTitle() {
        if (hasAudio()) {
            return audioIds[0];
        } else {
            return null;
        }
    }

    /**
     * Absolute form of the file chosen below, or null when there is no audio.
     */
    public String generateFirstAudioDownloadPath(Context context) {
        File file = generateFirstAudioDownloadFileObject(context);
        if (file == null) {
            return null;
        }
        return file.getAbsolutePath();
    }

    /**
     * On Android Q and later, the file lies in the app-specific external Downloads folder from
     * getExternalFilesDir, which needs no storage permission. Earlier versions use the shared
     * public Downloads folder. Only a File object is built; nothing is created on disk.
     */
    public File generateFirstAudioDownloadFileObject(Context context) {
        if (getFirstAudioFileName() == null) {
            return null;
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                return new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS),
                        getFirstAudioFileName());
            } else {
                return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                        getFirstAudioFileName());
            }
        }
    }

    /**
     * A failed put is printed, and the object is returned with whatever keys were already added.
     */
    public JSONObject toJSON() {
        JSONObject ob = new JSONObject();
        try {
            ob.put(KEY_IMAGE_IDS, JsonUtils.toJSONArray(imageIds));
            ob.put(KEY_AUDIO_IDS, JsonUtils.toJSONArray(audioIds));
            ob.put(KEY_VIDEO_IDS, JsonUtils.toJSONArray(videoIds));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ob;
    }

    /**
     * Reads the same three keys that toJSON writes. If any array is missing, getJSONArray throws,
     * and the trace is printed and null is returned.
     */
    public static WebMedia fromJSON(String info) {
        try {
            JSONObject ob = new JSONObject(info);
            return new WebMedia(
                    JsonUtils.toStringArray(ob.getJSONArray(KEY_IMAGE_IDS)),
                    JsonUtils.toStringArray(ob.getJSONArray(KEY_AUDIO_IDS)),
                    JsonUtils.toStringArray(ob.getJSONArray(KEY_VIDEO_IDS)));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
