/*
 * Stores the app PIN in a private SharedPreferences file. Each setter commits synchronously before
 * returning.
 */
package com.pelmedex.tools;

import android.content.Context;
import android.content.SharedPreferences;

public class SettingsStore {

    Context mCtx;
    SharedPreferences mPrefs;

    static final String PIN_VALUE_KEY ="PIN_VALUE_KEY";

    public SettingsStore(Context c){
        mCtx =c;
        // Every SettingsStore opens the same preferences file, so values written through one
        // instance are visible to all.
        mPrefs =mCtx.getSharedPreferences("SME_SWIFT_PREFS", Context.MODE_PRIVATE);
    }

    protected void setValue(String key, long value){
        SharedPreferences.Editor edit =mPrefs.edit();
        edit.putLong(key, value);
        edit.commit();
    }

    /**
     * A null value removes the key, so getPin then returns its default null again.
     */
    protected void setValue(String key, String value){
        SharedPreferences.Editor edit =mPrefs.edit();
        if (value==null){
            edit.remove(key);
        }else {
            edit.putString(key, value);
        }
        edit.commit();
    }

    protected void setValue(String key, int value){
        SharedPreferences.Editor edit =mPrefs.edit();
        edit.putInt(key, value);
        edit.commit();
    }

    protected void setValue(String key, boolean value){
        SharedPreferences.Editor edit =mPrefs.edit();
        edit.putBoolean(key, value);
        edit.commit();
    }



    public void setPin(String pinValue){
        setValue(PIN_VALUE_KEY,pinValue);
    }

    public String getPin(){
        return mPrefs.getString(PIN_VALUE_KEY,null);
    }

}
