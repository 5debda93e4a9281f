/*
 * Checks that the CHILDREN_ALPHA property reads 1 on a new group with two children, and that after
 * animating it to 0.4 it reads 0.4 and every child has alpha 0.4 while the group's own alpha stays
 * 1.
 */
package app.animation;

import static org.junit.Assert.assertEquals;

import android.animation.ObjectAnimator;
import android.view.View;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ChildrenAlphaPropertyTest {
  @Test
  public void appliesAlphaToEachChildAndKeepsIt() {
    LinearLayout group = new LinearLayout(RuntimeEnvironment.getApplication());
    group.addView(new View(group.getContext()));
    group.addView(new View(group.getContext()));
    assertEquals(1f, ChildrenAlphaProperty.CHILDREN_ALPHA.get(group), 0f);

    ObjectAnimator animator = ObjectAnimator.ofFloat(group, ChildrenAlphaProperty.CHILDREN_ALPHA, 0f, 0.4f);
    // Setting the fraction to 1 applies the end value at once, with no animation clock running.
    animator.setCurrentFraction(1f);
    assertEquals(0.4f, ChildrenAlphaProperty.CHILDREN_ALPHA.get(group), 1e-6f);
    for (int i = 0; i < group.getChildCount(); i++) {
      assertEquals(0.4f, group.getChildAt(i).getAlpha(), 1e-6f);
    }
    assertEquals(1f, group.getAlpha(), 0f);
  }
}
