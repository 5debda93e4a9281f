// Stand-in for ConstraintLayout's chain optimizer (Optimizer.applyChainOptimized): it handles no chain,
// so WidgetChainSolver always builds the full constraint set.
package app.layout;

import app.solver.LinearSystem;

class Optimizer {
    static boolean applyChainOptimized(WidgetContainer container, LinearSystem system, int orientation,
            int offset, ChainLink chainLink) {
        return false;
    }
}
