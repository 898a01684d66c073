/*
 * Supplies license text and key descriptions to the info subsystem. getTerms returns the license
 * file's lines, each ended by a newline, or a resource message if reading fails.
 * getDescription(Key) builds a message from the key's feature bits, connection limit and trial
 * days left.
 */
package com.borland.datastore;

import com.borland.datastore.info.InfoDescriber;
import com.borland.datastore.info.Key;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

class KeyInfoDescriber
  implements InfoDescriber
{
  public String getTerms(Key key)
  {
    String s = "";
    File licenseFile = JDataStoreInfo.getLicenseFile();
    try
    {
      FileReader reader = new FileReader(licenseFile);
      BufferedReader in = new BufferedReader(reader);

      String line;
      while ( (line = in.readLine()) != null)
      {
        s = s + line + '\n';
      }
    }
    catch (Exception e)
    {
      // Any exception, a missing file included, discards the lines read so far and returns this
      // resource string instead.
      s = Res.bundle.getString(99);
    }
    return s;
  }

  public String getDescription(Key key)
  {
    String description = "";
    // Only the low four bits count, so values 0 to 3 pick a resource. Any other value leaves
    // resource at -1, and the empty description is returned.
    int features = key.getFeatures() & 0xf;
    int resource = -1;
    if (features == 0)
    {
      resource = 95;
    }
    else if (features == 1)
    {
      resource = 97;
    }
    else if (features == 2)
    {
      resource = 98;
    }
    else if (features == 3)
    {
      resource = 96;
    }

    if (resource != -1)
    {
      description = Res.bundle.getString(resource);

      int connections = JDataStoreInfo.getLicenseLevel(key);
      if (connections == -1)  // unlimited
      {
        description = Res.bundle.format(110, description);
      }
      else
      {
        description = Res.bundle.format(109, description,
                                        new Integer(connections));
      }

      // Days left of zero or below, exactly one, and two or more each choose a different message;
      // only the last one includes the count.
      if (key.isTrial())
      {
        int daysLeft = key.getDaysLeft();
        if (daysLeft <= 0)
        {
          description = Res.bundle.format(106, description);
        }
        else if (daysLeft < 2)
        {
          description = Res.bundle.format(105, description);
        }
        else
        {
          description = Res.bundle.format(104, description,
                                          Integer.toString(daysLeft));
        }
      }
    }
    return description;
  }

  public String getDescription()
  {
    return JDataStoreInfo.getLicenseDescription();
  }

  public boolean getAllowsMultipleKeys()
  {
    return true;
  }
}
