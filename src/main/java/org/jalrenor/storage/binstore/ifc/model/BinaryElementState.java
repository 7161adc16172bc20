/*
 * Per-provider state of a binary, as recorded in a providers response map.
 */
package org.jalrenor.storage.binstore.ifc.model;

public enum BinaryElementState {
    PRESENT, NOT_PRESENT, DELETING, UNKNOWN
}
