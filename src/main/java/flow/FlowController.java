/*
 * Keeps a flow's current state and event, plus a name-to-state table used for restoring. start()
 * enters the initial state. move() advances only when the caller's 'from' matches the current
 * state, then enters the target. save() writes the state name and event under keys prefixed by the
 * flow name. restore() looks the name up again and puts back the state and event without calling
 * enter.
 */
package flow;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * Runs a flow built by FlowFactory: its current state and event, start, and save/restore of both.
 */
public class FlowController {

    private final String name;
    private final FlowState initial;
    /**
     * Only registered states can be restored; the initial one is added by the constructor.
     */
    private final Map<String, FlowState> states = new HashMap<>();
    private FlowState state;
    private FlowEvent event;

    FlowController(FlowState initial, String name) {
        this.initial = initial;
        this.name = name;
        register(initial);
    }

    void register(FlowState state) {
        states.put(state.getName(), state);
    }

    /** Enters the first state with the given event. */
    public void start(FlowEvent event) {
        state = initial;
        this.event = event;
        // State and event are set before enter, so current() already returns the event inside
        // enter.
        initial.enter(event);
    }

    public FlowEvent current() {
        return event;
    }

    void move(FlowState from, FlowState to, FlowEvent event) {
        // A move from a state that is no longer current is dropped, so late or repeated
        // transitions do nothing.
        if (state != from) {
            return;
        }
        state = to;
        this.event = event;
        to.enter(event);
    }

    public void save(Bundle outState) {
        // A flow that never started saves nothing, and restore then leaves it unstarted.
        if (state != null) {
            // Prefixing keys with the flow name lets several flows share one Bundle.
            outState.putString("flow." + name + ".state", state.getName());
            outState.putParcelable("flow." + name + ".event", event);
        }
    }

    /** Puts the flow back where it was saved, without running the state's handlers again. */
    public void restore(Bundle savedState) {
        // An unknown or missing state name leaves the flow untouched.
        FlowState saved = states.get(savedState.getString("flow." + name + ".state"));
        if (saved != null) {
            // The class loader must be set before getParcelable so that app event subclasses can
            // be unparcelled.
            savedState.setClassLoader(getClass().getClassLoader());
            state = saved;
            event = savedState.getParcelable("flow." + name + ".event");
        }
    }
}
