/*
 * Tags a MediaItem with an int type; Gson writes the type as "tpe" and the item under its field
 * name.
 */
package app.model2;

import com.google.gson.annotations.SerializedName;

public class TypedItem {

    public MediaItem item;

    @SerializedName("tpe")
    public int type;

    public TypedItem(int type, MediaItem item) {
        this.item = item;
        this.type = type;
    }

}
