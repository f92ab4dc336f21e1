package bd.org.qm.qmud_client;

import bd.org.qm.qmud_client.models.BoolCollection;
import bd.org.qm.qmud_client.models.BoolCollectionHeader;
import bd.org.qm.qmud_client.models.Turtle;

/**
 * Factory for client-side objects that have no server copy yet.
 */
public class MudApi {

    /**
     * Web id 0 marks a collection the server has not seen.
     */
    public static BoolCollection constructCollection(String name, String description) {
        return new BoolCollection(new BoolCollectionHeader(0L, System.currentTimeMillis()), name, description);
    }

    /**
     * The turtle is not in any collection until its collection ids are set.
     */
    public static Turtle constructTurtle(long webId, String contentUid) {
        return new Turtle(0L, webId, contentUid, System.currentTimeMillis());
    }
}
