// Stand-in for Jenkins core: a command line, some of whose arguments are hidden from the log.
package hudson.util;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

public class ArgumentListBuilder {
    private final List<String> args = new ArrayList<>();
    private final BitSet masked = new BitSet();

    public ArgumentListBuilder add(String arg) {
        args.add(arg);
        return this;
    }

    public ArgumentListBuilder addMasked(String arg) {
        masked.set(args.size());
        return add(arg);
    }

    public List<String> toList() {
        return new ArrayList<>(args);
    }

    /** The command as the log shows it, each masked argument as ********. */
    @Override
    public String toString() {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < args.size(); i++) {
            out.append(i == 0 ? "" : " ").append(masked.get(i) ? "********" : args.get(i));
        }
        return out.toString();
    }
}
