/*
 * Holds a params object and offers fluent setters for the origin code, the destination code and
 * the request id. Each setter writes straight into params and returns the builder cast to the
 * subclass type TBuilder, so a chain keeps the subclass methods.
 */
package com.cydatix.query.builder;

import com.cydatix.query.request.CommonParams;

public class CommonBuilder<TParams extends CommonParams, TBuilder extends CommonBuilder> {

    final TParams params;

    public CommonBuilder(TParams params) {
        this.params = params;
    }

    public TParams getParams() {
        return params;
    }

    public TBuilder codLocalOrgDst(String codLocalOrg, String codLocalDst) {
        params.setCodLocalOrg(codLocalOrg);
        params.setCodLocalDst(codLocalDst);
        return (TBuilder) this;
    }

    public TBuilder codLocalOrg(String codLocal) {
        params.setCodLocalOrg(codLocal);
        return (TBuilder) this;
    }

    public TBuilder codLocalDst(String baseDatosId) {
        params.setCodLocalDst(baseDatosId);
        return (TBuilder) this;
    }

    public TBuilder requestId(String requestId) {
        params.setRequestId(requestId);
        return (TBuilder) this;
    }
}
