// Stand-in for the sign-in SDK (a sign-in service, not rebuilt here): the signed-in user.
package com.solvoria.android.sdk.common.dto;

public class AmebaUser {
    private final String amebaId;

    public AmebaUser(String amebaId) {
        this.amebaId = amebaId;
    }

    public String getAmebaId() {
        return amebaId;
    }
}
