package net.daldanor.sdk.entity;

/**
 * Paths of the contents files.
 */
public class ContentsPathInfo {
    private static String sReviewHistoryPath;

    public static void setReviewHistoryPath(String path) {
        sReviewHistoryPath = path;
    }
}
