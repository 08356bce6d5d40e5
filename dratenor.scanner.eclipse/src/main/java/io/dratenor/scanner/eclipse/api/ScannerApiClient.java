package io.dratenor.scanner.eclipse.api;

import io.dratenor.scanner.eclipse.model.Finding;
import io.dratenor.scanner.eclipse.preferences.ScannerPreferences;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * HTTP client of the scanning backend: the BTP scanner tenant API (Bearer API token) or
 * the DrateNor Management Console (X-API-Key). Mode, base URL, secret and scan profile
 * come from {@link ScannerPreferences}. A non-2xx answer becomes an {@link ApiException}
 * carrying the HTTP status; network failures keep their own exception types.
 */
public class ScannerApiClient {

    /** One object of a batch: its name, object type and source. */
    public record BatchProgram(String name, String type, String source) {}

    /** Progress of one scan; {@code progress} is 0–100, or -1 when unknown. */
    public record StatusInfo(String status, String phase, int progress, int completed, int total) {}

    /** Progress of a BTP batch; {@code terminal} once no object is still running. */
    public record BatchStatus(boolean terminal, int completed, int total, int failed) {}

    /** One entry of the scan history, with its finding counts per severity. */
    public record ScanSummary(String scanId, String objectName, String status,
            int critical, int high, int medium, int low, String createdAt) {}

    /** A non-2xx answer of the backend. */
    public static class ApiException extends Exception {
        private static final long serialVersionUID = 1L;
        /** The HTTP status of the answer. */
        public final int status;

