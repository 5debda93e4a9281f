// Stand-in for a constraint solver's variable (ConstraintLayout solver's SolverVariable): a name only.
package app.solver;

public class SolverVariable {
    final String name;

    public SolverVariable(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
