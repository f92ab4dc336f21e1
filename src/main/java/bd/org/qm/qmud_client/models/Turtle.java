package bd.org.qm.qmud_client.models;

/**
 * One entry of a collection: a content uid with its web id, local ids and props.
 */
public class Turtle {

    public final long collectionId;
    public final long id;
    public final String contentUid;
    public final long created;
    private long localId;
    private long collectionLocalId;
    private long modified;
    private int props;

    public Turtle(long collectionId, long id, String contentUid, long created) {
        this.collectionId = collectionId;
        this.id = id;
        this.contentUid = contentUid;
        this.created = created;
        this.modified = created;
    }

    public long getLocalId() {
        return localId;
    }

    public void setLocalId(long localId) {
        this.localId = localId;
    }

    public long getCollectionLocalId() {
        return collectionLocalId;
    }

    public void setCollectionLocalId(long collectionLocalId) {
        this.collectionLocalId = collectionLocalId;
    }

    public long getModified() {
        return modified;
    }

    public void setModified(long modified) {
        this.modified = modified;
    }

    public int getProps() {
        return props;
    }

    public void setProps(int props) {
        this.props = props;
    }

    public Properties getProperties() {
        return new Properties();
    }

    /**
     * View of this turtle's props. The inactive bit is a flag, so props 0 (a new turtle, or one
     * carried over from a version-1 database) is active.
     */
    public class Properties {
        private static final int FLAG_INACTIVE = 1;

        public boolean isActive() {
            return (props & FLAG_INACTIVE) == 0;
        }

        public void makeActive() {
            props &= ~FLAG_INACTIVE;
        }

        public void makeInActive() {
            props |= FLAG_INACTIVE;
        }
    }
}
