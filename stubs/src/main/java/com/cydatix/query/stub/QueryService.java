/*
 * Serves HTTP on localhost. handle strips an optional /query-service prefix, sends /update/online
 * and /update/retry to update and /query/generic to query, and answers any other path with 404 and
 * no body. Request bodies are read as JSON with Jackson. A RuntimeException becomes a CommonStatus
 * with error set and the message of its most specific cause. Every JSON reply gets status 200 and
 * the next number from one shared counter, starting at 1. update runs each statement through the
 * NamedParameterJdbcTemplate, and query builds its SQL from the query type and maps each row with
 * row.
 */
package com.cydatix.query.stub;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydatix.query.builder.TestX;
import com.cydatix.query.request.QueryParams;
import com.cydatix.query.request.QueryType;
import com.cydatix.query.request.UpdateParams;
import com.cydatix.query.response.CommonStatus;
import com.cydatix.query.response.QueryStatus;
import com.cydatix.query.response.UpdateStatus;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.springframework.core.NestedExceptionUtils;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

/**
 * Stand-in for the query service (its /query-service gateway and the service behind it), not the
 * real one. It answers the client's update and query calls, with or without the gateway prefix,
 * from one local MariaDB database in Oracle mode that stands for every store.
 * Settings: QUERY_SERVICE_PORT (8002) and QUERY_SERVICE_JDBC_URL.
 */
public class QueryService {

    private final ObjectMapper mapper = new ObjectMapper();
    private final AtomicLong nroOperaciones = new AtomicLong();
    private final NamedParameterJdbcTemplate jdbc;

    public QueryService(NamedParameterJdbcTemplate jdbc) {
        this.jdbc = jdbc;
    }

    public static void main(String[] args) throws IOException {
        String url = System.getenv().getOrDefault("QUERY_SERVICE_JDBC_URL", "jdbc:mariadb://localhost:3306/queryservice"
                + "?user=queryservice&password=queryservice&sessionVariables=sql_mode=ORACLE");
        int port = Integer.parseInt(System.getenv().getOrDefault("QUERY_SERVICE_PORT", "8002"));
        QueryService service = new QueryService(new NamedParameterJdbcTemplate(new DriverManagerDataSource(url)));
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", service::handle);
        server.start();
        System.out.println("Query service (stand-in) escuchando en localhost:" + port);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().replaceFirst("^/query-service", "");
        CommonStatus status;
        try {
            if (path.equals("/update/online") || path.equals("/update/retry")) {
                status = update(mapper.readValue(exchange.getRequestBody(), UpdateParams.class));
            } else if (path.equals("/query/generic")) {
                status = query(mapper.readValue(exchange.getRequestBody(), QueryParams.class));
            } else {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
        } catch (RuntimeException e) {
            status = new CommonStatus();
            status.setError(true);
            status.setMensaje(NestedExceptionUtils.getMostSpecificCause(e).getMessage());
        }
        status.setNumeroOperacion(BigDecimal.valueOf(nroOperaciones.incrementAndGet()));
        byte[] json = mapper.writeValueAsBytes(status);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, json.length);
        exchange.getResponseBody().write(json);
        exchange.close();
    }

    /**
     * Runs each update's STAT statement, #{name} rewritten to :name, with its params; params typed
     * "Date" arrive as epoch milliseconds and are bound as timestamps.
     */
    private UpdateStatus update(UpdateParams params) {
        for (int i = 0; i < params.getUpdValues().size(); i++) {
            Map<String, Object> values = params.getUpdParams().get(i) == null ? new HashMap<>() : params.getUpdParams().get(i);
            String sql = TestX.formatIbatisSql((String) params.getUpdValues().get(i).get(0).get("STAT"), values);
            MapSqlParameterSource source = new MapSqlParameterSource(values);
            Map<String, String> types = params.getUpdParamsTypes().get(i);
            if (types != null) {
                types.forEach((name, type) -> {
                    if ("Date".equals(type) && values.get(name) instanceof Number) {
                        source.addValue(name, new Timestamp(((Number) values.get(name)).longValue()));
                    }
                });
            }
            jdbc.update(sql, source);
        }
        return new UpdateStatus();
    }

    /**
     * Query runs qryText; SpCursor calls the procedure qryText and SpVarchar selects the function
     * qryText, each with p00, p01 … in order.
     */
    private QueryStatus query(QueryParams params) {
        Map<String, Object> values = params.getQryParams() == null ? Map.of() : params.getQryParams();
        String args = IntStream.range(0, values.size())
                .mapToObj(i -> ":p" + new DecimalFormat("00").format(i)).collect(Collectors.joining(", "));
        String sql;
        switch (params.getQryType() == null ? QueryType.Query : QueryType.valueOf(params.getQryType())) {
            case SpCursor:
                sql = "CALL " + params.getQryText() + "(" + args + ")";
                break;
            case SpVarchar:
                sql = "SELECT " + params.getQryText() + "(" + args + ") AS RESULT FROM DUAL";
                break;
            default:
                sql = params.getQryText();
        }
        QueryStatus status = new QueryStatus();
        status.setResult(jdbc.query(sql, values, (rs, rowNum) -> row(rs)));
        return status;
    }

    /**
     * Column names upper-cased, dates as epoch milliseconds.
     */
    private static Map<String, Object> row(ResultSet rs) throws SQLException {
        ResultSetMetaData meta = rs.getMetaData();
        Map<String, Object> row = new LinkedHashMap<>();
        for (int c = 1; c <= meta.getColumnCount(); c++) {
            Object value = rs.getObject(c);
            row.put(meta.getColumnLabel(c).toUpperCase(), value instanceof Date ? ((Date) value).getTime() : value);
        }
        return row;
    }
}
