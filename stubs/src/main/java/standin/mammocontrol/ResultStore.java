/*
 * Stand-in for the MammoControl server (the maker's sign-in and results service): keeps the
 * results, result files and log files that clients send, in a directory given at start
 * (results.json, results/<deid>/..., logs/<login>/...), and serves the results back.
 */
package standin.mammocontrol;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Results with their files and the uploaded log files. Every change is written to results.json at
 * once, so a restarted server still knows what it was sent.
 */
public class ResultStore {

    static final DateTimeFormatter DATETIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /** One file of a result as announced by the client, and whether it has arrived. */
    public static class FileEntry {
        String resultid;
        String dateityp;
        String idx;
        String hash;
        boolean received;

        String key() {
            return resultid + "|" + dateityp + "|" + idx;
        }

        String storedName() {
            return (resultid + "-" + idx + "-" + dateityp).replaceAll("[^A-Za-z0-9._-]", "_");
        }
    }

    /** One result. */
    public static class Entry {
        int id;
        String login;
        String mid;
        String imageUid;
        String analyzer;
        String format;
        String analysezeitpunkt;
        String bilddatum;
        String bildzeit;
        String zeitpunkt;
        String aenderungszeitpunkt;
        boolean betrachtet;
        boolean auffaellig;
        List<FileEntry> dateien = new ArrayList<>();

        boolean isComplete() {
            for (FileEntry f : dateien) {
                if (!f.received) {
                    return false;
                }
            }
            return true;
        }

        /** The form the viewer sync reads: every value a string, flags "0"/"1". */
        Map<String, String> toMap() {
            Map<String, String> m = new LinkedHashMap<>();
            m.put("id", String.valueOf(id));
            m.put("mid", mid);
            m.put("analyse_modul", analyzer);
            m.put("format", format);
            m.put("zeitpunkt", zeitpunkt);
            m.put("betrachtet", betrachtet ? "1" : "0");
            m.put("ImageUID", imageUid);
            m.put("bilddatum", bilddatum);
            m.put("bildzeit", bildzeit);
            m.put("vollstaendig", isComplete() ? "1" : "0");
            m.put("analysezeitpunkt", analysezeitpunkt);
            m.put("auffaellig", auffaellig ? "1" : "0");
            m.put("aenderungszeitpunkt", aenderungszeitpunkt);
            return m;
        }
    }

    private static class State {
        int nextId = 1;
        List<Entry> results = new ArrayList<>();
    }

    private final Path dir;
    private final Path stateFile;
    private final Gson gson = new GsonBuilder().setPrettyPrinting().create();
    private State state;

    public ResultStore(Path dir) throws IOException {
        this.dir = dir;
        Files.createDirectories(dir.resolve("results"));
        Files.createDirectories(dir.resolve("logs"));
        this.stateFile = dir.resolve("results.json");
        if (Files.isRegularFile(stateFile)) {
            try (Reader r = Files.newBufferedReader(stateFile, StandardCharsets.UTF_8)) {
                state = gson.fromJson(r, State.class);
            }
        }
        if (state == null) {
            state = new State();
        }
    }

