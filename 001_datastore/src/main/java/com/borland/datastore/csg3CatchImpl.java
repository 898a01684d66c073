/*
 * An unchecked exception type that adds no members to RuntimeException.
 */
package com.borland.datastore;

public class csg3CatchImpl extends RuntimeException {
}
