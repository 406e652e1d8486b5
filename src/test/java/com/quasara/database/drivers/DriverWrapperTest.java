/*
 * Tests the wrapper JDBC driver in-process: DriverManager hands out the wrapper for its URLs, and
 * the wrapper passes work to the driver it wraps. One test connects, creates and fills a table,
 * and reads it back while capturing what the wrapper logs. Another builds a fresh wrapper in its
 * own class loader and has two threads make the first connect at once. The rest check that the
 * wrapper accepts only URLs the wrapped driver takes, and that it reports that driver's version,
 * compliance, logger and property info.
 */
package com.quasara.database.drivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Constructor;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import org.junit.BeforeClass;
import org.junit.Test;

/** In-process tests, the wrapped driver being the stand-in named by example/driverwrapper.properties. */
public class DriverWrapperTest {

  /**
   * Each test appends a database name after the last colon, and that name picks the in-memory
   * database; distinct names such as CONNECT and THREADS keep tests from sharing tables.
   */
  private static final String URL = "jdbc:driverwrapper:thin:@localhost:1521:";

  @BeforeClass
  public static void loadWrapper() throws ClassNotFoundException {
    // Runs once before any test; loading the class is what lets DriverManager find the wrapper,
    // since the tests only ask DriverManager for it by URL.
    Class.forName("com.quasara.database.drivers.DriverWrapper");
  }

  @Test
  public void connectRunsSqlAndLogsNoPassword() throws SQLException {
    final List<String> logged = new ArrayList<>();
    // The handler is attached to the logger named after the wrapper class, so every message the
    // wrapper logs there is collected into the logged list.
    final Logger logger = Logger.getLogger("com.quasara.database.drivers.DriverWrapper");
    final Handler handler = new Handler() {
      @Override public void publish(LogRecord record) { logged.add(record.getMessage()); }
      @Override public void flush() { }
      @Override public void close() { }
    };
    logger.addHandler(handler);
    try (Connection connection = DriverManager.getConnection(URL + "CONNECT", "scott", "s3cret")) {
      connection.createStatement().execute("create table emp (id number, name varchar2(20))");
      try (PreparedStatement insert = connection.prepareStatement("insert into emp values (?, ?)")) {
        insert.setInt(1, 1);
        insert.setString(2, "KING");
        insert.executeUpdate();
        insert.setInt(1, 2);
        insert.setString(2, "BLAKE");
        insert.executeUpdate();
      }
      final ResultSet rows = connection.createStatement().executeQuery("select id, name from emp order by id");
      assertTrue(rows.next());
      assertEquals("1 KING", rows.getInt(1) + " " + rows.getString(2));
      assertTrue(rows.next());
      assertEquals("2 BLAKE", rows.getInt(1) + " " + rows.getString(2));
      assertFalse(rows.next());
    } finally {
      // Removing the handler in finally keeps it off the shared logger even when an assertion
      // inside fails.
      logger.removeHandler(handler);
    }
    final String log = String.join("\n", logged);
    // The connect message must name the URL and only the property keys, so the password's key
    // appears but not its value.
    assertTrue(log, log.contains("connect '" + URL + "CONNECT', '[password, user]'"));
    assertFalse(log, log.contains("s3cret"));
  }

  @Test
  public void firstCallsFromTwoThreadsBothConnect() throws Exception {
    // a class loader of its own gives a wrapper whose driver is not loaded yet
    final ClassLoader loader = new URLClassLoader(new URL[]{DriverWrapper.class.getProtectionDomain().getCodeSource().getLocation()},
        ClassLoader.getSystemClassLoader().getParent());
    // Initializing the class here runs its static setup inside the separate loader; the
    // constructor is fetched as declared and made accessible before use.
    final Constructor<?> constructor = Class.forName(DriverWrapper.class.getName(), true, loader).getDeclaredConstructor();
    constructor.setAccessible(true);
    final Driver wrapper = (Driver) constructor.newInstance();
    final Callable<Connection> call = () -> wrapper.connect(URL + "THREADS", new Properties());
    final ExecutorService threads = Executors.newFixedThreadPool(2);
    try {
      // invokeAll starts both identical calls together, so they race on the first connect of the
      // fresh wrapper.
      for (Future<Connection> connection : threads.invokeAll(Arrays.asList(call, call))) {
        // get rethrows any exception from connect, which fails the test; each connection must also
        // report itself valid within one second.
        assertTrue(connection.get().isValid(1));
      }
    } finally {
      threads.shutdown();
    }
  }

  @Test
  public void acceptsWhatTheWrappedDriverTakes() throws SQLException {
    final Driver driver = DriverManager.getDriver(URL + "XE");
    assertEquals("com.quasara.database.drivers.DriverWrapper", driver.getClass().getName());
    assertFalse(driver.acceptsURL("jdbc:h2:mem:XE"));
    // Returning null rather than throwing lets DriverManager move on to other drivers for URLs the
    // wrapper does not take.
    assertNull(driver.connect("jdbc:h2:mem:XE", new Properties()));
  }

  @Test
  public void driverInfoIsTheWrappedDriversInfo() throws SQLException {
    final Driver driver = DriverManager.getDriver(URL + "XE");
    final Driver h2 = new org.h2.Driver();
    assertEquals(h2.getMajorVersion(), driver.getMajorVersion());
    assertEquals(h2.getMinorVersion(), driver.getMinorVersion());
    assertEquals(h2.jdbcCompliant(), driver.jdbcCompliant());
    // The parent logger belongs to the wrapped driver's package, not to the wrapper.
    assertEquals("oracle.jdbc", driver.getParentLogger().getName());
    final Properties info = new Properties();
    info.setProperty("user", "scott");
    final DriverPropertyInfo[] propertyInfo = driver.getPropertyInfo(URL + "XE", info);
    // For a URL ending in XE and a user of scott, the entries come back as database=XE then
    // user=scott, in that order.
    assertEquals("database=XE user=scott", propertyInfo[0].name + "=" + propertyInfo[0].value
        + " " + propertyInfo[1].name + "=" + propertyInfo[1].value);
  }
}
