/*
 * Stand-in for the MammoControl server (the maker's sign-in and results service): the users and
 * devices it knows, read from a small JSON data file (default: the classpath resource
 * /standin/mammocontrol/data.json). Nothing here is granted beyond what that file says.
 */
package standin.mammocontrol;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Users (login, password, display name, user type, devices they may use) and devices (MID, DICOM
 * identification, intervals with formats and analyzer modules, presets), plus the CTP settings
 * and the de-identifier requests handed to UTSE users.
 */
public class StandInData {

    /** One user of the data file. */
    public static class User {
        String login;
        String password;
        String name;
        /** uid, sid, utse or local */
        String type;
        /** MIDs the user may use; "*" stands for every device */
        List<String> devices = new ArrayList<>();

        public String getLogin() {
            return login;
        }

        public String getName() {
            return name;
        }

        public String getType() {
            return type;
        }

        boolean isType(String t) {
            return type != null && type.equalsIgnoreCase(t);
        }
    }

    /** One analyzer module of an interval, optionally limited to formats and to images from a date on. */
    public static class Module {
        String id;
        List<String> formats;
        String from;
    }

    /** Formats and analyzer modules of one interval of a device. */
    public static class Interval {
        List<String> formats = new ArrayList<>();
        List<Module> modules = new ArrayList<>();
    }

    /** One device. */
    public static class Device {
        String mid;
        String description;
        /** DICOM attributes that identify the device (Manufacturer, DeviceSerialNumber, ...) */
        Map<String, String> dicom = new LinkedHashMap<>();
        /** first and last day on which images of this device are taken (optional) */
        String from;
        String until;
        Map<String, Interval> intervals = new LinkedHashMap<>();
        JsonObject presets;
    }

    private List<User> users = new ArrayList<>();
    private List<Device> devices = new ArrayList<>();
    private JsonObject ctp;
    private Map<String, JsonObject> deidentifierRequests = new LinkedHashMap<>();

    /** Reads the data file, or the bundled one when file is null. */
    public static StandInData load(Path file) throws IOException {
        try (InputStream in = file != null ? Files.newInputStream(file)
                : StandInData.class.getResourceAsStream("/standin/mammocontrol/data.json")) {
            if (in == null) {
                throw new IOException("data file not found");
            }
            try (Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                StandInData d = new Gson().fromJson(r, StandInData.class);
                if (d == null || d.users == null || d.devices == null) {
                    throw new IOException("data file without users or devices");
                }
                return d;
            }
        }
    }

    /** The user whose login and password both match, or null. */
    public User authenticate(String login, String password) {
        if (login == null || password == null) {
            return null;
        }
        for (User u : users) {
            if (login.equals(u.login) && password.equals(u.password)) {
                return u;
            }
        }
        return null;
    }

    public Device getDevice(String mid) {
        for (Device d : devices) {
            if (d.mid.equals(mid)) {
                return d;
            }
        }
        return null;
    }

    public boolean mayUse(User user, String mid) {
        return user != null && mid != null && getDevice(mid) != null
                && user.devices != null && (user.devices.contains("*") || user.devices.contains(mid));
    }

    /** The MIDs the user may use, in the order of the data file. */
    public List<String> getMids(User user) {
        List<String> mids = new ArrayList<>();
        for (Device d : devices) {
            if (mayUse(user, d.mid)) {
                mids.add(d.mid);
            }
        }
        return mids;
    }

    public List<Device> getDevices(User user) {
        List<Device> list = new ArrayList<>();
        for (Device d : devices) {
            if (mayUse(user, d.mid)) {
                list.add(d);
            }
        }
        return list;
    }

    /** Interval names of a device the user may use, or null. */
    public List<String> getIntervals(User user, String mid) {
        if (!mayUse(user, mid)) {
            return null;
        }
        return new ArrayList<>(getDevice(mid).intervals.keySet());
    }

    /** Formats of an interval of a device the user may use, or null. */
    public List<String> getFormats(User user, String mid, String interval) {
        if (!mayUse(user, mid)) {
            return null;
        }
        Interval iv = getDevice(mid).intervals.get(interval);
        return iv != null ? new ArrayList<>(iv.formats) : Collections.emptyList();
    }

