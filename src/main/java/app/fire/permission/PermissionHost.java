/*
 * Lets PermissionDialog reach the host activity's PermissionHelper.
 */
package app.fire.permission;

public interface PermissionHost {
    PermissionHelper getPermissionHelper();
}
