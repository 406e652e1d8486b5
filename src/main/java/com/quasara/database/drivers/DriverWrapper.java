package com.quasara.database.drivers;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Arrays;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class wraps the Oracle driver, loaded from a jar described in a properties file.
 * This is a delegate class that initializes the proper drivers.
 */
class DriverWrapper implements Driver {

  /**
   * Looked up both as an environment variable and as a Java system property.
   */
  public static final String DRIVERFILEPROPS_PROPNAME = "driverwrapperfileprops";
  private static final String DRIVERFILEPROPS_FILENAME = "driverwrapper.properties";
  private static final String PROPERTY_KEY_DRIVER_CLASSNAME = "driverClassname";
  private static final String PROPERTY_KEY_PATH = "driverFilepath";
  private static final String CANONICAL_CLASSNAME = DriverWrapper.class.getCanonicalName();
  private static final Logger LOG =  Logger.getLogger(CANONICAL_CLASSNAME);
  private static final String NEWLINE = System.getProperty("line.separator");
  private static final String LOG_HEAD_LINE = "<<<<<<<<<<<<<<<<<<<<<<<<<<<<"+CANONICAL_CLASSNAME+">>>>>>>>>>>>>>>>>>>>>>>>>>>>";
  private static final String LOG_ERROR_MESSAGE_CANNOT_INIT_DRIVER = "Can't init driver '"+CANONICAL_CLASSNAME;
  private static AtomicBoolean initialized = new AtomicBoolean(false);
  private Driver driver;  

  static {
    try {
      // self instantiation of this driver
      DriverManager.registerDriver(new DriverWrapper());
    } catch (SQLException e) {
      LOG.log(Level.SEVERE, LOG_HEAD_LINE, e);
      // Fails class initialization; the SQLException is only logged, not chained as the cause.
      throw new RuntimeException(LOG_ERROR_MESSAGE_CANNOT_INIT_DRIVER);
    }
  } 


  
  /**
   * check if this driver is initialized and init it if not.
   */
  private synchronized void checkInitialized(){
    // The flag is static and shared by every instance. It is set only once the driver is loaded,
    // so a call made while another loads it waits, and a call after a failed one tries again.
    if(initialized.get()){
      // already initialized
      return;
    }

    // get file of properties
    InputStream inputStream;
    try {
      // A named file that doesn't exist is fatal; the bundled resource is not tried then.
      inputStream = evalEnvAndSystemVars();
    } catch (FileNotFoundException e) {
      LOG.log(Level.SEVERE, LOG_HEAD_LINE, e);
      throw new RuntimeException(LOG_ERROR_MESSAGE_CANNOT_INIT_DRIVER, e);
    }
    if(inputStream==null){
      // fall back to the resource next to this class
      inputStream = this.getClass().getResourceAsStream(DRIVERFILEPROPS_FILENAME);
    }
    
    // read properties
    final Properties properties = new Properties();
    try {
      LOG.log(Level.INFO, LOG_HEAD_LINE+NEWLINE+"Loading properties...");
      // If neither the named file nor the resource exists, the stream is null and load throws
      // NullPointerException, which is not caught here.
      properties.load(inputStream);
      LOG.log(Level.INFO,LOG_HEAD_LINE+NEWLINE+"...properties loaded");
    } catch (IOException e) {
      LOG.log(Level.SEVERE, LOG_HEAD_LINE, e);
      throw new RuntimeException(LOG_ERROR_MESSAGE_CANNOT_INIT_DRIVER, e);
    }
    try {
      // A close failure only warns, since the properties are already read.
      inputStream.close();
    } catch (IOException ioe) {
      LOG.log(Level.WARNING, LOG_HEAD_LINE, ioe);
    }
    
    
    // get driver classname
    final String driverClassname = properties.getProperty(PROPERTY_KEY_DRIVER_CLASSNAME);
    LOG.log(Level.INFO, LOG_HEAD_LINE+NEWLINE+"Driver wrapped classname : '"+driverClassname+"'");
    // get driver file path
    final String path = properties.getProperty(PROPERTY_KEY_PATH);
    LOG.log(Level.INFO, LOG_HEAD_LINE+NEWLINE+"Driver wrapped file path : '"+path+"'");

    // load the driver
    final URL url;
    try {
      // With path /opt/lib/x.jar this gives jar:file:/opt/lib/x.jar!/, the root of the jar, so the
      // class loader searches inside it.
      url = new URL("jar:file:" + path + "!/");
    } catch (MalformedURLException e) {
      LOG.log(Level.SEVERE, LOG_HEAD_LINE, e);
      throw new RuntimeException(LOG_ERROR_MESSAGE_CANNOT_INIT_DRIVER, e);
    }
    try {
      // The class is initialized (true) in a new URLClassLoader over that jar and built through
      // its no-argument constructor.
      driver = (Driver)  Class.forName(driverClassname, true, new URLClassLoader(new URL[]{url})).newInstance();
    } catch (InstantiationException e) {
      LOG.log(Level.SEVERE, LOG_HEAD_LINE, e);
      throw new RuntimeException(LOG_ERROR_MESSAGE_CANNOT_INIT_DRIVER, e);
    } catch (IllegalAccessException e) {
      LOG.log(Level.SEVERE, LOG_HEAD_LINE, e);
      throw new RuntimeException(LOG_ERROR_MESSAGE_CANNOT_INIT_DRIVER, e);
    } catch (ClassNotFoundException e) {
      LOG.log(Level.SEVERE, LOG_HEAD_LINE, e);
      throw new RuntimeException(LOG_ERROR_MESSAGE_CANNOT_INIT_DRIVER, e);
    }
    initialized.set(true);

  }
  
  
  /**
   * Opens the properties file named by the environment variable or Java property, if any.
   * @return the opened stream, or null if neither is set
   * @throws FileNotFoundException if the named file doesn't exist
   */
  private InputStream evalEnvAndSystemVars() throws FileNotFoundException {
    // environments vars
    final String driverFilePropsEnv = System.getenv(DRIVERFILEPROPS_PROPNAME);
    
    // java vars 
    final String driverFilePropsProp = System.getProperty(DRIVERFILEPROPS_PROPNAME);
    
    // properties : Java property can overwrite environment
    String driverFilePropsVal = null;
    if (driverFilePropsEnv ==null){
      if (driverFilePropsProp ==null){
        LOG.log(Level.INFO, LOG_HEAD_LINE+NEWLINE+"No environment variable neither Java property detected '"+DRIVERFILEPROPS_PROPNAME+"'");
      } else {
        driverFilePropsVal = driverFilePropsProp;
        LOG.log(Level.INFO, LOG_HEAD_LINE+NEWLINE+"Java property detected '"+DRIVERFILEPROPS_PROPNAME+"': '"+driverFilePropsProp+"'");
      }
    } else {
      driverFilePropsVal = driverFilePropsEnv;
      LOG.log(Level.INFO, LOG_HEAD_LINE+NEWLINE+"Environment variable detected '"+DRIVERFILEPROPS_PROPNAME+"': '"+driverFilePropsEnv+"'");
      if(driverFilePropsProp != null){
        driverFilePropsVal = driverFilePropsProp;
        LOG.log(Level.INFO, LOG_HEAD_LINE+NEWLINE+"Java property detected overwrites environment variable '"+DRIVERFILEPROPS_PROPNAME+"': '"+driverFilePropsProp+"'");
      }      
    }
    
    InputStream inputStream = null;
    // The value is a file path; a relative one resolves against the working directory.
    if(driverFilePropsVal != null){
      inputStream = new FileInputStream(driverFilePropsVal);
    }
    return inputStream;
  }
  
  

  
  /**
   * the following implementation consists in calling method of the delegate class with 
   * - init the driver if not done
   * - log
   */
  
  
  public boolean acceptsURL(String url) throws SQLException {
    // Every public method initializes first, so whichever is called first loads the wrapped
    // driver.
    checkInitialized();
    final boolean accepts = driver.acceptsURL(evalSubProtocol(url));
    LOG.log(Level.INFO, LOG_HEAD_LINE+NEWLINE+"acceptURL '"+url+"' : "+accepts);
    return accepts;
  }


