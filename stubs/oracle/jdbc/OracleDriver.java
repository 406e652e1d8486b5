/*
 * Stand-in for Oracle's JDBC driver and database, which can't run here. It takes
 * jdbc:oracle:thin:@host:port:SID and jdbc:oracle:thin:@//host:port/SERVICE URLs and hands the work on to
 * H2: each SID or service name is an in-memory H2 database in Oracle mode, kept while the JVM runs.
 * A real deployment points driverFilepath at Oracle's jar instead.
 */
package oracle.jdbc;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.util.Properties;
import java.util.logging.Logger;

public class OracleDriver implements Driver {

  private static final String URL_PREFIX = "jdbc:oracle:thin:@";
  private final Driver h2 = new org.h2.Driver();

  public boolean acceptsURL(String url) {
    return url != null && url.startsWith(URL_PREFIX);
  }

  public Connection connect(String url, Properties info) throws SQLException {
    if (!acceptsURL(url)) {
      return null;
    }
    return h2.connect("jdbc:h2:mem:" + databaseName(url) + ";MODE=Oracle;DB_CLOSE_DELAY=-1", info);
  }

  public int getMajorVersion() {
    return h2.getMajorVersion();
  }

  public int getMinorVersion() {
    return h2.getMinorVersion();
  }

  public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException {
    if (!acceptsURL(url)) {
      throw new SQLException("Invalid Oracle URL specified: " + url);
    }
    return new DriverPropertyInfo[]{
        new DriverPropertyInfo("database", databaseName(url)),
        new DriverPropertyInfo("user", info.getProperty("user"))};
  }

  public boolean jdbcCompliant() {
    return h2.jdbcCompliant();
  }

  public Logger getParentLogger() {
    return Logger.getLogger(OracleDriver.class.getPackage().getName());
  }

  /** The SID or service name that ends the URL. */
  private static String databaseName(String url) {
    return url.substring(Math.max(url.lastIndexOf(':'), url.lastIndexOf('/')) + 1);
  }
}
