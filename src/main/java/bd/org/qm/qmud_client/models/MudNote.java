package bd.org.qm.qmud_client.models;

/**
 * A note on one content uid. props is stored as the note's status: 1 active, 0 removed.
 */
public class MudNote {

    public final NoteHeader header;
    public final String contentUid;
    public final short props;
    private String content;
    private int localNoteId;

    public MudNote(NoteHeader header, String contentUid, short props) {
        this.header = header;
        this.contentUid = contentUid;
        this.props = props;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public int getLocalNoteId() {
        return localNoteId;
    }

    public void setLocalNoteId(int localNoteId) {
        this.localNoteId = localNoteId;
    }
}
