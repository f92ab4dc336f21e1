package bd.org.qm.qmud_client.models;

/**
 * A named collection of turtles. The local id is the row id in UserCollections.
 */
public class BoolCollection {

    public final BoolCollectionHeader header;
    private final String name;
    private final String description;
    private long localId;

    public BoolCollection(BoolCollectionHeader header, String name, String description) {
        this.header = header;
        this.name = name;
        this.description = description;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public long getLocalId() {
        return localId;
    }

    public void setLocalId(long localId) {
        this.localId = localId;
    }
}
