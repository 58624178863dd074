/*
 * Accepts an edit only when the resulting text parses as a number with at most two digits after
 * the point, and that number times 100, cast to an int, lies between the bounds. The bounds are
 * given to the constructor or to setMax.
 */
package com.pelnolix.helpers;

import android.text.InputFilter;
import android.text.Spanned;

public class DecimalInputFilter implements InputFilter{

    public DecimalInputFilter(int min, int max){
        this.min = min;
        this.max = max;
    }

    private int max, min;
    
    /**
     * The bounds may come in either order, because the smaller one is always used as the lower
     * bound.
     */
    private boolean isInRange(int a, int b, float value){
        boolean isInRange = false;
        if(b > a){
            isInRange = ((int) value) >= a && ((int)value) <= b;
        }else {
            isInRange = ((int) value) >= b && ((int)value) <= a;
        }
        
        return isInRange;
    }

    /**
     * At most two characters may follow the first dot. In "1.255" the dot is at 1, and 1 + 3 < 5,
     * so the check fails.
     */
    private boolean hasValidDecimals(String value){
        boolean isValid = true;
        int index = value.indexOf(".");
        if(index != -1){
            if(index + 3 < value.length()){
                isValid = false;
            }
        }

        return isValid;
    }

    public void setMax(int max){
        this.max = max;
    }

    @Override
    public CharSequence filter(CharSequence src, int start, int end,
                               Spanned dst, int dstart, int dend) {
        try {
            String oldValue = dst.toString().substring(0, dstart) +
                    dst.toString().substring(dend, dst.toString().length());

            String newValue = oldValue.substring(0, dstart) + src.toString() +
                    oldValue.substring(dstart, oldValue.length());

            // An empty or non-numeric result throws NumberFormatException and falls through to the
            // rejecting return.
            Float inputValue = Float.parseFloat(newValue);
            inputValue = inputValue * 100;

            if(isInRange(min, max, inputValue) && hasValidDecimals(newValue)){
                return null;
            }
        } catch (NumberFormatException e) {}
        return "";
    }
}
