/*
 * Adapter that starts from an empty list with starting capacity 1000, so the id set also gets
 * capacity 1000.
 */
package obmevio.omega.fragments;

import android.content.Context;

import java.util.ArrayList;

import obmevio.omega.model.Mem;

abstract public class AdapterWithRequest extends AdapterList {
    public AdapterWithRequest(Context context) {
        super(context,new ArrayList<Mem>(1000));
    }
}
