package de.norraren.ikr.base.dicom.util;

import de.norraren.ikr.base.net.HttpClientFactory;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Queries the Transpara status page and extracts the current queue length.
 * The status page lists queued studies as UUID entries in a "queue" section,
 * optionally followed by an "N more in queue" text.
 */
public class TransparaStatusChecker {

  private static final Logger LOG = Logger.getLogger(TransparaStatusChecker.class.getName());

  /**
   * Pattern to match UUIDs in the queue section (standard UUID format).
   */
  private static final Pattern UUID_PATTERN = Pattern.compile("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}", Pattern.CASE_INSENSITIVE);

  /**
   * Pattern to match "N more in queue" text.
   */
  private static final Pattern MORE_IN_QUEUE_PATTERN = Pattern.compile("(\\d+)\\s+more\\s+in\\s+queue", Pattern.CASE_INSENSITIVE);

  private final String url;
  private final HttpClient httpClient;

  /**
   * Instantiates a new Transpara Status Checker with the given URL.
   *
   * @param url The Transpara status page URL
   */
  public TransparaStatusChecker(String url) {
    this.url = url;
    // Plain client without certificate pinning.
    this.httpClient = HttpClientFactory.createDefaultClient();
  }

  /**
   * Instantiates a new Transpara Status Checker with the given URL and HttpClient.
   *
   * @param url The Transpara status page URL
   * @param httpClient The HttpClient to use
   */
  public TransparaStatusChecker(String url, HttpClient httpClient) {
    this.url = url;
    this.httpClient = httpClient;
  }

  /**
   * Fetches the Transpara status page and returns the current queue length.
   *
   * @return The number of studies in the Transpara queue
   * @throws IOException if the HTTP request fails
   * @throws InterruptedException if the request is interrupted
   */
  public int getQueueLength() throws IOException, InterruptedException {
    String body = fetchStatusPage();
    return parseQueueLength(body);
  }

  /**
   * Fetches the status page HTML from the configured URL.
   *
   * @return The HTML body of the status page
   * @throws IOException if the HTTP request fails
   * @throws InterruptedException if the request is interrupted
   */
  private String fetchStatusPage() throws IOException, InterruptedException {
    HttpRequest request = HttpRequest.newBuilder()
            .uri(URI.create(url))
            .GET()
            .build();

    HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());

    // Any status other than 200, including redirects and 204, throws instead of returning a
    // length.
    if (response.statusCode() != 200) {
      throw new IOException("Transpara status page returned HTTP " + response.statusCode());
    }

    return response.body();
  }

  /**
   * Parses the queue length from the status page HTML.
   * Counts UUID entries in the queue section and adds the "N more in queue" value.
   * Returns 0 if no queue section is found.
   *
   * @param html The HTML body of the status page
   * @return The total number of items in the queue
   * @throws IOException declared but not thrown by the current parsing
   */
  private int parseQueueLength(String html) throws IOException {
    // Find the queue section by its ">queue<" heading text
    String lowerHtml = html.toLowerCase();
    // The heading is matched case-insensitively; the section starts at the '>' before "queue".
    int queueStart = lowerHtml.indexOf(">queue<");

    // A page without the heading counts as an empty queue, not as an error.
    if (queueStart == -1) {
      LOG.log(Level.FINE, "No queue section found, queue is empty");
      return 0;
    }

    // Find where queue section ends (look for "server log" or end of content)
    int queueEnd = lowerHtml.indexOf("server log", queueStart);
    // Without a "server log" marker after the heading, the section runs to the end of the page.
    if (queueEnd == -1) {
      queueEnd = html.length();
    }

    String queueSection = html.substring(queueStart, queueEnd);

    // Count UUIDs in the queue section
    int visibleCount = 0;
    Matcher uuidMatcher = UUID_PATTERN.matcher(queueSection);
    // Every occurrence is counted, so a UUID that appears twice in the section counts twice.
    while (uuidMatcher.find()) {
      visibleCount++;
    }

    // Check for "N more in queue"
    int additionalCount = 0;
    Matcher moreMatcher = MORE_IN_QUEUE_PATTERN.matcher(queueSection);
    if (moreMatcher.find()) {
      // Only the first "N more in queue" is used. A digit run beyond the int range throws
      // NumberFormatException, not IOException.
      additionalCount = Integer.parseInt(moreMatcher.group(1));
    }

    // Example: 3 UUIDs listed plus "12 more in queue" gives 15.
    int totalQueue = visibleCount + additionalCount;

    LOG.log(Level.FINE, "Transpara queue length: {0} (visible: {1}, additional: {2})", new Object[]{totalQueue, visibleCount, additionalCount});

    return totalQueue;
  }
}
