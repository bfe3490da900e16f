// Stand-in for the JDBC-ODBC bridge, gone from the JDK since Java 8: accepts jdbc:odbc:DSN, takes
// the real JDBC URL from the setting (system property) odbc.DSN and hands the connection on to
// that driver (H2 here).
package sun.jdbc.odbc;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

public class JdbcOdbcDriver implements Driver
{
	private static final String PRAEFIX = "jdbc:odbc:";

	static
	{
		try
		{
			DriverManager.registerDriver(new JdbcOdbcDriver());
		}
		catch (SQLException e)
		{
			throw new ExceptionInInitializerError(e);
		}
	}

	public Connection connect(String url, Properties info) throws SQLException
	{
		if (!acceptsURL(url)) return null;
		String dsn = url.substring(PRAEFIX.length());
		String ziel = System.getProperty("odbc." + dsn);
		if (ziel == null) throw new SQLException("Datenquelle " + dsn + " nicht gefunden (odbc." + dsn + " ist nicht gesetzt)");
		return DriverManager.getConnection(ziel, info);
	}

	public boolean acceptsURL(String url)
	{
		return url != null && url.startsWith(PRAEFIX);
	}

	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info)
	{
		return new DriverPropertyInfo[0];
	}

	public int getMajorVersion()
	{
		return 1;
	}

	public int getMinorVersion()
	{
		return 0;
	}

	public boolean jdbcCompliant()
	{
		return false;
	}

	public Logger getParentLogger() throws SQLFeatureNotSupportedException
	{
		throw new SQLFeatureNotSupportedException();
	}
}
