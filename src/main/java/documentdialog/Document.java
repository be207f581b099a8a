/*
 * Holds one search result's fields, sorts lists of results by date, and groups results into
 * clusters. For clustering, each snippet has its tags stripped and is wrapped with its Document in
 * a TextData. The TextData list goes to the agglomerative n-gram clusterer along with a
 * DateMatrixFilterer built from the filter threshold.
 */
package documentdialog;

import clusterer.AgglomerativeClusterer;
import clusterer.Cluster;
import clusterer.TextData;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class Document {
    public String id;
    public String title;
    public String source;
    public String snippet;
    public String url;
    public Date date;
    
    public Document(String id, String title, String source, String snippet, String url, Date date) {
        this.id = id;
        this.title = title;
        this.source = source;
        this.snippet = snippet;
        this.url = url;
        this.date = date;
    }
    
    /**
     * Sorts the given list in place, oldest first; a null date on any compared document throws
     * NullPointerException.
     */
    public static void sortByDateAscend(List<Document> docs) {
        Collections.sort(docs, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                Document d1 = (Document) o1;
                Document d2 = (Document) o2;
                return d1.date.compareTo(d2.date);
            }
        });
    }
    
    /**
     * Same ordering as sortByDateAscend with the comparison result negated, so the newest document
     * comes first.
     */
    public static void sortByDateDescent(List<Document> docs) {
        Collections.sort(docs, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                Document d1 = (Document) o1;
                Document d2 = (Document) o2;
                return -d1.date.compareTo(d2.date);
            }
        });
    }
    
    public static LinkedList<Cluster> doDocumentClustering(LinkedList<Document> docs, double clustererThreshold, double filterThreshold) {
        List<TextData> textData = new LinkedList<>();
        for (Document doc : docs) {
            // Strips opening tags (a letter-led name, then anything up to the first '>') and
            // closing tags. For example, "<span class=h>foo</span>" becomes "foo". The Document
            // itself stays as the payload, so clusters lead back to it.
            textData.add(new TextData(doc, doc.snippet.replaceAll("<[a-zA-Z][a-zA-Z0-9]*.*?>|</[a-zA-Z][a-zA-Z0-9]*?>","")));
        }
        // Copies the result into a LinkedList so callers can use removeLast on it.
        return new LinkedList<>(AgglomerativeClusterer.doNgramAgglomerativeClustering(textData, clustererThreshold, new DateMatrixFilterer(filterThreshold)));
    }
}
