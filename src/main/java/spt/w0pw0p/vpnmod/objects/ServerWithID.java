/*
 * A Servers entry from the config. Category 0, 1 or 2 picks its list, and Torrent lets it pass the
 * torrent-client check.
 */
package spt.w0pw0p.vpnmod.objects;

public class ServerWithID {
    public String Name;
    public String DomainOrIP;
    public int Category;
    public String Flag;
    public boolean Torrent;

    @Override
    public String toString() {
        return Name;
    }
}
