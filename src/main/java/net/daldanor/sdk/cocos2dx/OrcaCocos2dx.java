package net.daldanor.sdk.cocos2dx;

/**
 * Callback for Cocos2d-x: the JSON goes to the game's native side.
 */
public class OrcaCocos2dx {

    public static native void cocos2dxCallback(String param);
}
