package diagnostics;

import java.util.ArrayList;
import java.util.List;

/** The errors reported during one operation, each as "category,type,detail". */
public final class ReportContext {
    public final List<String> errors = new ArrayList<>();

    public void add(String category, String type, String detail) {
        errors.add(category + "," + type + "," + detail);
    }
}
