/*
 * Declares the Java side of the native face-detection library, which is loaded once when the class
 * is first initialized. Static native setters hold settings that are shared by every session: app
 * id, private key, common info, workspace folder and model paths. Instance methods work on a
 * numeric session handle returned by createSession and passed back to each call until release.
 * Subclasses supply onReady and onResult.
 */
package com.wellevia.fas.jni;

public abstract class FasSession {
	/**
	 * Name of the asset directory, followed by the model file names it is paired with.
	 */
	public static final String asset_model_dir = "wp_face_detect_model";
    public static final String blaze_model = "blaze_opt-all.bin";
	public static final String pfld_model = "pfld_opt-all.bin";
	public static final String clf_model = "clf_sim-all.bin";
	public static final String ssan_model = "ssan_sim_opt-all.bin";
	public static final String rnet_model = "rnet_opt-all.bin";

	/**
	 * Codes in the 2000000 range describe face-detection outcomes; the 1000xxx codes share
	 * ErrorCode's numbering, and FAS_ERR_ACT_TIMEOUT equals ErrorCode.DETECT_TIMEOUT.
	 */
	public static final int FAS_ERR_FACE_DETECT_OK = 2000000;
	public static final int FAS_ERR_FACE_DETECT_FAILURE = 2000001;
	public static final int FAS_ERR_FACE_TOO_FAR = 2000002;
	public static final int FAS_ERR_FACE_PARTIAL = 2000003;
	public static final int FAS_ERR_ACT_TIMEOUT = 1000002;
	public static final int FAS_ERR_NETWORK_FAILURE = 1000005;
	public static final int FAS_ERR_CAPTURE_FAILURE = 1000006;
	public static final int FAS_ERR_SSAN_PREDICT_FAILURE = 1000008;
	/**
	 * Action codes run from 0 to 6.
	 */
	public static final int ACTION_CODE_BLINK = 0;
	public static final int ACTION_CODE_OPEN_MOUTH = 1;
	public static final int ACTION_CODE_SHAKE_HEAD = 2;
	public static final int ACTION_CODE_RAISE_HEAD = 3;
	public static final int ACTION_CODE_BOW_HEAD = 4;
	public static final int ACTION_CODE_ALIGN = 5;
	public static final int ACTION_CODE_CAPTURE = 6;


	static {
		// Throws UnsatisfiedLinkError during class initialization if the library cannot be loaded,
		// so no subclass can be created without it.
		System.loadLibrary("wm_fascore");
	}

	protected native long createSession();

	protected native void release(long sessionId, int reason);

	protected native void checkTicket(long sessionId, String ticket, int requestId);

	protected native int fasDetect(long sessionId, byte[] imageData, int width, int height);

	protected native int getCurrentState(long sessionId);

	protected native int getLastErrorCode(long sessionId);

	protected native String getLastErrorMsg(long sessionId);

	protected native int getCurrentAction(long sessionId);

	protected static native void setPrivateKey(String key);

	protected static native void setAppId(String appId);

	protected static native void setCommonInfo(String commonInfo);

	protected static native void setWorkspaceFolder(String workspace);

	/**
	 * The model paths are passed in the order blaze, clf, pfld, rnet, which differs from the order
	 * of the constants above.
	 */
	protected static native void setDefaultModelPath(String modelsDir, String blaze, String clf, String pfld, String rnet);


	//debug
	protected static native void verifyModelConfig();
	protected static native void setDebug(boolean enabled);


	public abstract void onResult(boolean success, String requestId, byte[] encryptedData,String signature, int faceDate, String imgUrl);


	public abstract void onReady(boolean bSuccess, int nextAction, String imgUrl);
}
