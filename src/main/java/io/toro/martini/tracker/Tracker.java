package io.toro.martini.tracker;

/**
 * Records what happens to one tracked document: its states with their content, its logs and its
 * properties.
 */
public interface Tracker {

  String id();

  void moveTo(Document.State state, Throwable throwable);

  void moveTo(Document.State state, byte[] content);

  void log(String type, String message);

  String getOrDefault(String key, String defaultValue);

  void put(String key, String value);

  String remove(String key);

  void addParent(String trackerId);

  boolean removeParent(String trackerId);

  void addChild(String trackerId);

  boolean removeChild(String trackerId);
}
