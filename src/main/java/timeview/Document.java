/*
 * Holds one message record: its id, timestamp, sender, the recipient, copy and hidden-copy address
 * sets, a thread key, and focus and shadow flags used while drawing.
 */
package timeview;

import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class Document {
    Date date;
    public Set<String> destSet = new HashSet<String>();
    public Set<String> copySet = new HashSet<String>();
    public Set<String> hiddenCopySet = new HashSet<String>();
    public String source;
    public String link;
    public String thread;
    public String id;
    public boolean isFocused;
    public boolean isShadowed;
    
    /**
     * Orders records by date, oldest first; both dates must be non-null.
     */
    static public Comparator<Document> DOCUMENT_ASCEND_COMPARATOR = new Comparator<Document>() {
        
        public int compare(Document o1, Document o2) {
            return o1.date.compareTo(o2.date);
        }
        
    };

    Document(String id, Date date) {
        this.id = id;
        this.date = date;
    }
    
}
