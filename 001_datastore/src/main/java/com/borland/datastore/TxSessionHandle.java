/*
 * Pairs a TxContext with a Transaction in two fields, with no behavior.
 */
package com.borland.datastore;

class TxSessionHandle {
   TxContext session;
   Transaction handle;
}
