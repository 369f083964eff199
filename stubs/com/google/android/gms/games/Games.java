// Stand-in for Google Play Games (the games service is not rebuilt): unlocked achievements are
// recorded here, and the achievements screen is named by its intent.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;
import java.util.List;

public final class Games
{
    public static final Api API = new Api();
    public static final Scope SCOPE_GAMES = new Scope("https://www.googleapis.com/auth/games");
    public static final AchievementsApi Achievements = new AchievementsApi();

    /** Signs the player out of the games service: the client must be connected, and the caller disconnects it. */
    public static void signOut(GoogleApiClient client)
    {
        // Nothing is signed out beyond this check, and no PendingResult is returned as in Play
        // Games.
        if (!client.isConnected())
        {
            throw new IllegalStateException("The client is not connected");
        }
    }

    public static final class AchievementsApi
    {
        public final List<String> unlocked = new ArrayList<String>();

        public void unlock(GoogleApiClient client, String id)
        {
            // The id is only recorded in this list, while Play Games sends the unlock to its
            // servers.
            unlocked.add(id);
        }

        public Intent getAchievementsIntent(GoogleApiClient client)
        {
            return new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS").setPackage("com.google.android.gms");
        }
    }
}
