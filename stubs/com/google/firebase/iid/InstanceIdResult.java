// Stand-in for Firebase's InstanceIdResult: the instance id's token.
package com.google.firebase.iid;

public interface InstanceIdResult {
    String getToken();
}
