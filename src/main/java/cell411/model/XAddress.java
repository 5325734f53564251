/*
 * Address made of the inherited country, state, city and location fields plus a free-text street
 * address line.
 */
package cell411.model;

import android.location.Location;

import cell411.utils.Util;

import java.util.Arrays;

public class XAddress extends XCity
{
    public final String mAddress;
    public XAddress()
    {

        this(null, null, null,null, null);
    }
    public XAddress(String country, String state, String city, String address,Location loc)
    {
        super(country, state, city, loc);
        mAddress = address;
    }

    /**
     * Joins the city text and the address with ", ", dropping whichever is empty; city text "R"
     * and address "A" give "R, A", and if both are empty mAddress is returned as is.
     */
    public @Override String toString()
    {
        String res = super.cityPlus();
        if(Util.isNoE(res)) {
            return mAddress;
        }
        if(Util.isNoE(mAddress)) {
            return res;
        }
        return Util.join(", ", Arrays.asList(res, mAddress));
    }
}
