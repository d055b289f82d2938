/*
 * Rewrites #{name} placeholders into :name bind syntax and prunes the parameter map down to the
 * names the rewritten SQL uses. main runs this on a sample INSERT.
 */
package com.cydatix.query.builder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TestX {

	private static final Logger log = LoggerFactory.getLogger(TestX.class);
	
	public static void main(String[] args) {
		
		Map<String, Object> updParams = new HashMap<>();
		updParams.put("numero_2", 200);
		String sql2 = "DECLARE\n  num NUMBER(3); \nBEGIN\n   num:= #{numero_2};   NULL; \nEND;";
		String sql3 = "INSERT INTO PTOVENTA.T_LGT_NOTA_ES_DET\n"
				+ " (cod_grupo_cia, cod_local, num_nota_es, sec_det_nota_es, cod_prod, sec_guia_rem, val_prec_unit, val_prec_total, cant_mov, val_frac, est_nota_es_det, fec_nota_es_det, desc_unid_vta, fec_vcto_prod, num_lote_prod, cant_enviada_matr, num_pag_recep, ind_prod_afec, usu_crea_nota_es_det, fec_crea_nota_es_det, usu_mod_nota_es_det, fec_mod_nota_es_det, fec_proceso_sap, posicion, num_entrega)\n"
				+ "VALUES (#{cod_grupo_cia}, #{cod_local}, #{num_nota_es}, #{sec_det_nota_es}, #{cod_prod}, #{sec_guia_rem}, #{val_prec_unit}, #{val_prec_total}, #{cant_mov}, #{val_frac}, "
				+ "#{est_nota_es_det}, #{fec_nota_es_det}, #{desc_unid_vta}, #{fec_vcto_prod}, #{num_lote_prod}, #{cant_enviada_matr}, #{num_pag_recep}, #{ind_prod_afec},"
				+ " #{usu_crea_nota_es_det}, #{fec_crea_nota_es_det}, #{usu_mod_nota_es_det}, #{fec_mod_nota_es_det}, #{fec_proceso_sap}, #{posicion}, #{num_entrega})";
		
		// sql3 has no #{numero_2}, so that key is dropped and updParams ends up empty.
		formatIbatisSql(sql3, updParams);

	}
	
	/**
	 * Changes the caller's map: any key whose :name is not found after the rewrite is removed,
	 * including keys the SQL never mentioned. For sql2 with key numero_2, "#{numero_2}" becomes
	 * ":numero_2" and the key stays. A null or empty map returns sql untouched.
	 */
	public static String formatIbatisSql(String sql, Map<String, Object> updateXParams) {
        if ( updateXParams == null || updateXParams.isEmpty()) return sql;
        String sqlBackup = sql;
        // Removal waits for a copy of the keys, because removing from the map while iterating its
        // keySet would throw ConcurrentModificationException.
        List<String> unusedKeys = new ArrayList<>();
        unusedKeys.addAll(updateXParams.keySet());
        for (String token : updateXParams.keySet()) {
            // The braces are escaped so that the pattern matches the literal "#{" and "}" around
            // the key.
            String ibatisToken = "#\\{"+token+"\\}";
            String sqlToken = ":"+token;
            sql = sql.replaceAll(ibatisToken, sqlToken);
            // Only keys found as a whole :name after the replacement stay in the map.
            if (sql.matches("(?s).*" + sqlToken + "\\b.*"))
                unusedKeys.remove(token);
        }

            for (String key : unusedKeys) {
            updateXParams.remove(key);
        }
        log.debug("Keys removed:"+unusedKeys);
        log.debug("Ibatis Orig:"+ sqlBackup);
        log.debug("Ibatis Modf:"+ sql);

        return sql;
    }

}
