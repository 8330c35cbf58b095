package com.drarivex.shared.engine.parsers;

import android.text.TextUtils;

import com.drarivex.shared.engine.Log;
import com.drarivex.shared.engine.Utils;
import com.drarivex.shared.engine.analytics.AppAnalytics;

import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Generic JSON parser to populate objects using annotations
 */
public class JsonParser<Result> implements Parser<Result> {
    private static final String JSON_DATE_PREFIX = "/Date(";
    private static final String JSON_DATE_SUFFIX = ")/";

    /**
     * @param clazz the class to try and parse object into. Array type results like
     *              new JsonParser<NewsfeedItem[]>(NewsfeedItem[].class) pass the array class.
     */
    public JsonParser(Class<Result> clazz) {
        mClass = clazz;
    }

    /**
     * RUNTIME retention is needed so getAnnotations() can see the annotation during parsing.
     */
    @Retention(RetentionPolicy.RUNTIME)
    public @interface JsonParsableAttribute {
        /**
         * Empty means the field's own name is used as the JSON key.
         */
        String name() default "";

        boolean required() default false;

        /**
         * Used only when the key is missing or JSON null and the field is not required; empty
         * means no default.
         */
        String defaultValue() default "";

        /**
         * Must be a scalar type accepted by isJsonType, or parseHashMap throws.
         */
        Class<?> hashMapKeyType() default String.class;

        Class<?> hashMapValueType() default String.class;
    }

    /**
     * Array results are filled in place: toPopulate needs at least as many slots as the JSON
     * array, or Array.get throws.
     */
    private static void populateFromJson(
            Class<?> clazz, Object toParse, Object toPopulate)
            throws Exception {

        if (clazz.isArray()) {
            if (toParse instanceof JSONArray) {
                JSONArray jsonArray = (JSONArray) toParse;
                int size = jsonArray.length();
                for (int i = 0; i < size; i++) {
                    Object element = Array.get(toPopulate, i);
                    Object elementFromJson = jsonArray.get(i);
                    // Don't use instanceof with optJSON* methods!
                    if (elementFromJson instanceof JSONObject
                            || elementFromJson instanceof JSONArray) {
                        if (element == null) {
                            // The component type needs a public no-argument constructor.
                            element = clazz.getComponentType().newInstance();
                            Array.set(toPopulate, i, element);
                        }
                        // Uses the element's runtime class, so an instance already in the slot is
                        // populated as its own type.
                        populateFromJson(element.getClass(), elementFromJson, element);
                    } else {
                        // Scalars are stored unconverted, so a value that does not fit the
                        // component type makes Array.set throw.
                        Array.set(toPopulate, i, elementFromJson);
                    }
                }
            } else {
                throw new JSONException("cannot populate array of type: " + clazz.getSimpleName()
                        + " - json data is not an array: " + toParse.getClass().getSimpleName());
            }
        } else if (toParse instanceof JSONObject) {
            JSONObject jsonObject = (JSONObject) toParse;
            populateFromJson(toPopulate, jsonObject);
        } else {
            throw new JSONException("cannot populate object of type: " + clazz.getSimpleName()
                    + " - json data is not a JSON Object: " + toParse.getClass().getSimpleName());
        }
    }

