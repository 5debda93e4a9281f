// Stand-in for a ConstraintLayout solver anchor: one side of a widget, the anchor it is connected to
// and the solver variable of its position.
package app.layout;

import app.solver.SolverVariable;

class ConstraintAnchor {
    final ConstraintWidget owner;
    final SolverVariable solverVariable;
    ConstraintAnchor target;
    int margin;

    ConstraintAnchor(ConstraintWidget owner, SolverVariable solverVariable) {
        this.owner = owner;
        this.solverVariable = solverVariable;
    }

    int getMargin() {
        // Returns the raw margin whatever the visibility, while the library's anchor gives 0 when
        // its owner is gone.
        return margin;
    }
}
