// Stand-in for a ConstraintLayout solver chain head: define() walks the chain from first and fills
// what WidgetChainSolver reads. totalWeight is the total of the defined weights; count the visible
// match-constraint widgets; widgetCount all widgets, gone ones included.
package app.layout;

import java.util.ArrayList;

class ChainLink {
    final int orientation;
    ConstraintWidget first;
    ConstraintWidget last;
    ConstraintWidget firstVisible;
    ConstraintWidget lastVisible;
    ConstraintWidget head;
    float totalWeight;
    ArrayList<ConstraintWidget> widgets;
    boolean hasUndefinedWeights;
    boolean fillRemaining;
    int count;
    int widgetCount;

    ChainLink(ConstraintWidget first, int orientation) {
        this.first = first;
        this.orientation = orientation;
    }

    void define() {
        int offset = orientation * 2;
        boolean hasDefinedWeights = false;
        head = first;
        firstVisible = lastVisible = null;
        widgets = null;
        totalWeight = 0f;
        count = widgetCount = 0;
        hasUndefinedWeights = false;
        ConstraintWidget widget = first;
        while (widget != null) {
            widgetCount++;
            if (widget.getVisibility() != 8) {
                if (firstVisible == null) {
                    firstVisible = widget;
                }
                lastVisible = widget;
                if (widget.dimensionBehaviours[orientation] == ConstraintWidget.DimensionBehaviour.MATCH_CONSTRAINT) {
                    count++;
                    float weight = widget.weights[orientation];
                    if (weight < 0) {
                        hasUndefinedWeights = true;
                    } else {
                        totalWeight += weight;
                        hasDefinedWeights = true;
                    }
                    if (widgets == null) {
                        widgets = new ArrayList<>();
                    }
                    widgets.add(widget);
                }
            }
            last = widget;
            // The next widget belongs to the chain only when it points back to this one.
            ConstraintAnchor nextTarget = widget.anchors[offset + 1].target;
            ConstraintWidget next = nextTarget != null ? nextTarget.owner : null;
            if (next != null && (next.anchors[offset].target == null || next.anchors[offset].target.owner != widget)) {
                next = null;
            }
            widget.nextChainWidgets[orientation] = next;
            widget = next;
        }
        fillRemaining = hasUndefinedWeights && hasDefinedWeights;
    }
}
