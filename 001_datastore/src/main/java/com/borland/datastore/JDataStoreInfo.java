/*
 * Finds, loads and evaluates the product license that decides how many connections may be opened
 * and whether the license is a trial. Class loading registers the key describer and calls init,
 * which searches the class path entries plus a per-user directory for the license file and reads
 * it into licenseStore. Most public queries call refreshLicense, which evaluates the keys only
 * while licenseState is still -99. Evaluation keeps the keys that are not expired trials, picks
 * the best one, and sets maxConnections, trial and licenseState from its feature bits. Showing the
 * license dialog resets licenseState to -99 and evaluates the keys again.
 */
package com.borland.datastore;

import com.borland.datastore.info.InfoDescriber;
import com.borland.datastore.info.InfoDescriberRegistry;
import com.borland.datastore.info.InfoStore;
import com.borland.datastore.info.Key;
import com.borland.datastore.info.LicenseManagerUI;

import java.awt.Frame;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Vector;

public class JDataStoreInfo
{
  /**
   * Makes isLicensed print the license details to System.err only once.
   */
  private static boolean warned;
  // -99 means the license store has not been evaluated yet
  private static int licenseState = -99;
  /**
   * Stays 0 until a key is evaluated; -1 means unlimited.
   */
  private static int maxConnections;
  private static boolean trial;
  /**
   * Preference order used by pickBetterKey: EDITION_UNLIMITED first, then EDITION_PERSONAL,
   * EDITION_BASIC and EDITION_ENTERPRISE.
   */
  private static final int[] editionPriority = { 1, 2, 0, 3 };

  public static String licenseFileName = "jdatastore.license";
  private static InfoStore licenseStore;
  private static Key licenseKey;
  private static final String infoTitle;
  private static final int NOT_LICENSED = -1;
  static final int EDITION_ENTERPRISE = 3;
  static final int EDITION_UNLIMITED = 1;
  static final int EDITION_BASIC = 0;
  private static final int NO_CONNECTIONS = 0;
  private static final int UNLIMITED_CONNECTIONS = -1;
  private static final int BASIC_CONNECTIONS = 2;
  private static final int PERSONAL_CONNECTIONS = 8;

  static
  {
    infoTitle = Res.bundle.getString(94);
    try
    {
      // The describer is registered under PRODUCT_ID, so getDescriber can find it from a key's
      // product id.
      InfoDescriberRegistry.registerInfoDescriber(101, new KeyInfoDescriber());

      // A missing license file is ignored, and other IOExceptions are only printed, so the class
      // always loads.
      init();
    }
    catch (FileNotFoundException notFound)
    {
    }
    catch (IOException ioException) {
      System.out.println(ioException.toString());
    }
  }

  static final int PRODUCT_ID = 101;
  static final int LICENSEE_FORMAT = 100;
  static final int EDITION_PERSONAL = 2;
  /**
   * Feature bit layout: the low 4 bits hold the edition, bits 4 to 11 hold the connection level,
   * and bit 29 marks unlimited connections.
   */
  static final int UNLIMITED_FLAG = 0x20000000;
  static final int LEVEL_MASK = 4080;
  static final int EDITION_MASK = 15;

  static String getTitle()
  {
    return infoTitle;
  }

  static File getLicenseFile() {
    return findDefaultLicenseFile();
  }

  /**
   * Returns null unless the license store is loaded, a key has been chosen and licenseState holds
   * an edition.
   */
  private static InfoDescriber getDescriber()
  {
    InfoDescriber describer = null;

    if ((licenseStore != null) && (licenseState >= 0) && (licenseKey != null))
    {
      describer = InfoDescriberRegistry.getInfoDescriber(licenseKey.getProductId());
    }

    return describer;
  }

  /**
   * Returns the resource text 101 when nothing is licensed or no describer is registered for the
   * key's product.
   */
  public static String getLicenseDescription()
  {
    refreshLicense(false);
    String str = "";

    if ((licenseStore != null) && (licenseState >= 0))
    {
      InfoDescriber describer = getDescriber();
      if (describer != null)
      {
        str = describer.getDescription(licenseKey);
      } else {
        str = Res.bundle.getString(101);
      }
    }
    else str = Res.bundle.getString(101);
    return str;
  }

