// Stand-in for the V2Ray core libv2ray (not served; an engine): the callback the core calls into the VPN service.
package libv2ray;

public interface V2RayVPNServiceSupportsSet {
    long onEmitStatus(long status, String message);
    long prepare();
    boolean protect(long fd);
    long setup(String conf);
    long shutdown();
}
