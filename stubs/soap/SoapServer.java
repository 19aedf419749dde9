// Stand-in for the SOAP server that the application's web services call
// (http://localhost:8089/orders): it answers "priceCheck" and "catalog" from what each
// request carries, and prints every request it receives.
// Start it with: java stubs/soap/SoapServer.java [port]
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class SoapServer {

    static final String ENVELOPE = "http://schemas.xmlsoap.org/soap/envelope/";
    static final String ORDERS = "urn:orders";

    final HttpServer server;

    /** the requests received, as sent */
    final List<String> received = Collections.synchronizedList(new ArrayList<String>());

    public static void main(String[] args) throws IOException {
        new SoapServer(args.length > 0 ? Integer.parseInt(args[0]) : 8089).server.start();
        System.out.println("SOAP stand-in listening on http://localhost:" + (args.length > 0 ? args[0] : "8089") + "/orders");
    }

    SoapServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    void handle(HttpExchange exchange) throws IOException {
        String request = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
        received.add(request);
        System.out.println(request);
        String answer;
        int status = 200;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Document doc = factory.newDocumentBuilder().parse(new ByteArrayInputStream(request.getBytes(StandardCharsets.UTF_8)));
            Element body = (Element) doc.getDocumentElement().getElementsByTagNameNS(ENVELOPE, "Body").item(0);
            Element call = firstElement(body);
            if ("priceCheck".equals(call.getLocalName())) {
                answer = priceCheck(call);
            } else if ("catalog".equals(call.getLocalName())) {
                answer = catalog(call);
            } else {
                throw new IllegalArgumentException("unknown operation " + call.getLocalName());
            }
        } catch (Exception e) {
            status = 500;
            answer = "<soap:Fault><faultcode>soap:Client</faultcode><faultstring>" + escape(String.valueOf(e.getMessage()))
                    + "</faultstring></soap:Fault>";
        }
        byte[] out = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<soap:Envelope xmlns:soap=\"" + ENVELOPE
                + "\" xmlns:o=\"" + ORDERS + "\"><soap:Body>" + answer + "</soap:Body></soap:Envelope>")
                .getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    /** 10% off from 5 pieces on; an unpaid order is due a week later */
    static String priceCheck(Element call) {
        String customer = text(call, "customer");
        BigDecimal quantity = new BigDecimal(text(call, "quantity"));
        BigDecimal price = new BigDecimal(text(call, "price"));
        if (quantity.compareTo(BigDecimal.valueOf(5)) >= 0) {
            price = price.multiply(new BigDecimal("0.9"));
        }
        price = price.setScale(4, RoundingMode.HALF_UP);
        LocalDate due = LocalDate.parse(text(call, "due"));
        if (!Boolean.parseBoolean(text(call, "paid"))) {
            due = due.plusDays(7);
        }
        return "<o:priceCheckResponse><o:customer>" + escape(customer) + "</o:customer><o:price>" + price.toPlainString()
                + "</o:price><o:total>" + price.multiply(quantity).setScale(4, RoundingMode.HALF_UP).toPlainString()
                + "</o:total><o:due>" + due + "</o:due></o:priceCheckResponse>";
    }

    /** the names sent, capitalized, numbered in the order sent, as SOAP-encoded multiRefs */
    static String catalog(Element call) {
        String[] names = text(call, "names").split(";");
        StringBuilder refs = new StringBuilder("<o:catalogResponse>");
        StringBuilder products = new StringBuilder();
        for (int i = 0; i < names.length; i++) {
            String name = names[i].trim();
            name = name.isEmpty() ? name : Character.toUpperCase(name.charAt(0)) + name.substring(1);
            refs.append("<o:product href=\"#id").append(i).append("\"/>");
            products.append("<multiRef id=\"id").append(i).append("\"><code>").append(i + 1).append("</code><name>")
                    .append(escape(name)).append("</name></multiRef>");
        }
        return refs.append("</o:catalogResponse>").append(products).toString();
    }

    static Element firstElement(Node parent) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                return (Element) n;
            }
        }
        throw new IllegalArgumentException("no element in " + parent.getNodeName());
    }

    static String text(Element parent, String name) {
        Node n = parent.getElementsByTagNameNS(ORDERS, name).item(0);
        if (n == null) {
            throw new IllegalArgumentException("missing " + name);
        }
        return n.getTextContent();
    }

    static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
