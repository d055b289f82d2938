/*
 * Tests ClienteIntegrador over real HTTP: which path each call posts to, that the body is the
 * params as JSON, how a status reply is parsed, and how replies drive retries. An error reply is
 * thrown after one request, a "Forwarding Error" reply is tried again, and an HTTP error status is
 * tried five times before the client gives up. The tests also check that bypassGateway drops the
 * /query-service prefix and that UpdateBuilder.main reaches port 8002.
 */
package com.cydatix.query.builder;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydatix.query.request.UpdateParams;
import com.cydatix.query.response.QueryResultRow;
import com.cydatix.query.response.QueryStatus;
import com.cydatix.query.response.UpdateStatus;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.apache.http.client.HttpResponseException;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Runs the client against a small endpoint that records each path and body and answers with the
 * replies queued by the test; the last reply repeats.
 */
class ClienteIntegradorTest {

    /**
     * A successful reply; the tests look for numeroOperacion 7, error false and mensaje ok in what
     * the client returns or prints.
     */
    private static final String OK = "{\"numeroOperacion\":7,\"error\":false,\"mensaje\":\"ok\"}";

    /**
     * Each entry holds an Integer HTTP status and a String body; the handler takes them in order
     * and never empties the queue.
     */
    private final Deque<Object[]> replies = new ArrayDeque<>();
    private final List<String> paths = new ArrayList<>();
    private final List<String> bodies = new ArrayList<>();
    private HttpServer server;