        public ApiException(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private static final Gson GSON = new Gson();
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .version(HttpClient.Version.HTTP_1_1)
            .connectTimeout(Duration.ofSeconds(10))
            .build();

    private final boolean dratenor;
    private final String baseUrl;
    private final String secret;
    private final String profile;

    /** A client for the configured mode, URL, secret and profile. */
    public ScannerApiClient() {
        this(ScannerPreferences.isDrateNorMode(),
                ScannerPreferences.isDrateNorMode() ? ScannerPreferences.dratenorUrl() : ScannerPreferences.backendUrl(),
                ScannerPreferences.isDrateNorMode() ? ScannerPreferences.dratenorApiKey() : ScannerPreferences.apiToken(),
                ScannerPreferences.scanProfile());
    }

    private ScannerApiClient(boolean dratenor, String baseUrl, String secret, String profile) {
        this.dratenor = dratenor;
        this.baseUrl = baseUrl;
        this.secret = secret;
        this.profile = profile;
    }

    /**
     * Trims the URL and drops trailing slashes; throws IllegalArgumentException for a value
     * that is not an http or https URL with a host.
     */
    public static String normalizeBaseUrl(String url) {
        String v = url == null ? "" : url.trim().replaceAll("/+$", "");
        URI uri;
        try {
            uri = URI.create(v);
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("Not a valid URL: " + url, e);
        }
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase();
        if (!(scheme.equals("http") || scheme.equals("https")) || uri.getHost() == null) {
            throw new IllegalArgumentException("Not an http(s) URL with a host: " + url);
        }
        return v;
    }

    /** Probes a BTP tenant with the given URL and API token; returns "user @ tenant". */
    public static String testConnectionBtp(String url, String token) throws Exception {
        return new ScannerApiClient(false, normalizeBaseUrl(url), token, null).me();
    }

    /** Probes a DrateNor Management Console with the given URL and API key; returns "user @ tenant". */
    public static String testConnection(String url, String key) throws Exception {
        return new ScannerApiClient(true, normalizeBaseUrl(url), key, null).me();
    }

    private String me() throws Exception {
        JsonObject o = send("GET", "/api/v1/me", null).getAsJsonObject();
        return text(o, "user") + " @ " + text(o, "tenant");
    }

    /** Submits one object's source to the BTP tenant; returns the scan id. */
    public String submitScanSourceBtp(String name, String source) throws Exception {
        JsonObject body = new JsonObject();
        body.addProperty("objectName", name);
        body.addProperty("source", source);
        body.addProperty("profile", profile);
        return text(send("POST", "/api/v1/scans", body).getAsJsonObject(), "scanId");
    }

    /** Submits one object's source with its object type to DrateNor; returns the scan id. */
    public String submitScanSource(String name, String objectType, String source) throws Exception {
        JsonObject body = new JsonObject();
        body.addProperty("objectName", name);
        body.addProperty("objectType", objectType);
        body.addProperty("source", source);
        body.addProperty("profile", profile);
        return text(send("POST", "/api/v1/scans", body).getAsJsonObject(), "scanId");
    }

    /** The scan's state, phase and progress. */
    public StatusInfo pollStatusDetailed(String scanId) throws Exception {
        JsonObject o = send("GET", "/api/v1/scans/" + scanId, null).getAsJsonObject();
        return new StatusInfo(text(o, "status"), text(o, "phase"),
                number(o, "progress", -1), number(o, "completed", 0), number(o, "total", 0));
    }

    /** The findings of a completed scan. */
    public List<Finding> findings(String scanId) throws Exception {
        return findingList(send("GET", "/api/v1/scans/" + scanId + "/findings", null));
    }

    /** Asks the backend to stop the scan. */
    public void cancelScan(String scanId) throws Exception {
        send("POST", "/api/v1/scans/" + scanId + "/cancel", null);
    }

    /** The developer's most recent scans, newest first. */
    public List<ScanSummary> listScans(int limit) throws Exception {
        return Arrays.asList(GSON.fromJson(send("GET", "/api/v1/scans?limit=" + limit, null), ScanSummary[].class));
    }

    /** Submits all programs as one DrateNor scan; returns its scan id. */
    public String submitBatchDratenor(List<BatchProgram> programs) throws Exception {
        return text(send("POST", "/api/v1/scans/batch", batchBody(programs)).getAsJsonObject(), "scanId");
    }

    /** Submits all programs as one BTP batch; returns the batch id. */
    public String submitBatchBtp(List<BatchProgram> programs) throws Exception {
        return text(send("POST", "/api/v1/batches", batchBody(programs)).getAsJsonObject(), "batchId");
    }

    /** The BTP batch's per-object counters. */
    public BatchStatus pollBatchBtp(String batchId) throws Exception {
        JsonObject o = send("GET", "/api/v1/batches/" + batchId, null).getAsJsonObject();
        return new BatchStatus(o.has("terminal") && o.get("terminal").getAsBoolean(),
                number(o, "completed", 0), number(o, "total", 0), number(o, "failed", 0));
    }

    /** Asks the BTP tenant to stop the batch. */
    public void cancelBatchBtp(String batchId) throws Exception {
        send("POST", "/api/v1/batches/" + batchId + "/cancel", null);
    }

    /** The findings of all objects of a BTP batch. */
    public List<Finding> batchFindingsBtp(String batchId) throws Exception {
        return findingList(send("GET", "/api/v1/batches/" + batchId + "/findings", null));
    }

    private JsonObject batchBody(List<BatchProgram> programs) {
        JsonArray list = new JsonArray();
        for (BatchProgram p : programs) {
            JsonObject o = new JsonObject();
            o.addProperty("name", p.name());
            o.addProperty("type", p.type());
            o.addProperty("source", p.source());
            list.add(o);
        }
        JsonObject body = new JsonObject();
        body.add("programs", list);
        body.addProperty("profile", profile);
        return body;
    }

    private static List<Finding> findingList(JsonElement json) {
        return Arrays.asList(GSON.fromJson(json, Finding[].class));
    }

    /** Sends one request with the mode's credential; returns the parsed JSON body (JsonNull when empty). */
    private JsonElement send(String method, String path, JsonObject body) throws IOException, InterruptedException, ApiException {
        HttpRequest.Builder req = HttpRequest.newBuilder()
                .uri(URI.create(baseUrl + path))
                .timeout(Duration.ofSeconds(30))
                .header("X-DrateNor-Source", "ECLIPSE")
                .header("Accept", "application/json");
        if (dratenor) {
            req.header("X-API-Key", secret == null ? "" : secret);
        } else {
            req.header("Authorization", "Bearer " + (secret == null ? "" : secret));
        }
        if (body != null) {
            req.header("Content-Type", "application/json");
            req.method(method, HttpRequest.BodyPublishers.ofString(GSON.toJson(body), StandardCharsets.UTF_8));
        } else {
            req.method(method, HttpRequest.BodyPublishers.noBody());
        }
        HttpResponse<String> res = HTTP.send(req.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        JsonElement json = parse(res.body());
        if (res.statusCode() / 100 != 2) {
            String message = json.isJsonObject() ? text(json.getAsJsonObject(), "message") : null;
            throw new ApiException(res.statusCode(), message != null ? message : "HTTP " + res.statusCode());
        }
        return json;
    }

    private static JsonElement parse(String text) {
        try {
            return text == null || text.isBlank() ? JsonNull.INSTANCE : JsonParser.parseString(text);
        } catch (RuntimeException e) {
            return JsonNull.INSTANCE;
        }
    }

    private static String text(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static int number(JsonObject o, String key, int fallback) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? fallback : e.getAsInt();
    }
}
