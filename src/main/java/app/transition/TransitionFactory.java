/*
 * Declares how a transition is created from load options and a first-resource flag.
 */
package app.transition;

import app.load.LoadOptions;

public interface TransitionFactory<R> {
    Transition<R> create(LoadOptions loadOptions, boolean isFirstResource);
}
