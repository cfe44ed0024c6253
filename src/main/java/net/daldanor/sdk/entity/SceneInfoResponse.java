/*
 * Wraps a single SceneInfo as the result; it stays null until setResult is called.
 */
package net.daldanor.sdk.entity;

/**
 * Result of the scene-info API.
 */
public class SceneInfoResponse {
    private SceneInfo result;

    public SceneInfo getResult() {
        return result;
    }

    public void setResult(SceneInfo result) {
        this.result = result;
    }
}
