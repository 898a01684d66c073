/*
 * Tests that JDataStoreInfo reports no licence when the licence file holds only name, company and
 * key entries or is missing, and that an XA record logged through XAHelp is still listed after the
 * store is reopened. The licence search reads java.class.path and user.home, so keepPaths saves
 * both before each test, lookIn points them into the temporary folder, and restorePaths puts the
 * saved values back afterwards. assertNotLicensed gathers the checks that show no licence took
 * effect.
 */
package com.borland.datastore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.borland.datastore.info.InfoStore;
import com.borland.datastore.javax.sql.XAItem;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Licence information (never licensed without a genuine key) and the XA helpers. */
public class LicenceXaTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Hold the system property values taken before each test, so restorePaths can put them back for
   * the tests that run later.
   */
  private String classPath;
  private String userHome;

  // JDataStoreInfo looks for its licence file in the folders of java.class.path and in
  // user.home/.jdatastore4; both point into the temporary folder here.
  @Before
  public void keepPaths() {
    classPath = System.getProperty("java.class.path");
    userHome = System.getProperty("user.home");
  }

  @After
  public void restorePaths() {
    System.setProperty("java.class.path", classPath);
    System.setProperty("user.home", userHome);
  }

  /**
   * The class path becomes the given folder and user.home becomes a new empty folder, so the
   * licence search can find only files the test wrote.
   */
  private void lookIn(File dir) throws Exception {
    System.setProperty("java.class.path", dir.getPath());
    System.setProperty("user.home", tmp.newFolder().getPath());
  }

  /**
   * Collects every check that shows no licence took effect: no licence, an empty serial number and
   * licensed name, and the description from resource entry 101.
   */
  private static void assertNotLicensed() {
    assertFalse(JDataStoreInfo.isLicensed(false));
    assertEquals("", JDataStoreInfo.getSerialNumber());
    assertEquals("", JDataStoreInfo.getLicensedName());
    assertEquals(Res.bundle.getString(101), JDataStoreInfo.getLicenseDescription());
  }

  @Test
  public void licenceFileWithAKeyStringIsNotALicence() throws Exception {
    File dir = tmp.newFolder();
    File file = new File(dir, JDataStoreInfo.licenseFileName);
    FileWriter out = new FileWriter(file);
    out.write("Name=Jane Example\nCompany=Example Ltd\nKey=ABCD-1234-EFGH-5678\n");
    out.close();
    lookIn(dir);
    JDataStoreInfo.init();
    assertNotLicensed();

    // InfoStore reads the same file back as key=value lines, showing the entries were parsed and
    // yet init did not treat them as a licence.
    InfoStore store = new InfoStore();
    store.setFile(file);
    store.read();
    assertEquals("Jane Example", store.getValue("Name"));
    assertEquals("Example Ltd", store.getValue("Company"));
    assertEquals("ABCD-1234-EFGH-5678", store.getValue("Key"));
    assertEquals(0, store.getKeys(101).length);
  }

  @Test
  public void noLicenceFileIsNotALicence() throws Exception {
    lookIn(tmp.newFolder());
    // init may throw FileNotFoundException when no licence file exists; it is caught so the checks
    // below run in either case.
    try {
      JDataStoreInfo.init();
    } catch (FileNotFoundException expected) {
    }
    assertNotLicensed();
    // the licence manager dialog is not on the class path: nothing happens
    JDataStoreInfo.showInfoDialog();
    assertFalse(JDataStoreInfo.isTrial());
    assertEquals(0, JDataStoreInfo.getMaxConnections());
    assertNotLicensed();
  }

  private static DataStoreConnection open(File file) {
    DataStoreConnection c = new DataStoreConnection();
    c.setFileName(file.getPath());
    c.setUserName("tester");
    c.setTxManager(new TxManager());
    c.open();
    return c;
  }

  @Test
  public void xaRecordIsListedAfterReopen() throws Exception {
    File file = new File(tmp.getRoot(), "xa.jds");
    byte[] header = {1, 2, 3, 4, 5, 6, 7, 8};
    DataStoreConnection c = open(file);
    // An empty XAItem is registered as the connection's listener before any XA record is logged.
    XAHelp.setXAListener(c, new XAItem() {});
    assertTrue(XAHelp.getStartLsn(c) >= 0L);
    // Logging the 8-byte header with the value 7 succeeds, and the connection then lists exactly
    // one XA record.
    assertTrue(XAHelp.logXA(c, header, 7));
    assertEquals(1, ((List) XAHelp.getXAList(c)).size());
    c.close();
    // The store is reopened twice to show that listing the record does not remove it; each record
    // is an Object[] holding the Integer value and the header bytes.
    for (int reopen = 0; reopen < 2; reopen++) {
      c = open(file);
      List list = (List) XAHelp.getXAList(c);
      c.close();
      assertEquals(1, list.size());
      Object[] record = (Object[]) list.get(0);
      assertEquals(7, ((Integer) record[0]).intValue());
      assertArrayEquals(header, (byte[]) record[1]);
    }
  }
}
