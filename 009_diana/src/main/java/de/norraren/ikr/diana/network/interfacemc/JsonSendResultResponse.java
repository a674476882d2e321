/*
 * Carries the reply to sending a result. The constructor only sets -1 and null, and getDateien
 * throws NullPointerException while dateien is still null.
 */
package de.norraren.ikr.diana.network.interfacemc;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class JsonSendResultResponse {

    private final int deid;
    private final List<Map<String, String>> dateien;

    public JsonSendResultResponse() {
        this.deid = -1;
        this.dateien = null;
    }

    public int getDeid() {
        return deid;
    }

    public List<Map<String, String>> getDateien() {
        return Collections.unmodifiableList(dateien);
    }

}
