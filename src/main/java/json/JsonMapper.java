package json;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParser;
import com.google.gson.JsonSerializer;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;

/**
 * Maps JSON to and from objects whose fields name their keys with Gson's SerializedName. A String
 * field also takes the JSON text of an object or array; an Object field keeps maps and lists.
 */
public class JsonMapper {

    /**
     * Strings are written as they are. When reading, only objects and arrays get special handling.
     */
    private static final TypeAdapter<String> STRING = new TypeAdapter<String>() {
        @Override
        public void write(JsonWriter out, String value) throws IOException {
            out.value(value);
        }

        @Override
        public String read(JsonReader in) throws IOException {
            JsonToken token = in.peek();
            if (token == JsonToken.NULL) {
                in.nextNull();
                return null;
            }
            // An object or array under a String field is kept as its JSON text. For example,
            // {"a":1} becomes the string {"a":1}.
            if (token == JsonToken.BEGIN_OBJECT || token == JsonToken.BEGIN_ARRAY) {
                return JsonParser.parseReader(in).toString();
            }
            // Booleans become "true" or "false". Numbers reach nextString and come back as their
            // text.
            if (token == JsonToken.BOOLEAN) {
                return String.valueOf(in.nextBoolean());
            }
            return in.nextString();
        }
    };

    // org.json values are written as the JSON they hold
    private static final JsonSerializer<Object> ORG_JSON =
            (src, type, context) -> JsonParser.parseString(src.toString());

    /**
     * Hierarchy adapters also cover subclasses of JSONObject and JSONArray, so those serialize as
     * JSON rather than as their fields.
     */
    private static final Gson GSON = new GsonBuilder()
            .registerTypeAdapter(String.class, STRING)
            .registerTypeHierarchyAdapter(JSONObject.class, ORG_JSON)
            .registerTypeHierarchyAdapter(JSONArray.class, ORG_JSON)
            .create();

    public static Gson gson() {
        return GSON;
    }

    public static <T> T fromJson(String json, Class<T> type) {
        return GSON.fromJson(json, type);
    }

    public static String toJson(Object value) {
        return GSON.toJson(value);
    }
}
