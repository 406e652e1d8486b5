import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

/**
 * Connects through the wrapper with the URL, user and password given as the first three arguments, runs
 * each further argument as one SQL statement and prints the rows of each query.
 */
public class Example {

  public static void main(String[] args) throws Exception {
    Class.forName("com.quasara.database.drivers.DriverWrapper");
    try (Connection connection = DriverManager.getConnection(args[0], args[1], args[2]);
        Statement statement = connection.createStatement()) {
      for (int i = 3; i < args.length; i++) {
        if (statement.execute(args[i])) {
          try (ResultSet rows = statement.getResultSet()) {
            final int columns = rows.getMetaData().getColumnCount();
            while (rows.next()) {
              final StringBuilder row = new StringBuilder();
              for (int column = 1; column <= columns; column++) {
                row.append(column > 1 ? "\t" : "").append(rows.getString(column));
              }
              System.out.println(row);
            }
          }
        }
      }
    }
  }
}
