package dev.selviren.driver8.util;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CollectionUtils {

  /**
   * A map of the entries in their order; a repeated key keeps its values joined with a comma.
   */
  public static Map<String, String> mapOf(List<Map.Entry<String, String>> entries) {
    Map<String, String> map = new LinkedHashMap<>();
    entries.forEach(entry -> map.merge(entry.getKey(), entry.getValue(), (first, second) -> first + "," + second));
    return map;
  }
}
