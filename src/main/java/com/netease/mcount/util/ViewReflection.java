/*
 * Probes at class load whether RecyclerView exists and has getChildAdapterPosition, and on request
 * opens ViewPager's private item fields for reflective reads. initPagerFields must have run, and
 * pagerFieldsReady must be true, before the three Field references are used; until then they are
 * null. The type checks pass a class name to ViewPaths.hasClassInHierarchy, so neither library is
 * needed at compile time.
 */
package com.netease.mcount.util;

import android.view.View;

import java.lang.reflect.Field;

/**
 * What ViewPaths needs to know about the optional RecyclerView and ViewPager classes, and the
 * ViewPager fields (its item list, each item's position and page object) it reads by reflection.
 */
public class ViewReflection {
  private static final String RECYCLER_VIEW = "androidx.recyclerview.widget.RecyclerView";
  private static final String VIEW_PAGER = "androidx.viewpager.widget.ViewPager";

  public static final boolean hasRecyclerView = findClass(RECYCLER_VIEW) != null;
  /**
   * Evaluated only when RecyclerView was found, so findClass never hands null to hasMethod here.
   */
  public static final boolean hasChildAdapterPosition = hasRecyclerView && hasMethod(findClass(RECYCLER_VIEW), "getChildAdapterPosition", View.class);

  /**
   * Volatile, so a thread that sees true also sees the three fields written before it; it is set
   * only after all three lookups succeed.
   */
  public static volatile boolean pagerFieldsReady = false;
  public static Field pagerItemsField;
  public static Field itemPositionField;
  public static Field itemObjectField;

  private static Class<?> findClass(String name) {
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException e) {
      return null;
    }
  }

  private static boolean hasMethod(Class<?> klass, String name, Class<?>... parameterTypes) {
    try {
      klass.getMethod(name, parameterTypes);
      return true;
    } catch (NoSuchMethodException e) {
      return false;
    }
  }

  public static synchronized void initPagerFields() {
    if (pagerFieldsReady) {
      return;
    }
    try {
      pagerItemsField = Class.forName(VIEW_PAGER).getDeclaredField("mItems");
      pagerItemsField.setAccessible(true);
      Class<?> itemInfo = Class.forName(VIEW_PAGER + "$ItemInfo");
      itemPositionField = itemInfo.getDeclaredField("position");
      itemPositionField.setAccessible(true);
      itemObjectField = itemInfo.getDeclaredField("object");
      itemObjectField.setAccessible(true);
      pagerFieldsReady = true;
    } catch (Exception e) {
      // A failed lookup leaves the flag false, so the next call retries; fields already looked up
      // stay set.
      LogUtil.error(e);
    }
  }

  public static boolean isRecyclerView(Object view) {
    return hasRecyclerView && ViewPaths.hasClassInHierarchy(view, RECYCLER_VIEW);
  }

  public static boolean isViewPager(Object view) {
    return ViewPaths.hasClassInHierarchy(view, VIEW_PAGER);
  }
}
