/*
 * Immutable holder of two strings, fixed at construction and read directly by field.
 */
package com.ixnotec.dragon.toolkit.vocon;

final class StringPair {
  final String first;
  final String second;

  StringPair(String first, String second) {
      this.first = first;
      this.second = second;
  }
}
