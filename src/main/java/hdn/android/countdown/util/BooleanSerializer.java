package hdn.android.countdown.util;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

/**
 * Gson adapter that writes Booleans as JSON true/false and reads them leniently.
 */
public class BooleanSerializer implements JsonDeserializer<Boolean>,
                        JsonSerializer<Boolean> {
    @Override
    public JsonElement serialize(Boolean value, Type typeOfSrc,
                                 JsonSerializationContext context) {
        return new JsonPrimitive(value);
    }

    @Override
    public Boolean deserialize(JsonElement json, Type typeOfT,
                               JsonDeserializationContext context) throws JsonParseException {
        // toString gives the element's JSON text, so a quoted string keeps its quotes. Only a bare
        // true in any case, or a bare 1, gives true; "true" in quotes, "1" in quotes and every
        // other value give false.
        String val = json.toString();

        return (CountdownUtils.TRUE_STRING.equalsIgnoreCase(val)) || ("1".equals(val));
    }
}