  public Connection connect(String url, Properties info) throws SQLException {
    checkInitialized();
    // Under the JDBC contract the delegate returns null for a URL it doesn't handle; that null is
    // logged and passed back.
    final Connection connection = driver.connect(evalSubProtocol(url), info);
    // only the property names are logged, values may hold credentials
    LOG.log(Level.INFO, LOG_HEAD_LINE+NEWLINE+"connect '"+url+"', '"+(info == null ? null : info.stringPropertyNames())+"' : "+connection);
    return connection;
  }


  public int getMajorVersion() {
    checkInitialized();
    final int majorVersion = driver.getMajorVersion();
    LOG.log(Level.INFO, LOG_HEAD_LINE+NEWLINE+"getMajorVersion : "+majorVersion);
    return majorVersion;
  }


  public int getMinorVersion() {
    checkInitialized();
    final int minorVersion = driver.getMinorVersion();
    LOG.log(Level.INFO, LOG_HEAD_LINE+NEWLINE+"getMinorVersion : "+minorVersion);
    return minorVersion;
  }


  public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException {
    checkInitialized();
    final DriverPropertyInfo[] propertyInfo = driver.getPropertyInfo(evalSubProtocol(url), info);
    // only the property names are logged, values may hold credentials
    LOG.log(Level.INFO, LOG_HEAD_LINE+NEWLINE+"getPropertyInfo '"+url+"', '"+(info == null ? null : info.stringPropertyNames())+"' : "+Arrays.toString(propertyInfo));
    return propertyInfo;
  }


  public boolean jdbcCompliant() {
    checkInitialized();
    final boolean jdbcCompliant = driver.jdbcCompliant();
    LOG.log(Level.INFO, LOG_HEAD_LINE+NEWLINE+"jdbcCompliant : "+jdbcCompliant);
    return jdbcCompliant;
  }

  public Logger getParentLogger() throws SQLFeatureNotSupportedException {
    checkInitialized();
    final Logger logger = driver.getParentLogger();
    LOG.log(Level.INFO, LOG_HEAD_LINE+NEWLINE+"getParentLogger : "+logger);
    return logger;
  }

  
  
  /**
   * sub protocol must be evaluated because the delegate driver doesn't accept it
   */
  private String evalSubProtocol(String url){
    // Every occurrence is rewritten, e.g. jdbc:driverwrapper:thin:@db:1521:x becomes
    // jdbc:oracle:thin:@db:1521:x. replaceAll treats the first argument as a regex, which here
    // holds no special characters.
    return url.replaceAll(":driverwrapper:", ":oracle:");
  }
  
  
  

}
