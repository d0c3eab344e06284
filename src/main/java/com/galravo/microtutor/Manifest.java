/*
 * Declares the custom push-message permission name as a string constant.
 */
package com.galravo.microtutor;

public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE="com.galravo.microtutor.permission.JPUSH_MESSAGE";
    }
}
