/*
 * Describes one key of a task-list sort and renders it as an SQL ORDER BY fragment. The criteria
 * type indexes SortCriteria.CRITERIA_NAMES and picks the form that toSql builds. Types that sort
 * by value groups rank those groups through the inverse of the permutation. Specs come from column
 * names through fromPreferences, or round-trip through preference strings with toPrefString and
 * parse.
 */
package com.solroria.taskstodo.ui.task;

import com.solroria.taskstodo.ui.SortOrder;
import com.solroria.util.Joiner;
import com.solroria.util.Logger;
import com.solroria.util.StringUtils;
import com.solroria.util.TimeUtils;

import java.util.Arrays;
import java.util.TimeZone;

public final class SortSpec
{
  public static final SortSpec[] DEFAULTS = fromPreferences(SortOrder.DEFAULT_ORDER);

  final int criteriaType;  // index into SortCriteria.CRITERIA_NAMES

  // sort direction: 0 - ascending, otherwise descending (reversed for criteria type 1)
  final int sortOrder;

  // order of the value groups when sorting by criteria type 0 or 3
  final int[] permutation;

  /**
   * Read only by types 2, 5, 8 and 9 and by the fallback case; true puts null or empty values
   * first.
   */
  final boolean emptyFirst;

  /**
   * Always yields three specs, and the columns must hold at least one name. With fewer than three
   * names, a single name N gives the keys N, A_DUE and A_PRIO.
   */
  public static SortSpec[] fromPreferences(SortOrder sortOrder)
  {
    SortSpec[] defaultSortOrder = new SortSpec[3];

    String[] names = sortOrder.getColumns();
    defaultSortOrder[0] = fromName(names[0]);
    defaultSortOrder[1] = fromName((names.length > 2 ? names[1] : "A_DUE"));
    defaultSortOrder[2] = fromName((names.length > 2 ? names[2] : "A_PRIO"));

    return defaultSortOrder;
  }

  public SortSpec(int criteriaType, int sortOrder, boolean emptyFirst, int[] permutation)
  {
    this.criteriaType = criteriaType;
    this.sortOrder = sortOrder;
    this.emptyFirst = emptyFirst;
    this.permutation = permutation;
  }

  /**
   * Writes the key=value pairs, separated by semicolons, that parse reads back; a missing
   * permutation is written as the literal null.
   */
  public final String toPrefString()
  {
    StringBuilder builder = new StringBuilder();
    
    builder.append("criteriaType=").append(criteriaType).
    append(";").append("sortOrder=").append(sortOrder).
    append(";").append("emptyFirst=").append(emptyFirst).
    append(";").append("permutation=").append(permutation == null ? "null" : Joiner.join(",", permutation));
    
    return builder.toString();
  }

  /**
   * Blank input gives null. Missing keys keep the defaults set below, and unknown keys are
   * skipped. A known key without "=", or with a non-numeric number, throws. emptyFirst is true
   * only for the text true, in any letter case.
   */
  public static SortSpec parse(String s)
  {
    if (StringUtils.isBlank(s)) return null;
    int criteriaType = 0;
    int sortOrder = 0;
    boolean emptyFirst = false;
    int[] permutation = new int[] {0, 1, 2, 3};
    
    String[] pairs = s.split(";\\s*");
    
    for (String pair: pairs)
    {
      String[] parts = pair.split("=");
      if ("criteriaType".equals(parts[0]))
      {
        criteriaType = Integer.parseInt(parts[1]);
      }
      else if ("sortOrder".equals(parts[0]))
      {
        sortOrder = Integer.parseInt(parts[1]);
      }
      else if ("emptyFirst".equals(parts[0]))
      {
        emptyFirst = Boolean.parseBoolean(parts[1]);
      }
      else if ("permutation".equals(parts[0]))
      {
        if ("null".equals(parts[1])) permutation = null;
        else
        {
          parts = parts[1].split(",\\s*");
          permutation = new int[parts.length];
          for (int i = 0; i < parts.length; i++) permutation[i] = Integer.parseInt(parts[i]);
        }
      }
    }
    
    return new SortSpec(criteriaType, sortOrder, emptyFirst, permutation);
  }

