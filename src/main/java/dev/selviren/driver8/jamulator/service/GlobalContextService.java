/*
 * Keeps integer-keyed string values in a process-wide cache backed by the global-context
 * repository. Saves and deletes update the cache first and then the repository. Reads are served
 * from the cache and, on a miss, load from the repository and cache what they find.
 */
package dev.selviren.driver8.jamulator.service;

import dev.selviren.driver8.jamulator.persistance.entity.GlobalContext;
import dev.selviren.driver8.jamulator.persistance.repository.GlobalContextRepository;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.tinylog.Logger;

public class GlobalContextService {
  /**
   * A single shared instance, so every caller sees the same cache.
   */
  private static final GlobalContextService instance = new GlobalContextService(GlobalContextRepository.getInstance());

  public static GlobalContextService getInstance() {
    return instance;
  }

  private final GlobalContextRepository globalContextRepository;

  private GlobalContextService(GlobalContextRepository globalContextRepository) {
    this.globalContextRepository = globalContextRepository;
  }

  Map<Integer, String> globals = new ConcurrentHashMap<>();

  public void save(Integer key, String value) {
    Logger.trace("Saving global context key {} with value {}", key, value);
    globals.put(key, value);
    globalContextRepository.save(new GlobalContext(key, value));
  }

  public String get(Integer key) {
    if (globals.containsKey(key)) {
      Logger.trace("Getting key {}, value {}", key, globals.get(key));
      return globals.get(key);
    }
    // A key missing from both the cache and the repository yields null. The miss is not cached, so
    // each later lookup of that key queries the repository again.
    Optional<GlobalContext> entity = globalContextRepository.findById(key);
    if (entity.isEmpty()) {
      return null;
    }
    String value = entity.get().getJsonData();
    globals.put(key, value);
    Logger.trace("Getting key {}, value {}", key, globals.get(key));
    return value;
  }

  public void delete(Integer key) {
    Logger.trace("Removing global context key {}", key);
    globals.remove(key);
    globalContextRepository.delete(key);
  }
}
