/*
 * Sends query and update requests as JSON over HTTP POST to the host given at construction, and
 * maps the JSON reply onto a status type. Each public call goes through a retry loop. The loop
 * serializes the params with Jackson, posts them, deserializes the reply and then asks the status
 * to raise its error. Failures are retried up to five attempts with growing waits, but only for
 * HTTP status errors or messages containing "forwarding error". The gateway flag decides whether
 * each path is prefixed with /query-service.
 */
package com.cydatix.query.builder;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydatix.query.request.QueryParams;
import com.cydatix.query.request.UpdateParams;
import com.cydatix.query.response.CommonStatus;
import com.cydatix.query.response.QueryStatus;
import com.cydatix.query.response.UpdateStatus;

import java.io.IOException;

import org.apache.http.client.HttpResponseException;
import org.apache.http.client.fluent.Content;
import org.apache.http.client.fluent.Request;
import org.apache.http.entity.ContentType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClienteIntegrador {

    private static final Logger log = LoggerFactory.getLogger(ClienteIntegrador.class);
    private String ipHost;

    public String getIpHost() {
        return ipHost;
    }

    /**
     * Nothing resets this flag, so once bypassGateway is called every later URL of this client
     * drops the /query-service prefix.
     */
    private boolean byPassGateway = false;

    public void bypassGateway() {
        this.byPassGateway = true;
    }

    public ClienteIntegrador(String ipIntegrador){
        this.ipHost=ipIntegrador;
    }


    public UpdateStatus updateOnline(UpdateParams updateParams){
        return genericPostObj("/update/online", updateParams, UpdateStatus.class);
    }

    public UpdateStatus updateRetry(UpdateParams updateParams){
        return genericPostObj("/update/retry", updateParams,  UpdateStatus.class);
    }

    public QueryStatus queryGeneric(QueryParams queryParams) {
        return genericPostObj("/query/generic",  queryParams , QueryStatus.class);
    }

    private  static Integer NRO_REINTENTOS=5;

    private <TRetVal extends CommonStatus> TRetVal genericPostObj(String context, Object params, Class<TRetVal> valueType) {
        return genericPostObjConReintentos(context, params, valueType, NRO_REINTENTOS);
    }

    /**
     * nroReintentos counts attempts from 1. After each failure it is raised first and the wait is
     * that many seconds, so with a max of 5 the waits are 2, 3, 4 and 5 s, and the fifth failure
     * is rethrown wrapped in a RuntimeException. A zero or negative max skips the loop and returns
     * null.
     */
    private <TRetVal extends CommonStatus> TRetVal genericPostObjConReintentos(String context, Object params, Class<TRetVal> valueType, int maxNroReintentos) {
        int nroReintentos = 1;
        for (int i = 0; i < maxNroReintentos; i++) {
            try {
                log.info("Intento de query #: "+nroReintentos);
                TRetVal tRetVal = genericPostObjInternal(context, params, valueType);
                // Errors reported inside a successful HTTP reply become exceptions here, so they
                // go through the same retry test as transport failures.
                tRetVal.exceptionOnError();
                return tRetVal;
            } catch (Exception e) {
                log.error("Error al intentar query en reintento #: "+nroReintentos,e);
                // An error that does not allow retries is rethrown at once, with no wait.
                if (++nroReintentos > maxNroReintentos || !excepcionPermiteReintentos(e) ){
                    throw new RuntimeException(e);
                }
                try {
                    Thread.sleep(nroReintentos * 1000L);
                } catch (InterruptedException e1) {
                    log.error("Error esperando reintento: ", e1);
                    Thread.currentThread().interrupt();
                    throw new RuntimeException(e);
                }

            }
        }
        return null;
    }

    private <TRetVal> TRetVal genericPostObjInternal(String context, Object params, Class<TRetVal> valueType) throws Exception {
        // A new mapper is made for each attempt. A reply that does not fit valueType makes
        // readValue throw, and the caller then checks that exception for retry.
        ObjectMapper mapper = new ObjectMapper();
        String jsonParams = mapper.writeValueAsString(params);
        String jsonResponse = genericPost(context, jsonParams);

        TRetVal status = mapper.readValue(jsonResponse, valueType);
        log.debug(status.toString());
        return status;
    }

    private boolean excepcionPermiteReintentos(Exception e) {
        log.info("Verificando si excepcion permite reintentos: " + e.getMessage());
        // The cause check is needed because genericPost wraps IOExceptions, including the
        // HttpResponseException that returnContent throws for error status codes, in a
        // RuntimeException.
        if (e instanceof HttpResponseException || e.getCause() instanceof HttpResponseException) return true;
        if (e.getMessage().toLowerCase().contains("forwarding error")) return true;
        return false;
    }

    private String genericPost(String context, String jsonParams)  {
        Content content = null;
        try {
            String url = buildUrl(context);
            log.debug("Invocando:" + url);
            content = Request.Post(url)
                    .bodyString(jsonParams, ContentType.APPLICATION_JSON)
                    .execute().returnContent();
        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }

        return content.toString();
    }

    private String buildUrl(String context) {
        return String.format("http://%s%s", ipHost, byPassGateway?context:"/query-service"+context);
    }
}
