package app.base;

/** Marker interface BaseController implements. */
public interface BaseInterface {
}
