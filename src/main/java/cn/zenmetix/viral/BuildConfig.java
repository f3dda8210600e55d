package cn.zenmetix.viral;

// -------------------------------------------------------
// Generated Code
// -------------------------------------------------------

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
