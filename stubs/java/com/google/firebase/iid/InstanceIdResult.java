/*
 * Stand-in for Firebase's instance-id result (see FirebaseInstanceId): holds the issued token.
 */
package com.google.firebase.iid;

public class InstanceIdResult {
    private final String token;

    public InstanceIdResult(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
