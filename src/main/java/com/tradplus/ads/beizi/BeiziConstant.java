/*
 * Holds the keys that the Beizi adapters read from local and server parameter maps (display name,
 * OAID version, privacy consent, personalized-ad switch), plus the ecpm result key and the
 * bidding-token failure message.
 */
package com.tradplus.ads.beizi;

public class BeiziConstant {
	
	 public static final String APP_INSTALL_LIST = "app_install_list";
	 public static final String IMEI = "imei";
	 public static final String NAME = "name";
	 public static final String LOCATION = "location";
	 public static final String GAID = "gaid";
	 public static final String DEVICE_OAID = "device_oaid";
	 public static final String OAID_VERSION = "beizi_oaid_version";
	 public static final String WIFI_STATE = "wifi_state";
	 public static final String ECPM = "ecpm";
	 public static final String PRIVACY_USERAGREE = "privacy_useragree";
     public static final String NATIVE_TIME_DELTA = "native_time_out";
	 public static final String OPEN_PERSIONALIZEDAD = "open_personalized";
	 public static final String BIDDING_TOKEN_FAILED = "Bidding Failed.Get Token Failed";
}
