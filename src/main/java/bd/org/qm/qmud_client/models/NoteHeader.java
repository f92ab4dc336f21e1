/*
 * Keeps a note's web id and creation time, both fixed, and a modified time that starts equal to
 * the creation time.
 */
package bd.org.qm.qmud_client.models;

public class NoteHeader {

    public final long noteId;
    public final long created;
    private long modified;

    public NoteHeader(long noteId, long created) {
        this.noteId = noteId;
        this.created = created;
        this.modified = created;
    }

    public long getModified() {
        return modified;
    }

    public void setModified(long modified) {
        this.modified = modified;
    }
}
