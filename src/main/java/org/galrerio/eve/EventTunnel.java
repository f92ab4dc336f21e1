/*
 * Callback that listeners implement to receive EventTruck events by namespace.
 */
package org.galrerio.eve;

import android.os.Bundle;

public interface EventTunnel {
    void onHandleEvent(String eventNameSpace, Bundle eventData);
}
