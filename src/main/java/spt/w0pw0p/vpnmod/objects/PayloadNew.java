/*
 * A Payloads entry from the config. ProxyHost, ProxyPort and Header become proxy lines, and Name
 * is what lists show.
 */
package spt.w0pw0p.vpnmod.objects;

public class PayloadNew {
    public String Name;
    public int Format;
    public boolean ShowText;
    public String Text;
    public String ProxyHost;
    public int ProxyPort;
    public String Header;

    @Override
    public String toString() {
        return Name;
    }
}
