// Stands in for the host's value converter: an entity is its id string, other values their text.
package jetbrains.mps.webr.runtime.converter;

import com.jetbrains.teamsys.dnq.database.TransientEntityStoreImpl;

import jetbrains.exodus.entitystore.Entity;

public class TypeConvertManager {
  public String toString(Object value) {
    return value instanceof Entity ? ((Entity) value).toIdString() : value == null ? "" : String.valueOf(value);
  }

  /** Null for a missing or empty value; entities by id, Integer and Boolean parsed, else the text. */
  @SuppressWarnings("unchecked")
  public <T> T fromString(String value, String className) {
    if (value == null || value.isEmpty()) {
      return null;
    }
    if (className.equals(Entity.class.getName())) {
      return (T) TransientEntityStoreImpl.getInstance().findById(value);
    }
    if (className.equals(Integer.class.getName())) {
      return (T) Integer.valueOf(value);
    }
    return (T) (className.equals(Boolean.class.getName()) ? Boolean.valueOf(value) : value);
  }
}
