package cell411.config;

/**
 * Holds the app's Config once Parse is initialised (set by the app).
 */
public final class ConfigDepot {
  private static volatile Config smConfig;

  private ConfigDepot() {
  }

  public static void set(Config config) {
    smConfig = config;
  }

  /** The Config, or null before the app has set it. */
  public static Config opt() {
    return smConfig;
  }

  /** The config's version text; "" before the config is set. */
  public static String getAppVersion() {
    Config config = smConfig;
    return config == null ? "" : config.getAppVersion();
  }
}
