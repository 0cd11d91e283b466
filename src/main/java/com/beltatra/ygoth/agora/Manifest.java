/*
 * Holds one permission name string constant in a nested permission class.
 */
package com.beltatra.ygoth.agora;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String JPUSH_MESSAGE = "com.beltatra.ygoth.agora.permission.JPUSH_MESSAGE";
    }
}
