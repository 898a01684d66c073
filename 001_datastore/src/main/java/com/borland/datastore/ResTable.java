/*
 * Supplies the store engine's message texts as one string array that the StringArrayResourceBundle
 * superclass serves by number. Res finds this class by name through ResourceBundle.getBundle and
 * casts the result, so it has to stay a public StringArrayResourceBundle with a public no-argument
 * constructor. A message's number is its position in the array, so inserting or removing an entry
 * shifts the number of every later message. The null slots hold their positions, so the numbered
 * texts after them keep their numbers. A new message can take a null slot or go at the end of the
 * array.
 */
package com.borland.datastore;

import com.borland.jb.util.StringArrayResourceBundle;

/**
 * Message strings of the store engine, indexed by the numbers its callers pass to Res.bundle and
 * Res.messages. Numbers no caller uses are null.
 */

public class ResTable extends StringArrayResourceBundle {

  public ResTable() {
    // In a message, {n} is filled by the argument at position n, counting from 0.
    super.strings = new String[] {
      /* 0 */
      null,
      /* 1 */
      null,
      /* 2 */
      null,
      /* 3 */
      null,
      /* 4 */
      null,
      /* 5 */
      null,
      /* 6 */
      null,
      /* 7 */
      null,
      /* 8 */
      null,
      /* 9 */
      null,
      /* 10 */
      null,
      /* 11 */
      null,
      /* 12 */
      null,
      /* 13 */
      null,
      /* 14 */
      null,
      /* 15 */
      null,
      /* 16 */
      null,
      /* 17 */
      null,
      /* 18 */
      null,
      /* 19 */
      null,
      /* 20 */
      null,
      /* 21 */
      null,
      /* 22 */
      null,
      /* 23 */
      null,
      /* 24 */
      null,
      /* 25 */
      null,
      /* 26 */
      null,
      /* 27 */
      "Verifying {0}",
      /* 28 */
      "{0}{1} {2} length: {3} modified: {4}",
      /* 29 */
      "the store directory",
      /* 30 */
      "Verifying the index of deleted blocks",
      /* 31 */
      null,
      /* 32 */
      "Column {0}: the conversion from {1} to {2} may lose data",
      /* 33 */
      "Column {0}: {1} cannot be converted to {2}",
      /* 34 */
      "The value {0} of column {1} could not be converted: {2}",
      /* 35 */
      "{0} values could not be converted",
      /* 36 */
      null,
      /* 37 */
      null,
      /* 38 */
      "The stream is closed",
      /* 39 */
      null,
      /* 40 */
      null,
      /* 41 */
      null,
      /* 42 */
      null,
      /* 43 */
      null,
      /* 44 */
      null,
      /* 45 */
      "The file {0} could not be deleted",
      /* 46 */
      null,
      /* 47 */
      null,
      /* 48 */
      null,
      /* 49 */
      "Copied {0} to {1}",
      /* 50 */
      "Could not copy {0}",
      /* 51 */
      "The log file {0} already exists",
      /* 52 */
      "The log directory of {0} is ambiguous: {1} and {2}",
      /* 53 */
      "The log directories do not match the store {0}",
      /* 54 */
      "The store {0} needs a log directory",
      /* 55 */
      "The anchor file {0} has an invalid length {1}",
      /* 56 */
      null,
      /* 57 */
      "The birth stamp {0} ({1}) does not match {2} ({3})",
      /* 58 */
      "The anchor file {0} is older than the store",
      /* 59 */
      "Too many open files: {0}",
      /* 60 */
      "Invalid user name: {0}",
      /* 61 */
      "The log file {0} does not belong to a transactional store {1}",
      /* 62 */
      "Invalid {0} log position {1}",
      /* 63 */
      "The checkpoint file {0} is missing",
      /* 64 */
      "The log file {0} is missing",
      /* 65 */
      null,
      /* 66 */
      "A transaction is required: {0}",
      /* 67 */
      "A transaction manager is required: {0}",
      /* 68 */
      "Transactions are not allowed on the store {0}",
      /* 69 */
      "Recovery of the store {0} was denied",
      /* 70 */
      null,
      /* 71 */
      "The transaction manager is in use by another store: {0}",
      /* 72 */
      "Lock wait timed out for {0} on {1}, held by {2}",
      /* 73 */
      "Deadlock in {0} between {1} and {2}: {3}",
      /* 74 */
      "Row lock wait of {0} timed out on table {1}: row {3} is held by {2}",
      /* 75 */
      "The log file {0} has the id {1}, older than the current id {2}",
      /* 76 */
      null,
      /* 77 */
      null,
      /* 78 */
      null,
      /* 79 */
      null,
      /* 80 */
      null,
      /* 81 */
      null,
      /* 82 */
      null,
      /* 83 */
      null,
      /* 84 */
      null,
      /* 85 */
      null,
      /* 86 */
      null,
      /* 87 */
      null,
      /* 88 */
      null,
      /* 89 */
      null,
      /* 90 */
      null,
      /* 91 */
      null,
      /* 92 */
      null,
      /* 93 */
      null,
      /* 94 */
      "Store information",
      /* 95 */
      "Basic edition",
      /* 96 */
      "Enterprise edition",
      /* 97 */
      "Unlimited edition",
      /* 98 */
      "Personal edition",
      /* 99 */
      "The license terms could not be read",
      /* 100 */
      "{0} {1}",
      /* 101 */
      "No valid license was found",
      /* 102 */
      null,
      /* 103 */
      "Registered to:",
      /* 104 */
      "{0} (trial, {1} days left)",
      /* 105 */
      "{0} (trial, expires tomorrow)",
      /* 106 */
      "{0} (trial, expired)",
      /* 107 */
      "See the license terms for the conditions of use.",
      /* 108 */
      null,
      /* 109 */
      "{0}, {1} connections",
      /* 110 */
      "{0}, unlimited connections",
      /* 111 */
      "An XA transaction is active",
    };
  }
}
