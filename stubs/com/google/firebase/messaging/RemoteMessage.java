// Stand-in for Firebase Cloud Messaging's message (the messaging server is not rebuilt), read from a
// delivered intent's extras under FCM's keys: "from", "gcm.notification.body", and the data
// payload as every other key outside the "google." and "gcm." namespaces.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage
{
    private final Bundle mExtras;

    public RemoteMessage(Bundle extras)
    {
        mExtras = extras;
    }

    public String getFrom()
    {
        return mExtras.getString("from");
    }

    public Map<String, String> getData()
    {
        Map<String, String> data = new HashMap<String, String>();
        for (String key : mExtras.keySet())
        {
            Object value = mExtras.get(key);
            if (value instanceof String && !key.equals("from") && !key.equals("collapse_key")
                    && !key.startsWith("google.") && !key.startsWith("gcm."))
            {
                data.put(key, (String) value);
            }
        }
        return data;
    }

    public Notification getNotification()
    {
        String body = mExtras.getString("gcm.notification.body");
        // Only the body is read, while Firebase's Notification also carries a title, an icon and
        // more.
        return body == null ? null : new Notification(body);
    }

    public static class Notification
    {
        private final String mBody;

        Notification(String body)
        {
            mBody = body;
        }

        public String getBody()
        {
            return mBody;
        }
    }
}
