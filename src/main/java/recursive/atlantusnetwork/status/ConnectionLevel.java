/*
 * Stages that a connection reports; StateUpdateTask sends their names to the page as plain text.
 */
package recursive.atlantusnetwork.status;

public enum ConnectionLevel {
    LEVEL_CONNECTING,
    LEVEL_CONNECTED,
    LEVEL_AUTH_FAILED,
    LEVEL_NOTCONNECTED
}
