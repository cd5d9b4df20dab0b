/*
 * Holds the shared registry of buyer groups and goods that other mods fill in. Both maps are
 * static, insertion-ordered and touched only inside methods synchronized on the class, so
 * registration and lookup can come from different threads. A ware can only be registered after its
 * group, because registerGoods looks the group up first. Lookups return the stored object or null,
 * while the list accessors hand out fresh lists.
 */
package com.obnerel.streettrade.api;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

import org.jetbrains.annotations.Nullable;

/**
 * Street Trade's public API. Other mods register buyer groups and goods here; goods point at a
 * registered group.
 */
public final class StreetTradeApi {
  public static final int VERSION = 2;

  /**
   * A group of buyers.
   *
   * @param name display name.
   * @param icon the item standing for the group.
   */
  public record Group(ResourceLocation id, Component name, Item icon) {
    public Group {
      Objects.requireNonNull(id, "id");
      Objects.requireNonNull(name, "name");
      Objects.requireNonNull(icon, "icon");
    }
  }

  /**
   * LinkedHashMap keeps registration order, which groups() and goods() preserve in their copies.
   */
  private static final Map<ResourceLocation, Group> GROUPS = new LinkedHashMap<>();
  private static final Map<ResourceLocation, StreetGoods> GOODS = new LinkedHashMap<>();

  private StreetTradeApi() {
  }

  /** A buyer group; goods may only point at registered groups. */
  public static synchronized void registerGroup(Group group) {
    // putIfAbsent leaves the first registration in place, so a duplicate id throws without
    // replacing the earlier group.
    if (GROUPS.putIfAbsent(group.id(), group) != null) {
      throw new IllegalStateException("Street Trade group " + group.id() + " registered twice");
    }
  }

  /**
   * Add a ware.
   *
   * @throws IllegalStateException when the group is unknown or the id is already registered.
   * @throws IllegalArgumentException when a ware in the streettrade namespace points at a group
   *     of another namespace.
   */
  public static synchronized void registerGoods(StreetGoods goods) {
    // The group check runs before the duplicate check, so a ware with an unknown group is never
    // stored.
    if (!GROUPS.containsKey(goods.group())) {
      throw new IllegalStateException(
          "unknown Street Trade group " + goods.group() + " of " + goods.id());
    }
    // Only ids in the streettrade namespace are restricted. Wares of other namespaces may point at
    // any registered group.
    if (goods.id().getNamespace().equals("streettrade")
        && !goods.group().getNamespace().equals("streettrade")) {
      throw new IllegalArgumentException(
          "wares of other mods use their own namespace: " + goods.id());
    }
    if (GOODS.putIfAbsent(goods.id(), goods) != null) {
      throw new IllegalStateException("Street Trade ware " + goods.id() + " registered twice");
    }
  }

  /** A copy, in registration order. */
  public static synchronized List<Group> groups() {
    // A fresh ArrayList, so callers may sort or change it without touching the registry or needing
    // the lock.
    return new ArrayList<>(GROUPS.values());
  }

  /** A copy, in registration order. */
  public static synchronized List<StreetGoods> goods() {
    return new ArrayList<>(GOODS.values());
  }

  @Nullable
  public static synchronized Group group(ResourceLocation id) {
    return GROUPS.get(id);
  }

  @Nullable
  public static synchronized StreetGoods goods(ResourceLocation id) {
    return GOODS.get(id);
  }
}
