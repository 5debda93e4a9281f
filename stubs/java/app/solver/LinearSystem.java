// Stand-in for a constraint solver's linear system (ConstraintLayout solver's LinearSystem): it
// records each constraint it is given, in order, as text in calls. It solves nothing.
package app.solver;

import java.util.ArrayList;
import java.util.List;

public class LinearSystem {
    public final List<String> calls = new ArrayList<>();

    public void addGreaterThan(SolverVariable a, SolverVariable b, int margin, int strength) {
        calls.add("greaterThan(" + a + ", " + b + ", " + margin + ", " + strength + ")");
    }

    public void addLowerThan(SolverVariable a, SolverVariable b, int margin, int strength) {
        calls.add("lowerThan(" + a + ", " + b + ", " + margin + ", " + strength + ")");
    }

    public void addCentering(SolverVariable a, SolverVariable aTarget, int m1, float bias,
            SolverVariable b, SolverVariable bTarget, int m2, int strength) {
        calls.add("centering(" + a + ", " + aTarget + ", " + m1 + ", " + bias + ", "
                + b + ", " + bTarget + ", " + m2 + ", " + strength + ")");
    }

    public SolverRow createRow() {
        return new SolverRow();
    }

    public void addConstraint(SolverRow row) {
        calls.add(row.description);
    }
}
