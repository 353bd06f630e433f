// Base type of BaseController; it adds nothing of its own.
package app.base;

public abstract class BaseFragment {
}