  public static String getLicensedCompany()
  {
    refreshLicense(false);
    String str = "";

    if ((licenseStore != null) && (licenseState >= 0))
    {
      str = licenseStore.getValue("Company");
    }
    return str;
  }

  public static String getLicensedName()
  {
    refreshLicense(false);
    String str = "";

    if ((licenseStore != null) && (licenseState >= 0))
    {
      str = licenseStore.getValue("Name");
    }
    return str;
  }

  public static String getSerialNumber()
  {
    refreshLicense(false);
    String str = "";

    if ((licenseStore != null) && (licenseState >= 0) && (licenseKey != null))
    {
      str = licenseKey.getKey();
    }
    return str;
  }

  public static boolean isTrial()
  {
    ensureLoaded();
    return trial;
  }

  final static boolean isEnterprise()
  {
    ensureLoaded();

    // No key means not enterprise, whatever licenseState holds.
    if (licenseKey == null) return false;

    return licenseState == 3;
  }

  // also stores the key's edition in licenseState; -1 as result means unlimited
  static final int getLicenseLevel(Key key)
  {
    // Worked examples: features 0x32 give edition 2 and level (0x30 >> 4) = 3, so 3 is returned.
    // Features 0x2 have level 0, so the personal default of 8 is returned. Features 0x20000001
    // return -1.
    int i = 0;
    if (key != null) {
      licenseState = key.getFeatures() & 0xF;
      if ((key.getFeatures() & 0x20000000) > 0) {
        i = -1;
      }
      else {
        i = (key.getFeatures() & 0xFF0) >> 4;
      }

      if (i == 0) {
        switch (licenseState) {
        case 0:
        case 3:
          i = 2; break;
        case 1:
          i = -1; break;
        case 2:
          i = 8; break;
        // An unknown edition with level 0 marks the license as invalid.
        default:
          licenseState = -1;
          i = 0;
        }
      }
    }

    return i;
  }

  static final int getDaysLeft()
  {
    ensureLoaded();

    if (licenseKey == null) return 0;
    return licenseKey.getDaysLeft();
  }

  public final static int getMaxConnections()
  {
    ensureLoaded();

    // Unlimited is reported as Integer.MAX_VALUE so callers can compare against it directly.
    return maxConnections == -1 ? 2147483647 : maxConnections;
  }

  static final boolean canOpenConnection(int connections)
  {
    ensureLoaded();
    // With a limit of 2, one open connection allows another, but two do not.
    return (maxConnections == -1) || (connections < maxConnections);
  }

  static final void printLicenseInfo(PrintStream out)
  {
    // The result is discarded; the call only makes sure the license has been evaluated.
    getDaysLeft();
    // Prints only for trial or personal licenses; other editions print nothing.
    if (isTrial())
    {
      printDescription(out);
    }
    else if (licenseState == 2)
    {
      printDescription(out);
      out.println(Res.bundle.getString(103));
      String str = licenseStore.getValue("Company");
      out.println(Res.bundle.format(100, licenseStore.getValue("Name"), str == null ? "" : str));
    }
  }

  static final boolean isPaid()
  {
    return (!isTrial()) && (licenseState != 2);
  }

  /**
   * Prints the no-license text to System.out when licenseState is -1. Otherwise it prints the
   * details once; the result is true when an edition was set.
   */
  public static boolean isLicensed(boolean showDialog)
  {
    refreshLicense(showDialog);

    if (licenseState == -1)
      System.out.println(Res.bundle.getString(101));
    else if (!warned)
    {
      printLicenseInfo(System.err);
      warned = true;
    }
    return licenseState >= 0;
  }

  private static void printDescription(PrintStream out)
  {
    InfoDescriber describer = getDescriber();
    if (describer != null)
    {
      out.println(licenseKey != null ? describer.getDescription(licenseKey) : describer.getDescription());
    }

    out.println(Res.bundle.getString(107));
  }

