/*
 * Builds a slash-separated path string that locates a view inside its window, and tests such
 * strings against regular expressions. getViewPath climbs from the view through its parents. At
 * each level it picks an index segment according to the parent: an adapter position for an
 * AdapterView (group, child, header or footer for an ExpandableListView), an adapter position for
 * a RecyclerView, the current page for a ViewPager, and otherwise the view's index among siblings
 * of the same class. After the index it appends the simple class name and an optional resource
 * entry name. Canonical class names come from a shared LRU cache keyed by class.
 */
package com.netease.mcount.util;

import android.content.res.Resources;
import android.text.TextUtils;
import android.util.LruCache;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.ExpandableListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.List;
import java.util.regex.Pattern;

/**
 * 获取view的路径
 */
public class ViewPaths {

  /**
   * Shared by all calls: maps a class to its canonical name, keeping at most 255 classes and
   * evicting the least recently used.
   */
  private static final ClassNameCache CLASS_NAMES = new ClassNameCache(255);

  private static class ClassNameCache extends LruCache<Class<?>, String> {

    public ClassNameCache(int maxSize) {
      super(maxSize);
    }

    /**
     * LruCache calls this on a miss, so get() fills the cache itself. For anonymous or local
     * classes the canonical name is null, so get() returns null and stores nothing.
     */
    @Override protected String create(Class<?> c) {
      return c.getCanonicalName();
    }
  }

  /**
   * 获取childview在parent中的序号
   *
   * @param parent ViewGroup
   * @param child 子view
   * @return 返回子view的序号，子view有资源名时返回0
   */
  private static int getChildIndex(ViewGroup parent, View child) {
    if (parent == null) {
      return -1;
    }

    // A view with a resource entry name always gets index 0. Such views are told apart by the
    // "#name" suffix that getViewPath appends, not by position.
    String childEntryName = resourceEntryName(child);
    if (!TextUtils.isEmpty(childEntryName)) {
      return 0;
    }
    // Counts earlier siblings whose class or any superclass has the child's canonical name,
    // stopping at the child. With children [TextView, Button, TextView(child)], Button also counts
    // because it extends TextView, so the result is 2.
    String childClassName = CLASS_NAMES.get(child.getClass());
    int index = 0;
    for (int i = 0; i < parent.getChildCount(); i++) {
      View sibling = parent.getChildAt(i);
      if (hasClassInHierarchy(sibling, childClassName)) {
        String siblingEntryName = resourceEntryName(sibling);
        if (childEntryName != null && !childEntryName.equals(siblingEntryName)) {
          continue; // This wasn't actually the droid we were looking for.
        }
        if (sibling == child) {
          return index;
        }
        index++;
      }
    }
    // Reached when the child is not found, or when its class has no canonical name, so nothing can
    // match. getViewPath renders this as "-".
    return -1;
  }

  /**
   * Generates a not-necessarily-unique string for the resource name of a view's id. Will be the same for all views
   * that don't specify an id in their owning layout.
   */
  @Nullable
  public static String resourceEntryName(@NonNull View view) {
    String entryName = null;
    final int id = view.getId();
    if (View.NO_ID != id) {
      // Looks the id up in the view's own resources first, then falls back to the application
      // context's resources. Returns null when the view has no id or both lookups fail.
      try {
        Resources r = view.getResources();
        entryName = r.getResourceEntryName(id);
      } catch (Resources.NotFoundException e) {
        try {
          Resources r = view.getContext().getApplicationContext().getResources();
          entryName = r.getResourceEntryName(id);
        } catch (Resources.NotFoundException e1) {
          LogUtil.error(e1);
        }
      }
    }
    return entryName;
  }

  /**
   * 获取itemView在AdapterView里的path
   *
   * @param view itemView
   * @param parent AdapterView
   * @return 返回path
   */
  private static String adapterItemPath(View view, ViewGroup parent) {
    String exListIndicator;
    int adapterIndex;
    if (parent instanceof ExpandableListView) {
      ExpandableListView exListView = (ExpandableListView) parent;

      // A flat list position that counts header views, so it must be converted before group and
      // child can be read.
      adapterIndex = exListView.getPositionForView(view);

      long position = exListView.getExpandableListPosition(adapterIndex);
      // A NULL packed type means the row is neither a group nor a child, so it is treated as a
      // header or footer.
      if (ExpandableListView.getPackedPositionType(position) == ExpandableListView.PACKED_POSITION_TYPE_NULL) {
        if (adapterIndex < exListView.getHeaderViewsCount()) {
          exListIndicator = String.format("[header:%d]", adapterIndex);
        } else {
          // Footer index relative to the first footer. With count 10 and 2 footers, position 9
          // gives 9 - (10 - 2) = 1, that is "[footer:1]".
          exListIndicator = String.format("[footer:%d]", adapterIndex - (exListView.getCount() - exListView.getFooterViewsCount()));
        }
      } else {
        int groupIndex = ExpandableListView.getPackedPositionGroup(position);
        int childIndex = ExpandableListView.getPackedPositionChild(position);
        // A child index of -1 marks a group row itself, which yields "[group:g]" rather than
        // "[group:g,child:c]".
        if (childIndex != -1) {
          exListIndicator = String.format("[group:%d,child:%d]", groupIndex, childIndex);
        } else {
          exListIndicator = String.format("[group:%d]", groupIndex);
        }
      }
      LogUtil.debug(String.format("ExpandableListViewItem: @index = %d, @exListIndicator = %s", adapterIndex, exListIndicator));
      return exListIndicator;
    }
    // For a plain AdapterView the segment is just the adapter position, for example "[3]".
    adapterIndex = ((AdapterView) parent).getPositionForView(view);
    return "[" + adapterIndex + "]";
  }

