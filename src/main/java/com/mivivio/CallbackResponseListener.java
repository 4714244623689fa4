/*
 * Callbacks through which the SPC component asks the host for packet sending, logging, database
 * sync, secure and public key-value storage, device and client identity, and PIN or authorisation
 * handling. Each method returns void, so results are written into the response object it is
 * passed.
 */
package com.mivivio;

public interface CallbackResponseListener {
	
	void OnSendPacket(String host, String port, String packet, CallbackResponse response);
	void OnLogHandler(String log, CallbackResponse response);
	/**
	 * localVersion and DBid identify the database copy being released; the outcome goes into
	 * response's code.
	 */
	void ReleaseDatabase(ReleaseSyncResponse response, long localVersion, String DBid);
	void AcquireDatabase(AcquireSyncResponse response);
	void MergeDatabase(MergeSyncResponse response, String DBid , String serverDate);

	void SetSecureValue(String key, String value, CallbackResponse response);
	void GetSecureValue(String key, CallbackResponse response);

	void GetPackageID(CallbackResponse response);

	void GetLicense(CallbackResponse response);

	void GetOSType(CallbackResponse response);

	void GetClientVersion(CallbackResponse response);

	void GetLanguage(CallbackResponse response);

	/**
	 * The only callback with no response object, so it can only notify and cannot report a result
	 * back.
	 */
	void OnNagScreen(int nag, int left, int language, String title, String text, String websiteText);

	void GetDeviceID(CallbackResponse response);

	void GetDeviceName(CallbackResponse response);

	void GetPublicValue(String key, CallbackResponse response);

	void SetPublicValue(String key, String value, CallbackResponse response);

	void OnPinHandler(String data, CallbackResponse response);
	void OnConfirmAuthHandler(String data, CallbackResponse response);

	void GetDatabaseVersion(VersionSyncResponse response);

}
