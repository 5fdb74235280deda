/*
 * Builds and runs SQLite schema statements on an Android SQLiteDatabase. Small helpers drop tables
 * or views, list a table's columns and create indexes, and a set of factory methods assembles
 * CREATE TABLE text. Table-level pieces are Line subclasses made by col, pk, fk and unique.
 * Per-column pieces are ColumnConstraint subclasses made by the constants and by PK, FK and
 * DEFAULT. createTable asks each non-null Line to render itself into one StringBuilder, and a
 * ColumnLine in turn renders its constraints, so the final SQL is the concatenation of these
 * render calls. combineLines merges Line arrays before they are passed to createTable.
 */
package net.norrorio.util;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.List;

public class DdlHelper {

	/**
	 * Possible types for columns
	 */
	public static enum SQLiteType {
		/**
		 * Each constant carries the SQL type keyword that ColumnLine.render writes through
		 * toString; NONE writes BLOB.
		 */
		INTEGER("INTEGER"), BOOLEAN("BOOLEAN"), TEXT("TEXT"), NONE("BLOB"), REAL("REAL"), NUMERIC("NUMERIC");
		final String strName;
		SQLiteType(String name) {
			strName = name;
		}
		@Override
		public String toString() {
			return strName;
		}
	}

	/**
	 * Sort direction written after PRIMARY KEY by PrimaryKeyConstraint when one is set.
	 */
	public static enum SQLiteOrder {
		ASC("ASC"), DESC("DESC");
		final String str;
		SQLiteOrder(String str) {
			this.str = str;
		}
		@Override
		public String toString() {
			return str;
		}
	}

	/**
	 * Action keywords appended after ON DELETE or ON UPDATE by ForeignKeyLine and
	 * ForeignKeyConstraint; toString gives the SQL spelling, e.g. SET_NULL gives "SET NULL".
	 */
	public static enum SQLiteFKTrigger {
		SET_NULL("SET NULL"), SET_DEFAULT("SET DEFAULT"),
		CASCADE("CASCADE"), RESTRICT("RESTRICT"), NO_ACTION("NO ACTION");
		final String str;
		SQLiteFKTrigger(String str) {
			this.str = str;
		}
		@Override
		public String toString() {
			return str;
		}
		
	}
	
	
	/**
	 * Each of these renders only its fixed text, so the same instance can be passed to any number
	 * of col calls.
	 */
	public static final SimpleConstraint UNIQUE = new SimpleConstraint("UNIQUE");
	public static final SimpleConstraint NOT_NULL = new SimpleConstraint("NOT NULL");
	public static final SimpleConstraint NULL = new SimpleConstraint("NULL");
	/**
	 * Plain PRIMARY KEY with no order and no AUTOINCREMENT, the same output as PK().
	 */
	public static final PrimaryKeyConstraint PK = new PrimaryKeyConstraint();


	/**
	 * Helper to obtain column names for table
	 */
	public static List<String> getColumnNames(SQLiteDatabase db, String tableName) {
		// Selects every column with limit "1", so at most one row is read; only the cursor's
		// column names are used.
		Cursor c = db.query(tableName, null, null, null, null, null, null, "1");
		try {
			// Arrays.asList gives a fixed-size list over the returned array, so callers can't add
			// or remove names.
			return Arrays.asList(c.getColumnNames());
		} finally {
			// Closed in finally so the cursor is released even when reading the names throws.
			c.close();
		}
	}

