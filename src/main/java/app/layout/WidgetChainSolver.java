/*
 * Turns the container's horizontal or vertical widget chains into constraints on a LinearSystem.
 * applyChains picks the chain array and an anchor offset for the orientation (0 horizontal, 2
 * vertical; anchors[offset] is a widget's begin and anchors[offset + 1] its end), calls define on
 * each chain and then either Optimizer or applyChain. applyChain first links each widget's begin
 * to its predecessor and, when the container wraps its content, keeps the chain inside it. It then
 * ties match-constraint widgets together by weight, and finally centers or spreads the visible
 * widgets according to the head widget's chain style: spread, spread inside or packed.
 */
package app.layout;

import app.solver.LinearSystem;
import app.solver.SolverRow;
import app.solver.SolverVariable;

import java.util.ArrayList;

class WidgetChainSolver {
    static void applyChains(WidgetContainer constraintWidgetContainer, LinearSystem linearSystem, int orientation) {
        int offset;
        int chainCount;
        ChainLink[] chainLinks;
        if (orientation == 0) {
            chainCount = constraintWidgetContainer.horizontalChainCount;
            chainLinks = constraintWidgetContainer.horizontalChains;
            offset = 0;
        } else {
            chainCount = constraintWidgetContainer.verticalChainCount;
            chainLinks = constraintWidgetContainer.verticalChains;
            offset = 2;
        }
        for (int index = 0; index < chainCount; index++) {
            ChainLink chainLink = chainLinks[index];
            // define runs before anything reads the chain, since first, last, the visible ends,
            // head, weights and counts used below come from it.
            chainLink.define();
            // applyChain runs unless optimization flag 4 is set and Optimizer.applyChainOptimized
            // reports that it handled the chain itself.
            if (!constraintWidgetContainer.hasOptimizationFlag(4) || !Optimizer.applyChainOptimized(constraintWidgetContainer, linearSystem, orientation, offset, chainLink)) {
                applyChain(constraintWidgetContainer, linearSystem, orientation, offset, chainLink);
            }
        }
    }

