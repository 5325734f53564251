package cell411.compat;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.widget.Toast;

import com.melnedor.cell411.R;

import java.net.URI;
import java.util.Locale;

/**
 * Requests the local network permission on API 37+ when an endpoint
 * points at a private or link-local host.
 */
public final class LocalNetworkAccess {

    private LocalNetworkAccess() {
    }

    /**
     * Returns true only when the endpoint's host is a private/link-local
     * address.
     */
    public static boolean isPrivateEndpoint(String url) {
        // A malformed URL makes URI.create throw IllegalArgumentException, caught below.
        try {
            String host = URI.create(url).getHost();
            if (host == null) return false;
            host = host.toLowerCase(Locale.ROOT).replace("[", "").replace("]", "");

            // IPv6 checks: fe80: is link-local, and fc/fd with a colon is fc00::/7. The colon
            // requirement stops names like "fd.example" from matching.
            if (host.endsWith(".local")) return true;
            if (host.startsWith("fe80:")) return true;
            if (host.startsWith("fc") && host.contains(":")) return true;
            if (host.startsWith("fd") && host.contains(":")) return true;

            String[] v4Parts = host.split("\\.");
            if (v4Parts.length != 4) return false;
            int[] octets = new int[4];
            for (int i = 0; i < 4; i++) {
                // A non-numeric part throws NumberFormatException, a subclass of
                // IllegalArgumentException, so "a.b.c.d" returns false.
                octets[i] = Integer.parseInt(v4Parts[i]);
                if (octets[i] < 0 || octets[i] > 255) return false;
            }
            if (octets[0] == 10) return true;
            if (octets[0] == 192 && octets[1] == 168) return true;
            if (octets[0] == 172 && octets[1] >= 16 && octets[1] <= 31) return true;
            if (octets[0] == 169 && octets[1] == 254) return true;
            if (octets[0] == 100 && octets[1] >= 64 && octets[1] <= 127) return true;
            return false;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * No-op for public hosts. On API 37+ targeting a private LAN address,
     * requests the permission and shows a retry toast if not yet granted.
     *
     * @return true if the request can proceed now
     */
    public static boolean ensure(Activity activity, String endpointUrl) {
        if (Build.VERSION.SDK_INT < 37) return true;
        if (!isPrivateEndpoint(endpointUrl)) return true;
        // The permission is named by string rather than a Manifest constant.
        if (activity.checkSelfPermission(
                "android.permission.ACCESS_LOCAL_NETWORK") == PackageManager.PERMISSION_GRANTED) {
            return true;
        }

        // Returns false without waiting for the result. The caller must retry after the user
        // answers. 7037 is the request code passed to onRequestPermissionsResult.
        activity.requestPermissions(
                new String[]{"android.permission.ACCESS_LOCAL_NETWORK"}, 7037);
        Toast.makeText(activity, R.string.local_network_retry, Toast.LENGTH_LONG).show();
        return false;
    }
}
