/*
 * Holds a name and an ordered list of handlers; entering the state calls every handler with the
 * state itself and the triggering event.
 */
package flow;

import java.util.ArrayList;
import java.util.List;

/** A named state of a flow; its handlers run each time the flow enters it. */
public class FlowState {

    public interface Handler {
        void handle(FlowState state, FlowEvent event);
    }

    private final String name;
    private final List<Handler> handlers = new ArrayList<>();

    FlowState(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void addHandler(Handler handler) {
        handlers.add(handler);
    }

    void enter(FlowEvent event) {
        // Handlers run in the order added, and one added twice runs twice.
        for (Handler handler : handlers) {
            handler.handle(this, event);
        }
    }
}
