package br.si28.internetmouse;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "br.si28.internetmouse";
    public static final String BUILD_TYPE = "debug";
    public static final int VERSION_CODE = 39;
    public static final String VERSION_NAME = "1.0.38-phase3";

    public static final String SERVER_BASE_URL = "http://203.0.113.10";
    public static final int PROTOCOL_VERSION = 1;
    public static final int DEFAULT_WS_PORT = 8765;
    public static final String API_PREFIX = "/internetmouse/api/v1";
    public static final String WS_PREFIX = "/internetmouse/ws/v1";
    public static final String UPDATE_MANIFEST_URL = "http://203.0.113.10/internetmouse/app/version.json";
    public static final boolean UPDATE_CHECK_ENABLED = true;
}
