/*
 * Parses message records from an XML element into per-address sources and thread lists, decides
 * which sources are enabled, and lays the enabled ones out as numbered lines for drawing.
 * loadFromNode fills docs, data and mailThreads, then enables a default set.
 * enableSourcesByDocList can enable sources again by relevance to a document list and sets
 * recalculate. getVisible caches its result until maxLines changes or recalculate is set.
 * getSourcePosition reads the map built by the last getVisible call, so it only works after one.
 */
package timeview;

import java.awt.Color;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import timeview.source.SingleSource;
import timeview.source.VisibleSource;

import utils.ColorController;

public class TimeviewModel {
    
    /**
     * Pattern for the dt attribute; a value that does not match makes parse throw ParseException,
     * which loadFromNode logs before skipping the record.
     */
    static public final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
    /**
     * The lazy prefix lets repeated find calls step through a whole header string and return each
     * address in group 1; case is ignored and the last dotted part must be 2 to 6 letters.
     */
    static public final Pattern VALID_EMAIL_ADDRESS_REGEX = 
            Pattern.compile(".*?([A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,6})", Pattern.CASE_INSENSITIVE);

    /**
     * Returns null only for null input; otherwise a list, possibly empty, of every address found,
     * in order and with duplicates kept.
     */
    public static List<String> getEmails(String emailStr) {
        if (null == emailStr) {
            return null;
        }

        final List<String> res = new LinkedList<String>();

        final Matcher matcher = VALID_EMAIL_ADDRESS_REGEX .matcher(emailStr );
        while (matcher.find()) {
            res.add(matcher.group(1));
        }

        return res;
    }

    /**
     * Gives the first address found, or null when the input is null or holds no address.
     */
    public static String getEmail (final String emailStr) {
        final List<String> list = getEmails(emailStr);

        return list != null && !list.isEmpty() ? list.get(0) : null;
    }

    
    
    
    /**
     * Keyed by address; because it is a TreeMap, getVisible and enableDefaultSources visit sources
     * in ascending address order.
     */
    public Map<String, SingleSource> data = new TreeMap<String, SingleSource>();
    Set<Document> docs = new HashSet<Document>();
    
    /**
     * Maps a thread key to its documents; each list is sorted by date at the end of loadFromNode.
     */
    Map<String, List<Document>> mailThreads = new HashMap<String, List<Document>>();
    
    /**
     * Shared by the single overflow line that getVisible builds for all sources without a line of
     * their own.
     */
    SingleSource restSource = new SingleSource("все остальные");
    
    
    int maxLines;
    /**
     * Set to true by enableSourcesByDocList so that getVisible rebuilds even when maxLines is
     * unchanged; getVisible clears it after each rebuild.
     */
    public boolean recalculate;
    
    List<VisibleSource> visibleSources;
    Map<String,Integer> sourcePosition;
    
    public int getEnabledSourceCount() {
        int res = 0;
        for (SingleSource s : data.values()) {
            if (s.isEnabled) {
                res++;
            }
        }
        return res;
    }
    
    public List<VisibleSource> getVisible(int maxLines) {
        
        // The cached list itself is returned, so all callers share one object.
        if (maxLines == this.maxLines && visibleSources != null && !recalculate ) {
            return visibleSources;
        }
        
        this.maxLines = maxLines;
        
        visibleSources = new LinkedList<VisibleSource>();
        sourcePosition  = new HashMap<String, Integer>();

        int count = 0;
        VisibleSource restSources = null; 
        List<Document> restList = new LinkedList<Document>();
        for (SingleSource s : data.values()) {
            if (s.isEnabled && count + 1 < maxLines) {
                final VisibleSource source = new VisibleSource(s, count, s.outcomingDocList,
                        ColorController.getColorCycled(count));
                visibleSources.add(source);
                sourcePosition.put(s.id, count);
                count++;
            } else {
                if (restSources == null) {
                    // Created at maxLines - 1, but moved to count below so that it sits directly
                    // after the last own line.
                    restSources = new VisibleSource(restSource, maxLines-1, null, Color.black); // всегда последний
                }
                
                restList.addAll(s.outcomingDocList);
                restSources.idSet.add(s.id);
            }
        }
        
        if (restSources != null) {
            Collections.sort(restList,Document.DOCUMENT_ASCEND_COMPARATOR);
            restSources.pos = count;
            restSources.docs = restList;
            visibleSources.add(restSources);
            for (String id : restSources.idSet) {
                // Every folded address maps to the shared line, so getSourcePosition finds it
                // there.
                sourcePosition.put(id, count);
            }
        }

        recalculate = false;
        
        return visibleSources;
    }
    
