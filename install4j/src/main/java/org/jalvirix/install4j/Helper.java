package org.jalvirix.install4j;

import com.install4j.api.context.Context;

/**
 * Shared steps for the actions of this module.
 */
public class Helper {

    /**
     * Records in the variable "silent" whether the installer runs unattended, so conditions in the
     * project can test one name.
     */
    public static void silent(final Context context) {
        context.setVariable("silent", context.isUnattended());
    }
}
