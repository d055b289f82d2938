/*
 * Checks that QueryResultRow finds upper-case columns by a name in any case, converts values on
 * read, and copies matching columns into a bean.
 */
package com.cydatix.query.response;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Date;
import java.util.List;
import java.util.Map;

import lombok.Data;
import org.junit.jupiter.api.Test;

class QueryResultRowTest {

	/**
	 * Field names match the upper-cased column keys, which populateBean relies on; PRECIO and
	 * FECHA have no field and are skipped.
	 */
	@Data
	public static class Fila {
		private String NOMBRE;
		private int CANTIDAD;
	}

	@Test
	void readsColumnsByUpperCasedNameAndPopulatesBean() {
		// CANTIDAD arrives as a Long and FECHA as epoch milliseconds, as JSON replies carry them,
		// so the getters must convert.
		List<QueryResultRow> rows = QueryResultRow.rows(List.of(Map.of("NOMBRE", "ana", "CANTIDAD", 2L, "PRECIO", 1.5, "FECHA", 86400000L)));

		QueryResultRow row = rows.get(0);
		assertEquals("ana", row.getObject("nombre"));
		assertEquals("ana", row.getString("Nombre"));
		assertEquals(2, row.getInt("cantidad"));
		assertEquals(1.5, row.getDouble("precio"));
		assertEquals(new Date(86400000L), row.getDate("fecha"));
		// A column the row lacks gives null rather than an exception.
		assertNull(row.getDate("falta"));

		Fila fila = new Fila();
		row.populateBean(fila);
		assertEquals("ana", fila.getNOMBRE());
		assertEquals(2, fila.getCANTIDAD());
	}
}
