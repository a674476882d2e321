package de.norraren.ikr.diana.core.database;

import de.norraren.ikr.diana.core.config.DIANAConfig;
import de.norraren.ikr.diana.core.config.DIANAConfigFactory;
import de.norraren.ikr.diana.core.model.ViewerDatabaseEntry;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
 * This class provides access to all queries on the internal database.
 * 
 * This class allows communication with the viewed-database.
 */
public class ViewerDatabase implements AutoCloseable {
	
	private static final int BATCH_SIZE = 500; // number of statements per batch execution

	private static final String RESOURCE_CREATE_TABLES = "/db/CreateViewerDatabase.sql";
	private static final String RESOURCE_CHARSET = "UTF-8";

	private static final String DATE_FORMAT = "yyyy-MM-dd";
	private static final String DATETIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

	// column names are put into the SQL text directly, so only plain identifiers are allowed
	private static final Pattern COLUMN_NAME = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");

	private static final Logger LOG = Logger.getLogger(ViewerDatabase.class.getName());

	private final DIANAConfig config;
	private volatile Connection connection;

	//<editor-fold defaultstate="collapsed" desc="constructor">
	/**
	 * Constructor of ViewerDatabase which builds a connection to the internal sqlite.
	 * 
	 * @throws SQLException
	 */
	public ViewerDatabase() throws SQLException {
		// get config object
		config = DIANAConfigFactory.getInstance().getConfig();

		// if db-dir is missing, create them
		File dbDir = config.getViewerResultsDatabaseFile().getParentFile();
		if (!dbDir.exists()) {
			dbDir.mkdirs();
		}

		// build connection
		String dbUrl = config.getViewerResultsDatabaseUrl();
		connection = DriverManager.getConnection(dbUrl);
		LOG.log(Level.INFO, "Database connection to {0} established.", dbUrl);

		// load sql commands to create tables
		String createString;
		try (Scanner scanner = new Scanner(ViewerDatabase.class.getResourceAsStream(RESOURCE_CREATE_TABLES), RESOURCE_CHARSET)) {
			// The \A pattern matches only at the start of the input, so the whole resource is read
			// as one token.
			scanner.useDelimiter("\\A");
			createString = scanner.next();
		}

		if (createString != null && !createString.isEmpty()) {
			// create database
			try (Statement stmt = connection.createStatement()) {
				// The script runs on every construction, so it has to succeed against a database
				// whose tables already exist.
				stmt.executeUpdate(createString);
				LOG.info("Database tables created.");
			}
		}
	}
	//</editor-fold>

	//<editor-fold defaultstate="collapsed" desc="close">
	/**
	 * Closing the connection to the database.
	 * 
	 * @throws java.sql.SQLException
	 */
	@Override
	public void close() throws SQLException {
		if (connection != null) {
			connection.close();
		}
	}
	//</editor-fold>

	//<editor-fold defaultstate="collapsed" desc="setAutoCommit(boolean autoCommit)">
	
	/**
	 * Set autocommit state. If false, it will not be commited automatically. 
	 * 
	 * @param autoCommit
	 * @throws SQLException 
	 */
	public void setAutoCommit(boolean autoCommit) throws SQLException {
		// When this is set to false, batches from insertResults stay uncommitted until commit or
		// rollback is called.
		connection.setAutoCommit(autoCommit);
	}
	//</editor-fold>
	
	//<editor-fold defaultstate="collapsed" desc="commit()">
	/**
	 * Commit all pending statements to the database.
	 * 
	 * @throws SQLException 
	 */
	public void commit() throws SQLException {
		connection.commit();
	}
	//</editor-fold>
	
	//<editor-fold defaultstate="collapsed" desc="rollback()">
	/**
	 * Roll back all uncommitted changes.
	 * 
	 * @throws SQLException 
	 */
	public void rollback() throws SQLException{
		connection.rollback();
	}
	//</editor-fold>
	
