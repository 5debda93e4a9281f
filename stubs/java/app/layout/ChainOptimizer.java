// Stand-in for ConstraintLayout's optimized chain path: it handles no chain, so WidgetChainSolver
// always builds the full constraint set.
package app.layout;

import app.solver.LinearSystem;

class ChainOptimizer {
    static boolean applyOptimizedChain(WidgetContainer container, LinearSystem system, int orientation,
            int offset, ChainLink chainLink) {
        return false;
    }
}
