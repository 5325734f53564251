/*
 * Declares what the rest of the program reads about its setup: the server URL, keys and app name,
 * flavour and version, an OkHttp client builder, connectivity, string resources and a set of file
 * directories.
 */
package cell411.config;

import java.io.File;

import okhttp3.OkHttpClient;

public interface Config {
    String getFlavor() ;
    String getParseUrl();
    String getAppName();
    String getClientKey();
    String getAppId();
    String getString(int resourceId);
    OkHttpClient.Builder getHttpClientBuilder();
    File getCacheDir(String scheme);

    File getAvatarDir();

    String getVersionName();

    int getVersionCode();

    String getAppVersion();

    boolean isConnected();

    String getPackageName();

    File getTempDir() ;

    File getDocDir() ;

    File getParseDir() ;

    File getPicDir();

    File getExtDir(String type);

    File getPictureDir();
}
