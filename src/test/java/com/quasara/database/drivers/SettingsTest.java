package com.quasara.database.drivers;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Where the settings come from. The wrapper loads its driver once per JVM, so each case runs the example
 * in a JVM of its own, with its environment, Java property and working directory.
 */
public class SettingsTest {

  private static final String ROW = "row1";
  private static final String FAILURE = "java.lang.RuntimeException: Can't init driver";
  private static final File ROOT = new File(System.getProperty("user.dir"));
  private static final String EXAMPLE_PROPERTIES = new File(ROOT, "example/driverwrapper.properties").getPath();

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  @Test
  public void environmentVariableAloneNamesTheFile() throws Exception {
    assertTrue(run(ROOT, EXAMPLE_PROPERTIES, null).contains(ROW));
  }

  @Test
  public void javaPropertyWinsOverEnvironmentVariable() throws Exception {
    assertTrue(run(ROOT, "missing.properties", EXAMPLE_PROPERTIES).contains(ROW));
  }

  @Test
  public void bundledFileWhenNeitherIsSet() throws Exception {
    assertTrue(run(folderWithOjdbc8(), null, null).contains(ROW));
  }

  @Test
  public void missingFileOrDriverFails() throws Exception {
    // the bundled file would work here, but is not tried
    final String missingFile = run(folderWithOjdbc8(), null, "missing.properties");
    assertTrue(missingFile, missingFile.contains(FAILURE));
    assertFalse(missingFile.contains(ROW));
    // the bundled file names ojdbc8.jar, which is not in this folder
    final String missingJar = run(ROOT, null, null);
    assertTrue(missingJar, missingJar.contains(FAILURE));
  }

  private File folderWithOjdbc8() throws IOException {
    final File dir = folder.newFolder();
    Files.copy(new File(ROOT, "target/driverwrapper-1.0-oracle-stub.jar").toPath(), new File(dir, "ojdbc8.jar").toPath());
    return dir;
  }

  /** Runs the example in a new JVM and gives what it printed. */
  private String run(File dir, String env, String property) throws Exception {
    final ProcessBuilder builder = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
        property == null ? "-Dunset" : "-Ddriverwrapperfileprops=" + property,
        "-cp", new File(ROOT, "target/classes").getPath(), new File(ROOT, "example/Example.java").getPath(),
        "jdbc:driverwrapper:thin:@localhost:1521:XE", "scott", "tiger", "select 'row' || 1 from dual");
    builder.environment().remove("driverwrapperfileprops");
    if (env != null) {
      builder.environment().put("driverwrapperfileprops", env);
    }
    final File output = folder.newFile();
    builder.directory(dir).redirectErrorStream(true).redirectOutput(output).start().waitFor();
    return new String(Files.readAllBytes(output.toPath()), StandardCharsets.UTF_8);
  }
}
