// Stands in for the host's one-way link writing.
package com.jetbrains.teamsys.dnq.association;

import jetbrains.exodus.entitystore.Entity;

public class DirectedAssociationSemantics {
  public static void setToOne(Entity source, String link, Entity target) {
    source.setLink(link, target);
  }
}
