// Stands in for the host's property access of the legacy entity API.
package com.jetbrains.teamsys.dnq.association;

import jetbrains.exodus.entitystore.Entity;

public class PrimitiveAssociationSemantics {
  /**
   * Without an entity the result is nullValue; an unset boolean or integer property reads as false
   * or 0, as primitive properties do.
   */
  @SuppressWarnings("unchecked")
  public static <T> T get(Entity entity, String property, Class<?> type, T nullValue) {
    if (entity == null) {
      return nullValue;
    }
    Object value = entity.getProperty(property);
    if (value == null) {
      return type == Boolean.class ? (T) Boolean.FALSE : type == Integer.class ? (T) (Integer) 0 : nullValue;
    }
    return (T) value;
  }

  public static Object get(Entity entity, String property, Object nullValue) {
    return entity == null || entity.getProperty(property) == null ? nullValue : entity.getProperty(property);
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
