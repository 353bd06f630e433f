package app.base;

/** Base type of BaseController; it adds nothing of its own. */
public abstract class BaseFragment {
}
