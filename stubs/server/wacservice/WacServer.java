/*
 * Stand-in for the company's SOAP web service (the server WebService.java calls), which can't be
 * had here. JDK only. It answers the SOAP 1.1 POSTs of every method the app calls, reading the
 * element names WebService.java writes, from the plain data file beside it (wacdata.xml): users,
 * groups, sites, unit level logs, fill-ups and meter pages. Each answer is chosen and filtered by
 * its request; times written "now-30h" in the data are answered relative to the present.
 * Run alone: java stubs/server/wacservice/WacServer.java stubs/server/wacdata.xml 8080
 * and point the app's "ServerBaseUrl" setting at http://127.0.0.1:8080/
 */
package wacservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class WacServer {
    private static final Pattern RELATIVE_TIME = Pattern.compile("now([+-]\\d+)h");
    private final Element data;
    private final HttpServer server;
    private final Map<String, Integer> calls = new HashMap<>();

    public WacServer(String dataFile, int port) throws Exception {
        data = builder().parse(new File(dataFile)).getDocumentElement();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws Exception {
        WacServer s = new WacServer(args.length > 0 ? args[0] : "stubs/server/wacdata.xml",
                args.length > 1 ? Integer.parseInt(args[1]) : 8080);
        System.out.println("Web service stand-in at " + s.url());
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** How many times a method has been called. */
    public synchronized int calls(String method) {
        return calls.getOrDefault(method, 0);
    }

    private static DocumentBuilder builder() throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        return f.newDocumentBuilder();
    }

    private void handle(HttpExchange ex) {
        String method = "";
        int status = 200;
        String body;
        try {
            Document req = builder().parse(ex.getRequestBody());
            Element call = children(children(req.getDocumentElement()).get(0)).get(0);
            method = call.getLocalName();
            Map<String, String> p = new HashMap<>();
            for (Element e : children(call)) {
                p.put(e.getLocalName(), e.getTextContent());
            }
            synchronized (this) {
                calls.merge(method, 1, Integer::sum);
                body = "<" + method + "Response xmlns=\"http://tempuri.org/\"><" + method + "Result>"
                        + answer(method, p) + "</" + method + "Result></" + method + "Response>";
            }
        } catch (Exception e) {
            status = 500;
            body = "<soap:Fault><faultcode>soap:Server</faultcode><faultstring>" + escape(method + ": " + e)
                    + "</faultstring></soap:Fault>";
        }
        byte[] out = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
                + body + "</soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8);
        try (OutputStream os = ex.getResponseBody()) {
            ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
            ex.sendResponseHeaders(status, out.length);
            os.write(out);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private String answer(String method, Map<String, String> p) {
        switch (method) {
            case "GetServiceVersion":
                return data.getAttribute("version");
            case "GetServerFlags":
                return data.getAttribute("flags");
            case "GetUser": {
                Element u = user(p.get("User"), p.get("Password"));
                return u == null ? "<UserId>-1</UserId><UserLevel>-1</UserLevel>"
                        : "<UserId>" + u.getAttribute("id") + "</UserId><UserLevel>" + u.getAttribute("level") + "</UserLevel>";
            }
            case "GetUserGroups": {
                StringBuilder sb = new StringBuilder();
                Element u = user(p.get("User"), p.get("Password"));
                for (Element g : all("Group")) {
                    if (u != null && inUserGroups(u, g.getAttribute("id"))) {
                        sb.append("<wGroup><GroupId>").append(g.getAttribute("id")).append("</GroupId><ParentGroupId>")
                                .append(g.getAttribute("parent")).append("</ParentGroupId><Name>")
                                .append(escape(g.getAttribute("name"))).append("</Name></wGroup>");
                    }
                }
                return sb.toString();
            }
            case "GetWacStatusPrivate":
                return sites(sitesOf(user(p.get("User"), p.get("Password"))));
            case "GetWacStatusForStopId": {
                Element s = site(p.get("User"));
                return sites(s == null ? List.of() : List.of(s));
            }
            case "GetWacStatuses": {
                int group = Integer.parseInt(p.get("GroupId"));
                int subGroup = Integer.parseInt(p.get("SubGroupId"));
                long alerts = Long.parseLong(p.get("RequiredAlertsBitmap"));
                List<Element> found = new ArrayList<>();
                for (Element s : sitesOf(user(p.get("UserName"), p.get("Password")))) {
                    String g = s.getAttribute("group");
                    boolean inGroup = subGroup > 0 ? g.equals(String.valueOf(subGroup))
                            : group == 0 || g.equals(String.valueOf(group)) || parentOf(g).equals(String.valueOf(group));
                    boolean alerting = (Long.parseLong(text(s, "CombinedAlertStatus")) & alerts) != 0;
                    if (inGroup && (alerting || !Boolean.parseBoolean(p.get("bOnlyWithAlerts")))
                            && found.size() < Integer.parseInt(p.get("MaxResults"))) {
                        found.add(s);
                    }
                }
                return sites(found);
            }
            case "AutocompleteSitesWithUnits1": {
                StringBuilder sb = new StringBuilder();
                String part = p.get("PartialNameOrId").toLowerCase();
                for (Element s : sitesOf(userById(p.get("UserId")))) {
                    if (text(s, "Name").toLowerCase().contains(part) || text(s, "SiteId").toLowerCase().contains(part)) {
                        sb.append("<StopMinData1><SiteId>").append(text(s, "SiteId")).append("</SiteId><Name>")
                                .append(escape(text(s, "Name"))).append("</Name></StopMinData1>");
                    }
                }
                return sb.toString();
            }
            case "GetSiteLocation": {
                Element s = site(p.get("StopId"));
                boolean visible = s != null && sitesOf(user(p.get("User"), p.get("Password"))).contains(s);
                return "<Latitude>" + (visible ? s.getAttribute("lat") : "0") + "</Latitude><Longitude>"
                        + (visible ? s.getAttribute("lon") : "0") + "</Longitude>";
            }
            case "GetUnitLogs1":
                return unitLogs(p.get("UnitId"), Integer.parseInt(p.get("Days")));
            case "GetFillupUpdate":
                for (Element f : all("Fillup")) {
                    if (text(f, "StopIndx").equals(p.get("StopIndx"))) {
                        return write(f);
                    }
                }
                return "<TotalCapacity>0</TotalCapacity>";
            case "GetPrivateUserMeterPageData":
                for (Element m : all("MeterPage")) {
                    if (m.getAttribute("UserId").equals(p.get("UserId"))) {
                        return write(m);
                    }
                }
                return "";
            case "CreateTempPrivateUser":
                return String.valueOf(createUser(p));
            default:
                throw new IllegalArgumentException("unknown method");
        }
    }

    private int createUser(Map<String, String> p) {
        for (Element u : all("User")) {
            if (u.getAttribute("name").equals(p.get("Username"))) {
                return -18;
            }
        }
        Element s = site(p.get("SiteId"));
        if (s == null) {
            return -17;
        }
        if (!write(s).matches(".*<UnitId>[1-9].*")) {
            return -19;
        }
        int id = 0;
        for (Element u : all("User")) {
            id = Math.max(id, Integer.parseInt(u.getAttribute("id")));
        }
        Element u = data.getOwnerDocument().createElementNS(null, "User");
        u.setAttribute("name", p.get("Username"));
        u.setAttribute("password", p.get("Password"));
        u.setAttribute("id", String.valueOf(id + 1));
        u.setAttribute("level", "4");
        u.setAttribute("sites", p.get("SiteId"));
        data.appendChild(u);
        return 1;
    }

    private String unitLogs(String unitId, int days) {
        StringBuilder sb = new StringBuilder();
        int sensors = 0;
        for (Element unit : all("Unit")) {
            if (!unit.getAttribute("id").equals(unitId)) {
                continue;
            }
            for (Element sensor : children(unit)) {
                sb.append("<BulksLog").append(++sensors).append('>');
                for (String point : sensor.getTextContent().trim().split("\\s+")) {
                    String[] hl = point.split(":");
                    if (Integer.parseInt(hl[0]) <= days * 24) {
                        sb.append("<wBulkLog><Level>").append(hl[1]).append("</Level><ReadTime>")
                                .append(relative("now-" + hl[0] + "h")).append("</ReadTime></wBulkLog>");
                    }
                }
                sb.append("</BulksLog").append(sensors).append('>');
            }
        }
        return "<UnitId>" + unitId + "</UnitId><NumOfSensors>" + sensors + "</NumOfSensors>" + sb;
    }

    private String sites(List<Element> sites) {
        StringBuilder sb = new StringBuilder();
        for (Element s : sites) {
            sb.append("<wSiteStatus>").append(write(s)).append("</wSiteStatus>");
        }
        return sb.toString();
    }

    /** The element's children as XML, with relative times made absolute. */
    private static String write(Element e) {
        StringBuilder sb = new StringBuilder();
        for (Element c : children(e)) {
            sb.append('<').append(c.getLocalName()).append('>');
            sb.append(children(c).isEmpty() ? escape(relative(c.getTextContent())) : write(c));
            sb.append("</").append(c.getLocalName()).append('>');
        }
        return sb.toString();
    }

    private static String relative(String text) {
        Matcher m = RELATIVE_TIME.matcher(text);
        return m.matches() ? LocalDateTime.now().plusHours(Integer.parseInt(m.group(1)))
                .format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")) : text;
    }

    private Element user(String name, String password) {
        for (Element u : all("User")) {
            if (u.getAttribute("name").equals(name) && u.getAttribute("password").equals(password)) {
                return u;
            }
        }
        return null;
    }

    private Element userById(String id) {
        for (Element u : all("User")) {
            if (u.getAttribute("id").equals(id)) {
                return u;
            }
        }
        return null;
    }

    private Element site(String siteId) {
        for (Element s : all("Site")) {
            if (text(s, "SiteId").equals(siteId)) {
                return s;
            }
        }
        return null;
    }

    /** The sites a user sees: those listed for it and those in its groups or their sub-groups. */
    private List<Element> sitesOf(Element user) {
        List<Element> found = new ArrayList<>();
        for (Element s : all("Site")) {
            if (user != null && (Arrays.asList(user.getAttribute("sites").split(",")).contains(text(s, "SiteId"))
                    || inUserGroups(user, s.getAttribute("group")))) {
                found.add(s);
            }
        }
        return found;
    }

    private boolean inUserGroups(Element user, String group) {
        List<String> groups = Arrays.asList(user.getAttribute("groups").split(","));
        return !group.isEmpty() && (groups.contains(group) || groups.contains(parentOf(group)));
    }

    private String parentOf(String group) {
        for (Element g : all("Group")) {
            if (g.getAttribute("id").equals(group)) {
                return g.getAttribute("parent");
            }
        }
        return "";
    }

    private List<Element> all(String tag) {
        List<Element> found = new ArrayList<>();
        for (Element e : children(data)) {
            if (e.getLocalName().equals(tag)) {
                found.add(e);
            }
        }
        return found;
    }

    private static String text(Element e, String child) {
        for (Element c : children(e)) {
            if (c.getLocalName().equals(child)) {
                return c.getTextContent();
            }
        }
        return "";
    }

    private static List<Element> children(Element e) {
        List<Element> found = new ArrayList<>();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                found.add((Element) n);
            }
        }
        return found;
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
