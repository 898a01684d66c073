package com.borland.datastore.info;

import java.util.Hashtable;

/**
 * The describer of each product's licence, by product id.
 */
public class InfoDescriberRegistry
{
  private static final Hashtable describers = new Hashtable();

  /** Registers the describer of a product; a later one for the same id replaces it. */
  public static void registerInfoDescriber(int productId, InfoDescriber describer)
  {
    // A null describer removes the product's entry, because a Hashtable cannot hold a null value.
    if (describer == null)
      describers.remove(new Integer(productId));
    else
      describers.put(new Integer(productId), describer);
  }

  /** The describer registered for the product, or null. */
  public static InfoDescriber getInfoDescriber(int productId)
  {
    // Gives null when no describer is registered for the id.
    return (InfoDescriber)describers.get(new Integer(productId));
  }
}
