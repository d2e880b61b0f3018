/*
 * Holds the name of the permission an app needs to receive messages sent through the notification
 * service.
 */
package com.galvivo.sdk;

public final class Manifest {
    /**
     * Permissions required to receive messages sent using the notification
     * service.
     */
    public static final class permission {
        public static final String C2D_MESSAGE = 
                "com.daldavel.ddelivery.normal.freefull.google.global.android.common.permission.C2D_MESSAGE";
    }
}
