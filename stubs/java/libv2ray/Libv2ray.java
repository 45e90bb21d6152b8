// Stand-in for the V2Ray core libv2ray (not served; an engine): makes core instances; a delay test times a TCP connect to the config's server.
package libv2ray;

import java.net.InetSocketAddress;
import java.net.Socket;
import org.json.JSONArray;
import org.json.JSONObject;

public abstract class Libv2ray {
    public static V2RayPoint newV2RayPoint(V2RayVPNServiceSupportsSet cb, boolean isAndroidN) { return new V2RayPoint(cb); }

    /**
     * Does nothing, unlike libv2ray, which sets the asset path the core reads geo files from.
     */
    public static void initV2Env(String assetPath, String xudpBaseKey) {}

    public static String checkVersionX() { return "Lib stand-in (no V2Ray core)"; }

    /** The url is ignored: times a TCP connect to the first outbound's server; -1 on any failure. */
    public static long measureOutboundDelay(String configJson, String url) throws Exception {
        // Connects directly, not through the proxy, unlike libv2ray, which requests the url over
        // the outbound.
        try {
            JSONArray outs = new JSONObject(configJson).getJSONArray("outbounds");
            for (int i = 0; i < outs.length(); i++) {
                JSONObject settings = outs.getJSONObject(i).optJSONObject("settings");
                if (settings == null) continue;
                JSONArray list = settings.optJSONArray("vnext");
                if (list == null) list = settings.optJSONArray("servers");
                JSONObject s = list == null ? null : list.optJSONObject(0);
                if (s == null || !s.has("address") || !s.has("port")) continue;
                InetSocketAddress addr = new InetSocketAddress(s.getString("address"), s.getInt("port"));
                long start = System.nanoTime();
                try (Socket socket = new Socket()) {
                    socket.connect(addr, 3000);
                }
                return Math.max(1, (System.nanoTime() - start) / 1_000_000);
            }
        } catch (Exception e) {
            // no server, refused, timeout or bad JSON
        }
        return -1;
    }
}
