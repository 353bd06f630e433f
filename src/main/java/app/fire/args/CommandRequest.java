/*
 * Contract that pairs an Operation with a check of whether a Bundle fits it.
 */
package app.fire.args;

import android.os.Bundle;

public interface CommandRequest {
    boolean accepts(Bundle args);
    Operation getOperation();
}
