/*
 * Flattens a Result into string fields plus one map per existing result file. Each map holds the
 * result id, type, index and content hash.
 */
package de.norraren.ikr.diana.network.interfacemc;

import de.norraren.ikr.diana.core.model.Result;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JsonSendResult {

    private final String mid;
    private final String ImageUID;
    private final String analyzer;
    private final String format;
    private final String analysezeitpunkt;
    private final String bilddatum;
    private final String bildzeit;
    private final List<Map<String, String>> dateien;

    public JsonSendResult(final Result result) throws IOException, NoSuchAlgorithmException {
        this.mid = result.getMID();
        this.ImageUID = result.getImageUID();
        this.analyzer = result.getAnalyzerID();
        this.format = result.getFormat();

        // ISO_LOCAL_DATE_TIME shows fractions of a second only when they are non-zero. The image
        // timestamp is split into a yyyy-MM-dd date and an HH:mm:ss time, so its sub-second part
        // is dropped.
        this.analysezeitpunkt = result.getTimestamp().format(DateTimeFormatter.ISO_LOCAL_DATE_TIME);
        this.bilddatum = result.getImageDateTime().format(DateTimeFormatter.ofPattern("yyyy-MM-dd"));
        this.bildzeit = result.getImageDateTime().format(DateTimeFormatter.ofPattern("HH:mm:ss"));

        this.dateien = new ArrayList<>();
        final Map<String, String> fileHashes = result.getFileHashes();
        for (final Result.ResultFile rf : result.getExistingResultFiles()) {
            final Map<String, String> datei = new HashMap<>();

            datei.put("resultid", rf.getResultId());
            datei.put("dateityp", rf.getResultType());
            datei.put("idx", Integer.toString(rf.getIndex()));
            // The hash is looked up by the file's name, not its result id. A name absent from
            // getFileHashes stores null.
            datei.put("hash", fileHashes.get(rf.getName()));

            dateien.add(datei);
        }
    }
}
