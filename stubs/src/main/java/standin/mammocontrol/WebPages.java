/*
 * Stand-in for the MammoControl server (the maker's sign-in and results service): the plain HTML
 * pages DIANA's web tab opens (start pages per user type, result form, device view), built from
 * the stand-in's data and the results it has received.
 */
package standin.mammocontrol;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Pages: /admin/tickets/index.php (UID; with view=geraet&amp;mid=M one device),
 * /user/hinweise/index.php (SID, UID), /utse/diana/index.php (UTSE), /user/formular/index.php
 * (result form of a device, interval, format and test date), / and /index.php (overview).
 */
public class WebPages {

    /** Status and HTML of a page. */
    public static class Page {
        final int status;
        final String html;

        Page(int status, String html) {
            this.status = status;
            this.html = html;
        }
    }

    private final StandInData data;
    private final ResultStore store;
    private final String base;

    public WebPages(StandInData data, ResultStore store, String base) {
        this.data = data;
        this.store = store;
        this.base = base;
    }

    public Page render(String path, StandInData.User user, Map<String, String> q) {
        if (user == null) {
            return new Page(403, page("Nicht angemeldet", "<p>Keine gültige Sitzung. Bitte in DIANA anmelden.</p>", null));
        }
        switch (path) {
            case "":
            case "/":
            case "/index.php":
                return new Page(200, page("Übersicht", overview(user), user));
            case "/admin/tickets/index.php":
                if (!user.isType("uid")) {
                    return forbidden(user);
                }
                return new Page(200, "geraet".equals(q.get("view")) && q.get("mid") != null
                        ? page("Gerät " + esc(q.get("mid")), device(user, q.get("mid")), user)
                        : page("Tickets", tickets(user), user));
            case "/user/hinweise/index.php":
                if (!user.isType("sid") && !user.isType("uid")) {
                    return forbidden(user);
                }
                return new Page(200, page("Hinweise", hints(user), user));
            case "/utse/diana/index.php":
                if (!user.isType("utse")) {
                    return forbidden(user);
                }
                return new Page(200, page("De-Identifizierung", utse(), user));
            case "/user/formular/index.php":
                if (!user.isType("sid") && !user.isType("uid")) {
                    return forbidden(user);
                }
                return new Page(200, page("Prüfformular", form(user, q), user));
            default:
                return new Page(404, page("Nicht gefunden", "<p>Diese Seite gibt es nicht.</p>", user));
        }
    }

    public String loggedOut(MammoControlStandIn.Session session) {
        return page("Abgemeldet", session != null
                ? "<p>Die Sitzung von " + esc(session.user.getName()) + " wurde beendet.</p>"
                : "<p>Es bestand keine Sitzung.</p>", null);
    }

    private Page forbidden(StandInData.User user) {
        return new Page(403, page("Keine Berechtigung", "<p>Diese Seite ist für Benutzertyp "
                + esc(user.getType()) + " nicht freigegeben.</p>", user));
    }

    private String overview(StandInData.User user) {
        StringBuilder sb = new StringBuilder("<ul>");
        if (user.isType("uid")) {
            sb.append(link("/admin/tickets/index.php", "Tickets"));
        }
        if (user.isType("uid") || user.isType("sid")) {
            sb.append(link("/user/hinweise/index.php", "Hinweise"));
        }
        if (user.isType("utse")) {
            sb.append(link("/utse/diana/index.php", "De-Identifizierung"));
        }
        return sb.append("</ul>").toString();
    }

    /** UID start page: per device the received results. */
    private String tickets(StandInData.User user) {
        StringBuilder sb = new StringBuilder("<h2>Geräte</h2><table border=1 cellpadding=4><tr><th>MID</th><th>Beschreibung</th><th>Ergebnisse</th><th>unvollständig</th><th>auffällig</th></tr>");
        for (StandInData.Device d : data.getDevices(user)) {
            int n = 0, incomplete = 0, marked = 0;
            for (ResultStore.Entry e : store.all()) {
                if (e.mid.equals(d.mid)) {
                    n++;
                    incomplete += e.isComplete() ? 0 : 1;
                    marked += e.auffaellig ? 1 : 0;
                }
            }
            sb.append("<tr><td><a href=\"").append(url("/admin/tickets/index.php?view=geraet&mid=" + enc(d.mid))).append("\">")
                    .append(esc(d.mid)).append("</a></td><td>").append(esc(d.description)).append("</td><td>").append(n)
                    .append("</td><td>").append(incomplete).append("</td><td>").append(marked).append("</td></tr>");
        }
        return sb.append("</table>").toString();
    }

    /** One device: identification, intervals with formats and modules, its results. */
    private String device(StandInData.User user, String mid) {
        StandInData.Device d = data.getDevice(mid);
        if (d == null || !data.mayUse(user, mid)) {
            return "<p>Unbekanntes Gerät.</p>";
        }
        StringBuilder sb = new StringBuilder("<p>").append(esc(d.description)).append("</p><h2>DICOM-Kennung</h2><ul>");
        d.dicom.forEach((k, v) -> sb.append("<li>").append(esc(k)).append(": ").append(esc(v)).append("</li>"));
        sb.append("</ul><h2>Prüfintervalle</h2><ul>");
        data.getIntervalDetails(mid).forEach((name, iv) -> {
            List<String> ids = new ArrayList<>();
            iv.modules.forEach(m -> ids.add(m.id));
            sb.append("<li>").append(esc(name)).append(" – Formate ").append(esc(String.join(", ", iv.formats)))
                    .append(" – Module ").append(esc(String.join(", ", ids))).append("</li>");
        });
        sb.append("</ul><h2>Ergebnisse</h2>").append(resultTable(e -> e.mid.equals(mid)));
        return sb.toString();
    }

