/*
 * Keeps one fetched row's values in a list and hands them out by column, as values, as strings or
 * as array elements.
 */
package com.garrarix.jbdb;

import com.garrarix.jbdb.datatypes.JbdbArray;
import com.garrarix.jbdb.datatypes.JbdbValue;

import java.util.ArrayList;
import java.util.List;

/**
 * One fetched row; columns count from 0, in the order of the statement's metadata.
 */
class JbdbRow {
  private final List _values = new ArrayList();

  public void add(JbdbValue value) {
    _values.add(value);
  }

  public JbdbValue getColumn(int column) {
    return (JbdbValue) _values.get(column);
  }

  public String getColumnAsString(int column) {
    return getColumn(column).toASCIIString();
  }

  /**
   * Only an array column can be read this way; any other value fails the cast with
   * ClassCastException.
   */
  public JbdbValue getColumnElement(int column, int element) {
    return ((JbdbArray) getColumn(column)).getElement(element);
  }

  public String getColumnElementAsString(int column, int element) {
    return getColumnElement(column, element).toASCIIString();
  }
}
