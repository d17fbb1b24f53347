/*
 * Callback with no arguments, signalling that some task has finished.
 */
package torrivia.chatmycar.Listener;

public interface OnTaskCompleted {
    void onTaskCompleted();
}
