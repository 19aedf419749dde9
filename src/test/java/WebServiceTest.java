import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/** the web services, run from the list's menu against a server on this machine */
public class WebServiceTest extends MidletTest {

    /**
     * Step numbers passed to run on the RecordsTest.LIST screen to choose the price check and the
     * catalog.
     */
    static final int PRICE_CHECK = 11, CATALOG = 12;
    /**
     * HEAD starts with a 21-character XML declaration, which the answer-parser test cuts off with
     * substring(21) so it can put its own prolog in front.
     */
    static final String HEAD = "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" "
            + "xmlns:o=\"urn:orders\"><s:Body>";
    static final String TAIL = "</s:Body></s:Envelope>";

    SoapServer stub;
    HttpServer server;

    @After
    public void stopServers() {
        // A test may start either server or none, so each is stopped only if it was created;
        // stop(0) closes at once without a grace period.
        if (stub != null) {
            stub.server.stop(0);
        }
        if (server != null) {
            server.stop(0);
        }
    }

    /** a server on the service's port that answers each request with status and body */
    interface Answer {
        /**
         * Must send the response headers and body itself, usually through reply.
         */
        void answer(HttpExchange exchange) throws IOException;
    }

    void serve(final Answer answer) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8089), 0);
        server.createContext("/", exchange -> {
            // Reads the request body to its end and throws it away, because no scripted answer
            // looks at it.
            SoapServer.readAll(exchange.getRequestBody());
            answer.answer(exchange);
        });
        server.start();
    }

    /**
     * Sends the UTF-8 byte count rather than the character count; for an empty body the length is
     * 0, which the JDK server treats as a chunked reply with no data.
     */
    static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] out = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    /** runs a service from the menu and waits until the script goes on */
    static AppCanvas service(AppCanvas list, int step) throws Exception {
        // Polls every 10 ms, up to 500 times (about 5 s), until the canvas is no longer busy or
        // shows a dialog starting with "Error".
        run(list, RecordsTest.LIST, step);
        for (int i = 0; i < 500 && list.busy && !(list.dialogText != null && list.dialogText.startsWith("Error")); i++) {
            Thread.sleep(10);
        }
        ui(() -> { });
        return list;
    }

    static ItemGroup order(AppCanvas page, int n) throws Exception {
        // Walks forward n times from the first record, so n = 0 gives the first order and n = 2
        // the third, in store order.
        ItemGroup r = page.recordStore.findEdge(true, null);
        for (int i = 0; i < n; i++) {
            r = page.recordStore.seek(r, true, true, null, false, false);
        }
        return r;
    }

    @Test
    public void priceCheckChangesEachOrderAsTheServerAnswers() throws Exception {
        stub = new SoapServer(8089);
        stub.server.start();
        AppCanvas list = service(start(), PRICE_CHECK);
        assertFalse(list.busy);
        // In these tests globals[1] is 1 after a run that stores an answer, and 0 after an error
        // or a cancel.
        assertEquals(1, AppCanvas.globals[1].value);
        assertEquals(3, stub.received.size());
        ItemGroup carol = order(list, 2);
        // Prices are stored as fixed-point values with four decimals: 18000 is 1.8000, and 125000
        // is 12.5000.
        assertEquals(18000, carol.values[3].value);
        assertEquals(90000, carol.values[8].value);
        assertEquals((20200 + 7) * 86400000L, carol.values[6].value);
        ItemGroup alice = order(list, 0);
        assertEquals(125000, alice.values[3].value);
        assertEquals(20030 * 86400000L, alice.values[6].value);
        // The stored 18000 appears in the list's cell as "1.80".
        assertEquals("1.80", cell(list.items[1], 2, 2));
    }

    @Test
    public void theRequestCarriesEachKindOfValueAndEscapedText() throws Exception {
        stub = new SoapServer(8089);
        stub.server.start();
        AppCanvas list = start();
        AppCanvas order = run(list, RecordsTest.LIST, 0);
        type(order, 2, "Tom & 'Jerry' <\"Co\">");
        list = service(run(order, RecordsTest.ORDER, 0), PRICE_CHECK);
        // The edited order is the third request sent.
        String sent = stub.received.get(2);
        assertTrue(sent, sent.startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<a:Envelope "
                + "xmlns:a=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:b=\"urn:orders\"><a:Body><b:priceCheck>"
                + "<b:order id=\"1\"><b:customer>Tom &amp; &apos;Jerry&apos; &lt;&quot;Co&quot;&gt;</b:customer>"
                + "<b:quantity>2</b:quantity><b:price>12.5000</b:price><b:due>2024-11-03</b:due><b:paid>true</b:paid>"
                + "<b:delivery>09:00:00</b:delivery><b:created>2024-10-04T00:00:00</b:created>"
                + "<b:pieces>2.0</b:pieces><b:euros>12</b:euros></b:order><b:status>0</b:status>"
                + "<b:currency>EUR</b:currency></b:priceCheck></a:Body></a:Envelope>"));
        assertEquals("Tom & 'Jerry' <\"Co\">", order(list, 2).values[1].defaultText);
    }

    @Test
    public void catalogAddsMissingProductsAndUpdatesTheOthers() throws Exception {
        stub = new SoapServer(8089);
        stub.server.start();
        AppCanvas list = service(start(), CATALOG);
        assertEquals(1, AppCanvas.globals[1].value);
        // A second catalog run over the same names must update the products, not add them again.
        list = service(list, CATALOG);
        assertEquals(1, AppCanvas.globals[1].value);
        StringBuilder products = new StringBuilder();
        VersionedRecordStore store = DateUtil.recordStores[1];
        for (ItemGroup r = store.findEdge(true, null); r != null; r = store.seek(r, true, true, null, false, false)) {
            products.append(r.values[0].value).append(r.values[1].defaultText).append(' ');
        }
        assertEquals("1Apples 2Pears 3Plums 4Figs ", products.toString());
    }

    @Test
    public void theAnswerParserReadsEntitiesCdataAndCommentsAndSkipsOtherNamespaces() throws Exception {
        // A price in another namespace (urn:other) must be ignored. In the customer, CDATA is
        // taken literally, entity and character references decode to "& Co", and the processing
        // instruction drops out.
        serve(exchange -> reply(exchange, 200, "<?xml version=\"1.0\"?>\n<!-- an answer -->\n<!DOCTYPE x [<!ENTITY e \"<>\">]>"
                + HEAD.substring(21) + "<o:priceCheckResponse xmlns:x=\"urn:other\">\n  <x:price>99.0000</x:price>"
                + "<o:price>7.5000</o:price><o:customer><![CDATA[A<B>]x[1]]]> &amp; &#67;&#x6f;<?pi data?></o:customer>"
                + "</o:priceCheckResponse>" + TAIL));
        AppCanvas list = service(start(), PRICE_CHECK);
        assertEquals(1, AppCanvas.globals[1].value);
        ItemGroup first = order(list, 0);
        assertEquals("A<B>]x[1]& Co", first.values[1].defaultText);
        assertEquals(75000, first.values[3].value);
    }

    @Test
    public void cancelStopsTheServiceAndStoresNothing() throws Exception {
        // The latch holds back the server's answer until the test has cancelled, for at most 10 s.
        final CountDownLatch cancelled = new CountDownLatch(1);
        serve(exchange -> {
            try {
                cancelled.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            reply(exchange, 200, HEAD + "<o:priceCheckResponse><o:price>1.0000</o:price></o:priceCheckResponse>" + TAIL);
        });
        AppCanvas list = start();
        run(list, RecordsTest.LIST, PRICE_CHECK);
        // Waits for the "Waiting for Response" dialog so the cancel arrives while the request is
        // still open.
        for (int i = 0; i < 500 && !"Waiting for Response".equals(list.dialogText); i++) {
            Thread.sleep(10);
        }
        keys(list, RIGHT_SOFT);
        assertFalse(list.busy);
        // Letting the server answer late, then sleeping 300 ms, shows that an answer after a
        // cancel changes no order.
        cancelled.countDown();
        Thread.sleep(300);
        assertEquals(0, AppCanvas.globals[1].value);
        assertEquals(125000, order(list, 0).values[3].value);
    }

    static String error(AppCanvas list) throws Exception {
        service(list, PRICE_CHECK);
        assertEquals(0, AppCanvas.globals[1].value);
        // The text is read before LEFT_SOFT closes the dialog.
        String text = list.dialogText;
        keys(list, LEFT_SOFT);
        assertFalse(list.busy);
        return text;
    }

    @Test
    public void errorsEndInTheErrorDialog() throws Exception {
        AppCanvas list = start();
        // Nothing listens on 8089 yet, so the connection itself fails and the details hold that
        // failure's message.
        assertTrue(error(list).startsWith("Error running Web Service\n\nDetails: "));

        serve(exchange -> reply(exchange, 500, "no"));
        assertTrue(error(list).startsWith("Error running Web Service"));
        server.stop(0);

        serve(exchange -> reply(exchange, 200, "not an answer"));
        assertEquals("Error running Web Service\n\nDetails: Bad response from web service", error(list));
        server.stop(0);

        // The redirect points back at this same server, so it loops until the client stops after 5
        // redirects; stopServers stops this last server.
        serve(exchange -> {
            exchange.getResponseHeaders().set("Location", "http://localhost:8089/again");
            reply(exchange, 302, "");
        });
        assertEquals("Error running Web Service\n\nDetails: More than 5 redirects", error(list));
    }

    @Test
    public void aRedirectIsFollowed() throws Exception {
        serve(exchange -> {
            // The first request goes to /orders; the 307 sends it to /moved, which answers 3.0000,
            // stored as 30000.
            if (exchange.getRequestURI().getPath().equals("/orders")) {
                exchange.getResponseHeaders().set("Location", "http://localhost:8089/moved");
                reply(exchange, 307, "");
            } else {
                reply(exchange, 200, HEAD + "<o:priceCheckResponse><o:price>3.0000</o:price></o:priceCheckResponse>" + TAIL);
            }
        });
        AppCanvas list = service(start(), PRICE_CHECK);
        assertEquals(1, AppCanvas.globals[1].value);
        assertEquals(30000, order(list, 0).values[3].value);
    }
}
