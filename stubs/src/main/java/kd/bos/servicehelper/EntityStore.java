/*
 * Stand-in for the host platform's entity storage: the rows of each entity, held in memory and
 * loaded from a JSON file whose top-level keys are entity names, each an array of objects. Nested
 * objects become DynamicObjects and arrays DynamicObjectCollections; decimals are BigDecimal,
 * integers Long, and strings of the form yyyy-MM-dd dates. A string "entity#id" is a reference,
 * resolved after loading to that entity's row with that id. The host keeps bank accounts under
 * two entity names, bd_accountbanks and am_accountbank; here both read the rows of bd_accountbanks.
 */
package kd.bos.servicehelper;

import java.io.IOException;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class EntityStore {
    private static final Map<String, String> ALIASES = Map.of("am_accountbank", "bd_accountbanks");
    private static final Pattern REFERENCE = Pattern.compile("([A-Za-z_]+)#(\\d+)");
    private static final Pattern DATE = Pattern.compile("\\d{4}-\\d{2}-\\d{2}");

    private static Map<String, DynamicObjectCollection> entities = new HashMap<>();

    /** Replaces the stored rows by those of the file. */
    public static void load(Path file) throws IOException {
        JsonNode root = new ObjectMapper().enable(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS).readTree(file.toFile());
        Map<String, DynamicObjectCollection> loaded = new HashMap<>();
        List<Runnable> references = new ArrayList<>();
        root.properties().forEach(e -> loaded.put(e.getKey(), (DynamicObjectCollection) convert(e.getValue(), references)));
        entities = loaded;
        references.forEach(Runnable::run);
    }

    /** The stored rows of the entity that pass every filter. */
    public static List<DynamicObject> find(String entity, QFilter[] filters) {
        DynamicObjectCollection rows = entities.getOrDefault(ALIASES.getOrDefault(entity, entity), new DynamicObjectCollection());
        return rows.stream()
            .filter(row -> filters == null || Arrays.stream(filters).allMatch(f -> f.test(row)))
            .collect(Collectors.toList());
    }

    private static Object convert(JsonNode node, List<Runnable> references) {
        if (node.isObject()) {
            DynamicObject object = new DynamicObject();
            node.properties().forEach(e -> {
                Matcher reference = REFERENCE.matcher(e.getValue().asText());
                if (e.getValue().isTextual() && reference.matches()) {
                    references.add(() -> object.set(e.getKey(), row(reference.group(1), Long.parseLong(reference.group(2)))));
                }
                else {
                    object.set(e.getKey(), convert(e.getValue(), references));
                }
            });
            return object;
        }
        if (node.isArray()) {
            DynamicObjectCollection collection = new DynamicObjectCollection();
            node.forEach(element -> collection.add((DynamicObject) convert(element, references)));
            return collection;
        }
        if (node.isIntegralNumber()) {
            return node.asLong();
        }
        if (node.isNumber()) {
            return node.decimalValue();
        }
        if (node.isBoolean()) {
            return node.asBoolean();
        }
        if (node.isTextual() && DATE.matcher(node.asText()).matches()) {
            return Date.from(LocalDate.parse(node.asText()).atStartOfDay(ZoneId.systemDefault()).toInstant());
        }
        return node.isNull() ? null : node.asText();
    }

    private static DynamicObject row(String entity, long id) {
        return find(entity, null).stream().filter(r -> r.getLong("id") == id).findFirst()
            .orElseThrow(() -> new IllegalArgumentException("no row " + entity + "#" + id));
    }
}
