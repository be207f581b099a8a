/*
 * Keeps a per-day histogram as a date-sorted map from date to count. It is filled either with
 * explicit counts or one document date at a time, then queried for the total, a total within a
 * date range, the day span, the peak count and the count at an offset from a start date. Sorting
 * by date lets the first and last keys give the span. A separate empty flag decides whether
 * setDateLine may copy another line's entries in.
 */
package graphview.graph;

import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Logger;

public class DateLine {

    
    /**
     * Keys are matched by exact Date equality, so a lookup only hits when the time of day matches
     * the stored key.
     */
    private final  TreeMap<Date,Integer> data=new TreeMap<Date,Integer>();
    private boolean    empty;

    public DateLine(boolean empty) {
        this.empty=empty;
    }

    public DateLine() {
    }
    
    public void add(Date date,int cnt) {
        data.put(date, cnt);
    }
    
    void add(Date date) {
        Integer count=data.get(date);
        if (count==null)
            data.put(date, 1);
        else
            data.put(date, count+1);
    }
    
    public int getCount() {
        int res=0;
        for (Integer i:data.values())
            res+=i;
        return res;
    }
    
    public int getCount(Date min,Date max) {
        int res=0;
        for (Map.Entry<Date,Integer> e:data.entrySet()) {
            Date d=e.getKey();
            // Both bounds are inclusive, and a null bound leaves that side open. Because && binds
            // tighter than ||, each null check guards only its own comparison.
            if (min!=null && d.before(min) || max!=null && (d.after(max)))
                continue;
            res+=e.getValue();
        }
        return res;
    }
    
    public int daysCount() {
        if (data.isEmpty())
            return 0;
        Date first=data.firstKey();
        Date last=data.lastKey();
        if (first==null || last==null)
            return 0;
        // 86400000 ms per day
        int days=(int) (1+Math.round((last.getTime()-first.getTime())/86400000d));
        return days;
    }

    public int maxCount() {
        int res=0;
        for (int i : data.values())
            res=Math.max(res, i);
        return res;
    }

    public int getValue(int i,Date first) {
        if (data.isEmpty())
            return 0;
        // The offset date keeps the time of day of first, so it only matches keys stored with that
        // same time.
        Date date=getDate(i, first);
        Integer res=data.get(date);
        return res==null ? 0 : res;
    }
    
    public int getValue(Date date) {
        if (data.isEmpty())
            return 0;
        Integer res=data.get(date);
        return res==null ? 0 : res;
    }

    public static Date getDate(int i,Date first) {
        Calendar calendar=Calendar.getInstance();
        calendar.setTime(first);
        calendar.add(Calendar.DAY_OF_MONTH, i);
        return calendar.getTime();
    }
    
    public Date getFirst() {
        return data.isEmpty() ? null : data.firstKey();
    }

    public Date getLast() {
        return data.isEmpty() ? null : data.lastKey();
    }

    public void setDateLine(DateLine dateline) {
        if (isEmpty()) {
            data.putAll(dateline.data);
            empty=false;
        }
        else {
            Logger.getLogger(DateLine.class.getName()).severe("Error: trying to re-write dateline");
        }
    }

    public boolean isEmpty() {
        return empty;
    }
    

    
}
