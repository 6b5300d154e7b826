/*
 * Returns a JavaScript function's source text: the characters of its source section when one is
 * known, else the value's toString, and null for null.
 */
package dev.selviren.driver8.jamulator.api.utils;

import org.graalvm.polyglot.SourceSection;
import org.graalvm.polyglot.Value;

public class FunctionSerializationUtils {

  /**
   * The source text of a JavaScript function.
   */
  public static String fun2source(Value function) {
    if (function == null) {
      return null;
    }
    SourceSection sourceSection = function.getSourceLocation();
    return sourceSection != null ? sourceSection.getCharacters().toString() : function.toString();
  }
}
