package app.transition;

/**
 * Animates the change from the current content of a view to a new resource R.
 */
public interface Transition<R> {
    /**
     * Returns true when it ran an animation for current; false when the caller is to set it
     * directly.
     */
    boolean matches(R current, ViewAdapter viewAdapter);

    /**
     * The view a transition works on.
     */
    interface ViewAdapter {
    }
}
