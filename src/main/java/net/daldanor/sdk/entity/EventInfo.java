package net.daldanor.sdk.entity;

/**
 * Event types sent to the event API.
 */
public class EventInfo {
    /** Time stayed on the review page (WebView). */
    public static final int EVENT_TYPE_WEBVIEW = 1;
}
