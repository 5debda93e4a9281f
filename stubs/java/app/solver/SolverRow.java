// Stand-in for a constraint solver's row (ConstraintLayout solver's ArrayRow): it records the one
// weight-sharing row it is made into, for LinearSystem.addConstraint. No solving.
package app.solver;

public class SolverRow {
    String description = "row()";

    public SolverRow createRowEqualMatchDimensions(float currentWeight, float totalWeights, float nextWeight,
            SolverVariable curBegin, SolverVariable curEnd, SolverVariable nextBegin, SolverVariable nextEnd) {
        description = "matchDimensions(" + currentWeight + ", " + totalWeights + ", " + nextWeight + ", "
                + curBegin + ", " + curEnd + ", " + nextBegin + ", " + nextEnd + ")";
        return this;
    }
}
