// Stands in for the host's parent-child links: both ends are kept, and a replaced child is removed.
package com.jetbrains.teamsys.dnq.association;

import jetbrains.exodus.entitystore.Entity;

public class AggregationAssociationSemantics {
  public static void setManyToOne(Entity parent, String parentToChild, String childToParent, Entity child) {
    child.getStore().markChildLink(parentToChild);
    Entity oldParent = child.getLink(childToParent);
    if (oldParent != null) {
      oldParent.deleteLink(parentToChild, child);
    }
    child.setLink(childToParent, parent);
    if (parent != null) {
      parent.addLink(parentToChild, child);
    }
  }

  public static void setOneToOne(Entity parent, String parentToChild, String childToParent, Entity child) {
    parent.getStore().markChildLink(parentToChild);
    Entity oldChild = parent.getLink(parentToChild);
    if (oldChild != null && !oldChild.equals(child)) {
      parent.getStore().remove(oldChild);
    }
    parent.setLink(parentToChild, child);
    if (child != null) {
      child.setLink(childToParent, parent);
    }
  }
}
