package com.borland.datastore.example;

import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

/**
 * The store as a library: opens (or creates) a store file through the local JDBC driver, creates
 * a table, inserts rows with a prepared statement, then queries them and prints them.
 * <pre>java com.borland.datastore.example.JdbcExample example.jds</pre>
 */
public class JdbcExample {

  public static void main(String[] args) throws ClassNotFoundException, SQLException {
    // Exactly one argument, the store file path, is accepted; anything else exits with status 2.
    if (args.length != 1) {
      System.err.println("usage: JdbcExample <store file>");
      System.exit(2);
    }
    // Loading the driver class registers it with DriverManager.
    Class.forName("com.borland.datastore.jdbc.DataStoreDriver");
    Properties props = new Properties();
    props.setProperty("user", "example");
    // A store file that does not exist yet is created on connect.
    try (Connection con = DriverManager.getConnection("jdbc:borland:dslocal:" + args[0], props)) {
      try (Statement st = con.createStatement()) {
        // The name is looked up in upper case because the store keeps unquoted identifiers that
        // way. Dropping an existing table first lets the example run again on the same file.
        if (con.getMetaData().getTables(null, null, "FRUIT", null).next()) {
          st.executeUpdate("DROP TABLE fruit");
        }
        st.executeUpdate("CREATE TABLE fruit (id INT, name VARCHAR(20), stock INT, picked DATE)");
      }
      String[] names = {"apple", "banana", "cherry"};
      // stock and picked run parallel to names; entry i becomes row id i + 1, so cherry is id 3
      // with stock 310.
      int[] stock = {40, 25, 310};
      String[] picked = {"2024-09-01", "2024-09-15", "2024-06-20"};
      try (PreparedStatement insert = con.prepareStatement("INSERT INTO fruit VALUES (?, ?, ?, ?)")) {
        for (int i = 0; i < names.length; i++) {
          insert.setInt(1, i + 1);
          insert.setString(2, names[i]);
          insert.setInt(3, stock[i]);
          // Date.valueOf takes yyyy-[m]m-[d]d and throws IllegalArgumentException on any other
          // form.
          insert.setDate(4, Date.valueOf(picked[i]));
          insert.executeUpdate();
        }
      }
      try (Statement st = con.createStatement();
           ResultSet rs = st.executeQuery("SELECT id, name, stock, picked FROM fruit ORDER BY id")) {
        while (rs.next()) {
          System.out.println(rs.getInt("id") + "  " + rs.getString("name") + "  " + rs.getInt("stock") + "  "
              + rs.getDate("picked"));
        }
      }
    }
  }
}