  /**
   * 获取itemView在ViewPager里的path
   *
   * @param view itemView
   * @param pager ViewPager
   * @return 返回当前item的path
   */
  private static String pagerItemPath(View view, ViewPager pager) {
    int index = -1;
    try {
      // The reflection fields are set up lazily on first use. Later calls skip setup once
      // pagerFieldsReady is true.
      if (!ViewReflection.pagerFieldsReady) {
        ViewReflection.initPagerFields();
      }
      if (ViewReflection.pagerFieldsReady) {
        // Reads the pager's internal item list by reflection. It accepts only the item at the
        // current position, and only when the adapter confirms the view belongs to that item's
        // page object.
        List items = (List) ViewReflection.pagerItemsField.get(pager);
        int curr = pager.getCurrentItem();
        for (int i = 0; items != null && i < items.size(); i++) {
          Object item = items.get(i);
          if ((Integer) ViewReflection.itemPositionField.get(item) == curr) {
            Object page = ViewReflection.itemObjectField.get(item);
            PagerAdapter adapter = pager.getAdapter();
            if (adapter != null && adapter.isViewFromObject(view, page)) {
              index = curr;
              break;
            }
          }
        }
      }
    } catch (Exception e) {
      LogUtil.error(e);
    }
    // Views that are not the current page, and any reflection failure, fall back to the plain
    // sibling index.
    return "[" + (index == -1 ? getChildIndex(pager, view) : index) + "]";
  }

  /**
   * 判断 o 的类或其父类的规范名是否为 className
   *
   * @param o 给定的对象
   * @param className 给定的className
   * @return 返回判断结果
   */
  public static boolean hasClassInHierarchy(Object o, String className) {
    Class klass = o.getClass();

    // Only superclasses are checked, not interfaces. The walk stops at a class with no canonical
    // name, so an anonymous subclass returns false even if its superclass would match.
    while (klass != null && klass.getCanonicalName() != null) {
      if (klass.getCanonicalName().equals(className)) {
        return true;
      }

      if (klass == Object.class) break;
      klass = klass.getSuperclass();
    }
    return false;
  }

  /**
   * 判断查找内容是否正则匹配
   *
   * @param path 查找的内容
   * @param regex 正则表达式
   * @return 是否正则匹配
   */
  public static boolean matchesRegex(String path, String regex) {
    // Empty path or empty pattern never match.
    if (TextUtils.isEmpty(path) || TextUtils.isEmpty(regex)) {
      return false;
    }
    try {
      // matches() requires the whole path to fit the pattern. The pattern is compiled on every
      // call, and an invalid pattern is caught and reported as no match.
      return Pattern.compile(regex).matcher(path).matches();
    } catch (Exception e) {
      e.printStackTrace();
    }
    return false;
  }

  /**
   * 获取view的路径
   *
   * @param view 需要获取路径的view
   * @return 返回view的路径
   */
  @NonNull public static String getViewPath(View view) {
    // A null view yields an empty path.
    if (view == null) {
      return "";
    }
    String index;

    StringBuilder pathBuilder = new StringBuilder();
    ViewParent targetParent = view.getParent();
    // Each pass handles one level and prepends its segment, so the finished string reads from the
    // outermost ancestor down to the original view.
    while (true) {
      if (targetParent instanceof ViewGroup) {
        ViewGroup parent = (ViewGroup) targetParent;

        if (parent instanceof AdapterView) {
          index = adapterItemPath(view, parent);
        } else if (ViewReflection.isRecyclerView(parent)) {
          index = recyclerItemPath(view, parent);
        } else if (ViewReflection.isViewPager(parent)) {
          index = pagerItemPath(view, (ViewPager) parent);
        } else {
          int i = getChildIndex(parent, view);
          index = "[" + (i == -1 ? "-" : String.valueOf(i)) + "]";
        }

        StringBuilder targetPathBuilder = new StringBuilder();
        // A segment looks like "/TextView[2]" or, with an id, "/Button[0]#submit".
        targetPathBuilder.append("/").append(view.getClass().getSimpleName()).append(index);

        // get id
        String id = resourceEntryName(view);
        if (id != null) {
          targetPathBuilder.append("#").append(id);
        }
        pathBuilder.insert(0, targetPathBuilder.toString());

        // Stops after including the content root, so window decor above it never appears in the
        // path.
        if (view.getId() == android.R.id.content) {
          return pathBuilder.toString();
        }

        // Moves one level up: the parent becomes the view whose segment is built next.
        targetParent = parent.getParent();
        view = parent;
      } else {
        // The climb ends when the parent is null or is not a ViewGroup, as at the top of the
        // hierarchy.
        return pathBuilder.toString();
      }
    }
  }

  /**
   * RecyclerView
   *
   * @param view 当前view
   * @param parent 当前view的父view
   * @return 返回当前itemView在recyclerView里的位置
   */
  private static String recyclerItemPath(View view, ViewGroup parent) {
    return "[" + recyclerPosition(view, parent) + "]";
  }

  /**
   * 获取view在recycler.adapter中的position
   *
   * @param view 指定view
   * @param recycler 指定view所在的父view
   * @return 返回view在recycler.adapter中的position
   */
  public static int recyclerPosition(View view, ViewGroup recycler) {
    int position = -1;
    // Returns -1 unless the RecyclerView library is present and the parent really is a
    // RecyclerView.
    if (ViewReflection.hasRecyclerView && recycler instanceof RecyclerView) {
      // Uses getChildAdapterPosition when available, otherwise the older getChildPosition.
      position = ViewReflection.hasChildAdapterPosition ?
          ((RecyclerView) recycler).getChildAdapterPosition(view) :
          ((RecyclerView) recycler).getChildPosition(view);
    }
    return position;
  }
}
