/*
 * Holds one band's node types, the largest y recorded for that band, and the largest y of the
 * bands listed before it; BandQueue fills in both values.
 */
package graphview.layout;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class Band {
    Set<String> types = new HashSet<String>();    
    Double maxYinCurrentBand;
    Double maxYinLowerBands;
      
    public Band(String[] strings){
        types.addAll(Arrays.asList(strings));        
    }
}
