package app.model2;

import java.util.Locale;

public class IndexedEntry {
    public final int index;
    public final a.b.a.a.a.b.e_2 entry;

    public IndexedEntry(int index, final a.b.a.a.a.b.e_2 entry) {
        this.index = index;
        this.entry = entry;

        String name = ((a.b.a.a.a.a.b_2) entry).a();
        String.format(Locale.US, "# %d: %s", index, name);
    }
}
