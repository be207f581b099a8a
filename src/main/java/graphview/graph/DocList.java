/*
 * Maps document ids to dates and combines such maps by set intersection and union. getDateLine
 * turns a map into a DateLine that counts documents per date. loadDocListDataFromXmlElement builds
 * one map per element key from comma-separated lines of text. computeBaseDateLine unions all those
 * maps, so each document is counted once in the resulting date line.
 */
package graphview.graph;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;

public class DocList {

    public class DocEntry {
        String doc;
        Date   date;
        DocEntry(String doc,Date date) {
            this.doc=doc;
            this.date=date;
        }
        boolean equals(DocEntry de) {
            return doc.equals(de.doc);
        }
    }
        
    /**
     * Each document id appears once; adding the same id again replaces its date.
     */
    public HashMap<String,Date> data=new HashMap<String, Date>();
    
    public void add(String doc,Date date) {
        data.put(doc, date);
    }

    public DocList intersect(DocList dl) {
        if (dl==null)
            return null;
        DocList res=new DocList();
        // Keeps ids present in both lists, taking the dates from this list.
        for (Map.Entry<String,Date> e:data.entrySet())
            if (dl.data.containsKey(e.getKey()))
                res.data.put(e.getKey(),e.getValue());
        return res;
    }

    public DocList union(DocList dl) {
        // A null argument returns this same object, not a copy. Because dl is put last, its date
        // wins for ids found in both lists.
        if (dl==null)
            return this;
        DocList res=new DocList();
        res.data.putAll(data);
        res.data.putAll(dl.data);
        return res;
    }
    
    public DateLine getDateLine() {
        DateLine res=new DateLine();
        for (Map.Entry<String,Date> e:data.entrySet()) {
            res.add(e.getValue());
        }
        return res;
    }

    public static Map<String,DocList> loadDocListDataFromXmlElement(Element element) throws ParseException {
        Map<String,DocList> result=new HashMap<String,DocList>();
        String[] docList=element.getTextContent().split("\n");
        for (String s:docList) {
            String[] parts=s.split(",");
            if (parts.length>=3) {
                String doc=parts[0];
                String elem=parts[1];
                String formatString="yyyyMMdd";
                SimpleDateFormat sdf=new SimpleDateFormat(formatString);
                // Only the first eight characters of the third field are parsed. A shorter field
                // throws StringIndexOutOfBoundsException, and unparseable text throws
                // ParseException, which aborts the whole load.
                Date date=sdf.parse(parts[2].substring(0,formatString.length()));

                DocList dl;
                if (result.containsKey(elem))
                    dl=result.get(elem);
                else {
                    result.put(elem,dl=new DocList());
                }
                dl.add(doc, date);

            }
        }
        return result;
    }

    public static DateLine computeBaseDateLine(Map<String,DocList> docListData) {
        if (docListData==null)
            return null;
        DocList sumDocList=null;
        // An empty map leaves sumDocList null, so the method returns null.
        for (DocList docList:docListData.values())
            sumDocList=sumDocList==null ? docList : sumDocList.union(docList);
        return sumDocList==null ? null : sumDocList.getDateLine();
    }

}
