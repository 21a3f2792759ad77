// Stand-in for Jenkins core: the options of a dropdown in a config form.
package hudson.util;

import java.util.ArrayList;

public class ListBoxModel extends ArrayList<ListBoxModel.Option> {
    private static final long serialVersionUID = 1L;

    /**
     * Lacks the selected flag that Jenkins' options carry.
     */
    public static final class Option {
        public final String name;
        public final String value;

        public Option(String name, String value) {
            this.name = name;
            this.value = value;
        }
    }

    public void add(String name, String value) {
        add(new Option(name, value));
    }
}
