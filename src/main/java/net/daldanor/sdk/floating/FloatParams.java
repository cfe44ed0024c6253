/*
 * Holds the request parameters and clear info that the floating icon flow reads back through
 * OrcaCore.getFloatParams. setAll stores the six request strings in one call and leaves clearInfo
 * unchanged, so clearInfo is 0 until setClearInfo is called. FloatService reads the page ID for
 * its tap event, and both FloatService and ContentsActivity pass clearInfo and optionalData to
 * Orca.showRecommendPage.
 */
package net.daldanor.sdk.floating;

/**
 * Parameters for Floating Icon.
 */
public class FloatParams {
    // Request parameters.
    private String pageId;
    /**
     * Kept as a single String; this class never splits it into separate IDs.
     */
    private String sceneIds;
    private String userLevel;
    private String userExperience;
    private String userCharacter;
    /**
     * Passed unchanged as the optional data argument of Orca.showRecommendPage.
     */
    private String optionalData;

    private int    clearInfo;

    /**
     * Set Request parameters.
     */
    public void setAll(
            String pageId,
            String sceneIds,
            String userLevel,
            String userExperience,
            String userCharacter,
            String optionalData) {
        // Each argument is stored exactly as given, null included; nothing is checked or trimmed.
        this.pageId          = pageId;
        this.sceneIds        = sceneIds;
        this.userLevel       = userLevel;
        this.userExperience  = userExperience;
        this.userCharacter   = userCharacter;
        this.optionalData    = optionalData;
    }

    public String getPageId() {
        return pageId;
    }
    public void setPageId(String pageId) {
        this.pageId = pageId;
    }
    public String getSceneIds() {
        return sceneIds;
    }
    public void setSceneIds(String sceneIds) {
        this.sceneIds = sceneIds;
    }
    public String getUserLevel() {
        return userLevel;
    }
    public void setUserLevel(String userLevel) {
        this.userLevel = userLevel;
    }
    public String getUserExperience() {
        return userExperience;
    }
    public void setUserExperience(String userExperience) {
        this.userExperience = userExperience;
    }
    public String getUserCharacter() {
        return userCharacter;
    }
    public void setUserCharacter(String userCharacter) {
        this.userCharacter = userCharacter;
    }
    public int getClearInfo() {
        return clearInfo;
    }
    public void setClearInfo(int clearInfo) {
        this.clearInfo = clearInfo;
    }
    public String getOptionalData() {
        return optionalData;
    }
    public void setOptionalData(String optionalData) {
        this.optionalData = optionalData;
    }
}
