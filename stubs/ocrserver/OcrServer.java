// Stand-in of the card scanner's remote OCR server, for tests and runs: load balancer, login, scan and back-office poll on 127.0.0.1.
package ocrserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Answers the scanner's calls for one merchant and one card. All calls go to one address: a GET is
 * the load balancer; a POST with a multipart body is a scan, a form with "requestReference" a
 * poll, any other form a login. Reading the digits from the image is beyond it, so a scan that
 * sends a JPEG is answered with the card it was started with: at once, or after "pending" polls
 * that answer PENDING. A success carries the status "", the word the scanner's code compares with.
 */
public final class OcrServer {

    private static final Pattern PART = Pattern.compile("name=\"([^\"]*)\"[^\\r]*\\r\\n(?:[^\\r\\n]+\\r\\n)*\\r\\n(.*?)\\r\\n--", Pattern.DOTALL);

    private final String token, secret, cardNumber, expiryMonth, expiryYear;
    private final int pending;
    /** Polls so far, by request reference. */
    private final Map<String, Integer> polls = new HashMap<>();
    private final HttpServer http;

    /**
     * @param expiry "MMYY", or null when the card's expiry is not read
     * @param pending how many polls answer PENDING before the card; 0 answers the scan with it
     */
    public OcrServer(String token, String secret, String cardNumber, String expiry, int pending) throws IOException {
        this.token = token;
        this.secret = secret;
        this.cardNumber = cardNumber;
        this.expiryMonth = expiry == null ? null : expiry.substring(0, 2);
        this.expiryYear = expiry == null ? null : expiry.substring(2, 4);
        this.pending = pending;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    /** The base URL to give the scanner (system property "netswipe.server"). */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        String answer;
        if (exchange.getRequestMethod().equals("GET")) {
            answer = "redirect=ocr.scan";
        } else {
            Map<String, String> fields = type.startsWith("multipart/") ? parts(body) : form(body);
            if (!token.equals(fields.get("merchantApiToken")) || !secret.equals(fields.get("merchantApiSecret"))) {
                answer = "{\"status\":\"ERROR\",\"errorMsg\":\"Bad credentials\",\"errorText\":\"Bad credentials\"}";
            } else if (type.startsWith("multipart/")) {
                answer = scan(fields.get("mobileOCRImage"), Boolean.parseBoolean(fields.get("expiryRequired")));
            } else if (fields.containsKey("requestReference")) {
                answer = poll(fields.get("requestReference"));
            } else {
                answer = "{\"status\":\"\"}";
            }
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private synchronized String scan(String image, boolean expiryRequired) {
        String reference = UUID.randomUUID().toString();
        if (image == null || !image.startsWith("\u00ff\u00d8")) {
            return "{\"status\":\"\",\"ocrStatus\":\"\",\"requestReference\":\"" + reference + "\"}";
        }
        if (pending > 0) {
            polls.put(reference, 0);
            return "{\"status\":\"\",\"ocrStatus\":\"OCR_ERROR\",\"requestReference\":\"" + reference + "\"}";
        }
        return "{\"status\":\"\",\"ocrStatus\":\"OCR_SUCCESS\",\"requestReference\":\"" + reference + "\"," + card(expiryRequired) + "}";
    }

    private synchronized String poll(String reference) {
        Integer count = polls.get(reference);
        if (count == null) {
            return "{\"status\":\"\",\"httpOcrRequestStatus\":\"NOT_READABLE\",\"nrOfProgressEvents\":0}";
        }
        polls.put(reference, ++count);
        if (count <= pending) {
            return "{\"status\":\"\",\"httpOcrRequestStatus\":\"PENDING\",\"nrOfProgressEvents\":" + count + "}";
        }
        polls.remove(reference);
        return "{\"status\":\"\",\"httpOcrRequestStatus\":\"\",\"nrOfProgressEvents\":" + count + "," + card(true) + "}";
    }

    private String card(boolean withExpiry) {
        String card = "\"cardNumber\":\"" + cardNumber + "\"";
        if (withExpiry && expiryMonth != null) {
            card += ",\"cardExpiryMonth\":\"" + expiryMonth + "\",\"cardExpiryYear\":\"" + expiryYear + "\"";
        }
        return card;
    }

    private static Map<String, String> parts(String body) {
        Map<String, String> fields = new HashMap<>();
        Matcher m = PART.matcher(body);
        while (m.find()) {
            fields.put(m.group(1), m.group(2));
        }
        return fields;
    }

    private static Map<String, String> form(String body) {
        Map<String, String> fields = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return fields;
    }
}
