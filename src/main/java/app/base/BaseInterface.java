// Marker interface BaseController implements.
package app.base;

public interface BaseInterface {
}
