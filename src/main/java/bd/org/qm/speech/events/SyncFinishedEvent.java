package bd.org.qm.speech.events;

/**
 * This is immutable object which represents that process of
 * database sync is finished
 */
public class SyncFinishedEvent {
}
