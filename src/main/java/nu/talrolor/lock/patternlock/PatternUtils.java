package nu.talrolor.lock.patternlock;

import java.util.List;

public class PatternUtils {

    /**
     * One "row,column;" group a dot, in the order drawn, so that two different patterns never give
     * the same string.
     */
    public static String patternToString(List<PatternView.Cell> pattern) {
        StringBuilder builder = new StringBuilder();
        for (PatternView.Cell cell : pattern) {
            builder.append(cell.row).append(',').append(cell.column).append(';');
        }
        return builder.toString();
    }
}
