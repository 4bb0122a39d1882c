/*
 * One server's name and status text, shown as "Name: Status" by ServerStatusAdapterP.
 */
package spt.w0pw0p.vpnmod.objects;

public class ServerStatusP {
    public String Name;
    public String Status;
}
