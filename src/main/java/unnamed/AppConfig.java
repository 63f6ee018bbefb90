/*
 * Collects the configuration values the server sends, one setter per key, into an ordered map that
 * AppUtils.saveConfig writes to the appConfig preferences. Only keys whose setter was called are
 * in the map, so saving leaves other stored keys as they were. loadLocalConfig then keeps the
 * current value for any key that was never saved.
 */
package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The server configuration, kept under the JSON keys that getMyAllConfig answers with, so that
 * AppUtils.saveConfig and AppUtils.loadLocalConfig use the same keys.
 */
public class AppConfig {

	/**
	 * Insertion order is kept, so saveConfig writes keys in the order their setters ran; calling a
	 * setter twice replaces the value without adding a key.
	 */
	public final Map<String, Integer> values = new LinkedHashMap<>();

	/**
	 * Each key string must match both the JSON key and the key that loadLocalConfig reads, or a
	 * stored value is never read back. The setters store the int as given, with no range check.
	 */
	public void setIntAdsShcntFbMedCaCount(int value) { values.put("INT_ADS_SHCNT_FB_MED_CA_COUNT", value); }
	public void setIntAdsEnterRoomActivityCount(int value) { values.put("INT_ADS_ENTER_ROOM_ACTIVITY_COUNT", value); }
	public void setIntAdsEnterUserRoomActivityCount(int value) { values.put("INT_ADS_ENTER_USER_ROOM_ACTIVITY_COUNT", value); }
	public void setIntAdsOtherUtilCount(int value) { values.put("INT_ADS_OTHER_UTIL_COUNT", value); }
	public void setIntAdsAudShrCount(int value) { values.put("INT_ADS_AUD_SHR_COUNT", value); }
	public void setIntAdsPstShrCount(int value) { values.put("INT_ADS_PST_SHR_COUNT", value); }
	public void setMaxRepMsgCount(int value) { values.put("MAX_REP_MSG_COUNT", value); }
	public void setMaxRepMsgCountRoom(int value) { values.put("MAX_REP_MSG_COUNT_ROOM", value); }
	/**
	 * The lower-case keys are stored exactly as written; preference keys are case-sensitive, so
	 * the case must match loadLocalConfig too.
	 */
	public void setCheckForDeviceIntegrity(int value) { values.put("checkForDeviceIntegrity", value); }
	public void setBlockNotIntegratedDevices(int value) { values.put("blockNotIntegratedDevices", value); }
	public void setBlockFalseTrue(int value) { values.put("blockFalseTrue", value); }
	public void setBlockTrueFalse(int value) { values.put("blockTrueFalse", value); }
	public void setBlockFalseFalse(int value) { values.put("blockFalseFalse", value); }
	public void setOnlineOfflineCheck(int value) { values.put("onlineofflinecheck", value); }
	public void setMultiAccountBlock(int value) { values.put("multiaccountblock", value); }
	public void setServerCallsMaxAttempts(int value) { values.put("SERVER_CALLS_MAX_ATTEMPTS", value); }
	public void setServerCallsBackoffMilli(int value) { values.put("SERVER_CALLS_BACKOFF_MILLI", value); }
	public void setEnableReadReportPp(int value) { values.put("ENABLE_READREPORT_PP", value); }
	public void setEnableReadReportPpRead(int value) { values.put("ENABLE_READREPORT_PP_READ", value); }
	public void setEnableReadReportBroadcast(int value) { values.put("ENABLE_READREPORT_BROADCAST", value); }
	public void setCheckPlayStoreInstall(int value) { values.put("CHECK_PLAYSTORE_INSTALL", value); }
	public void setVolleyTimeout(int value) { values.put("VOLLEY_TIMEOUT", value); }
	public void setWaitInterstitialAdTime(int value) { values.put("WAITINTERSTETIALADTIME", value); }
	public void setEnableIntentAdCa(int value) { values.put("ENABLE_INTENT_AD_CA", value); }
	public void setEnableIntentAdRa(int value) { values.put("ENABLE_INTENT_AD_RA", value); }
	public void setEnableIntentAdUra(int value) { values.put("ENABLE_INTENT_AD_URA", value); }
	public void setEnableIntentAdPa(int value) { values.put("ENABLE_INTENT_AD_PA", value); }
	public void setMsgFragmentNativeAdSteps(int value) { values.put("MSG_FRAGMENT_NATIVEAD_STPS", value); }
}