    static void applyChain(WidgetContainer constraintWidgetContainer, LinearSystem linearSystem, int orientation, int offset, ChainLink chainLink) {
        ConstraintWidget first = chainLink.first;
        ConstraintWidget last = chainLink.last;
        ConstraintWidget firstVisible = chainLink.firstVisible;
        ConstraintWidget lastVisible = chainLink.lastVisible;
        ConstraintWidget head = chainLink.head;
        float totalWeights = chainLink.totalWeight;
        // True when the container wraps its content in this orientation; it changes link strengths
        // and adds the bounds that keep the chain inside the container.
        boolean isWrapContent = constraintWidgetContainer.dimensionBehaviours[orientation] == ConstraintWidget.DimensionBehaviour.WRAP_CONTENT;
        boolean isChainSpread;
        boolean isChainSpreadInside;
        boolean isChainPacked;
        if (orientation == 0) {
            int style = head.horizontalChainStyle;
            isChainSpread = style == 0;
            isChainSpreadInside = style == 1;
            isChainPacked = style == 2;
        } else {
            int style = head.verticalChainStyle;
            isChainSpread = style == 0;
            isChainSpreadInside = style == 1;
            isChainPacked = style == 2;
        }

        // Connect every widget of the chain to its predecessor
        ConstraintWidget widget = first;
        boolean done = false;
        while (!done) {
            ConstraintWidget next = null;
            ConstraintAnchor begin = widget.anchors[offset];
            // Starts at 4, or at 1 when the container wraps or the chain is packed; the branches
            // below raise it to 6 for packed widgets after the first visible one, and set it to 4
            // for a spread chain in a wrapping container.
            int strength = !isWrapContent && !isChainPacked ? 4 : 1;
            int margin = begin.getMargin();
            // For widgets after first, begin.target belongs to the preceding widget, so its margin
            // is added: a begin margin of 8 and a target margin of 4 give 12.
            if (begin.target != null && widget != first) {
                margin += begin.target.getMargin();
            }
            if (isChainPacked && widget != first && widget != firstVisible) {
                strength = 6;
            } else if (isChainSpread && isWrapContent) {
                strength = 4;
            }
            // The begin is held both at least and at most margin past its target, which pins the
            // gap when both bounds hold; only the lower bound for firstVisible uses strength 5
            // instead of 6.
            if (begin.target != null) {
                if (widget == firstVisible) {
                    linearSystem.addGreaterThan(begin.solverVariable, begin.target.solverVariable, margin, 5);
                } else {
                    linearSystem.addGreaterThan(begin.solverVariable, begin.target.solverVariable, margin, 6);
                }
                linearSystem.addLowerThan(begin.solverVariable, begin.target.solverVariable, margin, strength);
            }
            if (isWrapContent) {
                // In a wrapping container, a visible match-constraint widget is kept from having
                // its end before its begin, and every widget's begin stays at or after the
                // container's begin.
                if (widget.getVisibility() != 8 && widget.dimensionBehaviours[orientation] == ConstraintWidget.DimensionBehaviour.MATCH_CONSTRAINT) {
                    ConstraintAnchor[] anchors = widget.anchors;
                    linearSystem.addGreaterThan(anchors[offset + 1].solverVariable, anchors[offset].solverVariable, 0, 5);
                }
                linearSystem.addGreaterThan(widget.anchors[offset].solverVariable, constraintWidgetContainer.anchors[offset].solverVariable, 0, 6);
            }
            // Follow the chain only if the next widget points back to this one
            ConstraintAnchor nextTarget = widget.anchors[offset + 1].target;
            if (nextTarget != null) {
                ConstraintWidget nextOwner = nextTarget.owner;
                ConstraintAnchor backTarget = nextOwner.anchors[offset].target;
                if (backTarget != null && backTarget.owner == widget) {
                    next = nextOwner;
                }
            }
            if (next != null) {
                widget = next;
            } else {
                done = true;
            }
        }

        if (lastVisible != null) {
            ConstraintAnchor lastTarget = last.anchors[offset + 1].target;
            if (lastTarget != null) {
                ConstraintAnchor end = lastVisible.anchors[offset + 1];
                // lastVisible's end is bounded by last's end target with a negated margin, as
                // firstVisible's begin is by its target: a margin of 16 keeps the end at least 16
                // before the target, even when trailing widgets are gone.
                linearSystem.addLowerThan(end.solverVariable, lastTarget.solverVariable, -end.getMargin(), 5);
            }
        }
        // Makes a wrapping container's end reach at least last's end plus its margin, so the
        // container grows to hold the chain.
        if (isWrapContent) {
            ConstraintAnchor lastEnd = last.anchors[offset + 1];
            linearSystem.addGreaterThan(constraintWidgetContainer.anchors[offset + 1].solverVariable, lastEnd.solverVariable, lastEnd.getMargin(), 6);
        }

        // Distribute match-constraint widgets by their weights
        ArrayList<ConstraintWidget> widgets = chainLink.widgets;
        if (widgets != null) {
            int size = widgets.size();
            if (size > 1) {
                // When no match-constraint widget has a weight, the divisor is the widget count;
                // otherwise it is chainLink.totalWeight.
                float weightTotal = chainLink.hasUndefinedWeights && !chainLink.fillRemaining ? chainLink.count : totalWeights;
                float previousWeight = 0.0f;
                ConstraintWidget previousMatch = null;
                for (int index = 0; index < size; index++) {
                    ConstraintWidget match = widgets.get(index);
                    // A negative weight means no weight was set: with fillRemaining the widget is
                    // only kept from having its end before its begin and is left out of the
                    // weighted rows; otherwise it counts as weight 1.
                    float weight = match.weights[orientation];
                    if (weight < 0.0f) {
                        if (chainLink.fillRemaining) {
                            ConstraintAnchor[] anchors = match.anchors;
                            linearSystem.addLowerThan(anchors[offset + 1].solverVariable, anchors[offset].solverVariable, 0, 4);
                            continue;
                        }
                        weight = 1.0f;
                    }
                    // A zero-weight widget gets end at most begin at strength 6 and is not linked
                    // to its neighbours, so the next weighted widget pairs with the last nonzero
                    // one.
                    if (weight == 0.0f) {
                        ConstraintAnchor[] anchors = match.anchors;
                        linearSystem.addLowerThan(anchors[offset + 1].solverVariable, anchors[offset].solverVariable, 0, 6);
                    } else {
                        // Each weighted widget is tied to the previous weighted one through
                        // createRowEqualMatchDimensions with both weights and weightTotal, so
                        // three weighted widgets give two rows.
                        if (previousMatch != null) {
                            SolverVariable previousBegin = previousMatch.anchors[offset].solverVariable;
                            SolverVariable previousEnd = previousMatch.anchors[offset + 1].solverVariable;
                            SolverVariable matchBegin = match.anchors[offset].solverVariable;
                            SolverVariable matchEnd = match.anchors[offset + 1].solverVariable;
                            SolverRow row = linearSystem.createRow();
                            row.createRowEqualMatchDimensions(previousWeight, weightTotal, weight, previousBegin, previousEnd, matchBegin, matchEnd);
                            linearSystem.addConstraint(row);
                        }
                        previousMatch = match;
                        previousWeight = weight;
                    }
                }
            }
        }

        // With one visible widget or a packed chain, the whole chain is centered between its outer
        // targets using the head's bias.
        if (firstVisible != null && (firstVisible == lastVisible || isChainPacked)) {
            ConstraintAnchor begin = first.anchors[offset];
            ConstraintAnchor end = last.anchors[offset + 1];
            // The targets are taken from first and last before begin and end may be switched to
            // firstVisible's anchors, so a lone visible widget is centered between the chain's
            // outer targets, not between its own.
            SolverVariable beginTarget = begin.target != null ? begin.target.solverVariable : null;
            SolverVariable endTarget = end.target != null ? end.target.solverVariable : null;
            if (firstVisible == lastVisible) {
                begin = firstVisible.anchors[offset];
                end = firstVisible.anchors[offset + 1];
            }
            if (beginTarget != null && endTarget != null) {
                float bias = orientation == 0 ? head.horizontalBias : head.verticalBias;
                int beginMargin = begin.getMargin();
                int endMargin = end.getMargin();
                linearSystem.addCentering(begin.solverVariable, beginTarget, beginMargin, bias, endTarget, end.solverVariable, endMargin, 5);
            }
        } else if (isChainSpread && firstVisible != null) {
            int count = chainLink.count;
            // Strength 6 is used only when every widget of the chain is a visible match-constraint one;
            // otherwise 4.
            boolean applyFixedEquality = count > 0 && chainLink.widgetCount == count;
            ConstraintWidget current = firstVisible;
            ConstraintWidget previousVisible = current;
            ConstraintWidget next;
            for (; current != null; current = next) {
                // Skip widgets that are gone
                for (next = current.nextChainWidgets[orientation]; next != null && next.getVisibility() == 8; next = next.nextChainWidgets[orientation]) {
                }
                // next always skips gone widgets, so current is visible here; the test leaves out
                // only a widget with no visible successor that is not lastVisible.
                if (next != null || current == lastVisible) {
                    ConstraintAnchor beginAnchor = current.anchors[offset];
                    SolverVariable begin = beginAnchor.solverVariable;
                    SolverVariable beginTarget = beginAnchor.target != null ? beginAnchor.target.solverVariable : null;
                    // For later widgets the begin is measured from the previous visible widget's
                    // end; for firstVisible, from first's begin target, so gone leading widgets
                    // are bridged.
                    if (previousVisible != current) {
                        beginTarget = previousVisible.anchors[offset + 1].solverVariable;
                    } else if (current == firstVisible && previousVisible == current) {
                        beginTarget = first.anchors[offset].target != null ? first.anchors[offset].target.solverVariable : null;
                    }
                    int beginMargin = beginAnchor.getMargin();
                    int nextMargin = current.anchors[offset + 1].getMargin();
                    ConstraintAnchor beginNextAnchor;
                    SolverVariable beginNext;
                    if (next != null) {
                        beginNextAnchor = next.anchors[offset];
                        beginNext = beginNextAnchor.solverVariable;
                    } else {
                        // lastVisible has no visible successor, so its end is measured against
                        // last's end target, bridging any gone trailing widgets.
                        beginNextAnchor = last.anchors[offset + 1].target;
                        beginNext = beginNextAnchor != null ? beginNextAnchor.solverVariable : null;
                    }
                    SolverVariable beginNextTarget = current.anchors[offset + 1].solverVariable;
                    // Margins on both sides of a gap are summed: an end margin of 4 and a next
                    // begin margin of 6 give 10.
                    if (beginNextAnchor != null) {
                        nextMargin += beginNextAnchor.getMargin();
                    }
                    if (previousVisible != null) {
                        beginMargin += previousVisible.anchors[offset + 1].getMargin();
                    }
                    if (begin != null && beginTarget != null && beginNext != null && beginNextTarget != null) {
                        // The outer ends use only their own margins, replacing the sums built
                        // above.
                        if (current == firstVisible) {
                            beginMargin = firstVisible.anchors[offset].getMargin();
                        }
                        int endMargin = current == lastVisible ? lastVisible.anchors[offset + 1].getMargin() : nextMargin;
                        linearSystem.addCentering(begin, beginTarget, beginMargin, 0.5f, beginNext, beginNextTarget, endMargin, applyFixedEquality ? 6 : 4);
                    }
                }
                // previousVisible advances only for visible widgets, so gone widgets never serve
                // as the left neighbour.
                if (current.getVisibility() != 8) {
                    previousVisible = current;
                }
            }
        } else if (isChainSpreadInside && firstVisible != null) {
            int count = chainLink.count;
            boolean applyFixedEquality = count > 0 && chainLink.widgetCount == count;
            ConstraintWidget current = firstVisible;
            ConstraintWidget previousVisible = current;
            ConstraintWidget next;
            for (; current != null; current = next) {
                // Skip widgets that are gone
                for (next = current.nextChainWidgets[orientation]; next != null && next.getVisibility() == 8; next = next.nextChainWidgets[orientation]) {
                }
                if (current != firstVisible && current != lastVisible && next != null) {
                    // For the widget just before lastVisible, the right side becomes its own end
                    // and that end's target instead of lastVisible's begin.
                    if (next == lastVisible) {
                        next = null;
                    }
                    ConstraintAnchor beginAnchor = current.anchors[offset];
                    SolverVariable begin = beginAnchor.solverVariable;
                    SolverVariable beginTarget = beginAnchor.target != null ? beginAnchor.target.solverVariable : null;
                    // Replaces the value just read, so the left side is always the previous
                    // visible widget's end.
                    beginTarget = previousVisible.anchors[offset + 1].solverVariable;
                    int beginMargin = beginAnchor.getMargin();
                    int nextMargin = current.anchors[offset + 1].getMargin();
                    ConstraintAnchor beginNextAnchor;
                    SolverVariable beginNext;
                    SolverVariable beginNextTarget;
                    if (next != null) {
                        beginNextAnchor = next.anchors[offset];
                        beginNext = beginNextAnchor.solverVariable;
                        beginNextTarget = beginNextAnchor.target != null ? beginNextAnchor.target.solverVariable : null;
                    } else {
                        ConstraintAnchor endAnchor = current.anchors[offset + 1];
                        beginNextAnchor = endAnchor.target;
                        beginNext = beginNextAnchor != null ? beginNextAnchor.solverVariable : null;
                        beginNextTarget = endAnchor.solverVariable;
                    }
                    if (beginNextAnchor != null) {
                        nextMargin += beginNextAnchor.getMargin();
                    }
                    // The left gap adds the previous visible widget's end margin to this widget's
                    // begin margin: 3 and 5 give 8.
                    int previousMargin = previousVisible.anchors[offset + 1].getMargin() + beginMargin;
                    int strength = applyFixedEquality ? 6 : 4;
                    if (begin != null && beginTarget != null && beginNext != null && beginNextTarget != null) {
                        linearSystem.addCentering(begin, beginTarget, previousMargin, 0.5f, beginNext, beginNextTarget, nextMargin, strength);
                    }
                }
                if (current.getVisibility() != 8) {
                    previousVisible = current;
                }
            }
            ConstraintAnchor firstAnchor = firstVisible.anchors[offset];
            ConstraintAnchor firstTarget = first.anchors[offset].target;
            ConstraintAnchor lastAnchor = lastVisible.anchors[offset + 1];
            ConstraintAnchor lastTarget = last.anchors[offset + 1].target;
            // firstVisible's begin is held at most its margin past first's begin target; a lone
            // visible widget is instead centered at 0.5 between both outer targets.
            if (firstTarget != null) {
                if (firstVisible != lastVisible) {
                    linearSystem.addLowerThan(firstAnchor.solverVariable, firstTarget.solverVariable, firstAnchor.getMargin(), 5);
                } else if (lastTarget != null) {
                    linearSystem.addCentering(firstAnchor.solverVariable, firstTarget.solverVariable, firstAnchor.getMargin(), 0.5f, lastAnchor.solverVariable, lastTarget.solverVariable, lastAnchor.getMargin(), 5);
                }
            }
            if (lastTarget != null && firstVisible != lastVisible) {
                // lastVisible's end is held at least its margin before last's end target, as in
                // the bound applied before the weight step.
                linearSystem.addLowerThan(lastAnchor.solverVariable, lastTarget.solverVariable, -lastAnchor.getMargin(), 5);
            }
        }

        // For spread and spread inside, the visible span from firstVisible's begin to
        // lastVisible's end is also centered at 0.5 between the outer targets.
        if ((isChainSpread || isChainSpreadInside) && firstVisible != null) {
            ConstraintAnchor begin = firstVisible.anchors[offset];
            ConstraintAnchor end = lastVisible.anchors[offset + 1];
            SolverVariable beginTarget = begin.target != null ? begin.target.solverVariable : null;
            SolverVariable endTarget = end.target != null ? end.target.solverVariable : null;
            // When trailing widgets are gone, the end target comes from last's end anchor, since
            // lastVisible's own end may have no target.
            if (last != lastVisible) {
                ConstraintAnchor realEnd = last.anchors[offset + 1].target;
                endTarget = realEnd != null ? realEnd.solverVariable : null;
            }
            if (firstVisible == lastVisible) {
                end = firstVisible.anchors[offset + 1];
            }
            if (beginTarget != null && endTarget != null) {
                int beginMargin = begin.getMargin();
                int endMargin = lastVisible.anchors[offset + 1].getMargin();
                linearSystem.addCentering(begin.solverVariable, beginTarget, beginMargin, 0.5f, endTarget, end.solverVariable, endMargin, 5);
            }
        }
    }
}
