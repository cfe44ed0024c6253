package net.daldanor.sdk.util;

/**
 * SDK-wide state.
 */
public class Constants {
    /** True once the init API has answered and the SDK may be used. */
    public static boolean IS_SET_CONFIGURE = false;
}
