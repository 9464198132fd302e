/*
 * Stand-in for Firebase's push service, which can't be reached from here. A plain Android Service:
 * the host (a test, or the start example) hands it a RemoteMessage or a new token the way Firebase
 * would deliver them.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