    /**
     * Analyzer module IDs of an interval of a device for a format and an image date (yyyy-MM-dd):
     * a module with formats only for those, a module with a from date only for images of that day
     * or later. Null when the user may not use the device.
     */
    public List<String> getModules(User user, String mid, String interval, String format, String date) {
        if (!mayUse(user, mid)) {
            return null;
        }
        Interval iv = getDevice(mid).intervals.get(interval);
        List<String> ids = new ArrayList<>();
        if (iv == null) {
            return ids;
        }
        LocalDate day = parseDate(date);
        for (Module m : iv.modules) {
            if (m.formats != null && !m.formats.isEmpty() && !m.formats.contains(format)) {
                continue;
            }
            LocalDate from = parseDate(m.from);
            if (from != null && day != null && day.isBefore(from)) {
                continue;
            }
            ids.add(m.id);
        }
        return ids;
    }

    /** The modules of all intervals of a device with their formats, for the web pages. */
    public Map<String, Interval> getIntervalDetails(String mid) {
        Device d = getDevice(mid);
        return d != null ? d.intervals : Collections.emptyMap();
    }

    public JsonObject getPresets(User user, String mid) {
        return mayUse(user, mid) ? getDevice(mid).presets : null;
    }

    public JsonObject getCtp() {
        return ctp;
    }

    public JsonObject getDeidentifierRequest(String protocol) {
        return protocol != null ? deidentifierRequests.get(protocol) : null;
    }

    public Map<String, JsonObject> getDeidentifierRequests() {
        return deidentifierRequests;
    }

    /** Result of a device search: a status name of the client's enum and the MID on success. */
    public static class Identification {
        final String status;
        final String device;

        Identification(String status, String device) {
            this.status = status;
            this.device = device;
        }
    }

    /**
     * Finds the device of an image from its DICOM header values: a device matches when every
     * attribute of its identification equals the image's value (case and surrounding blanks
     * ignored) and the image date lies within its from/until days. One match the user may use
     * gives SUCCESS, one match of another user FORBIDDEN, several matches AMBIGUOUS, none NOTFOUND.
     */
    public Identification identify(User user, JsonObject request) {
        JsonElement headersEl = request.get("imageHeaders");
        if (headersEl == null || !headersEl.isJsonObject()) {
            return new Identification("FAILURE", null);
        }
        JsonObject headers = headersEl.getAsJsonObject();
        LocalDate day = request.has("imageDate") && !request.get("imageDate").isJsonNull()
                ? parseDate(request.get("imageDate").getAsString()) : null;

        List<Device> matches = new ArrayList<>();
        for (Device d : devices) {
            if (d.dicom == null || d.dicom.isEmpty()) {
                continue;
            }
            boolean all = true;
            for (Map.Entry<String, String> e : d.dicom.entrySet()) {
                JsonElement v = headers.get(e.getKey());
                String value = v != null && !v.isJsonNull() ? v.getAsString() : null;
                if (value == null || !norm(value).equals(norm(e.getValue()))) {
                    all = false;
                    break;
                }
            }
            LocalDate from = parseDate(d.from);
            LocalDate until = parseDate(d.until);
            if (all && day != null && ((from != null && day.isBefore(from)) || (until != null && day.isAfter(until)))) {
                all = false;
            }
            if (all) {
                matches.add(d);
            }
        }
        if (matches.isEmpty()) {
            return new Identification("NOTFOUND", null);
        }
        if (matches.size() > 1) {
            return new Identification("AMBIGUOUS", null);
        }
        Device d = matches.get(0);
        return mayUse(user, d.mid) ? new Identification("SUCCESS", d.mid) : new Identification("FORBIDDEN", null);
    }

    private static String norm(String s) {
        return s == null ? "" : s.trim().toLowerCase(Locale.ROOT);
    }

    static LocalDate parseDate(String s) {
        if (s == null || s.isEmpty()) {
            return null;
        }
        try {
            return LocalDate.parse(s.length() > 10 ? s.substring(0, 10) : s);
        } catch (RuntimeException ex) {
            return null;
        }
    }
}
