// Stand-in for the YouTube Android Player API, which no registry serves: only what the app uses.
package com.google.android.youtube.player;

public enum YouTubeInitializationResult {
}
