/*
 * Immutable record grouping one speech's numeric id, web id, text content, media ids and
 * categorization.
 */
package bd.org.qm.speech.models;

public class QuantumSpeech {

    public final int id;
    public final WebId webId;
    public final WebContent content;
    public final WebMedia media;
    public final Categorization categorization;

    public QuantumSpeech(
            int id,
            WebId webId,
            WebContent content,
            WebMedia media,
            Categorization categorization) {
        this.id = id;
        this.webId = webId;
        this.content = content;
        this.media = media;
        this.categorization = categorization;
    }
}
