package com.evvivan.u3d.plugins.common;

import com.unity3d.player.UnityPlayerActivity;

/**
 * The game's activity: the launcher, and the one a push notification opens.
 */
public class NPUnityPlayerActivity extends UnityPlayerActivity {
}