  /**
   * A name not in CRITERIA_NAMES gives criteria type -1. Type 1 starts with sortOrder 1, which
   * toSql turns into ASC.
   */
  private static SortSpec fromName(String name)
  {
    int criteriaType = Arrays.asList(SortCriteria.CRITERIA_NAMES).indexOf(name);
    int sortOrder = criteriaType == 1 ? 1 : 0;
    return new SortSpec(criteriaType, sortOrder, false, new int[] {0, 1, 2, 3});
  }

  private String columnName()
  {
    return SortCriteria.CRITERIA_NAMES[criteriaType];
  }

  public final boolean isCategory()
  {
    return criteriaType == 2;
  }

  private String direction()
  {
    return (sortOrder == 0 ? "ASC" : "DESC");
  }

  public final String toSql()
  {
    switch (criteriaType)
    {
      case 0:
      {
        long offset = TimeZone.getDefault().getOffset(System.currentTimeMillis());
        long yesterday = TimeUtils.getLastMillisOfYesterday();
        long today = TimeUtils.getEndOfToday();
        
        int[] perm = inversePermutation();
        String column = "T_TASK." + columnName();
        
        // Rows fall into four groups: due by the end of yesterday, due today, due later, or null.
        // Each group is ranked through the inverse permutation. Within a group, whole-day values
        // are moved onto a local day boundary less one millisecond, using the current zone offset,
        // so their time of day does not split them; the chosen direction then applies.
        return 
            "CASE  WHEN " + column + " <= " + yesterday +
            " THEN " + perm[0] +
            " WHEN " + yesterday + " < " + column + " and " + column + " <= " + today +
            " THEN " + perm[1] +
            " WHEN " + today + " < " + column +
            " THEN " + perm[2] +
            " WHEN " + column + " IS NULL THEN " + perm[3] + " END ASC" +
            ", CASE WHEN T_TASK.A_DUEWHOLEDAY = 1 " +
            " THEN ROUND( (T_TASK." + columnName() + " + " + (86400000L + offset) + ") / 86400000) * 86400000 - " + (offset + 1L) +
            " ELSE T_TASK." + columnName() + " END " +
            direction();
      }

      case 1:
        // The direction is reversed for this type: sortOrder 0 yields DESC.
        return "T_TASK." + columnName() + " " + (sortOrder == 0 ? "DESC" : "ASC");
              
      case 2:
      {
        // Uses the category joined as cat. The 0/1 key puts null or empty categories first when
        // emptyFirst is set and last otherwise; the category name then orders the rows.
        return "CASE WHEN cat." + columnName() + " IS NULL OR cat." + columnName() + " == '' THEN " + (emptyFirst ? "0 ELSE 1" : "1 ELSE 0") + " END, " + 
            "cat.A_NAME " + direction();
      }
      
      case 3:
      {
        int[] perm = inversePermutation();
        String column = "T_TASK." + columnName();
        
        // Values outside 0 to 3 match no branch and give NULL.
        return 
            "CASE " +
            " WHEN " + column + " == 0" +
            " THEN " + perm[0] +
            " WHEN " + column + " == 1" +
            " THEN " + perm[1] +
            " WHEN " + column + " == 2" +
            " THEN " + perm[2] + 
            " WHEN " + column + " == 3" +
            " THEN " + perm[3] + " END ASC";
      }

      case 4:
      case 6:
      case 7:
        return "T_TASK." + columnName() + " " + direction();

      case 5:
      case 8:
      case 9:
      {
        return "CASE WHEN T_TASK." + columnName() + " IS NULL OR T_TASK." + columnName() + " == '' THEN " + (emptyFirst ? "0 ELSE 1" : "1 ELSE 0") + " END, " + 
            "T_TASK." + columnName() + " " + direction();
      }

      default:
      {
        Logger.error("Unknown sort criteria type " + criteriaType);

        // Sorts ascending by the raw column; nulls are pushed last unless emptyFirst is set.
        return (emptyFirst ? "" : "CASE WHEN T_TASK." + columnName() + " IS NULL THEN 1 ELSE 0 END, ") +
            "T_TASK." + columnName();
      }
    }
  }

  /**
   * The permutation must be non-null and hold each index exactly once. For example, {2,0,1,3}
   * gives {1,2,0,3}, the rank of each group. toSql reads ranks 0 to 3, so the permutation needs at
   * least four entries.
   */
  private int[] inversePermutation()
  {
    int[] inverse = new int[permutation.length];
    for (int i = 0; i < permutation.length; i++) inverse[permutation[i]] = i; 
    return inverse;
  }
}
