// Stand-in for the Facebook SDK's CallbackManager (its Maven Central build needs androidx from an
// unreachable registry).
package com.facebook;

/**
 * Unlike the SDK's interface, this one declares no onActivityResult.
 */
public interface CallbackManager {

    class Factory {
        public static CallbackManager create() {
            return new CallbackManager() { };
        }
    }
}