    private void save() throws IOException {
        Path tmp = dir.resolve("results.json.tmp");
        try (Writer w = Files.newBufferedWriter(tmp, StandardCharsets.UTF_8)) {
            gson.toJson(state, w);
        }
        Files.move(tmp, stateFile, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    static String now() {
        return LocalDateTime.now().format(DATETIME);
    }

    /**
     * Stores a sent result. A result already sent (same device, image, analyzer and analysis time)
     * keeps its id; its files are compared by hash. Returns the entry and, in files, the files the
     * client still has to upload (new, changed or not yet arrived).
     */
    public synchronized Entry putResult(String login, String mid, String imageUid, String analyzer, String format,
            LocalDateTime analysezeitpunkt, String bilddatum, String bildzeit, List<FileEntry> announced,
            List<FileEntry> wanted) throws IOException {
        String az = analysezeitpunkt.format(DATETIME);
        Entry e = null;
        for (Entry x : state.results) {
            if (x.mid.equals(mid) && x.imageUid.equals(imageUid) && x.analyzer.equals(analyzer)
                    && x.analysezeitpunkt.equals(az)) {
                e = x;
            }
        }
        String now = now();
        if (e == null) {
            e = new Entry();
            e.id = state.nextId++;
            e.mid = mid;
            e.imageUid = imageUid;
            e.analyzer = analyzer;
            e.analysezeitpunkt = az;
            e.zeitpunkt = now;
            state.results.add(e);
        }
        e.login = login;
        e.format = format;
        e.bilddatum = bilddatum;
        e.bildzeit = bildzeit;
        e.aenderungszeitpunkt = now;

        List<FileEntry> merged = new ArrayList<>();
        for (FileEntry a : announced) {
            FileEntry old = null;
            for (FileEntry f : e.dateien) {
                if (f.key().equals(a.key())) {
                    old = f;
                }
            }
            if (old != null && old.received && old.hash != null && old.hash.equalsIgnoreCase(a.hash)) {
                merged.add(old);
            } else {
                a.received = false;
                merged.add(a);
                wanted.add(a);
            }
        }
        e.dateien = merged;
        save();
        return e;
    }

    public synchronized Entry get(int id) {
        for (Entry e : state.results) {
            if (e.id == id) {
                return e;
            }
        }
        return null;
    }

    public synchronized List<Entry> all() {
        return new ArrayList<>(state.results);
    }

    /**
     * Takes an uploaded file of a result if it was announced and its SHA-256 equals the announced
     * hash (a file announced without hash is taken as it is).
     */
    public synchronized boolean putFile(int id, String resultid, String dateityp, String idx, byte[] data) throws IOException {
        Entry e = get(id);
        if (e == null) {
            return false;
        }
        for (FileEntry f : e.dateien) {
            if (f.resultid.equals(resultid) && f.dateityp.equals(dateityp) && f.idx.equals(idx)) {
                if (f.hash != null && !f.hash.equalsIgnoreCase(sha256(data))) {
                    return false;
                }
                Path d = dir.resolve("results").resolve(String.valueOf(id));
                Files.createDirectories(d);
                Files.write(d.resolve(f.storedName()), data);
                f.received = true;
                e.aenderungszeitpunkt = now();
                save();
                return true;
            }
        }
        return false;
    }

    /** The bytes of a received file, or null. */
    public synchronized byte[] getFile(int id, String resultid, String dateityp, String idx) throws IOException {
        Entry e = get(id);
        if (e == null) {
            return null;
        }
        for (FileEntry f : e.dateien) {
            if (f.resultid.equals(resultid) && f.dateityp.equals(dateityp) && f.idx.equals(idx) && f.received) {
                Path p = dir.resolve("results").resolve(String.valueOf(id)).resolve(f.storedName());
                return Files.isRegularFile(p) ? Files.readAllBytes(p) : null;
            }
        }
        return null;
    }

    public synchronized boolean setViewed(int id, boolean viewed) throws IOException {
        Entry e = get(id);
        if (e == null) {
            return false;
        }
        if (e.betrachtet != viewed) {
            e.betrachtet = viewed;
            e.aenderungszeitpunkt = now();
            save();
        }
        return true;
    }

    public synchronized boolean setMarked(int id, boolean marked) throws IOException {
        Entry e = get(id);
        if (e == null) {
            return false;
        }
        if (e.auffaellig != marked) {
            e.auffaellig = marked;
            e.aenderungszeitpunkt = now();
            save();
        }
        return true;
    }

    /** Stores an uploaded log file under logs/<login>/; returns its name there. */
    public synchronized String putLog(String login, String app, String fileName, byte[] data) throws IOException {
        Path d = dir.resolve("logs").resolve(safe(login));
        Files.createDirectories(d);
        String name = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss")) + "-"
                + safe(app) + "-" + safe(fileName);
        Files.write(d.resolve(name), data);
        return name;
    }

    public synchronized void audit(String line) throws IOException {
        Files.write(dir.resolve("audit.log"), (now() + " " + line + "\n").getBytes(StandardCharsets.UTF_8),
                java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.APPEND);
    }

    static String safe(String s) {
        return s == null ? "_" : s.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    static String sha256(byte[] data) {
        try {
            return String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(data)));
        } catch (NoSuchAlgorithmException ex) {
            throw new IllegalStateException(ex);
        }
    }
}
