/*
 * Firebase model of one short-form answer. The empty constructor lets getValue build it, and
 * toMapWithPoint turns it back into a map for writing.
 */
package scoring;

import com.google.firebase.database.Exclude;
import com.google.firebase.database.IgnoreExtraProperties;

import java.util.HashMap;
import java.util.Map;

/**
 * One answer in the short "a" form of a result: the marked choice, the result ("D" when correct)
 * and its point p.
 */
@IgnoreExtraProperties
public class ScoredAnswer {
    public String marked;
    public String result;
    /**
     * An int, so a point here holds no fraction.
     */
    public int p;

    public ScoredAnswer() {
    }

    public ScoredAnswer(String marked, String result, int point) {
        this.marked = marked;
        this.result = result;
        this.p = point;
    }

    public String getMarked() {
        return marked;
    }

    public String getResult() {
        return result;
    }

    @Exclude
    public Map<String, Object> toMapWithPoint() {
        // The keys match the field names, so the map writes the same node the object would.
        HashMap<String, Object> map = new HashMap<>();
        map.put("marked", marked);
        map.put("result", result);
        map.put("p", p);
        return map;
    }
}
