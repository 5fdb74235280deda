/*
 * Filter comparison operators, each with the short code that getFilterExpression appends to a
 * field name in query parameters.
 */
package ru.solnonix.unified_store;

public enum Operation {
	EQUAL("eq"),
	NOT_EQUAL("ne"),
	LESS_OR_EQUAL("lte"),
	GREATER_OR_EQUAL("gte"),
	LESS("lt"),
	GREATER("gt"),
	IN("in"),
	NOT_IN("nin"),
	IS_NULL("isnull");

	private final String opCode;

	Operation(String opCode) {
		this.opCode = opCode;
	}

	String getOpCode() {
		return opCode;
	}
}
