package net.daldanor.sdk.entity;

/**
 * Result of the page API.
 */
public class PageResponse {
    private PageInfo result;

    public PageInfo getResult() {
        return result;
    }

    public void setResult(PageInfo result) {
        this.result = result;
    }
}
