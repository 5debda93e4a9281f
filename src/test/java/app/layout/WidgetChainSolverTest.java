/*
 * Builds a chain of widgets in a container, runs WidgetChainSolver.applyChains on a LinearSystem
 * that records its calls, and compares the calls as text: a spread chain bridging a gone widget,
 * spread inside, packed with a head bias, and match-constraint widgets sharing space by weight.
 */
package app.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import app.solver.LinearSystem;

public class WidgetChainSolverTest {
    /**
     * One container per test; each apply call replaces its chain for the orientation.
     */
    private final WidgetContainer parent = new WidgetContainer("P");

    /** Chains the named widgets between the parent's sides, each begin margin 8, and applies it. */
    private String apply(int orientation, int style, ConstraintWidget... widgets) {
        // Anchor pairs per orientation: offset and offset+1 are begin and end, shown as left/right
        // for 0 and top/bottom for 1.
        int offset = orientation * 2;
        widgets[0].anchors[offset].target = parent.anchors[offset];
        for (int i = 0; i < widgets.length; i++) {
            widgets[i].anchors[offset].margin = 8;
            if (i > 0) {
                // Each link goes both ways: this widget's begin targets the previous end, and the
                // previous end targets this begin.
                widgets[i].anchors[offset].target = widgets[i - 1].anchors[offset + 1];
                widgets[i - 1].anchors[offset + 1].target = widgets[i].anchors[offset];
            }
        }
        // The tail's end keeps margin 0, which is the 0 in every P.right or P.bottom entry.
        widgets[widgets.length - 1].anchors[offset + 1].target = parent.anchors[offset + 1];
        // The style goes on the head for both orientations so one helper serves either; the tests
        // use 0 for spread, 1 for spread inside and 2 for packed.
        widgets[0].horizontalChainStyle = style;
        widgets[0].verticalChainStyle = style;
        ChainLink[] chains = { new ChainLink(widgets[0], orientation) };
        if (orientation == 0) {
            parent.horizontalChains = chains;
            parent.horizontalChainCount = 1;
        } else {
            parent.verticalChains = chains;
            parent.verticalChainCount = 1;
        }
        parent.optimizationLevel = 4;
        LinearSystem system = new LinearSystem();
        WidgetChainSolver.applyChains(parent, system, orientation);
        // The recorded calls in order, as one string such as [greaterThan(A.left, P.left, 8, 5),
        // ...].
        return system.calls.toString();
    }

    @Test
    public void spreadChainBridgesGoneWidget() {
        ConstraintWidget a = new ConstraintWidget("A");
        ConstraintWidget b = new ConstraintWidget("B");
        ConstraintWidget c = new ConstraintWidget("C");
        // With B gone, A is centred between the parent and C, and C between A and the parent; B
        // gets no centering of its own.
        b.visibility = 8;
        // Every link is bounded; the spread pass skips the gone B and links A to C.
        assertEquals("[greaterThan(A.left, P.left, 8, 5), lowerThan(A.left, P.left, 8, 4), "
                + "greaterThan(B.left, A.right, 8, 6), lowerThan(B.left, A.right, 8, 4), "
                + "greaterThan(C.left, B.right, 8, 6), lowerThan(C.left, B.right, 8, 4), "
                + "lowerThan(C.right, P.right, 0, 5), "
                + "centering(A.left, P.left, 8, 0.5, C.left, A.right, 8, 4), "
                + "centering(C.left, A.right, 8, 0.5, P.right, C.right, 0, 4), "
                + "centering(A.left, P.left, 8, 0.5, P.right, C.right, 0, 5)]", apply(0, 0, a, b, c));
    }

    @Test
    public void spreadInsideChainPinsEnds() {
        // Only the inner gap is centred; head and tail each get an extra lowerThan to the parent,
        // ahead of the whole-chain centering.
        assertEquals("[greaterThan(A.top, P.top, 8, 5), lowerThan(A.top, P.top, 8, 4), "
                + "greaterThan(B.top, A.bottom, 8, 6), lowerThan(B.top, A.bottom, 8, 4), "
                + "greaterThan(C.top, B.bottom, 8, 6), lowerThan(C.top, B.bottom, 8, 4), "
                + "lowerThan(C.bottom, P.bottom, 0, 5), "
                + "centering(B.top, A.bottom, 8, 0.5, C.top, B.bottom, 8, 4), "
                + "lowerThan(A.top, P.top, 8, 5), lowerThan(C.bottom, P.bottom, 0, 5), "
                + "centering(A.top, P.top, 8, 0.5, P.bottom, C.bottom, 0, 5)]",
                apply(1, 1, new ConstraintWidget("A"), new ConstraintWidget("B"), new ConstraintWidget("C")));
    }

    @Test
    public void packedChainIsCentredWithHeadBias() {
        ConstraintWidget a = new ConstraintWidget("A");
        // The head's bias 0.25 replaces the 0.5 of the other chains in the final centering; in a
        // packed chain the inner link gets 6 in both directions.
        a.horizontalBias = 0.25f;
        assertEquals("[greaterThan(A.left, P.left, 8, 5), lowerThan(A.left, P.left, 8, 1), "
                + "greaterThan(B.left, A.right, 8, 6), lowerThan(B.left, A.right, 8, 6), "
                + "lowerThan(B.right, P.right, 0, 5), "
                + "centering(A.left, P.left, 8, 0.25, P.right, B.right, 0, 5)]", apply(0, 2, a, new ConstraintWidget("B")));
    }

    @Test
    public void weightsShareTheSpace() {
        ConstraintWidget a = new ConstraintWidget("A");
        ConstraintWidget b = new ConstraintWidget("B");
        ConstraintWidget c = new ConstraintWidget("C");
        for (ConstraintWidget w : Arrays.asList(a, b, c)) {
            w.dimensionBehaviours[0] = ConstraintWidget.DimensionBehaviour.MATCH_CONSTRAINT;
        }
        a.weights[0] = 1f;
        b.weights[0] = 2f;
        // C has no weight while others do: it is held at size 0; A and B share the total of 3.
        String calls = apply(0, 0, a, b, c);
        assertTrue(calls, calls.contains("lowerThan(C.right, P.right, 0, 5), "
                + "matchDimensions(1.0, 3.0, 2.0, A.left, A.right, B.left, B.right), lowerThan(C.right, C.left, 0, 4), "
                + "centering(A.left, P.left, 8, 0.5, B.left, A.right, 8, 6)"));
        // With no weight set at all, each counts 1 out of the widget count.
        a.weights[0] = -1f;
        b.weights[0] = -1f;
        // Each of A, B and C then counts 1 out of 3, so the pairs A–B and B–C each get
        // matchDimensions with 1.0 and 1.0.
        calls = apply(0, 0, a, b, c);
        assertTrue(calls, calls.contains("lowerThan(C.right, P.right, 0, 5), "
                + "matchDimensions(1.0, 3.0, 1.0, A.left, A.right, B.left, B.right), "
                + "matchDimensions(1.0, 3.0, 1.0, B.left, B.right, C.left, C.right), centering("));
    }
}
