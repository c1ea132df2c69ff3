// Stand-in for the Unity engine that hosts this plug-in: prints each message sent to the game.
package com.unity3d.player;

public class UnityPlayer {
    public static void UnitySendMessage(String gameObject, String method, String message) {
        System.out.println("Unity: " + gameObject + "." + method + "(" + message + ")");
    }
}
