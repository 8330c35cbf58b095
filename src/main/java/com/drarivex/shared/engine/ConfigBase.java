/*
 * Base for preference-backed configuration objects: the constructor captures the application
 * context, installs defaults and then restores persisted values, both through abstract methods the
 * subclass supplies. Typed getters read from getPreferences(), while set overloads either write
 * one key and commit it at once or add it to a caller's editor; the Object overloads dispatch on
 * the runtime type. A transaction suppresses single-key writes until endTransaction, which saves
 * the whole state at once.
 */
package com.drarivex.shared.engine;

import android.content.Context;
import android.content.SharedPreferences;

public abstract class ConfigBase {
    public static final String SP_NAME = "CONFIG";
    public static final boolean DEBUG = true;
    /**
     * Captured once, so a null context here stays null for the object's life.
     */
    private final Context mContext;
    /**
     * While true, single-key set calls return without writing anything; endTransaction then
     * persists the full state through saveToSharedPrefs.
     */
    private boolean mInTransaction = false;

    // protect the constructor
    protected ConfigBase() {
        // Overridable methods are called from this constructor: subclass overrides run before the
        // subclass constructor body, and any subclass field initializer would overwrite what they
        // assign.
        mContext = AppContextProvider.getContext();

        setDefaultConfig();
        // Order matters: persisted values go on top of the defaults, and restore reads each
        // default to know the stored type.
        restoreFromSharedPrefs();
    }

    protected Context getContext() {
        return mContext;
    }

    public void beginTransaction() {
        mInTransaction = true;
    }

    public void endTransaction() {
        // Saves only if a transaction was open; begin calls are not counted, so the first
        // endTransaction ends it.
        if (mInTransaction) {
            mInTransaction = false;
            saveToSharedPrefs();
        }
    }

    protected String getString(String keyId, String defValue) {
        return getPreferences().getString(keyId, defValue);
    }

    protected void set(String keyId, String value) {
        // Outside a transaction the value is committed synchronously; inside one it is dropped,
        // not queued.
        if (!mInTransaction) {
            SharedPreferences.Editor editor = getPreferences().edit();
            set(keyId, value, editor).commit();
        }
    }

    protected SharedPreferences.Editor set(String keyId, String value, SharedPreferences.Editor editor) {
        // A null key is logged and the editor returned unchanged, so chained writes continue; the
        // caller commits or applies.
        if (keyId != null) {
            editor = editor.putString(keyId, value);
        } else {
            Log.error(getClass(), "Can't putString with key name: null, value: " + value);
        }
        return editor;
    }

    int getInteger(String keyId, int defValue) {
        return getPreferences().getInt(keyId, defValue);
    }

    protected void set(String keyId, int value) {
        if (!mInTransaction) {
            SharedPreferences.Editor editor = getPreferences().edit();
            set(keyId, value, editor).commit();
        }
    }

    SharedPreferences.Editor set(String keyId, int value, SharedPreferences.Editor editor) {
        if (keyId != null) {
            editor = editor.putInt(keyId, value);
        } else {
            Log.error(getClass(), "Can't putInt with key name: null, value: " + value);
        }
        return editor;
    }

    double getFloat(String keyId, float defValue) {
        // Returns the stored float widened to double.
        return getPreferences().getFloat(keyId, defValue);
    }

    protected void set(String keyId, float value) {
        if (!mInTransaction) {
            SharedPreferences.Editor editor = getPreferences().edit();
            set(keyId, value, editor).commit();
        }
    }

    SharedPreferences.Editor set(String keyId, float value, SharedPreferences.Editor editor) {
        if (keyId != null) {
            editor = editor.putFloat(keyId, value);
        } else {
            Log.error(getClass(), "Can't putFloat with key name: null, value: " + value);
        }
        return editor;
    }

    long getLong(String keyId, long defValue) {
        return getPreferences().getLong(keyId, defValue);
    }

    protected void set(String keyId, long value) {
        if (!mInTransaction) {
            SharedPreferences.Editor editor = getPreferences().edit();
            set(keyId, value, editor).commit();
        }
    }

    SharedPreferences.Editor set(String keyId, long value, SharedPreferences.Editor editor) {
        if (keyId != null) {
            editor = editor.putLong(keyId, value);
        } else {
            Log.error(getClass(), "Can't putLong with key name: null, value: " + value);
        }
        return editor;
    }


    boolean getBoolean(String keyId, boolean defValue) {
        return getPreferences().getBoolean(keyId, defValue);
    }

    protected void set(String keyId, boolean value) {
        if (!mInTransaction) {
            SharedPreferences.Editor editor = getPreferences().edit();
            set(keyId, value, editor).commit();
        }
    }

    SharedPreferences.Editor set(String keyId, boolean value, SharedPreferences.Editor editor) {
        if (keyId != null) {
            editor = editor.putBoolean(keyId, value);
        } else {
            Log.error(getClass(), "Can't putLong with key name: null, value: " + value);
        }
        return editor;
    }

    /**
     * Dispatches on the runtime type of the default, so the default decides which typed getter
     * runs. A Double default is read as a float and returned as a Double with float precision (0.1
     * comes back as about 0.10000000149); a null or unsupported default throws.
     */
    protected Object get(String keyId , Object defValue) {
        Object result;

        if (defValue instanceof String) {
            result = getString(keyId, (String)defValue);
        }
        else if (defValue instanceof Integer) {
            result = getInteger(keyId, (int)defValue);
        }
        else if (defValue instanceof Long) {
            result = getLong(keyId, (long)defValue);
        }
        else if (defValue instanceof Float) {
            // Narrowed back to float so the boxed result is a Float, matching the default's type.
            result = (float) getFloat(keyId, (float)defValue);
        }
        else if (defValue instanceof Double) {
            result = getFloat(keyId, (float)(double)defValue);
        }
        else if (defValue instanceof Boolean) {
            result = getBoolean(keyId, (boolean)defValue);
        }
        else {
            throw new IllegalArgumentException("Unsupported config type: " + defValue.getClass().getName() );
        }

        return result;
    }

    protected void set(String keyId, Object value) {
        if (!mInTransaction) {
            SharedPreferences.Editor editor = getPreferences().edit();
            set(keyId, value, editor).commit();
        }
    }

    /**
     * Mirrors get(): a Double is narrowed to float before storing, so get() with a Double default
     * reads it back; a null or unsupported value throws.
     */
    protected SharedPreferences.Editor set(String keyId, Object value, SharedPreferences.Editor editor) {
        SharedPreferences.Editor result;
        if (value instanceof String) {
            result = set(keyId, (String) value, editor);
        } else if (value instanceof Integer) {
            result = set(keyId, (int) value, editor);
        } else if (value instanceof Float) {
            result = set(keyId, (float) value, editor);
        } else if (value instanceof Double) {
            result = set(keyId, (float)(double) value, editor);
        } else if (value instanceof Long) {
            result = set(keyId, (long) value, editor);
        } else if (value instanceof Boolean) {
            result = set(keyId, (boolean) value, editor);
        } else {
            throw new IllegalArgumentException("Unsupported config type: " + value.getClass().getName());
        }

        return result;
    }

    protected abstract SharedPreferences getPreferences();

    protected abstract void restoreFromSharedPrefs();

    /**
     * Must write the full state, since endTransaction relies on it to persist values skipped
     * during a transaction.
     */
    protected abstract void saveToSharedPrefs();

    protected abstract void setDefaultConfig();
}
