/*
 * Parses a band spec in which ";" separates bands and "," separates node types, so "a,b;c" makes
 * two bands, the first holding a and b. During a layout pass, update records the largest y for
 * each band. process then gives each band the largest y over the bands before it, and useForce
 * picks out nodes whose y is smaller than that value. The calls must come in that order, since
 * useForce reads what process writes. Recorded maxima are never reset, so they carry over between
 * passes.
 */
package graphview.layout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BandQueue {
    static final String BAND_SEPARATOR = ";";
    static final String TYPE_SEPARATOR = ",";
    
    List<Band> bandList = new ArrayList<Band>();
    Map<String, Band> bandMap = new HashMap<String, Band>();
        
    
    /**
     * Returns the first type that appears twice anywhere in the spec: "a,b;a" returns "a". Returns
     * null if no type repeats.
     */
    public static String findDoubleInString(String str){
        Set<String> set = new HashSet<String>();
        for (String bandString: str.split(BAND_SEPARATOR)){
            for (String type: bandString.split(TYPE_SEPARATOR)){
                if (!set.add(type)){
                    return type;
                } 
            }
        }
        return null;
    }
    
    public BandQueue(String str){        
        if (str != null){
            String[] bandStrings = str.split(BAND_SEPARATOR);  
            for (String bandString: bandStrings){
                String[] types = bandString.split(TYPE_SEPARATOR);
                Band band = new Band(types);
                bandList.add(band);
                for (String type: types){
                    // A type listed in two bands maps to the later one.
                    bandMap.put(type, band);
                }
            }
        }                         
    } 
    
    void update(String type, double y){
        Band band = bandMap.get(type);
        if (band != null){
            if (band.maxYinCurrentBand == null || band.maxYinCurrentBand < y){
                band.maxYinCurrentBand = y;
            }
        }
    }
    
    /**
     * A band with no recorded y leaves the running maximum as it is. Bands whose maxima are 3,
     * none and 5 get lower-band values of null, 3 and 3.
     */
    void process(){
        Double max = null;
        for (Band band: bandList){
            band.maxYinLowerBands = max;
            if (max == null || (band.maxYinCurrentBand != null) && (max < band.maxYinCurrentBand)){
                max = band.maxYinCurrentBand;
            }
        }
    }
    
    /**
     * Unknown types, and bands with nothing recorded before them, never get the shift.
     */
    boolean useForce(String type, double y){
        Band band = bandMap.get(type);
        return (band != null && band.maxYinLowerBands != null && y < band.maxYinLowerBands);
    }
}
