/*
 * Collects counters and identifiers for one application module and exposes them as a list of
 * named, described StatsInfo entries. The constructor calls init, which zeroes the counters and
 * stamps startTime with the current time. getStatisticsInfo always returns the ten standard
 * entries first, in fixed order, followed by any custom entries registered through add.
 */
package oracle.jbo.common.ampool;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class AMStatistics implements Serializable, Cloneable {
  @SuppressWarnings("compatibility:4243480635937854127")
  static final long serialVersionUID = -3614862695406879642L;
  public long mNumOfVOs;
  public long mNumOfViewLinks;
  public long mNumNestedAppModules;
  public String mSessionID;
  public long mLockTime;
  public long mCreationTimeMillis;
  public long mReleaseTime;
  public long mTimeToCreateMillis;
  public String mName;
  public int mID;
  public long startTime;
  public long lastSampleTime;

  /**
   * Created lazily by add, so null means no custom entries. Keys are unique, so adding an existing
   * key replaces its entry.
   */
  private Map customStats;

  private void init() {
    mNumOfVOs = 0;
    mNumOfViewLinks = 0;
    mNumNestedAppModules = 0;
    mCreationTimeMillis = 0;
    mReleaseTime = 0;
    mTimeToCreateMillis = 0;
    // Wall-clock milliseconds at construction, returned by getStartTime.
    startTime = (new Date().getTime());
    customStats = null;
  }

  /**
   * Object.clone makes a shallow copy, so once customStats exists the clone and the original share
   * one map, and add on either shows up in both.
   */
  public Object clone() {
    Object c = null;
    try {
      c = super.clone();
    } catch (CloneNotSupportedException e) {
      e.printStackTrace();
    }
    return c;
  }

  public long getStartTime() {
    return startTime;
  }

  public long getLastSampleTime() {
    return lastSampleTime;
  }

  public List getStatisticsInfo(Locale l) {
    List<StatsInfo> result = new ArrayList<StatsInfo>();

    /* Add standard statistics to results*/
    result.add(new CountStatsInfo(mNumOfVOs, "NumOfVOs", "Number of View Objects"));
    result.add(new CountStatsInfo(mNumOfViewLinks, "NumOfViewLinks", "Number of View Links"));
    result.add(new CountStatsInfo(mNumNestedAppModules, "NumNestedAppModules",
                                  "Number of Nested Application Modules"));
    result.add(new StringStatsInfo(mSessionID, "SessionID", "Session ID"));
    result.add(new CountStatsInfo(mLockTime, "LockTime", "Lock Time"));
    result.add(new CountStatsInfo(mCreationTimeMillis, "mCreationTimeMillis",
                                  "Creation time for this Application Module"));
    result.add(new CountStatsInfo(mReleaseTime, "ReleaseTime", "ApplicationModule Release Time"));
    result.add(new CountStatsInfo(mTimeToCreateMillis, "TimeToCreateinMilliSeconds",
                                  "Time to Create the Applicaiton Module"));
    result.add(new StringStatsInfo(mName, "Name", "Application Module Name"));
    // The int ID is widened to long to fit CountStatsInfo.
    result.add(new CountStatsInfo(mID, "ID", "Application Module ID"));

    if (customStats != null) {

      // Hashtable key order is unspecified, so custom entries follow the standard ones in no
      // guaranteed order.
      for (Iterator i = customStats.keySet().iterator(); i.hasNext(); )
        result.add((StatsInfo)customStats.get(i.next()));
      return result;
    }
    return result;
  }

  /**
   * A null key or value is ignored rather than stored, which also avoids the exception Hashtable
   * throws on nulls.
   */
  public void add(String key, StatsInfo value) {
    if (key == null || value == null)
      return;
    if (customStats == null)
      customStats = new Hashtable();
    customStats.put(key, value);
  }

  public static abstract class StatsInfo implements Serializable, Cloneable {
    static final long serialVersionUID = 3826360572486478372L;

    protected String _type;
    protected String _name;
    protected String _description;
    protected Object _valueAsObject;

    public String getName() {
      return _name;
    }

    public Object getValueAsObject() {
      return _valueAsObject;
    }

    public String getType() {
      return _type;
    }

    public String getDescription() {
      return _description;
    }
  }

  public static class CountStatsInfo extends StatsInfo {
    private long _value;

    public CountStatsInfo(long value, String name, String description) {
      _value = value;
      _name = name;
      _description = description;
      // The type tag lets consumers tell numeric counts ("Count") from string entries ("Value")
      // without checking the subclass.
      _type = "Count";
      // The boxed copy lets getValueAsObject serve numeric and string entries in the same way.
      _valueAsObject = new Long(value);
    }

    public long getValue() {
      return _value;
    }

  }

  public static class StringStatsInfo extends StatsInfo {
    public StringStatsInfo(String value, String name, String description) {
      _value = value;
      _name = name;
      _description = description;
      _type = "Value";
      _valueAsObject = value;
    }

    public String getValue() {
      return _value;
    }
    String _value;

  }


  public AMStatistics() {
    init();
  }
}
