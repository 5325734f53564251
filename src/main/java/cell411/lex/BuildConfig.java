package cell411.lex;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String LIBRARY_PACKAGE_NAME = "cell411.lex";
    public static final String BUILD_TYPE = "debug";
}
