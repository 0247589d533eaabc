/*
 * Stand-in for the app's backend, written for this project: the real server can't be had here. It answers the
 * app's name.aspx calls over HTTP with XML whose <data> element holds <status>, <message> and the fields, computed
 * from state kept in memory and seeded from seed.xml beside this file at each start. It listens on the port of the
 * app's base_url setting (src/main/res/values/strings.xml). Tests start it in-process; alone it runs with main().
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

public final class Backend {
    static final String[] IMAGE_TYPES = {"PanImage", "AadhaarFImage", "AadhaarBImage", "ProfileImage"};
    /** getkyc.aspx names the images otherwise than addkyc.aspx takes them, in the order of IMAGE_TYPES. */
    static final String[] IMAGE_FIELDS = {"PancardImage", "AadhaarImage1", "AadhaarImage2", "ProfilePhoto"};
    /** User attributes that are the stand-in's own and not part of a login answer. */
    static final List<String> PRIVATE_FIELDS = List.of("Password", "otp", "token");
    /** Calls that answer only a known user with the right password. */
    static final List<String> USER_CALLS = List.of("/login.aspx", "/getkyc.aspx", "/addkyc.aspx", "/getpayrequest.aspx", "/updatepayrequest.aspx");

    private static HttpServer server;
    private static final SecureRandom random = new SecureRandom();
    /** Records by element name of seed.xml: defaults, user, kyc, payrequest, gatewaytrn, banner. */
    private static final Map<String, List<Map<String, String>>> records = new HashMap<>();
    /** KYC images as JPEG, by UserName + "/" + image type. */
    private static final Map<String, byte[]> images = new HashMap<>();
    /** Request lines (method and URL) since the last start, as a server's access log keeps them. */
    private static final List<String> accessLog = new ArrayList<>();

    public static void main(String[] args) throws Exception {
        Element strings = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new File("src/main/res/values/strings.xml")).getDocumentElement();
        NodeList list = strings.getElementsByTagName("string");
        for (int i = 0; i < list.getLength(); i++) {
            if (((Element) list.item(i)).getAttribute("name").equals("base_url")) {
                String baseUrl = list.item(i).getTextContent();
                start(URI.create(baseUrl).getPort());
                System.out.println("Backend stand-in answering at " + baseUrl);
            }
        }
    }

    /** Starts listening on the port, or keeps listening; either way the state goes back to the seed. */
    public static synchronized void start(int port) throws Exception {
        records.clear();
        images.clear();
        accessLog.clear();
        try (InputStream in = Backend.class.getResourceAsStream("seed.xml")) {
            NodeList list = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement().getChildNodes();
            for (int i = 0; i < list.getLength(); i++) {
                if (list.item(i) instanceof Element) {
                    Element element = (Element) list.item(i);
                    Map<String, String> record = new LinkedHashMap<>();
                    if (element.getTagName().equals("user")) {
                        record.putAll(records.get("defaults").get(0));
                    }
                    NamedNodeMap attributes = element.getAttributes();
                    for (int a = 0; a < attributes.getLength(); a++) {
                        record.put(attributes.item(a).getNodeName(), attributes.item(a).getNodeValue());
                    }
                    records.computeIfAbsent(element.getTagName(), k -> new ArrayList<>()).add(record);
                }
            }
        }
        for (Map<String, String> kyc : records.get("kyc")) {
            for (int i = 0; i < IMAGE_TYPES.length; i++) {
                images.put(kyc.get("UserName") + "/" + IMAGE_TYPES[i], jpeg(Color.getHSBColor(i / 4f, 0.5f, 0.9f)));
            }
        }
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
            server.createContext("/", Backend::handle);
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
        }
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public static synchronized List<String> accessLog() {
        return new ArrayList<>(accessLog);
    }

    /** A record of the kind whose attribute has the value, or null. */
    public static synchronized Map<String, String> find(String kind, String attribute, String value) {
        for (Map<String, String> record : records.getOrDefault(kind, List.of())) {
            if (record.get(attribute).equals(value)) {
                return record;
            }
        }
        return null;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = parseForm(exchange.getRequestURI().getRawQuery());
        params.putAll(parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        String baseUrl = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/";
        String path = exchange.getRequestURI().getPath();
        String type = "text/xml; charset=utf-8";
        String answer;
        byte[] body = null;
        int code = 200;
        synchronized (Backend.class) {
            accessLog.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
            Map<String, String> user = find("user", "UserName", params.getOrDefault("UserName", ""));
            if (user != null && !user.get("Password").equals(params.get("Password"))) {
                user = null;
            }
            if (user == null && USER_CALLS.contains(path)) {
                answer = data("Failed", "Invalid username or password", Map.of());
            } else switch (path) {
                case "/login.aspx":
                    answer = login(user, params);
                    break;
                case "/getkyc.aspx":
                    answer = getKyc(user, baseUrl);
                    break;
                case "/addkyc.aspx":
                    answer = addKyc(user, params);
                    break;
                case "/getpayrequest.aspx":
                    answer = getPayRequests(user);
                    break;
                case "/updatepayrequest.aspx":
                    answer = updatePayRequest(user, params);
                    break;
                case "/updategatewaytrn.aspx":
                    Map<String, String> trn = find("gatewaytrn", "requestid", params.getOrDefault("requestid", ""));
                    answer = trn == null ? data("NotFound", "Transaction not found", Map.of())
                            : data(trn.get("status"), trn.get("message"), fields(trn, "trnid", "trnamt", "trndate"));
                    break;
                case "/getwebview.aspx":
                    Map<String, String> banner = records.get("banner").get(0);
                    answer = "startup".equals(params.get("rtype")) ? "<html><body><p>" + escape(banner.get("text"))
                            + "</p><a href=\"" + escape(banner.get("link")) + "\">Know more</a></body></html>" : null;
                    type = "text/html; charset=utf-8";
                    break;
                case "/kycimage.aspx":
                    body = images.get(params.get("UserName") + "/" + params.get("type"));
                    answer = null;
                    type = "image/jpeg";
                    break;
                default:
                    answer = null;
            }
        }
        if (answer != null) {
            body = answer.getBytes(StandardCharsets.UTF_8);
        } else if (body == null) {
            body = "Not found".getBytes(StandardCharsets.UTF_8);
            type = "text/plain; charset=utf-8";
            code = 404;
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String login(Map<String, String> user, Map<String, String> params) {
        if (params.containsKey("token")) {
            user.put("token", params.get("token"));
        }
        if (user.get("otp").equals("verify")) {
            return data("Failed", "OTP verification required", Map.of());
        }
        Map<String, String> fields = new LinkedHashMap<>();
        if (user.get("otp").equals("ask")) {
            fields.put("askotp", "yes");
            fields.put("otp", String.format("%06d", random.nextInt(1000000)));
            return data("Success", "OTP sent to your mobile", fields);
        }
        fields.putAll(user);
        fields.keySet().removeAll(PRIVATE_FIELDS);
        Map<String, String> kyc = find("kyc", "UserName", user.get("UserName"));
        fields.put("KycStatus", kyc == null ? "" : kyc.get("KycStatus"));
        fields.put("askotp", "no");
        return data("Success", "Welcome " + user.get("name"), fields);
    }

    private static String getKyc(Map<String, String> user, String baseUrl) {
        Map<String, String> kyc = find("kyc", "UserName", user.get("UserName"));
        if (kyc == null) {
            return data("Failed", "KYC not submitted yet", Map.of());
        }
        Map<String, String> fields = fields(kyc, "Reason", "KycStatus", "AadhaarNo", "PanNo");
        for (int i = 0; i < IMAGE_TYPES.length; i++) {
            fields.put(IMAGE_FIELDS[i], baseUrl + "kycimage.aspx?UserName=" + kyc.get("UserName") + "&type=" + IMAGE_TYPES[i]);
        }
        return data("Success", "KYC " + kyc.get("KycStatus"), fields);
    }

    private static String addKyc(Map<String, String> user, Map<String, String> params) {
        Map<String, String> kyc = find("kyc", "UserName", user.get("UserName"));
        if (kyc != null && !kyc.get("KycStatus").equals("Rejected")) {
            return data("Failed", "Your KYC is already " + kyc.get("KycStatus"), Map.of());
        }
        Map<String, byte[]> decoded = new HashMap<>();
        for (String type : IMAGE_TYPES) {
            try {
                decoded.put(type, Base64.getMimeDecoder().decode(params.getOrDefault(type, "")));
            } catch (IllegalArgumentException e) {
                decoded.put(type, new byte[0]);
            }
            if (decoded.get(type).length == 0) {
                return data("Failed", "Image " + type + " is missing or not readable", Map.of());
            }
        }
        if (kyc == null) {
            kyc = new LinkedHashMap<>();
            kyc.put("UserName", user.get("UserName"));
            records.get("kyc").add(kyc);
        }
        kyc.put("KycStatus", "Pending");
        kyc.put("Reason", "");
        kyc.put("AadhaarNo", params.getOrDefault("AadhaarNo", ""));
        kyc.put("PanNo", params.getOrDefault("PanNo", ""));
        decoded.forEach((type, bytes) -> images.put(user.get("UserName") + "/" + type, bytes));
        return data("Success", "KYC submitted successfully", Map.of());
    }

    private static String getPayRequests(Map<String, String> user) {
        StringBuilder list = new StringBuilder();
        for (Map<String, String> request : records.get("payrequest")) {
            if (request.get("Owner").equals(user.get("UserName")) && request.get("status").equals("Pending")) {
                list.append("<Recharge>").append(elements(fields(request, "PayId", "UserName", "PaymentMode", "Amount",
                        "BalanceType", "BankName", "AccountNo", "Date", "TranNo"))).append("</Recharge>");
            }
        }
        return "<data><status>Success</status><message></message>" + list + "</data>";
    }

    private static String updatePayRequest(Map<String, String> user, Map<String, String> params) {
        Map<String, String> request = find("payrequest", "PayId", params.getOrDefault("payid", ""));
        String status = params.getOrDefault("status", "");
        if (request == null || !request.get("Owner").equals(user.get("UserName")) || !request.get("status").equals("Pending")) {
            return data("Failed", "Payment request not found or already handled", Map.of());
        }
        if (!status.equals("Accepted") && !status.equals("Rejected")) {
            return data("Failed", "Unknown status " + status, Map.of());
        }
        request.put("status", status);
        request.put("Remarks", params.getOrDefault("Remarks", ""));
        return data("Success", "Payment request " + request.get("PayId") + " " + status, Map.of());
    }

    private static Map<String, String> fields(Map<String, String> record, String... names) {
        Map<String, String> fields = new LinkedHashMap<>();
        for (String name : names) {
            fields.put(name, record.get(name));
        }
        return fields;
    }

    private static String data(String status, String message, Map<String, String> fields) {
        return "<data><status>" + escape(status) + "</status><message>" + escape(message) + "</message>" + elements(fields) + "</data>";
    }

    private static String elements(Map<String, String> fields) {
        StringBuilder xml = new StringBuilder();
        fields.forEach((name, value) -> xml.append('<').append(name).append('>').append(escape(value)).append("</").append(name).append('>'));
        return xml.toString();
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static Map<String, String> parseForm(String form) {
        Map<String, String> params = new HashMap<>();
        if (form != null && !form.isEmpty()) {
            for (String pair : form.split("&")) {
                int eq = pair.indexOf('=');
                params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private static byte[] jpeg(Color color) throws IOException {
        BufferedImage image = new BufferedImage(64, 40, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < image.getHeight(); y++) {
                image.setRGB(x, y, color.getRGB());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }
}
