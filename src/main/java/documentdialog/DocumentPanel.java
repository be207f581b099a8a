/*
 * Swing panel that shows the results for a query as HTML in a read-only text pane, with the query
 * in a label above it. Each showQuery call with a new query interrupts and joins the previous
 * worker, shows a waiting page and starts a new worker. The worker runs the search on a thread of
 * its own. It then either lists the documents or clusters them, orders the clusters by earliest
 * document and keeps ten. Rendering is posted to the event thread with invokeLater, and clicked
 * links open in the desktop browser.
 */
package documentdialog;

import clusterer.Cluster;
import clusterer.ClusterItem;

import java.awt.BorderLayout;
import java.awt.Desktop;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.net.URISyntaxException;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;

import org.apache.commons.lang3.StringEscapeUtils;

import searchengine.SearchEngine;

public class DocumentPanel extends JPanel {
    
    /**
     * Page shown from the start of a search until its worker posts a result; ERROR_HTML replaces
     * it when the search returns null.
     */
    private final String WAITING_HTML = "<html><body><h1>waiting for nearidx ...</h1></body></html>";
    private final String ERROR_HTML = "<html><body><h1>error</h1></body></html>";
    
    /**
     * Last query accepted; set back to null after a failed search so the same query can be sent
     * again.
     */
    private String query;
    private JTextPane textPane;
    /**
     * Worker for the current query; replaced on each new query after the old one has been joined.
     */
    private Thread thread;
    private JLabel queryLabel;
    
