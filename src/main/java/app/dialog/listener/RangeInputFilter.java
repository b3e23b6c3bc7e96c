/*
 * Input filter that rejects any edit whose resulting text is not an integer within the two bounds.
 */
package app.dialog.listener;

import android.text.InputFilter;
import android.text.Spanned;

public class RangeInputFilter implements InputFilter{

    public int min, max;

    public RangeInputFilter(String min, String max) {
        this.min = Integer.parseInt(min);
        this.max = Integer.parseInt(max);
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end,
                               Spanned dest, int dstart, int dend) {
        try
        {
            // Rebuilds the text the edit would produce by putting the new characters in place of
            // the replaced range. For example, dest "4" with "2" typed at the end gives "42".
            int input = Integer.parseInt(dest.subSequence(0, dstart).toString() + source.subSequence(start, end) + dest.subSequence(dend, dest.length()));
            // the bounds may be given in either order
            boolean isInRange = max > min ? input >= min && input <= max : input >= max && input <= min;
            if (isInRange)
                return null;
        }
        catch (NumberFormatException nfe) { }
        // Returning "" cancels the edit. This also blocks clearing the field, since empty text
        // fails to parse. With bounds 1 and 100, "42" is kept and "420" is refused.
        return "";
    }
}
