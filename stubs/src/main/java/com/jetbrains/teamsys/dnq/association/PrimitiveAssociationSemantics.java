// Stands in for the host's property access of the legacy entity API.
package com.jetbrains.teamsys.dnq.association;

import jetbrains.exodus.entitystore.Entity;

public class PrimitiveAssociationSemantics {
  @SuppressWarnings("unchecked")
  public static <T> T get(Entity entity, String property, Class<?> type, T nullValue) {
    Object value = entity == null ? null : entity.getProperty(property);
    return value == null ? nullValue : (T) value;
  }

  public static Object get(Entity entity, String property, Object nullValue) {
    return get(entity, property, Object.class, nullValue);
  }

  public static void set(Entity entity, String property, Comparable value, Class<?> type) {
    entity.setProperty(property, value);
  }

  public static void set(Entity entity, String property, Comparable value) {
    entity.setProperty(property, value);
  }

  public static void setBlobWithFixedNewlines(Entity entity, String property, String text) {
    entity.setProperty(property, text == null ? null : text.replace("\r\n", "\n").replace('\r', '\n'));
  }

  public static String getBlobAsString(Entity entity, String property) {
    return entity == null ? null : (String) entity.getProperty(property);
  }
}