    public DocumentPanel() {
        super(new BorderLayout());
        
        textPane = new JTextPane();
        textPane.setContentType("text/html");
        textPane.setEditable(false);
        textPane.addHyperlinkListener(new javax.swing.event.HyperlinkListener() {

            public void hyperlinkUpdate(HyperlinkEvent e) {
                // Reacts only to clicks (ACTIVATED), not hover events, and does nothing where
                // Desktop is unsupported.
                if (e.getEventType() == javax.swing.event.HyperlinkEvent.EventType.ACTIVATED && Desktop.isDesktopSupported()) {
                    try {  
                        Desktop.getDesktop().browse(e.getURL().toURI());  
                    } catch (IOException ex) {  
                        Logger.getLogger(DocumentPanel.class.getName()).log(Level.SEVERE, null, ex);
                    } catch (URISyntaxException ex) {
                        Logger.getLogger(DocumentPanel.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
            }
        });
        JScrollPane scrollPane = new JScrollPane(textPane, javax.swing.ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS, javax.swing.ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        add(scrollPane, BorderLayout.CENTER);
        
        queryLabel = new JLabel();
        add(queryLabel, BorderLayout.PAGE_START);
    }
    
    /**
     * Returns the item whose Document has the earliest date. Since before is strict, the first of
     * equal dates wins; an empty collection gives null.
     */
    private ClusterItem getMinDateItem(Collection<ClusterItem> items) {
        ClusterItem min = null;
        for (ClusterItem item : items) {
            if (min == null || ((Document) item.getObject()).date.before(((Document) min.getObject()).date)) {
                min = item;
            }
        }
        return min;
    }
    
    /**
     * Each cluster becomes a blue headline for its earliest document plus that document's snippet.
     * Up to four other items follow as gray lines with date and title; any further items are only
     * source links, appended on one line after a fixed prefix. For example, seven items give the
     * headline, four full lines and one line with two source links.
     */
    private String getClusterHtml(Collection<Cluster> clusters) {
        int additionalDocs = 4;
        String res = "<html>\n" +
                        "<body>\n";
        for (Cluster cluster : clusters) {
            ClusterItem main = getMinDateItem(cluster.getItems());
            // Relies on every cluster having at least one item; an empty one makes main null and
            // this throws.
            Document mainDoc = (Document) main.getObject();
            res += "<a color=\"blue\" href=\"" + mainDoc.url + "\">" + SearchEngine.dateFormat.format(mainDoc.date) + " " + StringEscapeUtils.escapeHtml4(mainDoc.source) + ":" + StringEscapeUtils.escapeHtml4(mainDoc.title) + "</a><br>\n";
            // The whole snippet is escaped, then escaped span tags are turned back into bold span
            // markup. For example, "<span class=h>x</span>" renders as bold x, while any other tag
            // shows as text.
            res += StringEscapeUtils.escapeHtml4(mainDoc.snippet).replaceAll("&lt;span.*?&gt;", "<b><span>").replace("&lt;/span&gt;", "</b></span>") + "<br>\n";
            int docCount = 0;
            List<ClusterItem> items = cluster.getItems();
            // Extra items are listed in ascending weight order, not by date.
            ClusterItem.sortByWeightAscend(items);
            for (ClusterItem item : items) {
                // Identity check, so only the headline item itself is skipped.
                if (item != main) {
                    Document doc = (Document) item.getObject();
                    if (docCount < additionalDocs) {
                        // A title under 40 characters is followed by the snippet, cut to its first
                        // 100 characters. For example, a 30-character title with a 250-character
                        // snippet shows the title plus 100 snippet characters.
                        res += "+ <a color=\"gray\" href=\"" + doc.url + "\">" + SearchEngine.dateFormat.format(doc.date) + " " + StringEscapeUtils.escapeHtml4(doc.source) + ":" + StringEscapeUtils.escapeHtml4(doc.title.length() < 40 ?  doc.title + " " + (doc.snippet.length() < 100 ? doc.snippet : doc.snippet.substring(0, 100)) : doc.title) + "</a><br>\n";
                    } else if (docCount == additionalDocs) {
                        res += "+ также: <a color=\"gray\" href=\"" + doc.url + "\">" + StringEscapeUtils.escapeHtml4(doc.source) + "</a>";
                    } else {
                        res += ", <a color=\"gray\" href=\"" + doc.url + "\">" + StringEscapeUtils.escapeHtml4(doc.source) + "</a>";
                    }
                    docCount++;
                }
            }
            // Ends the source-link line, which exists only when more than four extra items were
            // listed.
            if (docCount > additionalDocs) {
                res += "<br>\n";
            }
            res += "<br>\n";
        }
        res += "\n<br>\n" +
                    "</body>\n" +
                "</html>";
        
        return res;
    }
    
    /**
     * Flat, unclustered listing using the same headline and snippet formatting as getClusterHtml.
     */
    private String getDocHtml(Collection<Document> docs) {
        String res = "<html>\n" +
                        "<body>\n";
        for (Document doc : docs) {
            res += "<a color=\"blue\" href=\"" + doc.url + "\">" + SearchEngine.dateFormat.format(doc.date) + " " + StringEscapeUtils.escapeHtml4(doc.source) + ":" + StringEscapeUtils.escapeHtml4(doc.title) + "</a><br>\n";
            res += StringEscapeUtils.escapeHtml4(doc.snippet).replaceAll("&lt;span.*?&gt;", "<b><span>").replace("&lt;/span&gt;", "</b></span>") + "<br>\n";
            res += "<br>\n";
        }
        res += "\n<br>\n" +
                    "</body>\n" +
                "</html>";
        
        return res;
    }
    
    /**
     * Parses the string into a fresh HTMLDocument and swaps it into the pane. A parse error is
     * logged, and whatever was read is still set.
     */
    private void setHtml(String html) {
        Reader stringReader = new StringReader(html);
        HTMLEditorKit htmlKit = new HTMLEditorKit();
        HTMLDocument htmlDoc = (HTMLDocument)htmlKit.createDefaultDocument();
        try {
            htmlKit.read(stringReader, htmlDoc, 0);
        } catch (IOException ex) {
            Logger.getLogger(DocumentPanel.class.getName()).log(Level.SEVERE, null, ex);
        } catch (BadLocationException ex) {
            Logger.getLogger(DocumentPanel.class.getName()).log(Level.SEVERE, null, ex);
        }
        textPane.setStyledDocument(htmlDoc);
    }
    
    /**
     * Null or unparsable text yields the default. For example, "0.3" gives 0.3, while "abc" is
     * logged and gives defaultValue.
     */
    private double getThreshold(String thresholdString, double defaultValue) {
        double threshold = defaultValue;
        try {
            if (thresholdString != null) {
                threshold = Double.parseDouble(thresholdString);
            }
        } catch (NumberFormatException ex) {
            Logger.getLogger(DocumentPanel.class.getName()).log(Level.SEVERE, null, ex);
        }
        return threshold;
    }
    
    /**
     * Clustered view; the clustering threshold defaults to 0.5 and the filter threshold to 0.8.
     */
    public void showQuery(final String query, String clusterThresholdString, String filterThresholdString) {
        double clusterThreshold = getThreshold(clusterThresholdString, 0.5);
        double filterThreshold = getThreshold(filterThresholdString, 0.8);
        
        // Only the query text is compared, so repeating the same query with other thresholds does
        // nothing.
        if (this.query == null || !this.query.equals(query)) {
            this.query = query;
            if (thread != null) {
                try {
                    // Interrupting a worker that is still waiting on its search makes it return
                    // without rendering; join blocks the caller until the old worker has ended.
                    thread.interrupt();
                    thread.join();
                } catch (InterruptedException ex) {
                    Logger.getLogger(DocumentPanel.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
            
            queryLabel.setText("Запрос: " + query);
            
            setHtml(WAITING_HTML);
            
            thread = new Thread(new Runnable() {
                
                // Written by the inner search thread; the worker's join on that thread makes the
                // value visible here.
                public LinkedList<Document> docs;
                
                @Override
                public void run() {
                    // Running the search on a separate thread leaves the worker waiting in join,
                    // where an interrupt can stop it.
                    Thread searchEngineThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            docs = SearchEngine.computeDocByQuery(query);
                        }
                    });
                    searchEngineThread.start();
                    try {
                        searchEngineThread.join();
                    } catch (InterruptedException ex) {
                        return;
                    }
                    
                    // A null result counts as failure: the query is cleared so the same query can
                    // be retried.
                    if (docs == null) {
                        SwingUtilities.invokeLater(() -> {
                            DocumentPanel.this.query = null;
                            setHtml(ERROR_HTML);
                        });
                    } else {
                        LinkedList<Cluster> clusters = Document.doDocumentClustering(docs, clusterThreshold, filterThreshold);
                        // Orders clusters by their earliest document's date, oldest first.
                        Collections.sort(clusters, new Comparator() {
                            @Override
                            public int compare(Object o1, Object o2) {
                                Cluster c1 = (Cluster) o1;
                                Cluster c2 = (Cluster) o2;
                                Document d1 = (Document) getMinDateItem(c1.getItems()).getObject();
                                Document d2 = (Document) getMinDateItem(c2.getItems()).getObject();
                                return d1.date.compareTo(d2.date);
                            }
                        });
                        
                        // Keeps the ten earliest clusters and drops the rest.
                        while (clusters.size() > 10) {
                            clusters.removeLast();
                        }
                        SwingUtilities.invokeLater(() -> setHtml(getClusterHtml(clusters)));
                    }
                }
            });
            thread.start();
        }
    }
    
    /**
     * Unclustered view with the same worker lifecycle; the documents are shown in the order the
     * search returns them.
     */
    public void showQuery(final String query) {
        if (this.query == null || !this.query.equals(query)) {
            this.query = query;
            if (thread != null) {
                try {
                    thread.interrupt();
                    thread.join();
                } catch (InterruptedException ex) {
                    Logger.getLogger(DocumentPanel.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
            
            queryLabel.setText("Запрос: " + query);
            
            setHtml(WAITING_HTML);
            
            thread = new Thread(new Runnable() {
                
                public LinkedList<Document> docs;
                
                @Override
                public void run() {
                    Thread searchEngineThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            docs = SearchEngine.computeDocByQuery(query);
                        }
                    });
                    searchEngineThread.start();
                    try {
                        searchEngineThread.join();
                    } catch (InterruptedException ex) {
                        return;
                    }
                    
                    if (docs == null) {
                        SwingUtilities.invokeLater(() -> {
                            DocumentPanel.this.query = null;
                            setHtml(ERROR_HTML);
                        });
                    } else {
                        SwingUtilities.invokeLater(() -> setHtml(getDocHtml(docs)));
                    }
                }
            });
            thread.start();
        }
    }
    
}
