/*
 * Holds a collection's web id and creation time, which never change, plus a modified time and
 * props that may.
 */
package bd.org.qm.qmud_client.models;

public class BoolCollectionHeader {

    public final long collectionId;
    public final long created;
    private long modified;
    private int props;

    public BoolCollectionHeader(long collectionId, long created) {
        this.collectionId = collectionId;
        this.created = created;
        // A new header counts as modified at its creation time until setModified is called.
        this.modified = created;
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
}
