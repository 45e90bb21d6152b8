// Stand-in for the V2Ray core libv2ray (not served; an engine): a core instance that runs no proxy; measureDelay times a TCP connect.
package libv2ray;

import org.json.JSONObject;

public class V2RayPoint {
    private final V2RayVPNServiceSupportsSet cb;
    private volatile String configureFileContent, domainName;
    private volatile boolean running;

    V2RayPoint(V2RayVPNServiceSupportsSet cb) { this.cb = cb; }

    public String getConfigureFileContent() { return configureFileContent; }
    public void setConfigureFileContent(String v) { configureFileContent = v; }
    public String getDomainName() { return domainName; }
    public void setDomainName(String v) { domainName = v; }
    public boolean getIsRunning() { return running; }

    /**
     * Runs no proxy and passes setup a fixed string, unlike libv2ray, which starts the core and
     * derives setup from the config.
     */
    public synchronized void runLoop(boolean preferIPv6) throws Exception {
        if (running) return;
        String config = configureFileContent;
        if (config == null) throw new Exception("no config");
        new JSONObject(config);
        cb.prepare();
        long r = cb.setup("m,1500 a,26.26.26.1,30 r,0.0.0.0,0 s,1.1.1.1");
        if (r != 0) throw new Exception("setup failed: " + r);
        running = true;
    }

    public void stopLoop() throws Exception { running = false; }

    public long measureDelay(String url) throws Exception {
        return running ? Libv2ray.measureOutboundDelay(configureFileContent, url) : -1;
    }
}