    private static void populateFromJson(Object toPopulate, JSONObject toParse) throws Exception {

        ArrayList<String> attributes = null;

        // if we need to perform some audit on attributes
        // get the list of attributes from config string
        if (sRequireAllAttributes) {

            // For example, names() as ["a","b"] loses its brackets and quotes, becomes "a,b", then
            // splits into a and b.
            String[] array = toParse.names().toString().replaceAll("\\[|\\]", "")
                    .replaceAll("\"", "").split(",");
            attributes = new ArrayList<>(Arrays.asList(array));
        }

        // getFields() returns only public fields, including inherited ones; non-public fields are
        // never populated.
        Field[] fields = toPopulate.getClass().getFields();
        for (Field field : fields) {

            // Store the raw JSON in specific fields with the special name, rawjson
            if (field.getName().equals("rawjson")) {

                field.set(toPopulate, toParse.toString());

                if (sRequireAllAttributes && attributes != null) {
                    attributes.remove(field.getName());
                }
            }

            JsonParsableAttribute annotation = getAnnotation(JsonParsableAttribute.class, field);
            if (annotation != null) {
                String name = annotation.name();
                if (TextUtils.isEmpty(name)) {
                    name = field.getName();
                }

                boolean required = sRequireAllAttributes || annotation.required();

                /*
                 * opt() returns null if name is not in json data
                 */
                Object value = toParse.opt(name);

                // JSON null is treated the same as a missing key.
                if (value == null || value.equals(JSONObject.NULL)) {
                    if (required) {
                        throw new JSONException("Required field not found in JSON: " + name);
                    } else {
                        String defaultValue = annotation.defaultValue();
                        if (!TextUtils.isEmpty(defaultValue)) {
                            // The default string is converted to the field's type and throws for
                            // types getValueFromString does not support.
                            value = JsonParser.getValueFromString(defaultValue, field.getType());
                        }
                    }
                }

                // When the key is missing and no default applies, the field keeps its existing
                // value; config parsers layer over defaults this way.
                if (value != null && !value.equals(JSONObject.NULL)) {
                    setFieldValue(toPopulate, field, annotation, value);
                }

                // Removes the JSON key name, which may differ from the field name.
                if (sRequireAllAttributes && attributes != null) {
                    attributes.remove(name);
                }
            }
        }

        // if we need to perform some audit on attributes
        // Any remaining attributes not found by now are possibly unused
        if (sRequireAllAttributes && attributes != null
                && !attributes.isEmpty()) {
            // sort the list for easy reading
            Collections.sort(attributes);
            Log.debug(JsonParser.class, attributes.size() + " JSON attributes in bundled config file"
                    + " not recognised/stored: " + attributes.toString());
        }

    }

    /**
     * Scalars are converted from their string form, Date and HashMap fields get new values, and
     * other types are populated recursively.
     */
    private static void setFieldValue(Object toPopulate, Field field,
                                      JsonParsableAttribute anot, Object toParse) throws Exception {
        try {
            Class<?> fieldType = field.getType();
            if (isJsonType(fieldType)) {

                // For example, the string "12" fills an Integer field, but the JSON number 3.5
                // gives "3.5" and parseInt throws.
                String value = toParse.toString();
                if (field.getType().equals(String.class)) {
                    field.set(toPopulate, String.valueOf(value));
                } else if (field.getType().equals(Long.class)) {
                    // An empty string sets 0 rather than leaving the previous value.
                    if (!TextUtils.isEmpty(value)) {
                        field.set(toPopulate, Long.parseLong(value));
                    } else {
                        field.set(toPopulate, 0L);
                    }
                } else if (field.getType().equals(Integer.class)) {
                    if (!TextUtils.isEmpty(value)) {
                        field.set(toPopulate, Integer.parseInt(value));
                    } else {
                        field.set(toPopulate, 0);
                    }
                } else if (field.getType().equals(Float.class)) {
                    if (!TextUtils.isEmpty(value)) {
                        field.set(toPopulate, Float.parseFloat(value));
                    } else {
                        field.set(toPopulate, 0f);
                    }
                } else if (field.getType().equals(Double.class)) {
                    if (!TextUtils.isEmpty(value)) {
                        field.set(toPopulate, Double.parseDouble(value));
                    } else {
                        field.set(toPopulate, 0d);
                    }
                } else if (field.getType().equals(Boolean.class)) {
                    // accepts "true" as well as positive numbers
                    int val = 0;
                    if (!TextUtils.isEmpty(value)) {
                        try {
                            val = Integer.parseInt(value);
                        } catch (NumberFormatException nfe) {
                            System.out.println("Could not parse " + nfe);
                        }
                    }
                    // For example, "TRUE" and "2" give true, while "0", "-1" and "yes" give false.
                    // Boolean.valueOf returns the cached constants, so == works.
                    if (Boolean.valueOf(value) == Boolean.TRUE || val > 0) {
                        field.set(toPopulate, Boolean.TRUE);
                    } else {
                        field.set(toPopulate, Boolean.FALSE);
                    }
                } else if (field.getType().equals(float.class)) {
                    field.setFloat(toPopulate, Float.parseFloat(value));
                } else
                    field.set(toPopulate, toParse);
            } else if (fieldType.equals(Date.class)) {
                field.set(toPopulate, parseJsonDate(toParse.toString()));
            } else if (fieldType.equals(HashMap.class)) {
                // Only fields declared exactly as HashMap match, not Map.
                field.set(toPopulate, parseHashMap(anot, toParse));
            } else {
                // The existing nested instance is reused so its defaults survive; an array is
                // reused only if its length matches.
                Object inner = field.get(toPopulate);
                if (fieldType.isArray()) {
                    if (toParse instanceof JSONArray) {
                        JSONArray toParseJSONArray = (JSONArray) toParse;
                        // use existing array if possible, never resize arrays
                        if (inner == null || Array.getLength(inner) != toParseJSONArray.length()) {
                            inner = Array.newInstance(fieldType.getComponentType(),
                                    toParseJSONArray.length());
                        }
                    } else {
                        throw new JSONException("cannot initialise array of type: " + fieldType.getSimpleName()
                                + " - json data is not an array: " + toParse.getClass().getSimpleName());
                    }
                } else if (toParse instanceof JSONObject) {
                    if (inner == null) {
                        // The nested type needs a public no-argument constructor.
                        inner = fieldType.newInstance();
                    }
                } else {
                    throw new JSONException("cannot initialise object of type: " + fieldType.getSimpleName()
                            + " - json data is not a JSON Object: " + toParse.getClass().getSimpleName());
                }
                // The field is assigned before population, so if population throws it keeps a
                // partly filled object.
                field.set(toPopulate, inner);
                populateFromJson(fieldType, toParse, inner);
            }
        } catch (Exception e) {
            // Every failure becomes a JSONException whose message holds the cause's text, the
            // field name and the JSON.
            throw new JSONException(
                    e.getLocalizedMessage() + ": Unable to set field "
                            + field.getName() + " from JSON " + toParse);
        }
    }

