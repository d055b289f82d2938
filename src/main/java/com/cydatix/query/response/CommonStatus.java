/*
 * Carries an operation number, an error flag and a message; exceptionOnError throws
 * IllegalStateException with that message when the flag is set.
 */
package com.cydatix.query.response;

import java.math.BigDecimal;

import lombok.Data;

@Data
public class CommonStatus {

	private BigDecimal numeroOperacion;
	private boolean error;
	private String mensaje;

	public void exceptionOnError() {
		if (error) {
			throw new IllegalStateException(mensaje);
		}
	}

}
