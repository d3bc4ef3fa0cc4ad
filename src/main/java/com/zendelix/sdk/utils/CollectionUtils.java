/*
 * Static helpers that turn lists read from JSON into non-null immutable copies, and objects into
 * their id lists.
 */
package com.zendelix.sdk.utils;

import com.zendelix.sdk.objects.IdObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Helpers for the collections held by API objects.
 */
public final class CollectionUtils {

  private CollectionUtils() {
  }

  /**
   * Copies a list for an immutable object.
   *
   * @param list the list, may be {@code null}
   * @return an unmodifiable copy without the {@code null} entries, empty if list is {@code null}
   */
  public static <T> List<T> safeCopy(List<T> list) {
    if (list == null) {
      return Collections.emptyList();
    }
    // Sized for the whole input; with nulls the copy is simply shorter, e.g. [a, null, b] gives
    // [a, b].
    List<T> copy = new ArrayList<>(list.size());
    for (T item : list) {
      if (item != null) {
        copy.add(item);
      }
    }
    return Collections.unmodifiableList(copy);
  }

  /**
   * The ids of the given objects, in their order.
   *
   * @param items the objects
   * @return their ids
   */
  public static List<String> asIdList(Collection<? extends IdObject> items) {
    // Ids are taken as they are, so a null id stays in the list at its position.
    List<String> ids = new ArrayList<>(items.size());
    for (IdObject item : items) {
      ids.add(item.getId());
    }
    return ids;
  }
}
