/*
 * Holds the string constants shared by the activities and the tests: the two values of the type
 * field, and the JSON keys under which activity bodies carry their fields. BaseActivity.send sets
 * the type and session id on every body, and AppIdleActivity adds the idle count. The tests read
 * session number, session type, session id, device info, fingerprint and session uuid from
 * app_init bodies.
 */
package com.evreren.msdk.internal;

/**
 * Activity types and the keys of the activity bodies sent to the collector.
 */
public final class ConfigKeys
{
	/**
	 * These are values of the TYPE field, and CollectorJobsTest filters the bodies the collector
	 * received by them.
	 */
	public static final String APP_INIT = "app_init";
	public static final String APP_IDLE = "app_idle";

	public static final String TYPE = "type";
	public static final String SESSION_ID = "session_id";
	public static final String IDLE_COUNT = "idle_count";

	/**
	 * The tests expect device_info to be an object whose manufacturer field equals
	 * Build.MANUFACTURER, and fingerprint to be a 64-character string.
	 */
	public static final String SCREEN_WIDTH = "screen_width";
	public static final String SCREEN_HEIGHT = "screen_height";
	public static final String HAS_SIM = "has_sim";
	public static final String SESSION_NUMBER = "session_number";
	public static final String STORED_COUNT = "stored_count";
	public static final String DEVICE_INFO = "device_info";
	public static final String SDK_VERSION = "sdk_version";
	public static final String OS_VERSION = "os_version";
	public static final String DEVICE_MODEL = "device_model";
	public static final String START_TIME = "start_time";
	public static final String SESSION_UUID = "session_uuid";
	public static final String SHORT_UUID = "short_uuid";
	public static final String FINGERPRINT = "fingerprint";
	public static final String HAS_GPS = "has_gps";
	public static final String HAS_GYROSCOPE = "has_gyroscope";
	public static final String HAS_ACCELEROMETER = "has_accelerometer";
	public static final String HAS_ETHERNET = "has_ethernet";
	public static final String HAS_TOUCHSCREEN = "has_touchscreen";
	public static final String HAS_NFC = "has_nfc";
	public static final String HAS_WIFI = "has_wifi";
	public static final String SESSION_TYPE = "session_type";
	public static final String ROOTED = "rooted";
	public static final String TEST_KEYS = "test_keys";

	/**
	 * The class is never instantiated; only its constants are read.
	 */
	private ConfigKeys()
	{
	}
}