	//<editor-fold defaultstate="collapsed" desc="insertResults(List<Map<String, String>> results)">
	/**
	 * Adds or replaces processed entries in the database.
	 * 
	 * @param results
	 * @throws SQLException
	 * @throws ParseException 
	 */
	public void insertResults(List<Map<String, String>> results) throws SQLException, ParseException {
		ZonedDateTime start = ZonedDateTime.now();
		try (PreparedStatement stmt = connection.prepareStatement(
			"INSERT OR REPLACE INTO diana_ergebnisse (id, mid, analyse_modul, format, zeitpunkt, betrachtet, ImageUID, bildzeitpunkt, vollstaendig, analysezeitpunkt, auffaellig, aenderungszeitpunkt) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
			int rowCount = 0;
			for (Map<String, String> result : results) {
				int parameterIndex = 1;
				// A missing or non-numeric id makes this throw NumberFormatException.
				stmt.setInt(parameterIndex++, Integer.valueOf(result.get("id")));
				stmt.setString(parameterIndex++, result.get("mid"));
				stmt.setString(parameterIndex++, result.get("analyse_modul"));
				stmt.setString(parameterIndex++, result.get("format"));
				stmt.setString(parameterIndex++, result.get("zeitpunkt"));
				// Only the exact text "1" counts as true. A missing key makes equals throw a
				// NullPointerException.
				stmt.setBoolean(parameterIndex++, result.get("betrachtet").equals("1"));
				stmt.setString(parameterIndex++, result.get("ImageUID"));
				// The two fields joined by a space give the stored image time, for example
				// "2021-03-05" + " " + "14:30:00".
				stmt.setString(parameterIndex++, result.get("bilddatum") + " " + result.get("bildzeit"));
				stmt.setBoolean(parameterIndex++, result.get("vollstaendig").equals("1"));
				stmt.setString(parameterIndex++, result.get("analysezeitpunkt"));
				stmt.setBoolean(parameterIndex++, result.get("auffaellig").equals("1"));
				stmt.setString(parameterIndex++, result.get("aenderungszeitpunkt"));
				stmt.addBatch();
				// The post-increment tests the count before this row is added. A batch is
				// therefore sent after the 1st, 501st, 1001st row and so on, and the final
				// executeBatch sends whatever remains.
				if (rowCount++ % BATCH_SIZE == 0) {
					stmt.executeBatch();
				}
			}
			stmt.executeBatch();
		}
		LOG.log(Level.INFO, "Inserted {0} new results into database within {1} ms", new Object[]{results.size(), ChronoUnit.MILLIS.between(start, ZonedDateTime.now())});
	}
	//</editor-fold>

	//<editor-fold defaultstate="collapsed" desc="getChangeDate()">
	/**
	 * Get latest changed entry.
	 * 
	 * @return LocalDateTime latest changed entry
	 * @throws SQLException
	 * @throws DateTimeParseException
	 */
	public LocalDateTime getChangeDate() throws SQLException, DateTimeParseException {
		try (Statement stmt = connection.createStatement()) {
			// Taking MAX of the text column gives the latest change because yyyy-MM-dd HH:mm:ss
			// strings sort in chronological order. The result is null when the table holds no
			// rows.
			ResultSet resultSet = stmt.executeQuery("SELECT MAX(aenderungszeitpunkt) FROM diana_ergebnisse");
			String max = resultSet.next() ? resultSet.getString(1) : null;
			if (max != null) {
				LOG.log(Level.INFO, "Database was last updated on {0}", max);
				return LocalDateTime.parse(max, DateTimeFormatter.ofPattern(DATETIME_FORMAT));
			}
			LOG.log(Level.INFO, "Database was never updated before");
		}
		// A null result means the table holds no entries yet.
		return null;
	}
	//</editor-fold>

	//<editor-fold defaultstate="collapsed" desc="query(Map<String, Object> query, int limit)">
	/**
	 * Queries the internal database for selected entries.
	 * 
	 * @param query
	 * @param limit
	 * @return List<{@link ViewerDatabaseEntry}> 
	 * @throws SQLException
	 */
	public List<ViewerDatabaseEntry> query(Map<String, Object> query, int limit) throws SQLException {
		// build query-string
		List<String> columns = new ArrayList<>(query.keySet());
		// Only entries marked complete are ever returned, whatever filters are given.
		StringBuilder queryString = new StringBuilder("SELECT * FROM diana_ergebnisse WHERE vollstaendig = 1 AND ");
		for (String column : columns) {
			if (column == null || !COLUMN_NAME.matcher(column).matches()) {
				throw new RuntimeException(column + ": Invalid column name");
			}
			Object filter = query.get(column);
			if (filter instanceof String) { // string -> LIKE '%test%'
				queryString.append(column).append(" LIKE ? ");
			} else if (filter instanceof Boolean) { // boolean -> = ?
				queryString.append(column).append(" = ? ");
			} else if (filter instanceof LocalDate) { // localdate -> LIKE ?
				queryString.append(column).append(" LIKE ? ");
			} else if (filter instanceof LocalDate[]) { // localdate[2] -> BETWEEN ? AND ?
				LocalDate[] dates = (LocalDate[]) filter;
				if (dates.length != 2) {
					throw new RuntimeException(column + ": Filter of type LocalDate[] must have exactly 2 items, this one has " + dates.length);
				}
				// BETWEEN is inclusive and compares strings. The bounds are set from 00:00:00 on
				// the first date to 23:59:59 on the second, so both whole days are covered.
				queryString.append(column).append(" BETWEEN ? AND ? ");
			} else { // anything else -> fail
				throw new RuntimeException(column + ": Unsupported filter type: " + (filter != null ? filter.getClass().toString() : "NULL"));
			}
			queryString.append("AND ");
		}
		// This closes the trailing "AND ". With an empty map only the vollstaendig condition
		// remains.
		queryString.append("1=1 "); // just because we have to finish our "AND " somehow

		// A negative limit adds no LIMIT clause. A limit of 0 returns no rows.
		if (limit >= 0) {
			queryString.append("LIMIT ").append(limit);
		}

		// build statement
		try (PreparedStatement stmt = connection.prepareStatement(queryString.toString())) {
			// set parameters
			DateTimeFormatter dateFmt = DateTimeFormatter.ofPattern("yyyy-MM-dd");
			int parameterIndex = 1;
			// This loop must visit the columns in the same order as the loop that built the SQL,
			// so that each value lands on its own placeholder. Both loops therefore iterate the
			// single list copied from the key set.
			for (String column : columns) {
				Object filter = query.get(column);
				if (filter instanceof String) {
					String string = (String) filter;
					// The value is wrapped in percent signs, so it matches anywhere in the column.
					// A percent sign or underscore in the value also acts as a LIKE wildcard.
					stmt.setString(parameterIndex++, "%" + string + "%");
				} else if (filter instanceof Boolean) {
					stmt.setBoolean(parameterIndex++, (boolean) filter);
				} else if (filter instanceof LocalDate) {
					LocalDate date = (LocalDate) filter;
					// Appending a space and a percent sign matches any time on that day, for
					// example "2021-03-05 %".
					stmt.setString(parameterIndex++, dateFmt.format(date) + " %");
				} else if (filter instanceof LocalDate[]) {
					LocalDate[] dates = (LocalDate[]) filter;
					stmt.setString(parameterIndex++, dateFmt.format(dates[0]) + " 00:00:00");
					stmt.setString(parameterIndex++, dateFmt.format(dates[1]) + " 23:59:59");
				}
			}
			ResultSet resultSet = stmt.executeQuery();

			// parse result
			List<ViewerDatabaseEntry> vdbEntries = new ArrayList<>();
			DateTimeFormatter dateTimeFmt = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
			while (resultSet.next()) {
				// Every timestamp column read here must be non-null and in yyyy-MM-dd HH:mm:ss
				// form, or parsing throws.
				vdbEntries.add(ViewerDatabaseEntry.getInstance(
						resultSet.getInt("id"),
						resultSet.getString("ImageUID"),
						resultSet.getString("mid"),
						resultSet.getString("analyse_modul"),
						LocalDateTime.from(dateTimeFmt.parse(resultSet.getString("bildzeitpunkt"))),
						LocalDateTime.from(dateTimeFmt.parse(resultSet.getString("analysezeitpunkt"))),
						LocalDateTime.from(dateTimeFmt.parse(resultSet.getString("zeitpunkt"))),
						resultSet.getString("format"),
						resultSet.getBoolean("betrachtet"),
						resultSet.getBoolean("auffaellig")));
			}
			return vdbEntries;
		}
	}
	//</editor-fold>

	//<editor-fold defaultstate="collapsed" desc="query(Map<String, Object> query)">
	/**
	 * Disencumbers the query-method from the limit (limit -1).
	 * 
	 * @param query
	 * @return query(query, -1)
	 * @throws SQLException
	 */
	public List<ViewerDatabaseEntry> query(Map<String, Object> query) throws SQLException {
		// A limit of -1 means no LIMIT clause is added.
		return query(query, -1);
	}
	//</editor-fold>
	

}
