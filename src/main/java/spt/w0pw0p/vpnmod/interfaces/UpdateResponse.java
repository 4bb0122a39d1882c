/*
 * Receives an update check's parsed JSON or null, its raw text and two int codes.
 */
package spt.w0pw0p.vpnmod.interfaces;

import com.fasterxml.jackson.databind.JsonNode;

public interface UpdateResponse {
    void onUpdateResponse(JsonNode result, String jsonString, int updateSource, int errorCode);
}