    /**
     * Covers the boxed and primitive scalars; Date and HashMap are handled separately.
     */
    private static boolean isJsonType(Class<?> field) {
        return field.equals(String.class) || field.equals(Boolean.class)
                || field.equals(boolean.class) || field.equals(Float.class)
                || field.equals(float.class) || field.equals(Double.class)
                || field.equals(double.class) || field.equals(Integer.class)
                || field.equals(int.class) || field.equals(Long.class)
                || field.equals(long.class);
    }

    private static <A extends Annotation> A getAnnotation(Class<A> type,
                                                          Field field) {
        for (Annotation annotation : field.getAnnotations()) {
            if (type.isInstance(annotation)) {
                return type.cast(annotation);
            }
        }
        return null;
    }

    /**
     * @param value The string to be converted
     * @param type  The type of element to convert the string to. Supported types are:
     *              <p><ul>
     *              <li>String</li>
     *              <li>int</li>
     *              <li>long</li>
     *              <li>Date</li>
     *              <li>boolean</li>
     *              <li>double</li></ul></p>
     * @return The converted object. The object will be of the type specified
     * @throws Exception Will throw an exception if an invalid type is requested or a string cannot
     *                   be converted to one of the supported types
     */
    private static Object getValueFromString(String value, Class<?> type)
            throws Exception {
        if (type.equals(String.class)) {
            return value;
        } else if (type.equals(Boolean.class) || type.equals(boolean.class)) {
            // Only "true" and "false", ignoring case, are accepted here, unlike JSON values, where
            // positive numbers count as true.
            if (value.equalsIgnoreCase("true")) {
                return true;
            } else if (value.equalsIgnoreCase("false")) {
                return false;
            } else {
                throw new JSONException(
                        "Inappropriate string value \"" + value + "\" for Boolean");
            }
        } else if (type.equals(Double.class) || type.equals(double.class)) {
            try {
                return Double.valueOf(value);
            } catch (Exception e) {
                throw new JSONException(
                        "Inappropriate string value \"" + value + "\" for Double");
            }
        } else if (type.equals(Integer.class) || type.equals(int.class)) {
            try {
                return Integer.valueOf(value);
            } catch (Exception e) {
                throw new JSONException(
                        "Inappropriate string value \"" + value + "\" for Integer");
            }
        } else if (type.equals(Long.class) || type.equals(long.class)) {
            try {
                return Long.valueOf(value);
            } catch (Exception e) {
                throw new JSONException(
                        "Inappropriate string value \"" + value + "\" for Long");
            }
        } else if (type.equals(Date.class)) {
            try {
                return parseJsonDate(value);
            } catch (Exception e) {
                throw new JSONException(
                        "Inappropriate string value \"" + value + "\" for Long");
            }

        } else {
            throw new JSONException(
                    "Unsupported type for JsonParseableAttribute: "
                            + type.getSimpleName());
        }
    }

