/* Stand-in for the persistence layer's RelationalAPI: it holds the one JDBC connection, by default to an
 * in-memory H2 database (system property sdpod.db.url), creates the tables of schema.sql and stub-tables.sql
 * on first use, and runs the queries. */
package com.adventnet.db.api;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public class RelationalAPI {

	private static RelationalAPI instance;
	private final Connection connection;

	private RelationalAPI() throws SQLException {
		connection = DriverManager.getConnection(System.getProperty("sdpod.db.url", "jdbc:h2:mem:sdpod;DB_CLOSE_DELAY=-1"));
		try (Statement statement = connection.createStatement()) {
			statement.execute("RUNSCRIPT FROM 'classpath:/schema.sql'");
			statement.execute("RUNSCRIPT FROM 'classpath:/stub-tables.sql'");
		}
	}

	public static synchronized RelationalAPI getInstance() throws SQLException {
		if (instance == null) {
			instance = new RelationalAPI();
		}
		return instance;
	}

	/**
	 * Every caller shares this one open connection, and nothing here ever closes it. The library's
	 * RelationalAPI instead gives out pooled connections, and each caller closes the one it gets.
	 */
	public Connection getConnection() {
		return connection;
	}

	public String getSelectSQL(SelectQuery query) throws SQLException {
		return getSelectSQL(query, new ArrayList<>(), new ArrayList<>());
	}

	// columns receives the query's select columns, "*" written out as the table's columns
	private String getSelectSQL(SelectQuery query, List<Column> columns, List<Object> params) throws SQLException {
		SelectQueryImpl select = (SelectQueryImpl) query;
		for (Column column : select.getSelectColumns()) {
			if (!"*".equals(column.getColumnName())) {
				columns.add(column);
				continue;
			}
			try (ResultSet tableColumns = connection.getMetaData().getColumns(null, null, select.getTableName(column.getTableAlias()).toUpperCase(), null)) {
				while (tableColumns.next()) {
					columns.add(new Column(column.getTableAlias(), tableColumns.getString("COLUMN_NAME")));
				}
			}
		}
		return select.toSQL(columns, params);
	}

	public List<Object[]> executeQuery(SelectQuery query, List<Column> columns) throws SQLException {
		List<Object> params = new ArrayList<>();
		List<Object[]> rows = new ArrayList<>();
		try (PreparedStatement statement = connection.prepareStatement(getSelectSQL(query, columns, params))) {
			for (int i = 0; i < params.size(); i++) {
				statement.setObject(i + 1, params.get(i));
			}
			try (ResultSet result = statement.executeQuery()) {
				while (result.next()) {
					Object[] row = new Object[columns.size()];
					for (int i = 0; i < row.length; i++) {
						row[i] = result.getObject(i + 1);
					}
					rows.add(row);
				}
			}
		}
		return rows;
	}
}
