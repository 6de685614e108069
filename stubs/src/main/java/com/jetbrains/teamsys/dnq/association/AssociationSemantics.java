// Stands in for the host's link reading of the legacy entity API.
package com.jetbrains.teamsys.dnq.association;

import java.util.ArrayList;

import jetbrains.exodus.entitystore.Entity;

public class AssociationSemantics {
  public static Entity getToOne(Entity entity, String link) {
    return entity == null ? null : entity.getLink(link);
  }

  public static Iterable<Entity> getToMany(Entity entity, String link) {
    return entity == null ? new ArrayList<>() : entity.getLinks(link);
  }

  public static int getToManySize(Entity entity, String link) {
    int size = 0;
    for (Entity ignored : getToMany(entity, link)) {
      size++;
    }
    return size;
  }
}