    /**
     * @param string String representing a date in our JSON format, either "/Date(millis)/" or
     *               a UTC timestamp
     * @return The date represented by the string
     * @throws Exception if the string cannot be parsed
     */
    private static Date parseJsonDate(String string) throws Exception {
        Date date = new Date();
        if (string.startsWith(JSON_DATE_PREFIX) || string.endsWith(JSON_DATE_SUFFIX)) {
            // For example, "/Date(1500)/" keeps the characters between the prefix and suffix,
            // "1500", read as milliseconds since the epoch.
            String seconds = string.substring(JSON_DATE_PREFIX.length(),
                    string.length() - JSON_DATE_SUFFIX.length());
            long millis = Long.valueOf(seconds);
            date = new Date(millis);
        } else {

            TimeZone utc = TimeZone.getTimeZone("UTC");
            SimpleDateFormat sdf;

            // Digits past the third are dropped, since the pattern reads the fraction as
            // milliseconds.
            string = string.replaceFirst("(\\.\\d{3})\\d+", "$1");
            if (string.contains("T")) {
                if (string.contains(".")) {
                    sdf = new SimpleDateFormat(
                            "yyyy-MM-dd'T'HH:mm:ss.SSS");
                } else {
                    sdf = new SimpleDateFormat(
                            "yyyy-MM-dd'T'HH:mm:ss");
                }
            } else {
                sdf = new SimpleDateFormat(
                        "yyyy-MM-dd HH:mm:ss.SSSSSS");
            }

            sdf.setTimeZone(utc);
            // Times are always read as UTC, and text after the pattern, such as a zone suffix, is
            // ignored.
            date = sdf.parse(string);
        }

        return date;
    }

    /**
     * Each key is converted to hashMapKeyType; objects and arrays become new populated values, and
     * other values must already be instances of hashMapValueType.
     */
    private static HashMap parseHashMap(JsonParsableAttribute anot,
                                        Object jsonParse) throws Exception {
        if (jsonParse instanceof JSONObject) {
            JSONObject object = (JSONObject) jsonParse;
            HashMap map = new HashMap<>();
            Iterator iter = object.keys();
            Class<?> keyType = anot.hashMapKeyType();
            if (!isJsonType(keyType)) {
                throw new JSONException("Unsupported type used for Key in HashMap");
            }
            Class<?> valueType = anot.hashMapValueType();
            while (iter.hasNext()) {
                Object keyStr = iter.next();
                Object key = getValueFromString(keyStr.toString(), keyType);

                Object value = object.get(key.toString());
                if (value instanceof JSONObject || value instanceof JSONArray) {
                    if (valueType.isArray() && value instanceof JSONArray) {
                        // populate each entry recursively
                        int len = ((JSONArray) value).length();
                        Object newObj = Array.newInstance(valueType.getComponentType(), len);
                        populateFromJson(valueType, value, newObj);
                        map.put(key, newObj);
                    } else {
                        // valueType needs a public no-argument constructor.
                        Object newObj = valueType.newInstance();
                        populateFromJson(valueType, value, newObj);
                        map.put(key, newObj);
                    }
                } else if (valueType.isInstance(value)) {
                    // With the default String value type, a JSON number such as {"a":1} fails the
                    // check and throws.
                    map.put(key, value);
                } else {
                    throw new JSONException("json value for hashmap is not of correct type. Expected: "
                            + valueType.getSimpleName() + ", Actual: " + value.getClass().getSimpleName());
                }
            }

            return map;

        } else {
            throw new JSONException("cannot parse HashMap out of object - json data is not a JSON Object: "
                    + jsonParse.getClass().getSimpleName());
        }
    }

    /**
     * Static, so the setting applies to every parser in the process.
     */
    private static boolean sRequireAllAttributes = false;

    private final Class<Result> mClass;