  public static void showInfoDialog(Frame frame)
  {
    try
    {
      // The license UI class is loaded by name, and failures to load or show it are ignored.
      // Either way, the keys are evaluated again afterwards.
      LicenseManagerUI licenseManager = (LicenseManagerUI)Class.forName("com.borland.dbtools.common.LicenseManager").newInstance();
      licenseManager.show(frame, licenseStore);
    }
    catch (ClassNotFoundException notFound)
    {
    }
    catch (Exception ex)
    {
    }

    // Resetting to -99 lets reloadStore and later queries pick up keys that the dialog may have
    // changed in licenseStore.
    licenseState = -99;
    reloadStore();
  }

  public static void showInfoDialog() {
    showInfoDialog(null);
  }

  /**
   * Does nothing once a state has been set. The dialog is offered only when evaluation finds no
   * valid key and the caller asked for it.
   */
  private static void refreshLicense(boolean showDialog) {
    if (licenseState != -99) return;

    reloadStore();

    if ((licenseState == -1) && (showDialog))
    {
      showInfoDialog();
    }
  }

  private static void ensureLoaded()
  {
    refreshLicense(true);
  }

  private static void reloadStore() {
    readKeys(licenseStore);
  }

  private static void readKeys(InfoStore store)
  {
    // The winner is folded pairwise through pickBetterKey in stored order.
    Key[] keys = getValidKeys(store);
    int count = keys.length;
    if (count > 0)
    {
      for (int j = 0; j < count; j++) {
        if (j == 0)
          licenseKey = keys[j];
        else {
          licenseKey = pickBetterKey(licenseKey, keys[j]);
        }
      }
      // A winner with no days left leaves maxConnections, trial and licenseState as they were.
      if ((licenseKey == null) || (licenseKey.getDaysLeft() <= 0))
      {
        return;
      }

      // Called on the winner after the comparisons, so licenseState ends up describing the chosen
      // key and not the last one compared.
      maxConnections = getLicenseLevel(licenseKey);
      trial = licenseKey.isTrial();
    }
    else
    {
      // No valid keys at all means unlicensed.
      licenseState = -1;
      trial = false;
    }
  }

  // drops trial keys that have expired
  private static Key[] getValidKeys(InfoStore store) {
    // Keys are counted first, then copied into an exact-size array only when some are dropped;
    // when none are dropped, the store's array is returned as is.
    Key[] keys = store.getKeys(101);
    int total = keys.length;

    int valid = 0;

    for (int k = 0; k < total; k++) {
      Key key = keys[k];
      if ((!key.isTrial()) || (key.getDaysLeft() > 0)) {
        valid++;
      }
    }

    if (valid != total) {
      Key[] validKeys = new Key[valid];
      valid = 0;
      for (int k = 0; k < total; k++) {
        Key key = keys[k];
        if ((!key.isTrial()) || (key.getDaysLeft() > 0)) {
          validKeys[(valid++)] = key;
        }
      }
      keys = validKeys;
    }

    return keys;
  }

  // the edition listed earlier in editionPriority wins; for equal editions the lower level wins
  private static Key pickBetterKey(Key first, Key second)
  {
    // Example: a basic key (rank 2) against a personal key (rank 1) picks the personal one. A key
    // whose edition is not in the table loses to one that is. Within one edition, -1 for unlimited
    // compares below any counted level. Each getLicenseLevel call here also overwrites
    // licenseState.
    Key result = first;

    int firstEdition = first.getFeatures() & 0xF;
    int secondEdition = second.getFeatures() & 0xF;

    int size = editionPriority.length;
    int firstRank = -1; int secondRank = -1;

    for (int k = 0; k < size; k++) {
      if (editionPriority[k] == firstEdition)
        firstRank = k;
      if (editionPriority[k] == secondEdition)
        secondRank = k;
      if ((firstRank != -1) && (secondRank != -1)) {
        break;
      }
    }

    if ((firstRank != -1) && (secondRank != -1)) {
      if (firstRank == secondRank)
        result = getLicenseLevel(first) <= getLicenseLevel(second) ? first : second;
      else {
        result = firstRank <= secondRank ? first : second;
      }
    } else if (firstRank != -1)
      result = first;
    else if (secondRank != -1) {
      result = second;
    }
    return result;
  }

