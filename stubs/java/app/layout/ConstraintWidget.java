// Stand-in for a ConstraintLayout solver widget: the fields WidgetChainSolver reads. Anchors 0/1 are
// the horizontal begin/end, 2/3 the vertical begin/end; visibility 8 is gone.
package app.layout;

import app.solver.SolverVariable;

class ConstraintWidget {
    enum DimensionBehaviour { FIXED, WRAP_CONTENT, MATCH_CONSTRAINT }

    final ConstraintAnchor[] anchors = new ConstraintAnchor[4];
    DimensionBehaviour[] dimensionBehaviours = { DimensionBehaviour.FIXED, DimensionBehaviour.FIXED };
    int horizontalChainStyle;
    int verticalChainStyle;
    float[] weights = { -1f, -1f };
    float horizontalBias = 0.5f;
    float verticalBias = 0.5f;
    ConstraintWidget[] nextChainWidgets = new ConstraintWidget[2];
    int visibility;

    ConstraintWidget(String name) {
        String[] sides = { "left", "right", "top", "bottom" };
        for (int i = 0; i < anchors.length; i++) {
            anchors[i] = new ConstraintAnchor(this, new SolverVariable(name + "." + sides[i]));
        }
    }

    int getVisibility() {
        return visibility;
    }
}