	/**
	 * Helper to drop table, ignoring any errors
	 */
	public static boolean dropTableNoThrow(SQLiteDatabase db, String tableName) {
		try {
			// The name is concatenated into the SQL as given.
			db.execSQL("DROP TABLE " + tableName);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Helper to drop view, ignoring any errors
	 */
	public static boolean dropViewNoThrow(SQLiteDatabase db, String viewName) {
		try {
			// Same rule as dropTableNoThrow: any failure gives false.
			db.execSQL("DROP VIEW " + viewName);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Helper to create ascending index
	 */
	public static void createIndex(SQLiteDatabase db, String tableName, String... columnNames) {
		// Delegates with descending false, so the index is ASC.
		createIndex(db, false, tableName, columnNames);
	}

	/**
	 * Helper to create index
	 */
	public static void createIndex(SQLiteDatabase db, boolean descending, String tableName, String... columnNames) {
		// Zero columns would leave an empty column list in the SQL, so the call is refused before
		// anything runs.
		if (columnNames.length == 0) {
			throw new IllegalArgumentException("Must provide columns");
		}
		String order = descending ? "DESC" : "ASC";
		// The index name encodes table, columns and order: table "users", columns "a","b",
		// ascending gives "CREATE INDEX idx_users_by_a_b_ASC    ON users (a, b ASC)". The same
		// arguments always produce the same name, and with no IF NOT EXISTS SQLite rejects a
		// second creation.
		db.execSQL(
				"CREATE INDEX idx_" + tableName + "_by_" + TextUtils.join("_", columnNames) + "_" + order + "    ON " + tableName + " ("
						+ TextUtils.join(", ", columnNames) + " " + order + ")");
	}




	// --------------------------------- Building CREATE TABLE command ----------


	public static abstract class Line {

		/**
		 * Appends this line's definition without the leading tab or the separating comma;
		 * createTable adds those.
		 */
		public abstract void render(StringBuilder out);
	}

	/**
	 * Joins parts with separator, e.g. {"a","b"} with ", " gives "a, b"; an empty array writes
	 * nothing.
	 */
	private static void appendWithSeparator(StringBuilder out, CharSequence separator, CharSequence... parts) {
		for (int i = 0; i < parts.length; i++) {
			if (i > 0) {
				out.append(separator);
			}
			out.append(parts[i]);
		}
	}


	public static class ColumnLine extends Line {

		private String name;

		private SQLiteType type;

		private ColumnConstraint[] constraints;

		/**
		 * Private, so instances come only from col, which fills all three fields.
		 */
		private ColumnLine() {
		}

		@Override
		public void render(StringBuilder out) {
			out.append(name); out.append(" ");
			out.append(type); out.append(" ");
			// Constraints render in the order they were given to col.
			for (ColumnConstraint c : constraints) {
				out.append(" "); c.render(out);
			}

		}
	}

	
	
	/**
	 * Stores the varargs array itself; with no constraints it is empty and render writes only name
	 * and type.
	 */
	public static ColumnLine col(String name, SQLiteType type, ColumnConstraint... constraints) {
		ColumnLine res = new ColumnLine();
		res.name = name;
		res.type = type;
		res.constraints = constraints;
		return res;
	}




	/**
	 * Either an inline column definition ending in PRIMARY KEY, or a PRIMARY KEY (...) table
	 * constraint over several columns.
	 */
	public static class PrimaryKeyLine extends Line {

		private ColumnLine col;

		private String[] colNames;

		private PrimaryKeyLine() {
		}

		@Override
		public void render(StringBuilder out) {
			// pk(ColumnLine) sets only col and pk(String...) sets only colNames; whichever is set
			// decides the form.
			if (col != null) {
				renderCol(out);
			} else {
				renderCols(out);
			}
		}

		private void renderCol(StringBuilder out) {
			col.render(out);
			out.append(" ");
			out.append(" PRIMARY KEY");
		}

		/**
		 * For example pk("a","b") renders "PRIMARY KEY (a, b)".
		 */
		private void renderCols(StringBuilder out) {
			out.append("PRIMARY KEY (");
			appendWithSeparator(out, ", ", colNames);
			out.append(")");
		}
	}

	public static PrimaryKeyLine pk(ColumnLine col) {
		PrimaryKeyLine res = new PrimaryKeyLine();
		res.col = col;
		return res;
	}

	public static PrimaryKeyLine pk(String... colNames) {
		PrimaryKeyLine res = new PrimaryKeyLine();
		res.colNames = colNames;
		return res;
	}


	/**
	 * Foreign key either inline on a column (REFERENCES after its definition) or as a FOREIGN KEY
	 * (...) REFERENCES table constraint; both forms end with the optional ON DELETE and ON UPDATE
	 * actions.
	 */
	public static class ForeignKeyLine extends Line {

		private ColumnLine col;

		private String[] columnNames;

		private String foreignTableName;

		private String foreignColumnName;
		
		private String[] foreignColumnNames;

		private SQLiteFKTrigger onDeleteTrigger;
		private SQLiteFKTrigger onUpdateTrigger;

		private ForeignKeyLine() {
		}

		@Override
		public void render(StringBuilder out) {
			// col is set only by the fk(ColumnLine, ...) factories; the name-pair factories set
			// columnNames and foreignColumnNames instead.
			if (col != null) {
				renderCol(out);
			} else {
				renderCols(out);
			}
			// A null trigger writes nothing for that action.
			if (onDeleteTrigger != null) {
				out.append(" ON DELETE "); out.append(onDeleteTrigger);
			}
			if (onUpdateTrigger != null) {
				out.append(" ON UPDATE "); out.append(onUpdateTrigger);
			}
		}

		private void renderCol(StringBuilder out) {
			col.render(out);
			out.append(" REFERENCES "); out.append(foreignTableName); out.append("("); out.append(foreignColumnName); out.append(")");

		}

		private void renderCols(StringBuilder out) {
			out.append("FOREIGN KEY ("); appendWithSeparator(out, ", ", columnNames); out.append(") REFERENCES "); out.append(foreignTableName);
			out.append("("); appendWithSeparator(out, ",", foreignColumnNames); out.append(")");
		}
	}

	public static ForeignKeyLine fk(ColumnLine col, String foreignTableName, String foreignColumnName) {
		// No ON DELETE or ON UPDATE clause.
		return fk(col, foreignTableName, foreignColumnName, null, null);
	}

	public static ForeignKeyLine fk(ColumnLine col, String foreignTableName, String foreignColumnName, SQLiteFKTrigger onDeleteTrigger,
			SQLiteFKTrigger onUpdateTrigger) {
		ForeignKeyLine res = new ForeignKeyLine();
		res.col = col;
		res.foreignTableName = foreignTableName;
		res.foreignColumnName = foreignColumnName;
		res.onDeleteTrigger = onDeleteTrigger;
		res.onUpdateTrigger = onUpdateTrigger;
		return res;
	}

	/**
	 * @param columnMatchingMap pairs of column names and foreign column names
	 */
	public static ForeignKeyLine fk(String foreignTableName, String... columnMatchingMap) {
		// Same as the full overload with both triggers null.
		return fk(foreignTableName, null, null, columnMatchingMap);
	}

	public static ForeignKeyLine fk(String foreignTableName, SQLiteFKTrigger onDeleteTrigger, SQLiteFKTrigger onUpdateTrigger,
			String... columnMatchingMap) {
		// Names come in (local, foreign) pairs, so an odd count would leave one column without a
		// partner.
		if (columnMatchingMap.length % 2 != 0) {
			throw new IllegalArgumentException("Argument columnMatchingMap must have even number of column names");
		}

		ForeignKeyLine res = new ForeignKeyLine();
		res.foreignTableName = foreignTableName;
		res.onDeleteTrigger = onDeleteTrigger;
		res.onUpdateTrigger = onUpdateTrigger;

		res.columnNames = new String[columnMatchingMap.length / 2];
		res.foreignColumnNames = new String[columnMatchingMap.length / 2];

		// Splits pairs by index: "owner_id","id","kind","kind" gives columnNames {owner_id, kind}
		// and foreignColumnNames {id, kind}, rendered as "FOREIGN KEY (owner_id, kind) REFERENCES
		// t(id,kind)".
		for (int i = 0; i < columnMatchingMap.length / 2; i++) {
			res.columnNames[i] = columnMatchingMap[i * 2];
			res.foreignColumnNames[i] = columnMatchingMap[i * 2 + 1];
		}

		return res;

	}




	/**
	 * Table-level UNIQUE constraint, e.g. unique("a","b") renders "UNIQUE (a, b)".
	 */
	public static class UniqueLine extends Line {

		private String[] columnNames;

		private UniqueLine() {
		}

		@Override
		public void render(StringBuilder out) {
			out.append("UNIQUE (");
			appendWithSeparator(out, ", ", columnNames);
			out.append(")");
		}

	}

	public static UniqueLine unique(String... columnNames) {
		UniqueLine res = new UniqueLine();
		res.columnNames = columnNames;
		return res;
	}

	/**
	 * Helper to create tables
	 */
	public static void createTable(SQLiteDatabase db, String name, Line... lines) {
		StringBuilder res = new StringBuilder("CREATE TABLE " + name + " (\n");
		// was becomes true after the first non-null line, so ",\n" goes only between rendered
		// lines, never before the first or after the last.
		boolean was = false;
		for (Line line : lines) {
			// Null entries are skipped, so an optional line can be passed as null.
			if (line != null) {
				if (was) {
					res.append(",\n");
				}
				res.append("\t");
				line.render(res);
				was = true;
			}
		}
		res.append("\n)");

		// For "t" with col("id", INTEGER) and unique("id") the text is "CREATE TABLE t (\n\tid
		// INTEGER ,\n\tUNIQUE (id)\n)".
		String sql = res.toString();
		db.execSQL(sql);
	}


	/**
	 * Constraints for columns
	 */
	public static abstract class ColumnConstraint {

		/**
		 * Appends the constraint's SQL; ColumnLine writes a space before each one.
		 */
		public abstract void render(StringBuilder out);
	}

	/** 
	 * Simple constraint
	 */
	public static class SimpleConstraint extends ColumnConstraint {

		private String text;

		public SimpleConstraint(String text) {
			this.text = text;
		}

		@Override
		public void render(StringBuilder out) {
			out.append(text);
		}
	}

	/** 
	 * Primary-key constraint
	 */
	public static class PrimaryKeyConstraint extends ColumnConstraint {

		/**
		 * null means neither ASC nor DESC is written.
		 */
		private SQLiteOrder order;

		private boolean autoincrement;

		/**
		 * PK(true, SQLiteOrder.DESC) renders "PRIMARY KEY DESC AUTOINCREMENT".
		 */
		@Override
		public void render(StringBuilder out) {
			out.append("PRIMARY KEY");
			if (order != null) {
				out.append(" ");
				out.append(order);
			}
			if (autoincrement) {
				out.append(" AUTOINCREMENT");
			}
		}
	}

	/**
	 * A new instance with no order and no AUTOINCREMENT, rendering like the PK constant.
	 */
	public static PrimaryKeyConstraint PK() {
		return PK(false, null);
	}

	public static PrimaryKeyConstraint PK(boolean autoincrement) {
		return PK(autoincrement, null);
	}

	public static PrimaryKeyConstraint PK(SQLiteOrder order) {
		return PK(false, order);
	}

	/**
	 * Every other PK overload ends here, filling the defaults false and null.
	 */
	public static PrimaryKeyConstraint PK(boolean autoincrement, SQLiteOrder order) {
		PrimaryKeyConstraint res = new PrimaryKeyConstraint();
		res.autoincrement = autoincrement;
		res.order = order;
		return res;
	}



	/**
	 * Inline REFERENCES clause for a single column, the same text ForeignKeyLine writes after a
	 * column definition.
	 */
	public static class ForeignKeyConstraint extends ColumnConstraint {

		private String foreignTableName;

		private String foreignColumnName;

		private SQLiteFKTrigger onDeleteTrigger;
		private SQLiteFKTrigger onUpdateTrigger;

		@Override
		public void render(StringBuilder out) {
			out.append("REFERENCES "); out.append(foreignTableName); out.append("("); out.append(foreignColumnName); out.append(")");
			if (onDeleteTrigger != null) {
				out.append(" ON DELETE "); out.append(onDeleteTrigger);
			}
			if (onUpdateTrigger != null) {
				out.append(" ON UPDATE "); out.append(onUpdateTrigger);
			}
		}
	}

	public static ForeignKeyConstraint FK(String foreignTableName, String foreignColumnName) {
		// No ON DELETE or ON UPDATE clause.
		return FK(foreignTableName, foreignColumnName, null, null);
	}

	public static ForeignKeyConstraint FK(String foreignTableName, String foreignColumnName, SQLiteFKTrigger onDeleteTrigger,
			SQLiteFKTrigger onUpdateTrigger) {
		ForeignKeyConstraint res = new ForeignKeyConstraint();
		res.foreignTableName = foreignTableName;
		res.foreignColumnName = foreignColumnName;
		res.onDeleteTrigger = onDeleteTrigger;
		res.onUpdateTrigger = onUpdateTrigger;
		return res;
	}

	/**
	 * "DEFAULT" constraint
	 */
	public static class DefaultValueConstraint extends ColumnConstraint {

		private Object defaultValue;

		@Override
		public void render(StringBuilder out) {
			out.append("DEFAULT ");
			if (defaultValue == null) {
				out.append("NULL");
			} else if (defaultValue instanceof CharSequence || defaultValue instanceof Character) {
				out.append('\'');
				out.append(defaultValue.toString().replace("'", "''"));
				out.append('\'');
			} else {
				// Other objects, such as numbers, are written by toString without quotes, e.g. 5
				// gives DEFAULT 5.
				out.append(defaultValue);
			}
		}
	}

	public static DefaultValueConstraint DEFAULT(Object defaultValue) {
		DefaultValueConstraint res = new DefaultValueConstraint();
		res.defaultValue = defaultValue;
		return res;
	}


	/**
	 * Returns a new array and leaves both inputs unchanged: src {a, b} with additional {c} gives
	 * {c, a, b} when addToBegin is true and {a, b, c} otherwise. Null entries are copied too, and
	 * createTable then skips them.
	 */
	public static Line[] combineLines(Line[] srcLines, boolean addToBegin, Line... additionalLines) {
		Line[] res = new Line[srcLines.length + additionalLines.length];
		if (addToBegin) {
			System.arraycopy(additionalLines, 0, res, 0, additionalLines.length);
			System.arraycopy(srcLines, 0, res, additionalLines.length, srcLines.length);
		} else {
			System.arraycopy(srcLines, 0, res, 0, srcLines.length);
			System.arraycopy(additionalLines, 0, res, srcLines.length, additionalLines.length);
		}
		return res;
	}



}