    /**
     * Result types that are not arrays need json_array false; otherwise getParsableObject receives
     * null.
     */
    @Override
    public Result parse(InputStream inputStream, String encoding, boolean json_array) throws ParseException {
        try {
            Result result = null;
            long startTime = System.currentTimeMillis();

            Object parsable = null;

            JSONArray jsonArray = null;
            JSONObject jsonObject = null;
            if (json_array) {
                jsonArray = new JSONArray(Utils.drainInputStream(inputStream, encoding));
            } else {
                jsonObject = new JSONObject(Utils.drainInputStream(inputStream, encoding));
            }

            if (mClass.isArray()) {
                if (jsonArray != null) {
                    parsable = getParsableArray(jsonArray);
                    // The result array is sized to the parsable array, so populateFromJson never
                    // indexes past its end.
                    result = createInitialArrayResult(((JSONArray) parsable).length());
                } else if (jsonObject != null) {
                    parsable = getParsableArray(jsonObject);
                    result = createInitialArrayResult(((JSONArray) parsable).length());
                }
            } else {
                // The parsable object is fetched before the initial result, so a missing nested
                // key fails before any defaults are loaded.
                parsable = getParsableObject(jsonObject);
                result = createInitialResult();
            }
            populateFromJson(mClass, parsable, result);

            long endTime = System.currentTimeMillis();
            Log.debug(getClass(), "parse took: " + (endTime - startTime) + "ms");
            return result;
        } catch (Exception e) {
            // Read, JSON and reflection failures all leave as ParseException.
            throw new ParseException(e);
        }
    }

    /**
     * Constructs the initial Result to populate during {@link #parse} by calling newInstance on the
     * {@link Class} used to construct this {@link Parser} by default. This method can be overridden
     * to return an initial Result that already has some of its fields populated.
     *
     * @return the new instance of result that will be populated
     * @throws Exception for instance java.lang.NullPointerException, or
     *                   java.lang.InstantiationException, or java.lang.reflect.IllegalAccessException
     */
    protected Result createInitialResult() throws Exception {
        // Requires a public no-argument constructor on Result.
        return mClass.newInstance();
    }

    Result createInitialArrayResult(int length) throws Exception {
        // For example, TweetJson[].class with length 3 gives new TweetJson[3] with null slots,
        // which populateFromJson then fills.
        return mClass.cast(Array.newInstance(mClass.getComponentType(), length));
    }

    /**
     * Called by {@link #parse} to determine which JSONObject is used to parse values out of
     *
     * @param topLevelObject the whole object parse() was given
     * @return the object to use when populating fields
     * @throws JSONException if there is a problem getting the object
     */
    protected JSONObject getParsableObject(JSONObject topLevelObject) throws JSONException {
        return topLevelObject;
    }

    /**
     * Called by {@link #parse} if the top level JSONArray is where to search for attributes to parse
     *
     * @param topLevelArray the whole array parse was given
     * @return the array to use when populating
     * @throws JSONException if there is a problem getting the array
     */
    protected JSONArray getParsableArray(JSONArray topLevelArray) throws JSONException {
        // Array parsers must override the overload that matches how the root is parsed, or parse()
        // fails on the null result.
        return null;
    }


    /**
     * Called by {@link #parse} if the top level JSONOBject is where to search for array attributes to parse
     *
     * @param topLevelObject the whole object parse() was given
     * @return the array to use when populating
     * @throws JSONException if there is some problem getting or doing something else
     */
    protected JSONArray getParsableArray(JSONObject topLevelObject) throws JSONException {
        return null;
    }
    /**
     * Set to true to treat every annotated attribute as required and to log any JSON attribute
     * that is not recognised. Applies to all parsers.
     *
     * @param requireAll whether all attributes are required
     */
    public void setRequireAllAttributes(boolean requireAll) {
        Log.debug(getClass(), "setRequireAllAttributes: " + requireAll);
        // Changes a static flag, so every parser instance is affected.
        sRequireAllAttributes = requireAll;
    }

    /**
     * Converts Object to JSONobject that can be parsed by JsonParser
     *
     * @param obj the object whose annotated public fields are converted
     * @return the JSONObject holding the annotated fields
     */
    public static JSONObject convertObjectToJsonObject(Object obj) {
        JSONObject json = new JSONObject();

        // get class object from object
        Class cls = obj.getClass();

        // get fields from class
        Field[] fields = cls.getFields();

        for (Field field : fields) {
            JsonParsableAttribute anot = getAnnotation(JsonParsableAttribute.class, field);
            if (anot != null) {
                String key = anot.name();
                if (TextUtils.isEmpty(key))
                    key = field.getName();

                try {
                    json.put(key, field.get(obj));
                } catch (JSONException | IllegalAccessException e) {
                    Log.debug(JSONObject.class, e.getLocalizedMessage());
                    AppAnalytics.getInstance().onHandledException(e);
                }
            }
        }

        return json;
    }
}
