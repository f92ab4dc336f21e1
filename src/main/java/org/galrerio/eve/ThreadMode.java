/*
 * Chooses where EventTruck runs a handler: main looper, new thread, or caller's thread.
 */
package org.galrerio.eve;

public enum ThreadMode {
    MAIN,
    BACKGROUND,
    POSTING,
}
