/*
 * Decides which features may be used, through whatever Entitlements the companion currently
 * installs.
 */
package com.ralrazo.entitlements

/**
 * The licence state: which features the user is entitled to.
 */
fun interface Entitlements {
    /** Whether [feature] may be used. */
    fun allows(feature: Feature): Boolean

    /**
     * Callers read installed() each time rather than keeping its result, so replacing the function
     * takes effect on the next read.
     */
    companion object {
        /**
         * The entitlements currently installed, evaluated on every read. Nothing is installed by
         * default, and then every feature is refused.
         */
        var installed: () -> Entitlements = { Entitlements { false } }
    }
}
