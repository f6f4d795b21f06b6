/*
 * Keeps a list of target group link ids in a StorageEntry. The constructor loads the list, and if
 * storage holds none it creates an empty list and writes it. Each addition is written back at
 * once, and lookups check membership in the in-memory list.
 */
package io.rollout.experiments;

import io.rollout.io.StorageEntry;

import java.util.ArrayList;
import java.util.List;

public class TargetGroupLinkArchiver {

  private final StorageEntry<List<String>> storage;

  List<String> targetGroupLinks;

  public TargetGroupLinkArchiver(StorageEntry<List<String>> storage) {
    this.storage = storage;
    targetGroupLinks = storage.read();

    if (targetGroupLinks == null) {
      targetGroupLinks = new ArrayList<>();
      save();
    }
  }

  public void addTargetGroupLink(String linkId) {
    // Duplicates are not filtered, so a repeated id is stored again; contains-based lookups give
    // the same answer either way.
    targetGroupLinks.add(linkId);
    save();
  }

  public boolean isTargetGroupLinkPairedWith(String linkId) {
    return targetGroupLinks.contains(linkId);
  }

  private void save() {
    storage.write(targetGroupLinks);
  }
}
