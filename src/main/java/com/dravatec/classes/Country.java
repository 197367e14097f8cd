/*
 * Holds one country entry (id, English and French names, code, currency name and code, sync type)
 * as a Parcelable for moving between Android components. Names and code are required at
 * construction, while the currency fields and sync type are optional. writeToParcel stores every
 * field as a string in one Bundle, and readFromParcel restores them by the same "country_" keys.
 */
package com.dravatec.classes;

import android.os.Bundle;
import android.os.Parcel;

import com.dravatec.utilities.Util;

public class Country implements android.os.Parcelable {

    /**
     * Typed numeric key; its fixed instances hold -1 and 0, and parse reads one back from text.
     */
    public static class Id extends ClassId {
        public Id(long id) {
            super(id);
        }
        public final static Id UNASSIGNED = new Id(-1);
        public final static Id NULL = new Id(0);
        public static Id parse(String id) {
            // Returns null for null or ""; otherwise "44" becomes Id 44, and text Long.parseLong
            // cannot read throws.
            if ((id == null) || (id.length() == 0)) return null;
            return new Id(Long.parseLong(id));
        }
    }

    private Id mId;
    private String mEnglishName;
    private String mFrenchName;
    private String mCode;
    private String mCurrencyName;
    private String mCurrencyCode;
    private String mSyncType;

    public Country(Id id, String englishName, String frenchName, String code, String currencyName, String currencyCode, String syncType) {
        Util.assertTrue((id != null));
        mId = id;
        // Each required string is turned from "" into null before its check, so an empty English
        // name, French name or code fails the same way as null.
        englishName = ((englishName != null) && (!englishName.isEmpty())) ? englishName : null;
        Util.assertTrue((englishName != null));
        mEnglishName = englishName;
        frenchName = ((frenchName != null) && (!frenchName.isEmpty())) ? frenchName : null;
        Util.assertTrue((frenchName != null));
        mFrenchName = frenchName;
        code = ((code != null) && (!code.isEmpty())) ? code : null;
        Util.assertTrue((code != null));
        mCode = code;
        // The currency fields have no setter, so only this constructor or the Parcel path sets
        // them, and they may be null or empty.
        mCurrencyName = currencyName;
        mCurrencyCode = currencyCode;
        mSyncType = syncType;
    }

    public Id getId() {
        return mId;
    }

    /**
     * The id is the only field that can be replaced after construction, and it must not be null.
     */
    public void setId(Id value) {
        Util.assertTrue((value != null));
        mId = value;
    }

    public String getEnglishName() {
        return mEnglishName;
    }

    public String getFrenchName() {
        return mFrenchName;
    }

    public String getCode() {
        return mCode;
    }

    public String getCurrencyName() {
        return mCurrencyName;
    }

    public String getCurrencyCode() {
        return mCurrencyCode;
    }

    public String getSyncType() {
        return mSyncType;
    }

    @Override
    public Country clone() {
        // Rebuilds through the checking constructor, so required names and code are checked again
        // on the copy.
        return new Country(getId(), getEnglishName(), getFrenchName(), getCode(), getCurrencyName(), getCurrencyCode(), getSyncType());
    }

    public Country(Parcel in) {
        // Values read here go straight into the fields and skip the constructor's checks.
        readFromParcel(in);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        Bundle bundle = new Bundle();
        bundle.putString("country_id", Util.stringValue(mId));
        bundle.putString("country_english_name", Util.stringValue(mEnglishName));
        bundle.putString("country_french_name", Util.stringValue(mFrenchName));
        bundle.putString("country_code", Util.stringValue(mCode));
        bundle.putString("country_currency_name", Util.stringValue(mCurrencyName));
        bundle.putString("country_currency_code", Util.stringValue(mCurrencyCode));
        bundle.putString("country_sync_type", Util.stringValue(mSyncType));
        dest.writeBundle(bundle);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    private void readFromParcel(android.os.Parcel in) {
        Bundle bundle = in.readBundle();
        // getString gives null for any key writeToParcel did not store, and Id.parse then gives a
        // null id.
        mId = Id.parse(bundle.getString("country_id"));
        mEnglishName = Util.parseString(bundle.getString("country_english_name"));
        mFrenchName = Util.parseString(bundle.getString("country_french_name"));
        mCode = Util.parseString(bundle.getString("country_code"));
        mCurrencyName = Util.parseString(bundle.getString("country_currency_name"));
        mCurrencyCode = Util.parseString(bundle.getString("country_currency_code"));
        mSyncType = Util.parseString(bundle.getString("country_sync_type"));
    }

    public static final android.os.Parcelable.Creator<Country> CREATOR = new android.os.Parcelable.Creator<Country>() {
        @Override
        public Country createFromParcel(android.os.Parcel in) {
            return new Country(in);
        }

        @Override
        public Country[] newArray(int size) {
            return new Country[size];
        }
    };
}
