/*
 * Checks that EmptyTransition.factory hands out one shared transition whatever the type argument,
 * data source and flag, and that this transition never matches, so nothing runs.
 */
package app.transition;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import org.junit.Test;

import app.load.LoadOptions;

public class EmptyTransitionTest {
  @Test
  public void factoryHandsOutTheSharedTransitionThatRunsNothing() {
    TransitionFactory<String> factory = EmptyTransition.factory();
    Transition<String> transition = factory.create(LoadOptions.REMOTE, true);
    assertSame(transition, EmptyTransition.<Integer>factory().create(LoadOptions.MEMORY_CACHE, false));
    assertFalse(transition.matches("new", null));
  }
}
