package app.model2;

import a.e.e.z.b_2;

public class TypedItem {

    public MediaItem item;

    @b_2("tpe")
    public int type;

    public TypedItem(int type, MediaItem item) {
        this.item = item;
        this.type = type;
    }

}
