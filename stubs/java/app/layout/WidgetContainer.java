// Stand-in for a ConstraintLayout solver container widget: its chains per orientation and its
// optimization flags (4 = chains).
package app.layout;

class WidgetContainer extends ConstraintWidget {
    int horizontalChainCount;
    ChainLink[] horizontalChains = new ChainLink[0];
    int verticalChainCount;
    ChainLink[] verticalChains = new ChainLink[0];
    int optimizationLevel;

    WidgetContainer(String name) {
        super(name);
    }

    boolean hasOptimizationFlag(int flag) {
        return (optimizationLevel & flag) == flag;
    }
}
