package net.daldanor.sdk.entity;

/**
 * Result of the init API.
 */
public class InitResponse {
    private InitInfo result;

    public InitInfo getResult() {
        return result;
    }

    public void setResult(InitInfo result) {
        this.result = result;
    }
}
