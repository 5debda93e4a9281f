// Stand-in for ConstraintLayout's optimized chain path, under the name WidgetChainSolver calls it by
// (not the model class app.model.WebCommunicatingLog): it handles no chain, so WidgetChainSolver
// always builds the full constraint set.
package app.layout;

import app.solver.LinearSystem;

class WebCommunicatingLog {
    static boolean applyOptimizedChain(WidgetContainer container, LinearSystem system, int orientation,
            int offset, ChainLink chainLink) {
        return false;
    }
}
