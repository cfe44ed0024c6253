// Stand-in for the sign-in SDK (a sign-in service, not rebuilt here): the exception its calls fail with.
package com.solvoria.android.sdk.common.exception;

public class SolvoriaException extends Exception {
    public SolvoriaException(String message) {
        super(message);
    }
}
