/*
 * Stand-in for the scanning backends that the plug-in talks to: the BTP scanner tenant API and the
 * DrateNor Management Console, which can't be had here. One small HTTP server on localhost serving
 * the contract of shared/API.md. It does the real work: each submitted source is checked line by
 * line against a handful of ABAP security rules, so every finding carries the real line(s) of the
 * submitted text; a scan passes PENDING -> RUNNING (phases) -> COMPLETED over a few seconds. Scans
 * and batches are kept in memory.
 *
 * Start: java -jar stubs/scanner-backend/target/scanner-backend.jar [--port 8080] [--token T]
 *        [--key K] [--step-ms 1000] [--max-source-bytes 262144]
 */
package stub.scanner;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ScannerBackendStub {

    private static final Gson GSON = new Gson();
    private static final List<String> SEVERITIES = List.of("CRITICAL", "HIGH", "MEDIUM", "LOW", "INFO");
    private static final List<String> PHASES = List.of("STARTING", "CRITICAL", "HIGH", "MEDIUM", "LOW");

    /** One security rule: a line pattern, with an optional pattern that closes a multi-line span. */
    private record Rule(String id, String severity, String type, String title, Pattern pattern, Pattern spanEnd,
            String description, String recommendation) {}

    private static final Rule CALL_SYSTEM = rule("DN-001", "CRITICAL", "OS_COMMAND_INJECTION",
            "OS command execution via CALL 'SYSTEM'", "\\bCALL\\s+'SYSTEM'", null,
            "CALL 'SYSTEM' runs operating-system commands on the application server.",
            "Use SXPG_COMMAND_EXECUTE with a whitelisted logical command.");
    private static final Rule GENERATE = rule("DN-002", "CRITICAL", "CODE_INJECTION",
            "Dynamic code generation (GENERATE SUBROUTINE POOL)", "\\bGENERATE\\s+SUBROUTINE\\s+POOL\\b", null,
            "Generated code may contain injected statements.",
            "Avoid generating code from input; use static code paths.");
    private static final Rule DYNAMIC_WHERE = rule("DN-003", "HIGH", "SQL_INJECTION",
            "SQL injection: dynamic WHERE clause", "\\bWHERE\\s*\\(", null,
            "A WHERE condition built at run time can be manipulated by its input.",
            "Use static conditions, or escape input with CL_ABAP_DYN_PRG.");
    private static final Rule EXEC_SQL = rule("DN-004", "HIGH", "NATIVE_SQL",
            "Native SQL (EXEC SQL ... ENDEXEC)", "\\bEXEC\\s+SQL\\b", "\\bENDEXEC\\b",
            "Native SQL bypasses the client handling and checks of Open SQL.",
            "Use Open SQL or ADBC with bound parameters.");
    private static final Rule PASSWORD = rule("DN-005", "HIGH", "HARDCODED_CREDENTIAL",
            "Hard-coded credential", "\\b\\w*(password|passwd|pwd)\\w*\\b[^.]*?(=|\\bVALUE\\b)\\s*'[^']+'", null,
            "A password is written in the source code.",
            "Keep secrets in secure storage (SSF / STRUST), never in code.");
    private static final Rule NO_AUTH_CHECK = rule("DN-006", "MEDIUM", "MISSING_AUTHORITY_CHECK",
            "SELECT without a preceding AUTHORITY-CHECK", "^\\s*SELECT\\b", null,
            "Data is read before any authorization is checked.",
            "Add an AUTHORITY-CHECK OBJECT before reading the data.");
    private static final Rule BREAK_POINT = rule("DN-007", "LOW", "DEBUG_CODE",
            "Debug statement left in code (BREAK-POINT)", "\\bBREAK-POINT\\b", null,
            "A break-point stops the program for any user in debug mode.",
            "Remove BREAK-POINT statements before transport.");
    private static final Pattern AUTHORITY_CHECK = Pattern.compile("\\bAUTHORITY-CHECK\\b", Pattern.CASE_INSENSITIVE);

    private static Rule rule(String id, String severity, String type, String title, String regex, String spanEnd,
            String description, String recommendation) {
        return new Rule(id, severity, type, title, Pattern.compile(regex, Pattern.CASE_INSENSITIVE),
                spanEnd == null ? null : Pattern.compile(spanEnd, Pattern.CASE_INSENSITIVE), description, recommendation);
    }

    /** One submitted object. */
    private record Program(String name, String type, String source) {}

    /** One scan of one or more programs; its state follows from the time since it was created. */
    private final class Scan {
        final String id = UUID.randomUUID().toString();
        final String objectName;
        final long startMs;
        final Instant createdAt = Instant.now();
        final List<JsonObject> findings;
        final int total;
        volatile boolean cancelled;

        Scan(String objectName, List<Program> programs, String profile, long delayMs) {
            this.objectName = objectName;
            this.startMs = System.currentTimeMillis() + delayMs;
            this.total = programs.size();
            List<JsonObject> all = new ArrayList<>();
            for (Program p : programs) {
                all.addAll(check(id, p, profile));
            }
            this.findings = all;
        }

        /** Steps since start: 0 is PENDING, 1..5 the RUNNING phases, 6 and later COMPLETED. */
        int step() {
            return (int) Math.max(0, (System.currentTimeMillis() - startMs) / stepMs);
        }

        String status() {
            int s = step();
            return cancelled ? "CANCELLED" : s == 0 ? "PENDING" : s <= PHASES.size() ? "RUNNING" : "COMPLETED";
        }

        JsonObject statusJson() {
            String status = status();
            int s = Math.min(step(), PHASES.size() + 1);
            boolean running = "RUNNING".equals(status);
            JsonObject o = new JsonObject();
            o.addProperty("status", status);
            o.addProperty("phase", running ? PHASES.get(s - 1) : null);
            o.addProperty("progress", "COMPLETED".equals(status) ? 100 : running ? (s - 1) * 100 / PHASES.size() : -1);
            o.addProperty("completed", "COMPLETED".equals(status) ? total : running ? total * (s - 1) / PHASES.size() : 0);
            o.addProperty("total", total);
            return o;
        }

        /** Stops a scan that has not completed yet. */
        void cancel() {
            if (step() <= PHASES.size()) cancelled = true;
        }

        int count(String severity) {
            return (int) findings.stream().filter(f -> severity.equals(f.get("severity").getAsString())).count();
        }
    }

    private final long stepMs;
    private final int maxSourceBytes;
    private final String token;
    private final String key;
    private final Map<String, Scan> scans = new ConcurrentHashMap<>();
    private final List<Scan> history = new CopyOnWriteArrayList<>();
    private final Map<String, List<Scan>> batches = new ConcurrentHashMap<>();
    private final AtomicLong findingIds = new AtomicLong();

    private ScannerBackendStub(String token, String key, long stepMs, int maxSourceBytes) {
        this.token = token;
        this.key = key;
        this.stepMs = stepMs;
        this.maxSourceBytes = maxSourceBytes;
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(arg(args, "--port", "8080"));
        ScannerBackendStub stub = new ScannerBackendStub(arg(args, "--token", "demo-token"), arg(args, "--key", "demo-key"),
                Long.parseLong(arg(args, "--step-ms", "1000")), Integer.parseInt(arg(args, "--max-source-bytes", "262144")));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", stub::handle);
        server.setExecutor(Executors.newFixedThreadPool(8));
        server.start();
        System.out.println("Scanner backend stand-in on http://localhost:" + port + " (token " + stub.token + ", key " + stub.key + ")");
    }

    private static String arg(String[] args, String name, String fallback) {
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].equals(name)) return args[i + 1];
        }
        return fallback;
    }

    // ---- the rules ---------------------------------------------------------------------------

    private List<JsonObject> check(String scanId, Program p, String profile) {
        List<String> reported = reportedSeverities(profile);
        String[] lines = p.source().split("\r?\n", -1);
        List<JsonObject> out = new ArrayList<>();
        boolean authorityChecked = false;
        for (int i = 0; i < lines.length; i++) {
            String code = codeOf(lines[i]);
            if (code.isBlank()) continue;
            if (AUTHORITY_CHECK.matcher(code).find()) authorityChecked = true;
            for (Rule r : List.of(CALL_SYSTEM, GENERATE, DYNAMIC_WHERE, EXEC_SQL, PASSWORD, NO_AUTH_CHECK, BREAK_POINT)) {
                if (!r.pattern().matcher(code).find() || (r == NO_AUTH_CHECK && authorityChecked)) continue;
                String line = String.valueOf(i + 1);
                if (r.spanEnd() != null) {
                    for (int j = i; j < lines.length; j++) {
                        if (r.spanEnd().matcher(codeOf(lines[j])).find()) {
                            if (j > i) line = (i + 1) + "-" + (j + 1);
                            break;
                        }
                    }
                }
                if (reported.contains(r.severity())) out.add(finding(scanId, p.name(), r, line));
            }
        }
        return out;
    }

    /** FULL reports all severities, CRITICAL_HIGH two, CRITICAL one, QUICK the three highest. */
    private static List<String> reportedSeverities(String profile) {
        String p = profile == null ? "QUICK" : profile.toUpperCase();
        int n = switch (p) {
            case "FULL" -> SEVERITIES.size();
            case "CRITICAL_HIGH" -> 2;
            case "CRITICAL" -> 1;
            default -> 3;
        };
        return SEVERITIES.subList(0, n);
    }

    /** The line without its ABAP comment: a full-line comment starts with '*', a trailing one with '"'. */
    private static String codeOf(String line) {
        if (line.startsWith("*")) return "";
        int quote = line.indexOf('"');
        return quote >= 0 ? line.substring(0, quote) : line;
    }

    private JsonObject finding(String scanId, String objectName, Rule r, String line) {
        JsonObject f = new JsonObject();
        f.addProperty("id", findingIds.incrementAndGet());
        f.addProperty("scanId", scanId);
        f.addProperty("objectName", objectName);
        f.addProperty("findingId", r.id());
        f.addProperty("severity", r.severity());
        f.addProperty("lineNumber", line);
        f.addProperty("issueTitle", r.title());
        f.addProperty("issueType", r.type());
        f.addProperty("issueDescription", r.description());
        f.addProperty("recommendation", r.recommendation());
        f.addProperty("status", "OPEN");
        f.addProperty("createdAt", Instant.now().toString());
        return f;
    }

    // ---- HTTP ----------------------------------------------------------------------------------

    /** A failed request: the HTTP status and the message of the JSON body. */
    private static final class Failure extends Exception {
        private static final long serialVersionUID = 1L;
        final int status;

        Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        Object body;
        try {
            String tenant = authorize(ex);
            body = route(tenant, ex.getRequestMethod(), ex.getRequestURI().getPath(), ex.getRequestURI().getQuery(),
                    new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            if (body == null) status = 204;
        } catch (Failure f) {
            status = f.status;
            JsonObject o = new JsonObject();
            o.addProperty("message", f.getMessage());
            body = o;
        } catch (RuntimeException e) {
            status = 400;
            JsonObject o = new JsonObject();
            o.addProperty("message", "Bad request: " + e.getMessage());
            body = o;
        }
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + status);
        if (status == 204) {
            ex.sendResponseHeaders(204, -1);
        } else {
            byte[] bytes = GSON.toJson(body).getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json");
            ex.sendResponseHeaders(status, bytes.length);
            ex.getResponseBody().write(bytes);
        }
        ex.close();
    }

    /** The tenant that the request's credential belongs to; 401 for any other secret. */
    private String authorize(HttpExchange ex) throws Failure {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String apiKey = ex.getRequestHeaders().getFirst("X-API-Key");
        if (("Bearer " + token).equals(auth)) return "BTP tenant (stand-in)";
        if (key.equals(apiKey)) return "DrateNor Management Console (stand-in)";
        throw new Failure(401, "Invalid or missing API token / API key");
    }

    private Object route(String tenant, String method, String path, String query, String body) throws Failure {
        String[] p = path.replaceAll("/+$", "").split("/");
        // p: "", "api", "v1", resource, id, action
        if (p.length < 4 || !"api".equals(p[1]) || !"v1".equals(p[2])) throw new Failure(404, "Not found: " + path);
        String res = p[3];
        String id = p.length > 4 ? p[4] : null;
        String action = p.length > 5 ? p[5] : null;
        boolean get = "GET".equals(method);
        boolean post = "POST".equals(method);
        if (res.equals("me") && id == null && get) return me(tenant);
        if (res.equals("scans")) {
            if (id == null && post) return submit(programs(body, false), profile(body), 0);
            if (id == null && get) return history(query);
            if ("batch".equals(id) && action == null && post) return submit(programs(body, true), profile(body), 0);
            Scan s = scans.get(id);
            if (s == null) throw new Failure(404, "No scan " + id);
            if (action == null && get) return s.statusJson();
            if ("findings".equals(action) && get) return findingsOf(List.of(s));
            if ("cancel".equals(action) && post) { s.cancel(); return null; }
        }
        if (res.equals("batches")) {
            if (id == null && post) return submitBatch(programs(body, true), profile(body));
            List<Scan> b = batches.get(id == null ? "" : id);
            if (b == null) throw new Failure(404, "No batch " + id);
            if (action == null && get) return batchStatus(b);
            if ("findings".equals(action) && get) return findingsOf(b);
            if ("cancel".equals(action) && post) { b.forEach(Scan::cancel); return null; }
        }
        throw new Failure(404, "Not found: " + method + " " + path);
    }

    private static JsonObject me(String tenant) {
        JsonObject o = new JsonObject();
        o.addProperty("user", "developer");
        o.addProperty("tenant", tenant);
        return o;
    }

    private List<Program> programs(String body, boolean batch) throws Failure {
        JsonObject o = JsonParser.parseString(body).getAsJsonObject();
        List<Program> out = new ArrayList<>();
        if (batch) {
            for (JsonElement e : o.getAsJsonArray("programs")) {
                JsonObject p = e.getAsJsonObject();
                out.add(new Program(p.get("name").getAsString(), text(p, "type"), p.get("source").getAsString()));
            }
        } else {
            out.add(new Program(o.get("objectName").getAsString(), text(o, "objectType"), o.get("source").getAsString()));
        }
        if (out.isEmpty()) throw new Failure(400, "No programs to scan");
        for (Program p : out) {
            if (p.source().getBytes(StandardCharsets.UTF_8).length > maxSourceBytes) {
                throw new Failure(413, "Source of " + p.name() + " exceeds " + maxSourceBytes + " bytes");
            }
        }
        return out;
    }

    private static String profile(String body) {
        return text(JsonParser.parseString(body).getAsJsonObject(), "profile");
    }

    private static String text(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private JsonObject submit(List<Program> programs, String profile, long delayMs) {
        String name = programs.size() == 1 ? programs.get(0).name() : "Batch of " + programs.size() + " objects";
        Scan s = new Scan(name, programs, profile, delayMs);
        scans.put(s.id, s);
        history.add(0, s);
        JsonObject o = new JsonObject();
        o.addProperty("scanId", s.id);
        return o;
    }

    private JsonObject submitBatch(List<Program> programs, String profile) {
        List<Scan> members = new ArrayList<>();
        for (int i = 0; i < programs.size(); i++) {
            String scanId = submit(List.of(programs.get(i)), profile, i * stepMs / 2).get("scanId").getAsString();
            members.add(scans.get(scanId));
        }
        String batchId = UUID.randomUUID().toString();
        batches.put(batchId, Collections.unmodifiableList(members));
        JsonObject o = new JsonObject();
        o.addProperty("batchId", batchId);
        return o;
    }

    private static JsonObject batchStatus(List<Scan> members) {
        int completed = 0;
        int failed = 0;
        int running = 0;
        for (Scan s : members) {
            switch (s.status()) {
                case "COMPLETED" -> completed++;
                case "FAILED", "CANCELLED" -> failed++;
                default -> running++;
            }
        }
        JsonObject o = new JsonObject();
        o.addProperty("terminal", running == 0);
        o.addProperty("completed", completed);
        o.addProperty("total", members.size());
        o.addProperty("failed", failed);
        return o;
    }

    private static JsonArray findingsOf(List<Scan> members) throws Failure {
        JsonArray out = new JsonArray();
        for (Scan s : members) {
            if ("COMPLETED".equals(s.status())) {
                s.findings.forEach(out::add);
            } else if (members.size() == 1) {
                throw new Failure(409, "Scan " + s.id + " is " + s.status());
            }
        }
        return out;
    }

    private JsonArray history(String query) {
        Matcher m = Pattern.compile("(?:^|&)limit=(\\d+)").matcher(query == null ? "" : query);
        int limit = m.find() ? Integer.parseInt(m.group(1)) : 20;
        JsonArray out = new JsonArray();
        for (Scan s : history.subList(0, Math.min(limit, history.size()))) {
            JsonObject o = new JsonObject();
            o.addProperty("scanId", s.id);
            o.addProperty("objectName", s.objectName);
            o.addProperty("status", s.status());
            o.addProperty("critical", s.count("CRITICAL"));
            o.addProperty("high", s.count("HIGH"));
            o.addProperty("medium", s.count("MEDIUM"));
            o.addProperty("low", s.count("LOW"));
            o.addProperty("createdAt", s.createdAt.toString());
            out.add(o);
        }
        return out;
    }
}
