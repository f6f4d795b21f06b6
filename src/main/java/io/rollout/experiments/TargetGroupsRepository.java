package io.rollout.experiments;

import io.rollout.flags.models.TargetGroupModel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The target groups of the current configuration by id. Each set replaces the whole map at once,
 * so readers see either the old groups or the new ones.
 */
public class TargetGroupsRepository {

  private volatile Map<String, TargetGroupModel> targetGroupsById = new HashMap<>();

  /**
   * A later group with the same id replaces an earlier one.
   */
  public void setTargetGroups(List<TargetGroupModel> targetGroups) {
    // The new map is filled completely before it is assigned, so a reader never sees a half-built
    // map.
    Map<String, TargetGroupModel> byId = new HashMap<>();
    for (TargetGroupModel targetGroup : targetGroups) {
      byId.put(targetGroup.getId(), targetGroup);
    }
    targetGroupsById = byId;
  }

  /**
   * Returns null for an unknown id.
   */
  public TargetGroupModel getTargetGroupById(String id) {
    // Reads whichever map was last assigned; before the first set the map is empty.
    return targetGroupsById.get(id);
  }
}