    /**
     * Arguments must alternate status and body and come in pairs, or the loop reads past the
     * array. Port 0 lets the system choose a free port, and the client is built from the port
     * actually bound.
     */
    private ClienteIntegrador serve(int port, Object... statusAndBody) throws IOException {
        for (int i = 0; i < statusAndBody.length; i += 2) {
            replies.add(new Object[] {statusAndBody[i], statusAndBody[i + 1]});
        }
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> {
            paths.add(exchange.getRequestURI().getPath());
            bodies.add(new String(exchange.getRequestBody().readAllBytes(), UTF_8));
            // poll removes a reply only while more than one remains; once a single reply is left,
            // peek keeps returning it, so retries all see the same answer.
            Object[] reply = replies.size() > 1 ? replies.poll() : replies.peek();
            byte[] body = ((String) reply[1]).getBytes(UTF_8);
            exchange.sendResponseHeaders((Integer) reply[0], body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // The client is given host:port with no scheme or path.
        return new ClienteIntegrador("localhost:" + server.getAddress().getPort());
    }

    @AfterEach
    void stop() {
        // Stopping frees the port, which matters most for the test that binds the fixed port 8002.
        server.stop(0);
    }

    private static UpdateParams update() {
        return new UpdateBuilder().codLocalOrgDst("778", "matriz").addUpdateStatement("DELETE FROM T").getParams();
    }

    @Test
    void updateOnlinePostsParamsAsJsonAndReadsStatus() throws Exception {
        ClienteIntegrador cliente = serve(0, 200, OK);
        UpdateParams params = update();

        UpdateStatus status = cliente.updateOnline(params);

        assertEquals(List.of("/query-service/update/online"), paths);
        ObjectMapper mapper = new ObjectMapper();
        // The body must equal Jackson's default tree of the same UpdateParams, so the client sends
        // every field under its property name.
        assertEquals(mapper.valueToTree(params), mapper.readTree(bodies.get(0)));
        assertEquals("778", mapper.readTree(bodies.get(0)).get("codLocalOrg").asText());
        assertEquals(7, status.getNumeroOperacion().intValue());
        assertFalse(status.isError());
        assertEquals("ok", status.getMensaje());
    }

    @Test
    void updateRetryPostsToRetryPath() throws Exception {
        assertEquals("ok", serve(0, 200, OK).updateRetry(update()).getMensaje());
        assertEquals(List.of("/query-service/update/retry"), paths);
    }

    @Test
    void queryGenericReadsResultRows() throws Exception {
        ClienteIntegrador cliente = serve(0, 200, "{\"numeroOperacion\":1,\"error\":false,\"result\":[{\"NOMBRE\":\"ana\",\"N\":2}]}");

        QueryStatus status = cliente.queryGeneric(new QueryBuilder().qryText("SELECT NOMBRE, N FROM T").getParams());

        assertEquals(List.of("/query-service/query/generic"), paths);
        assertTrue(bodies.get(0).contains("\"qryText\":\"SELECT NOMBRE, N FROM T\""));
        List<QueryResultRow> rows = QueryResultRow.rows(status.getResult());
        // The reply column is NOMBRE; the lookup with "nombre" succeeds because QueryResultRow
        // matches names regardless of case.
        assertEquals("ana", rows.get(0).getString("nombre"));
        assertEquals(2, rows.get(0).getInt("n"));
    }

    @Test
    void bypassGatewayDropsPrefix() throws Exception {
        ClienteIntegrador cliente = serve(0, 200, OK);
        // After this call, all three operations go to paths without the /query-service prefix.
        cliente.bypassGateway();

        cliente.updateOnline(update());
        cliente.updateRetry(update());
        cliente.queryGeneric(new QueryBuilder().qryText("SELECT 1 FROM DUAL").getParams());

        assertEquals(List.of("/update/online", "/update/retry", "/query/generic"), paths);
    }

    @Test
    void errorReplyIsThrownAfterOneAttempt() throws Exception {
        // HTTP 200 with error true counts as a failed call: the client throws a RuntimeException
        // whose cause is an IllegalStateException carrying mensaje, and it sends only one request.
        ClienteIntegrador cliente = serve(0, 200, "{\"error\":true,\"mensaje\":\"Table 'T' doesn't exist\"}");

        RuntimeException e = assertThrows(RuntimeException.class, () -> cliente.updateOnline(update()));

        assertInstanceOf(IllegalStateException.class, e.getCause());
        assertEquals("Table 'T' doesn't exist", e.getCause().getMessage());
        assertEquals(1, paths.size());
    }

    @Test
    void forwardingErrorIsTriedAgainUntilAGoodReply() throws Exception {
        // The first reply's mensaje starts with "Forwarding Error", which the client treats as
        // worth another try; the second reply is OK, so exactly two requests are sent.
        ClienteIntegrador cliente = serve(0, 200, "{\"error\":true,\"mensaje\":\"Forwarding Error: timeout\"}", 200, OK);

        assertEquals("ok", cliente.updateOnline(update()).getMensaje());
        assertEquals(2, paths.size());
    }

    @Test
    void statusErrorIsTriedFiveTimesThenThrown() throws Exception {
        // Every attempt gets 503. The client stops after five and throws a RuntimeException whose
        // cause wraps Apache HttpClient's HttpResponseException for the bad status.
        ClienteIntegrador cliente = serve(0, 503, "busy");

        RuntimeException e = assertThrows(RuntimeException.class, () -> cliente.updateOnline(update()));

        assertInstanceOf(HttpResponseException.class, e.getCause().getCause());
        assertEquals(5, paths.size());
    }

    @Test
    void updateBuilderMainSendsItsBlockToPort8002AndPrintsStatus() throws Exception {
        // UpdateBuilder.main targets port 8002 itself, so the server must bind that fixed port,
        // and the test fails if another process holds it.
        serve(8002, 200, OK);
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // System.out is swapped to capture what main prints, and it is restored in finally so a
        // failure does not leave later tests writing into the buffer.
        System.setOut(new PrintStream(printed, true, UTF_8));
        try {
            UpdateBuilder.main(new String[0]);
        } finally {
            System.setOut(out);
        }

        assertEquals(List.of("/query-service/update/online"), paths);
        // main's single statement carries updParams with numero set to 200.
        assertTrue(bodies.get(0).contains("\"updParams\":[{\"numero\":200}]"));
        // The printed text comes from Lombok's toString with callSuper, so the CommonStatus fields
        // appear in UpdateStatus's output.
        assertTrue(printed.toString(UTF_8).contains("numeroOperacion=7, error=false, mensaje=ok"));
    }
}
