/*
 * Holds permission and permission-group names as string constants, including the permission for
 * recording audio from the microphone.
 */
package com.lordeto.soundanalyzer;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "com.lordeto.soundanalyzer.permission.C2D_MESSAGE";
        public static final String RECORD_AUDIO = "android.permission.RECORD_AUDIO";
    }
    public static final class permission_group {
        public static final String MICROPHONE = "android.permission-group.MICROPHONE";
    }
}
