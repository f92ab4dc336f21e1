/*
 * Wraps a string id, and toString returns it unchanged.
 */
package bd.org.qm.speech.models;

public class WebId {
    private final String id;

    public WebId(String id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return id;
    }
}
