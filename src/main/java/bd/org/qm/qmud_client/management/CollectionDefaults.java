/*
 * Keeps one cached favorite collection for the process. On first use it loads the collection by
 * name from the UserCollections database, and inserts a new one when none is stored.
 * UserCollections.initInstance must have run before getFavorite, since getInstance throws
 * otherwise.
 */
package bd.org.qm.qmud_client.management;

import android.util.Log;

import bd.org.qm.qmud_client.MudApi;
import bd.org.qm.qmud_client.models.BoolCollection;

public class CollectionDefaults {

    private static final String TAG = CollectionDefaults.class.getSimpleName();

    private static BoolCollection favorite;
    public static final String COLLECTION_NAME_FAVORITE = "favorite";
    public static final String COLLECTION_DES_FAVORITE = "Favorites";

    /**
     * Drops the cached collection so the next getFavorite call queries the database again.
     */
    public static void clearFavoriteSingleton() {
        favorite = null;
    }

    public static BoolCollection getFavorite() {

        if (favorite == null) {
            favorite = UserCollections.getInstance().getFirstCollectionByName(COLLECTION_NAME_FAVORITE);

            if (favorite == null) {
                Log.d(TAG, "Default Collection favorite doesn't exist");

                favorite = MudApi.constructCollection(COLLECTION_NAME_FAVORITE, COLLECTION_DES_FAVORITE);
                long id = UserCollections.getInstance().addCollection(favorite);
                Log.d(TAG, "LocalId : " + id);
                favorite.setLocalId(id);
            }
        }

        return favorite;

    }

}
