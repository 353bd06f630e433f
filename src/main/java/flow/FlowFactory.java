/*
 * Static entry points for assembling a flow: create states and steps, bind and chain the steps,
 * then hand the root steps to a Builder, whose controller exists from its constructor on. Steps
 * are attached at the moment root is called, so all binding and chaining must be finished before
 * that.
 */
package flow;

/**
 * Makes the states and steps of a flow and builds the flow from its first state and root steps.
 */
public final class FlowFactory {

    private FlowFactory() {
    }

    public static FlowState createState(String name) {
        return new FlowState(name);
    }

    public static FlowStep createStep() {
        return new FlowStep();
    }

    public static Builder create(FlowState initial, String name) {
        return new Builder(initial, name);
    }

    public static final class Builder {
        private final FlowController controller;
        private final FlowState initial;

        Builder(FlowState initial, String name) {
            this.initial = initial;
            this.controller = new FlowController(initial, name);
        }

        /** The steps that leave the first state. */
        public Builder root(FlowStep... steps) {
            for (FlowStep step : steps) {
                // Each call attaches more steps to the same controller, and build returns that one
                // controller however often it is called.
                step.attach(controller, initial);
            }
            return this;
        }

        public FlowController build() {
            return controller;
        }
    }
}
