package net.daldanor.sdk;

/**
 * Static entry points of the SDK.
 */
public class Orca {

	/**
	 * Show Recommend Page
	 */
	public static Boolean showRecommendPage(String sceneId, int clearInfo, String optionalData) throws Exception {
		return OrcaCore.getInstance().showRecommendPage(sceneId, clearInfo, optionalData);
	}
}
