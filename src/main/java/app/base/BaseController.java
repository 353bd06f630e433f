package app.base;

import kotlin.jvm.internal.DefaultConstructorMarker;

public abstract class BaseController extends BaseFragment implements BaseInterface {

    private BaseController() {
    }

    // Marker-taking constructor that delegates to the private one
    public BaseController(DefaultConstructorMarker marker) {
        // Subclasses cannot reach the private constructor, so they must pass a marker.
        this();
    }
}
