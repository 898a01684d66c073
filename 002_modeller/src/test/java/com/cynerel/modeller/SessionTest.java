/*
 * Starts one Session for the whole class on a temporary bank folder whose emmebank file lists mf1,
 * and closes it after the last test. The tests check that a matrix written as CSV reads back the
 * same, both plain and under a scenario number, and that failures reach the caller as
 * RuntimeException with the server's text in the message.
 */
package com.cynerel.modeller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Runs Session against the host stand-in at $EMMEPATH (../stubs/emme, set by the pom). */
public class SessionTest {
    /**
     * A class rule, because the single session outlives each test.
     */
    @ClassRule
    public static final TemporaryFolder TMP = new TemporaryFolder();
    private static Session session;

    @BeforeClass
    public static void start() throws Exception {
        File bank = TMP.newFolder("bank");
        // The constructor needs this file, as noBankFailsConstructor shows.
        Files.writeString(new File(bank, "emmebank").toPath(), "mf1\n");
        session = new Session("AB", bank.getPath());
    }

    @AfterClass
    public static void stop() throws Exception {
        // session stays null if the constructor threw in start.
        if (session != null)
            session.close();
    }

    @Test
    public void roundTripWithAndWithoutScenario() throws Exception {
        session.matrixFromCSV("mf1", "1,2\n3,4\n");
        // Scenario 5 holds its own data, so writing it leaves plain mf1 as it was.
        session.matrixFromCSV("mf1", 5, "5.5,6\n");
        assertEquals("1,2\n3,4\n", session.matrixToCSV("mf1"));
        assertEquals("5.5,6\n", session.matrixToCSV("mf1", 5));
    }

    @Test
    public void missingMatrixCarriesServerMessage() {
        // mf9 is not listed in emmebank, and the server's error text comes through in the message.
        RuntimeException e = assertThrows(RuntimeException.class, () -> session.matrixToCSV("mf9", 5));
        assertTrue(e.getMessage(), e.getMessage().contains("has no attribute 'get_data'"));
    }

    @Test
    public void noBankFailsConstructor() {
        RuntimeException e = assertThrows(RuntimeException.class,
                () -> new Session("AB", TMP.getRoot().getPath() + "/none"));
        assertTrue(e.getMessage(), e.getMessage().contains("no emmebank at"));
    }
}
