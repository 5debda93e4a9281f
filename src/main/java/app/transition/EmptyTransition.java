/*
 * Supplies a single shared no-op transition and factory. Every create call returns the same
 * instance, cast to the caller's type, and its matches method always returns false.
 */
package app.transition;

import app.load.LoadOptions;

public class EmptyTransition<R> implements Transition<R> {
    static final EmptyTransition<?> INSTANCE = new EmptyTransition<>();
    private static final TransitionFactory<?> FACTORY = new EmptyFactory<Object>();

    public static <R> TransitionFactory<R> factory() {
        // The unchecked cast works for any R because the factory keeps no state of type R.
        return (TransitionFactory<R>) FACTORY;
    }

    @Override
    public boolean matches(Object current, ViewAdapter viewAdapter) {
        return false;
    }

    public static class EmptyFactory<R> implements TransitionFactory<R> {

        @Override
        public Transition<R> create(LoadOptions loadOptions, boolean isFirstResource) {
            return (Transition<R>) EmptyTransition.INSTANCE;
        }
    }

}
