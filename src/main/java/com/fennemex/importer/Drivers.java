/*
 * Gives the importer a JDBC Driver for a database source, built from the driver classes bundled
 * with it and chosen by the source's type. The lambda that standard returns prints the chosen
 * driver's class name and version on the given stream before handing the driver back.
 */
package com.fennemex.importer;

import java.io.PrintStream;
import java.sql.Driver;
import java.sql.SQLException;

/** Supplies the JDBC driver that reads a database source. */
interface Drivers {

    Driver driverFor(Plan.Source source) throws ImportException;

    /**
     * The drivers bundled in the jar, by the source's type. Each is made directly rather than
     * looked up in DriverManager, so no other driver on the class path can take the URL. Which one
     * reads the source is said on out.
     */
    static Drivers standard(PrintStream out) {
        return source -> {
            Driver driver;
            try {
                driver = switch (source.type()) {
                    case SQLITE -> new org.sqlite.JDBC();
                    case H2 -> new org.h2.Driver();
                    case MYSQL -> new com.mysql.cj.jdbc.Driver();
                    // MONGODB and YAML have no JDBC driver here. This unchecked exception is not
                    // caught below, so it does not become an ImportException.
                    default -> throw new IllegalArgumentException(source.type() + " is not read through JDBC");
                };
            } catch (SQLException e) {
                throw new ImportException("Cannot load the driver for " + source.describe() + ": " + e.getMessage(), e);
            }
            out.println("  reading with " + driver.getClass().getName() + " "
                    + driver.getMajorVersion() + "." + driver.getMinorVersion());
            return driver;
        };
    }
}
