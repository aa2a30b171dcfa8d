// Stand-in for Unity's UnityPlayer (the host engine, not rebuilt here): UnitySendMessage prints
// each message and keeps it, in order, for a run or test to read.
package com.unity3d.player;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {
    public static final List<String> messages = new ArrayList<>();

    /**
     * This only prints and records the message; Unity instead calls the named method on the named
     * GameObject in the running scene.
     */
    public static synchronized void UnitySendMessage(String gameObject, String method, String message) {
        String line = "UnitySendMessage " + gameObject + "." + method + " \"" + message + "\"";
        messages.add(line);
        System.out.println(line);
    }
}
