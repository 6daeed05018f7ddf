/*
 * A lazily created singleton holding two lookup tables. They map English three-letter
 * abbreviations to numbers stored as strings: days Sun..Sat to "1".."7", and months Jan..Dec to
 * "0".."11". Both maps are filled once in the private constructor, which getInstance calls only
 * while no instance exists. The getters hand out the live maps, so all callers share one table of
 * each kind.
 */
package com.oblelix.go.bean;

import java.util.HashMap;
import java.util.Map;

public class TimeBase {
	
    private static final String Sun = "Sun";
    private static final String Mon = "Mon";
    private static final String Tue = "Tue";
    private static final String Wed = "Wed";
    private static final String Thu = "Thu";
    private static final String Fri = "Fri";
    private static final String Sat = "Sat";
    
    private static final String Jan = "Jan";
    private static final String Feb = "Feb";
    private static final String Mar = "Mar";
    private static final String Apr = "Apr";
    private static final String May = "May";
    private static final String Jun = "Jun";
    private static final String Jul = "Jul";
    private static final String Aug = "Aug";
    private static final String Sep = "Sep";
    private static final String Oct = "Oct";
    private static final String Nov = "Nov";
    private static final String Dec = "Dec";
    
    /**
     * Created on the first getInstance call and then reused for the life of the class.
     */
    private static TimeBase instance = null;
    
    private Map<String, String> DayOfWeek;
    private Map<String, String> Month;
    
    public static TimeBase getInstance() {
        if (instance == null)
            instance = new TimeBase();
        
        return instance;
    }
    
    private TimeBase() {
        initDayOfWeek();
        initMonth();
    }
    
    /**
     * Sunday is 1 and Saturday is 7, the same numbering as java.util.Calendar's DAY_OF_WEEK
     * constants; for example "Wed" gives "4".
     */
    private void initDayOfWeek() {
        setDayOfWeek(new HashMap<String, String>());
        getDayOfWeek().put(Sun, "1");
        getDayOfWeek().put(Mon, "2");
        getDayOfWeek().put(Tue, "3");
        getDayOfWeek().put(Wed, "4");
        getDayOfWeek().put(Thu, "5");
        getDayOfWeek().put(Fri, "6");
        getDayOfWeek().put(Sat, "7");
    }
    
    /**
     * Months start at 0, matching java.util.Calendar's MONTH field, so "Mar" maps to "2" and "Dec"
     * to "11".
     */
    private void initMonth() {
        setMonth(new HashMap<String, String>());
        
        getMonth().put(Jan, "0");
        getMonth().put(Feb, "1");
        getMonth().put(Mar, "2");
        getMonth().put(Apr, "3");
        getMonth().put(May, "4");
        getMonth().put(Jun, "5");
        getMonth().put(Jul, "6");
        getMonth().put(Aug, "7");
        getMonth().put(Sep, "8");
        getMonth().put(Oct, "9");
        getMonth().put(Nov, "10");
        getMonth().put(Dec, "11");
    }

    /**
     * Returns the live map, so a put by any caller changes it for every user of the singleton.
     */
    public Map<String, String> getDayOfWeek() {
        return DayOfWeek;
    }

    /**
     * Replaces the table for every user of the shared instance, not just the caller.
     */
    public void setDayOfWeek(Map<String, String> dayOfWeek) {
        DayOfWeek = dayOfWeek;
    }

    public Map<String, String> getMonth() {
        return Month;
    }

    public void setMonth(Map<String, String> month) {
        Month = month;
    }
}