  /**
   * Each path is used as a directory if it is one; otherwise its parent is used, or "." when it
   * has no parent, so a jar entry is searched in the folder that holds it.
   */
  private static File findLicenseFile(String[] paths, String fileName, boolean searchAll)
  {
    int count = paths.length;

    File result = null;

    Vector found = new Vector();
    for (int j = 0; j < count; j++)
    {
      File dir = new File(paths[j]);

      if (!dir.isDirectory())
      {
        if (dir.getParent() == null)
        {
          dir = new File(".");
        }
        else {
          dir = new File(dir.getParent());
        }
      }

      if ((dir != null) && (dir.isDirectory()))
      {
        File candidate = new File(dir, fileName);

        // The indexOf check keeps a file reached through two entries from being counted twice.
        // Without searchAll, the first hit ends the search.
        if ((candidate.exists()) && (found.indexOf(candidate) == -1))
        {
          result = candidate;
          found.addElement(candidate);
          if (!searchAll) break;
        }
      }
    }

    // with several copies, take the first one that holds a usable key
    if (found.size() > 1)
    {
      // When several copies exist, the first one that reads successfully and holds a valid key
      // wins. If none qualifies, the first one found is used.
      result = null;
      for (int j = 0; j < found.size(); j++) {
        File candidate = (File)found.elementAt(j);
        InfoStore store = new InfoStore();
        store.setFile(candidate);
        try {
          store.read();
          Key[] keys = getValidKeys(store);

          if (keys.length > 0) {
            result = candidate;
            break;
          }
        }
        catch (Exception ex)
        {
        }
      }

      if (result == null) {
        result = (File)found.elementAt(0);
      }
    }

    if (result == null)
    {
      // no file yet: place it beside a writable jds.jar, else in the last path entry
      String dirName = null;

      // Only the first jds.jar entry is considered, and its folder is used only if it is writable.
      for (int j = 0; j < count; j++) {
        File entry = new File(paths[j]);
        if (!entry.getName().toLowerCase().equals("jds.jar")) {
          continue;
        }
        dirName = entry.getParent();

        if ((dirName != null) && (new File(dirName).canWrite())) break;
        dirName = null; break;
      }

      // Both callers pass getClassPathElements, whose last entry is the per-user directory, so the
      // new file normally goes there after mkdirs.
      if (dirName == null)
      {
        if (count > 0) {
          File last = new File(paths[(count - 1)]);
          last.mkdirs();
          dirName = last.toString();
        } else { dirName = ""; }
      }

      result = new File(dirName, fileName);
    }

    return result;
  }

  /**
   * Splits java.class.path on the platform separator and skips empty pieces, so "a.jar::b" gives
   * "a.jar" and "b".
   */
  public static String[] getClassPathElements()
  {
    Vector elements = new Vector();
    String classPath = System.getProperties().getProperty("java.class.path", "");
    while (classPath.length() > 0) {
      int i = classPath.indexOf(File.pathSeparatorChar);
      if (i != -1) {
        String element = classPath.substring(0, i++);
        if (element.length() > 0) {
          elements.addElement(element);
        }
        if (i < classPath.length()) {
          classPath = classPath.substring(i);
        }
        else
          classPath = "";
      }
      else {
        if (classPath.length() > 0) {
          elements.addElement(classPath);
        }
        classPath = "";
      }
    }

    // The per-user directory is always appended as the last element, even when the class path is
    // empty.
    String userDir = System.getProperties().getProperty("user.home") + File.separator + ".jdatastore4";
    elements.addElement(userDir);

    String[] result = new String[elements.size()];
    elements.copyInto(result);
    return result;
  }

  /**
   * Searches for a different file name than init does, stops at the first existing file, and
   * returns null when no file exists.
   */
  private static File findDefaultLicenseFile()
  {
    String[] paths = getClassPathElements();
    File file = findLicenseFile(paths, "jdatastore_license.txt", false);
    if (file.exists()) return file;
    return null;
  }

  /**
   * Resets the evaluation state, so the next query evaluates the keys again. An IOException from
   * reading the file reaches the caller.
   */
  public static void init()
    throws IOException
  {
    licenseState = -99;
    maxConnections = 0;

    // All entries are searched so that the copy-selection rules in findLicenseFile can apply.
    File file = findLicenseFile(getClassPathElements(), licenseFileName, true);

    licenseStore = new InfoStore();
    licenseStore.setFile(file);
    licenseStore.read();
  }
}
