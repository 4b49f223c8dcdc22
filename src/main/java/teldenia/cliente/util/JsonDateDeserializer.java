/*
 * Gson deserializer that turns a JSON string primitive into a Date using the pattern "MMM dd,
 * yyyy" and logs the raw text on every call.
 */
package teldenia.cliente.util;

import android.util.Log;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class JsonDateDeserializer implements JsonDeserializer<Date> {
    @Override
    public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        Date d = null;
        try {
            String s = json.getAsJsonPrimitive().getAsString();
            Log.i("JsonDateDeserializer","date: " +s);
            // A new SimpleDateFormat is built on each call because that class keeps mutable parse
            // state and is not thread-safe; it uses the default locale, so month abbreviations are
            // matched in that locale's language.
            SimpleDateFormat formatter = new SimpleDateFormat("MMM dd, yyyy");
            d = formatter.parse(s);
        } catch (ParseException ex) {
            // Only ParseException is caught, so unparsable text is logged and null is returned,
            // while an element that is not a primitive throws out of the method.
            Log.e("JsonDateDeserializer","Error: " + ex);
        }
        return d;
    }
}