    /**
     * Returns null for an address with no line; throws NullPointerException if getVisible has
     * never run.
     */
    public Integer getSourcePosition(String source) {
        return sourcePosition.get(source);
    }
    
    /**
     * Reads each doc element: dt is the date, fld_1 the sender, fld_2 the recipients, fld_3 the
     * thread key, and fld_4 and fld_5 the copy and hidden-copy addresses. A record with no sender
     * or no recipient address is skipped. Repeated calls add to the existing maps instead of
     * replacing them.
     */
    public void loadFromNode(Element node) {
        
        if (node == null) {
            return;
        }
        
        // Numbers the sources created in this call for their alternative names; the third new
        // address gets suffix 002.
        int count = 0;
        
        final NodeList docNodes = node.getElementsByTagName("doc");
         
        for (int i = 0 ; i < docNodes.getLength(); i++) {
            final Node doc = docNodes.item(i);
            
            if (doc instanceof Element) {
                try {
                    final Element e = (Element)doc;
                    final String id = e.getAttribute("id");
                    final String date = e.getAttribute("dt");
                    final String from_ = e.getAttribute("fld_1");
                    final String to_ = e.getAttribute("fld_2");
                    String thread_ = e.getAttribute("fld_3");
                    final String cc_ = e.getAttribute("fld_4");
                    final String bcc_ = e.getAttribute("fld_5");
                    
                    if (thread_ != null) {
                        // The greedy match drops everything up to the last '=', so "a=b=c" becomes
                        // "c"; a value with no '=' stays unchanged.
                        thread_ = thread_.replaceFirst(".*=", "");
                    }
                    
                    // The date is parsed before the address check, so a bad date skips the record
                    // through the catch even when its addresses are valid.
                    Document d = new Document(id, DATE_FORMAT.parse(date));
                    
                    final String from = getEmail(from_);
                    final List<String> to = getEmails(to_);
                    
                    
                    if (from == null || from.isEmpty() || to == null || to.isEmpty()) {
                        continue;
                    }
                    
                    d.source = from;
                    d.destSet.addAll(to);
                    // In DOM an absent attribute reads as an empty string, so these lists come
                    // back empty rather than null.
                    d.copySet.addAll(getEmails(cc_));
                    d.hiddenCopySet.addAll(getEmails(bcc_));
                    d.thread = thread_ == null || thread_.isEmpty() ? null : thread_;
                    
                    
                    docs.add(d);
                    
                    SingleSource src = data.get(d.source);
                    
                    if (src == null) {
                        src = new SingleSource(d.source, "Источник_"+String.format("%03d",count++));
                        data.put(src.id, src);
                    }
                    
                    src.outcomingDocList.add(d);
                    
                    // Merging the three fields means an address named in several of them records
                    // the document as incoming only once.
                    final Set<String> destSet = new HashSet<String>();
                    destSet.addAll(d.destSet);
                    destSet.addAll(d.copySet);
                    destSet.addAll(d.hiddenCopySet);
                    for (String s : destSet) {
                        SingleSource dest = data.get(s);

                        if (dest == null) {
                            dest = new SingleSource(s, "Источник_"+String.format("%03d",count++));
                            data.put(dest.id, dest);
                        }
                        
                        dest.incomingDocList.add(d);
                    }
                    
                    
                    if (d.thread != null) {
                        List<Document> l = mailThreads.get(d.thread);
                        if (l != null) {
                            l.add(d);
                        } else {
                            l  = new LinkedList<Document>();
                            l.add(d);
                            mailThreads.put(d.thread, l);
                        }
                    }
                     
                                        
                } catch (ParseException ex) {
                    Logger.getLogger(TimeviewModel.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }
        
        for (SingleSource s : data.values()) {
            // Only outgoing lists are sorted here; incoming lists stay in file order.
            Collections.sort(s.outcomingDocList,Document.DOCUMENT_ASCEND_COMPARATOR);
        }
        
        
        for (Map.Entry<String, List<Document>> th : mailThreads.entrySet()) {
            Collections.sort(th.getValue(), Document.DOCUMENT_ASCEND_COMPARATOR);
        }
        
        
        // With 12 this enables the 13 busiest senders, because the test inside is count < maxLines
        // + 1.
        enableDefaultSources(12);
    }
    
    
    
    void enableDefaultSources(int maxLines) {
        List<SingleSource> temp  = new LinkedList<SingleSource>();
        temp.addAll(data.values());
        
        // Sorts by number of sent documents, most first; Collections.sort is stable, so ties keep
        // the address order of data.
        Collections.sort(temp, new Comparator<SingleSource>() {

            @Override
            public int compare(SingleSource o1, SingleSource o2) {
                return Integer.compare(o2.outcomingDocList.size(), o1.outcomingDocList.size());
            }
         
        });
                
        int count = 0;
        for (SingleSource s : temp) {
            s.isEnabled = count++ < maxLines + 1; 
        }
    }
    
    
    /**
     * Pairs a source with how many of its sent and received documents are in the requested list.
     */
    class SourceCountPair {
        SingleSource source;
        int count;

        SourceCountPair(SingleSource source, int count) {
            this.source = source;
            this.count = count;
        }
    }
    
    static public final Comparator<SourceCountPair> DESCENDING_COMPARATOR = new Comparator<SourceCountPair>() {

        @Override
        public int compare(SourceCountPair o1, SourceCountPair o2) {
            return Integer.compare(o2.count, o1.count);
        }
    };
    
     
    /**
     * Enables sources whose id is in labels first, then the rest, each group sorted by count,
     * until maxLines - 1 are enabled; all later ones are disabled, even when their count is
     * nonzero. It uses maxLines from the last getVisible call. Example: maxLines = 4, labels {x},
     * and others p with 5, q with 2, r with 0. x, p and q are enabled, and r is not.
     */
    public void enableSourcesByDocList(Collection<String> docList, Collection<String> labels) {
        
        List<SourceCountPair> list  = new LinkedList<SourceCountPair>();
        List<SourceCountPair> labelList = new LinkedList<SourceCountPair>();
        for (SingleSource s : data.values()) {
            int count = 0;
            for (Document d : s.outcomingDocList) {
                if (docList.contains(d.id)) count++;
            }
            for (Document d : s.incomingDocList) {
                if (docList.contains(d.id)) count++;
            }
            if (labels.contains(s.id)) {
                labelList.add(new SourceCountPair(s, count));
            } else {
                list.add(new SourceCountPair(s, count));
            }
        }
        
        Collections.sort(list, DESCENDING_COMPARATOR);
        Collections.sort(labelList,DESCENDING_COMPARATOR);
        
        
        int i = 1;
        for (SourceCountPair sp : labelList) {
            sp.source.isEnabled = i++ < maxLines;
        }
        
        for (SourceCountPair sp : list) {
            sp.source.isEnabled = i++ < maxLines;
        }
        
        // Makes the next getVisible rebuild even if maxLines is unchanged.
        recalculate = true;
    }
    
    public boolean isEmpty() {
        return data.isEmpty();
    }
}
