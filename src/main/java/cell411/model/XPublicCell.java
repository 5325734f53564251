/*
 * Parse "PublicCell" record for a public group, holding its description, category, verification
 * status, avatar and coverage region. Avatar support keeps a bitmap in an observable value, tagged
 * with the image URL it was loaded for. The coverage fields (location, coverage kind, radius, area
 * name, bounds) are optional keys that are removed when set to null, and coversLocation passes
 * them to CoverageLogic. The bounds ring is written as JSON objects and read back from either that
 * form or GeoPoint values.
 */
package cell411.model;

import android.graphics.Bitmap;

import cell411.enums.CellCategory;
import cell411.enums.EntityType;
import cell411.json.JSONArray;
import cell411.json.JSONObject;
import cell411.utils.UrlUtils;
import cell411.utils.Util;
import cell411.utils.collect.ObservableValueRW;
import cell411.utils.collect.ValueObserver;
import cell411.utils.reflect.XTAG;

import com.parse.ParseClassName;
import com.parse.ParseQuery;
import com.parse.model.ParseGeoPoint;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;

@ParseClassName("PublicCell")
public class XPublicCell extends XBaseCell implements IPicObject
{
    public static final XTAG TAG = new XTAG();
    /**
     * Image URL, as text, that the cached bitmap in mAvatarPic was set for.
     */
    private String mAvatarPicUrl;

    @Override
    public URL getAvatarUrl()
    {
        String image = getString("image");
        if (Util.isNoE(image))
            return null;
        try
        {
            // An image string that cannot be turned into a URL yields null, so hasProfileImage
            // reports false for it.
            return UrlUtils.toURL(image);
        }
        catch (RuntimeException err)
        {
            return null;
        }
    }

    @Override
    public boolean hasProfileImage()
    {
        return getAvatarUrl()!=null;
    }

    private final ObservableValueRW<Bitmap> mAvatarPic = new ObservableValueRW<>();

    @Override
    public void addAvatarObserver(ValueObserver<Bitmap> o)
    {
        mAvatarPic.addObserver(true, o);
    }


    @Override
    public void removeAvatarObserver(final ValueObserver<? super Bitmap> o)
    {
        mAvatarPic.removeObserver(o);
    }

    @Override
    public Bitmap getAvatarPic()
    {
        // A cached bitmap is returned only while the image URL matches the one it was set for;
        // after the image changes from "a.png" to "b.png" this returns null until setAvatarPic is
        // called again.
        if(Objects.equals(mAvatarPicUrl, String.valueOf(getAvatarUrl())))
            return mAvatarPic.get();
        return null;
    }

    @Override
    public void setAvatarPic(@Nonnull Bitmap bitmap)
    {
        mAvatarPicUrl = String.valueOf(getAvatarUrl());
        mAvatarPic.set(bitmap);
    }
    @Override
    public boolean isPublic() {
        return true;
    }

    public static ParseQuery<XPublicCell> q() {
        return ParseQuery.getQuery(XPublicCell.class);
    }

    public String getDescription() {
        return getString("description");
    }

    public void setDescription(String description) {
        put("description", description);
    }

    public ParseGeoPoint getLocation() {
        // The has() checks in these getters make an absent key read as null, which CoverageLogic
        // treats as not declared.
        if(!has("location"))
            return null;
        return getParseGeoPoint("location");
    }

    public void setLocation(ParseGeoPoint location) {
        if (location == null)
            remove("location");
        else
            put("location", location);
    }

    public String getCoverage() {
        if(!has("coverage"))
            return null;
        return getString("coverage");
    }

    public void setCoverage(String coverage) {
        if (coverage == null)
            remove("coverage");
        else
            put("coverage", coverage);
    }

    public Double getRadiusMeters() {
        if(!has("radiusMeters"))
            return null;
        return getDouble("radiusMeters");
    }

    public void setRadiusMeters(Double radiusMeters) {
        if (radiusMeters == null)
            remove("radiusMeters");
        else
            put("radiusMeters", radiusMeters);
    }

    public String getAreaName() {
        if(!has("areaName"))
            return null;
        return getString("areaName");
    }

    public void setAreaName(String name) {
        if (name == null)
            remove("areaName");
        else
            put("areaName", name);
    }

    public List<ParseGeoPoint> getBounds() {
        if(!has("bounds"))
            return null;
        JSONArray arr;
        try
        {
            arr = getJSONArray("bounds");
        }
        catch(Exception err)
        {
            return null;
        }
        if (arr == null) return null;
        List<ParseGeoPoint> out = new ArrayList<>();
        for (int i = 0; i < arr.length(); i++)
        {
            Object o = arr.opt(i);
            if (o instanceof ParseGeoPoint) {
                out.add((ParseGeoPoint) o);
            } else if (o instanceof JSONObject) {
                JSONObject j = (JSONObject) o;
                try
                {
                    out.add(new ParseGeoPoint(j.getDouble("latitude"), j.getDouble("longitude")));
                }
                catch (Exception e)
                {
                    continue;
                }
            }
        }
        // An empty result becomes null, so coverage then falls back to the radius rules.
        return out.isEmpty() ? null : out;
    }

    public void setBounds(List<ParseGeoPoint> ring) {
        // A null or empty ring removes the key, so getBounds afterwards returns null.
        if (ring == null || ring.isEmpty())
        {
            remove("bounds");
            return;
        }
        JSONArray arr = new JSONArray();
        for (ParseGeoPoint p : ring)
        {
            JSONObject j = new JSONObject();
            try
            {
                // Each point is stored with Parse's GeoPoint type marker and its latitude and
                // longitude, matching the JSON form getBounds reads back.
                j.put("__type", "GeoPoint");
                j.put("latitude", p.getLatitude());
                j.put("longitude", p.getLongitude());
                arr.put(j);
            }
            catch(Exception err)
            {
                ;
            }
        }
        put("bounds", arr);
    }

    /** True if {@code where} falls in this entity's coverage (or its legacy 50mi radius). */
    public boolean coversLocation(ParseGeoPoint where) {
        return CoverageLogic.covers(getCoverage(), getLocation(), getRadiusMeters(), getBounds(), where);
    }

    public CellCategory getCategory() {
        String category =  getString("category");
        // A missing category is written as None and then read back again, so the stored record
        // gains an explicit category.
        if(Util.isNoE(category))
        {
            setCategory(CellCategory.None);
            return getCategory();
        }
        try {
            return CellCategory.forString(category);
        } catch (IllegalArgumentException err) {
            return CellCategory.None;
        }
    }

    Collection<String> getMembers()
    {
        return mApp.getMemberIds(this);
    }

    public void setCategory(CellCategory category) {
        put("category", category.toString());
    }

    public boolean isVerified() {
        // Any status above zero counts as verified; zero or negative does not.
        return (getVerificationStatus() > 0);
    }

    public final int getVerificationStatus() {
        return getInt("verificationStatus");
    }

    public final void setVerificationStatus(int status) {
        put("verificationStatus", status);
    }

    @Override
    public EntityType getType() {
        return EntityType.PUBLIC_CELL;
    }

    @Override
    public String getEntityName() {
        return "PublicCell: " + getName();
    }
}
