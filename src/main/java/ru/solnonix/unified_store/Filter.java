/*
 * A single query condition on one field, holding an operation and its argument values;
 * getFilterExpression turns it into the request parameter name.
 */
package ru.solnonix.unified_store;

import net.norrorio.util.CollectionUtils;

class Filter {
	private final String fieldName;
	private final Operation operation;
	private final String[] arguments;

	Filter(String fieldName, Operation operation, String... arguments) {
		this.fieldName = fieldName;
		this.operation = operation == null ? Operation.EQUAL : operation;
		this.arguments = CollectionUtils.filterNulls(arguments);
	}

	public String getFieldName() {
		return fieldName;
	}

	public Operation getOperation() {
		return operation;
	}

	public String[] getArguments() {
		return arguments;
	}

	public boolean emptyArguments() {
		return arguments.length == 0;
	}

	String getFilterExpression() {
		// EQUAL uses the bare field name, and other operations append two underscores and the
		// code. For example, price with GREATER_OR_EQUAL gives price__gte.
		return operation == Operation.EQUAL ? fieldName : fieldName + "__" + operation.getOpCode();
	}
}
