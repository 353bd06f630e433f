/*
 * Steps form a tree: then records the children, and attach walks that tree, giving each child this
 * step's target as its source and registering every target with the controller. Until a step is
 * attached, handle does nothing.
 */
package flow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A transition of a flow: from the state its parent step leads to (the flow's first state for a
 * root step) into the state it is bound to; fired from any other state it is ignored.
 */
public class FlowStep {

    private final List<FlowStep> next = new ArrayList<>();
    private FlowState target;
    private FlowState source;
    private FlowController controller;

    FlowStep() {
    }

    public FlowStep bind(FlowState target) {
        this.target = target;
        return this;
    }

    public FlowStep bindTo(FlowState target) {
        return bind(target);
    }

    /** The steps that may follow this one, leaving the state this step leads to. */
    public FlowStep then(FlowStep... steps) {
        next.addAll(Arrays.asList(steps));
        return this;
    }

    public void handle(FlowEvent event) {
        if (controller != null) {
            controller.move(source, target, event);
        }
    }

    /**
     * Attach walks only the children present at that moment, so steps added with then afterwards
     * never get a controller. The steps must not form a cycle, since nothing stops this recursion.
     */
    void attach(FlowController controller, FlowState source) {
        this.controller = controller;
        this.source = source;
        controller.register(target);
        for (FlowStep step : next) {
            step.attach(controller, target);
        }
    }
}