    /** SID start page: incomplete results and the newest result per device and interval module. */
    private String hints(StandInData.User user) {
        StringBuilder sb = new StringBuilder("<h2>Unvollständig übermittelte Ergebnisse</h2>");
        sb.append(resultTable(e -> data.mayUse(user, e.mid) && !e.isComplete()));
        sb.append("<h2>Eigene Ergebnisse</h2>").append(resultTable(e -> data.mayUse(user, e.mid)));
        return sb.toString();
    }

    private String utse() {
        StringBuilder sb = new StringBuilder("<h2>Offene Anforderungen</h2><ul>");
        data.getDeidentifierRequests().forEach((protocol, req) -> sb.append("<li>").append(esc(protocol)).append(": ")
                .append(esc(req.has("reqestId") ? req.get("reqestId").getAsString() : "")).append(" – ")
                .append(req.getAsJsonArray("pseudonyme").size()).append(" Pseudonyme</li>"));
        return sb.append("</ul>").toString();
    }

    /**
     * Result form of a device: for the interval and format the modules the device needs and
     * whether a result has been received for the test date (all dates without pruefungsdatum).
     */
    private String form(StandInData.User user, Map<String, String> q) {
        String mid = q.get("mid");
        String interval = q.get("intervall");
        String format = q.getOrDefault("selected_format", "");
        String date = q.get("pruefungsdatum");
        if (mid == null || !data.mayUse(user, mid)) {
            return "<p>Unbekanntes Gerät.</p>";
        }
        StringBuilder sb = new StringBuilder("<p>Gerät ").append(esc(mid)).append(", Intervall ").append(esc(interval))
                .append(", Format ").append(esc(format)).append(", Prüfdatum ").append(date != null ? esc(date) : "alle")
                .append("</p><table border=1 cellpadding=4><tr><th>Analysemodul</th><th>Ergebnis</th><th>vollständig</th></tr>");
        List<String> modules = data.getModules(user, mid, interval, format, date);
        for (String m : modules) {
            ResultStore.Entry found = null;
            for (ResultStore.Entry e : store.all()) {
                if (e.mid.equals(mid) && e.analyzer.equals(m) && (date == null || date.equals(e.bilddatum))
                        && format.equals(e.format == null ? "" : e.format)) {
                    found = e;
                }
            }
            sb.append("<tr><td>").append(esc(m)).append("</td><td>")
                    .append(found != null ? "Nr. " + found.id + " vom " + esc(found.analysezeitpunkt) : "fehlt")
                    .append("</td><td>").append(found != null ? (found.isComplete() ? "ja" : "nein") : "")
                    .append("</td></tr>");
        }
        return sb.append("</table>").toString();
    }

    private String resultTable(java.util.function.Predicate<ResultStore.Entry> filter) {
        StringBuilder sb = new StringBuilder("<table border=1 cellpadding=4><tr><th>Nr.</th><th>MID</th><th>Modul</th><th>Format</th><th>Bild</th><th>eingegangen</th><th>Dateien</th><th>betrachtet</th><th>auffällig</th></tr>");
        for (ResultStore.Entry e : store.all()) {
            if (!filter.test(e)) {
                continue;
            }
            sb.append("<tr><td>").append(e.id).append("</td><td>").append(esc(e.mid)).append("</td><td>").append(esc(e.analyzer))
                    .append("</td><td>").append(esc(e.format)).append("</td><td>").append(esc(e.bilddatum)).append(' ')
                    .append(esc(e.bildzeit)).append("</td><td>").append(esc(e.zeitpunkt)).append("</td><td>");
            for (ResultStore.FileEntry f : e.dateien) {
                if (f.received) {
                    sb.append("<a href=\"").append(url("/download.php?deid=" + e.id + "&resultid=" + enc(f.resultid)
                            + "&dateityp=" + enc(f.dateityp) + "&idx=" + enc(f.idx))).append("\">")
                            .append(esc(f.resultid + " " + f.dateityp)).append("</a> ");
                } else {
                    sb.append(esc(f.resultid + " " + f.dateityp)).append(" (fehlt) ");
                }
            }
            sb.append("</td><td>").append(e.betrachtet ? "ja" : "nein").append("</td><td>").append(e.auffaellig ? "ja" : "nein")
                    .append("</td></tr>");
        }
        return sb.append("</table>").toString();
    }

    private String page(String title, String content, StandInData.User user) {
        return "<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>" + esc(title) + "</title></head><body>"
                + "<h1>" + esc(title) + "</h1>"
                + (user != null ? "<p>Angemeldet: " + esc(user.getName()) + " (" + esc(user.getType()) + ") – <a href=\""
                        + url("/logout.php") + "\">Abmelden</a></p>" : "")
                + content + "</body></html>";
    }

    private String link(String path, String text) {
        return "<li><a href=\"" + url(path) + "\">" + esc(text) + "</a></li>";
    }

    private String url(String path) {
        return esc(base + path);
    }

    private static String enc(String s) {
        return URLEncoder.encode(s == null ? "" : s, StandardCharsets.UTF_8);
    }

    static String esc(String s) {
        if (s == null) {
            return "";
        }
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
