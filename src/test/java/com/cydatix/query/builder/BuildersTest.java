/*
 * Checks that UpdateBuilder keeps its per-statement lists aligned by index, that QueryBuilder
 * names positional arguments p00, p01 and so on, and that TestX.formatIbatisSql rewrites
 * placeholders while pruning the map it is given.
 */
package com.cydatix.query.builder;

import static org.junit.jupiter.api.Assertions.*;

import com.cydatix.query.request.QueryParams;
import com.cydatix.query.request.UpdateParams;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class BuildersTest {

    @Test
    void updateBuilderAppendsAlignedEntries() {
        Date fecha = new Date(0);
        // Mixed keys on purpose: the integer key 1 must come back as the string "1" in updParams,
        // and only the Date value earns a type entry ("Date") in updParamsTypes.
        Map<Object, Object> params = new HashMap<>();
        params.put(1, "uno");
        params.put("fecha", fecha);

        // Three statements give three entries in every list; a statement added without params
        // leaves null at its index, and only the third, given an id, has a non-null updIds entry.
        UpdateParams p = new UpdateBuilder().codLocalOrgDst("778", "matriz").codLocalDst("005").requestId("r1")
                .addUpdateStatement("DELETE FROM A")
                .addUpdateStatement("UPDATE B SET X = :1", params)
                .addUpdateStatement("INSERT INTO C VALUES (1)", null, "ID3")
                .getParams();

        assertEquals(Arrays.asList("778", "005", "r1"), Arrays.asList(p.getCodLocalOrg(), p.getCodLocalDst(), p.getRequestId()));
        assertEquals(Arrays.asList(null, null, "ID3"), p.getUpdIds());
        assertEquals(List.of("STATEMENT", "STATEMENT", "STATEMENT"), p.getUpdTypes());
        assertEquals(List.of(Map.of("STAT", "UPDATE B SET X = :1")), p.getUpdValues().get(1));
        assertEquals(Arrays.asList(null, Map.of("1", "uno", "fecha", fecha), null), p.getUpdParams());
        assertEquals(Arrays.asList(null, Map.of("fecha", "Date"), null), p.getUpdParamsTypes());

        UpdateParams proc = UpdateBuilder.buildParamsStatementProcedure().getParams();
        assertEquals(Map.of("a_cod_cia", "001", "a_cod_local", "005", "a_num_venta", "465465465"), proc.getUpdParams().get(0));
        assertEquals(Map.of(), proc.getUpdParamsTypes().get(0));
    }

    @Test
    void queryBuilderSetsTypeAndPositionalParams() {
        // qrySpCursor replaces the earlier qryText, so the text read back is the procedure name
        // rather than SELECT 1.
        QueryParams p = new QueryBuilder().qryText("SELECT 1").qrySpCursor("PKG.LISTA", "a", 2).getParams();
        assertEquals(Arrays.asList("SpCursor", "PKG.LISTA", Map.of("p00", "a", "p01", 2)),
                Arrays.asList(p.getQryType(), p.getQryText(), p.getQryParams()));

        // Eleven arguments reach index 10, whose key is p10, so keys are zero-padded to two
        // digits.
        QueryBuilder varchar = new QueryBuilder().qrySpVarchar("F_NOMBRE", new Object[11]);
        assertEquals("SpVarchar", varchar.getParams().getQryType());
        assertTrue(varchar.getParams().getQryParams().containsKey("p10"));

        // qryParams swaps in the whole map, dropping every generated pNN key.
        varchar.qryParams(Map.of("x", 1));
        assertEquals(Map.of("x", 1), varchar.getParams().getQryParams());
    }

    @Test
    void formatIbatisSqlRewritesPlaceholdersAndDropsUnusedKeys() {
        // A mutable HashMap is needed because formatIbatisSql removes keys the SQL never names,
        // here sobra; Map.of alone would reject the removal.
        Map<String, Object> params = new HashMap<>(Map.of("numero", 200, "sobra", 1));

        assertEquals("num:= :numero; x := :numero", TestX.formatIbatisSql("num:= #{numero}; x := #{numero}", params));
        assertEquals(Map.of("numero", 200), params);
    }
}
