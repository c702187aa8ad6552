// Stand-in for the host platform's class EntityMetadataCache, used to run the plug-ins here.
// Reads metadata/<name>.json from the classpath (format: see README "Metadata").
package kd.bos.entity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.KDBizException;

public class EntityMetadataCache {
    private static final Map<String, MainEntityType> CACHE = new ConcurrentHashMap<>();

    public static MainEntityType getDataEntityType(String name) {
        MainEntityType type = CACHE.get(name);
        if (type == null) {
            type = load(name);
            CACHE.put(name, type);
        }
        return type;
    }

    /** Host entry point: use this type for its name (a test's variant of an entity) until reset(). */
    public static void put(MainEntityType type) {
        CACHE.put(type.getName(), type);
    }

    /** Host entry point: forget the types put and loaded; the next read loads metadata/<name>.json again. */
    public static void reset() {
        CACHE.clear();
    }

    /** Stand-in: whether metadata/<name>.json exists. */
    public static boolean exists(String name) {
        return CACHE.containsKey(name) || EntityMetadataCache.class.getClassLoader().getResource("metadata/" + name + ".json") != null;
    }

    /** Stand-in: the names of the types put and of the metadata/<name>.json files in the classpath's folders. */
    public static Set<String> names() {
        Set<String> names = new TreeSet<>(CACHE.keySet());
        try {
            Enumeration<URL> dirs = EntityMetadataCache.class.getClassLoader().getResources("metadata");
            while (dirs.hasMoreElements()) {
                URL dir = dirs.nextElement();
                String[] files = "file".equals(dir.getProtocol()) ? new File(dir.toURI()).list() : null;
                for (String file : files == null ? new String[0] : files) {
                    if (file.endsWith(".json")) {
                        names.add(file.substring(0, file.length() - ".json".length()));
                    }
                }
            }
        } catch (IOException | URISyntaxException e) {
            throw new KDBizException("metadata folders unreadable: " + e.getMessage());
        }
        return names;
    }

    private static MainEntityType load(String name) {
        JSONObject json;
        try (InputStream in = EntityMetadataCache.class.getClassLoader().getResourceAsStream("metadata/" + name + ".json")) {
            if (in == null) {
                throw new KDBizException("no metadata for entity " + name);
            }
            json = JSON.parseObject(new String(readAll(in), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new KDBizException("metadata of " + name + " unreadable: " + e.getMessage());
        }
        MainEntityType type = new BillEntityType(name);
        type.setDisplayName(new LocaleString(json.getString("displayName") == null ? name : json.getString("displayName")));
        type.setAlias(json.getString("alias"));
        type.setAppId(json.getString("app"));
        type.setMainOrg(json.getString("mainOrg"));
        if (json.getString("kind") != null) {
            type.setKind(json.getString("kind"));
        }
        String pk = json.getString("pk") == null ? "id" : json.getString("pk");
        JSONObject fields = json.getJSONObject("fields");
        if (fields == null || !fields.containsKey(pk)) {
            type.registerProperty(property(pk, "long"));
        }
        type.setPrimaryKeyName(pk);
        addFields(type, fields);
        JSONObject entries = json.getJSONObject("entries");
        if (entries != null) {
            for (String key : entries.keySet()) {
                type.registerProperty(entry(key, entries.getJSONObject(key)));
            }
        }
        JSONObject controls = json.getJSONObject("controls");
        if (controls != null) {
            for (String key : controls.keySet()) {
                type.getControls().put(key, controls.getString(key));
            }
        }
        return type;
    }

    private static EntryProp entry(String key, JSONObject fields) {
        EntryType itemType = new EntryType(key);
        itemType.registerProperty(property("id", "long"));
        itemType.registerProperty(property("seq", "int"));
        itemType.setPrimaryKeyName("id");
        addFields(itemType, fields);
        return new EntryProp(key, itemType);
    }

    private static void addFields(DynamicObjectType type, JSONObject fields) {
        if (fields == null) {
            return;
        }
        for (String field : fields.keySet()) {
            Object def = fields.get(field);
            if (def instanceof JSONObject) {
                type.registerProperty(entry(field, (JSONObject) def));
            } else {
                type.registerProperty(property(field, String.valueOf(def)));
            }
        }
    }

    private static DynamicProperty property(String name, String fieldType) {
        switch (fieldType) {
            case "string":
            case "text":
                return new DynamicSimpleProperty(name, String.class, "");
            case "long":
                return new DynamicSimpleProperty(name, Long.class, 0L);
            case "int":
                return new DynamicSimpleProperty(name, Integer.class, 0);
            case "boolean":
                return new DynamicSimpleProperty(name, Boolean.class, Boolean.FALSE);
            case "decimal":
                return new DynamicSimpleProperty(name, BigDecimal.class, BigDecimal.ZERO);
            case "date":
                return new DynamicSimpleProperty(name, Date.class, null);
            case "localestring":
                return new LocaleProperty(name);
            default:
                if (fieldType.startsWith("mul:")) {
                    return new MulBasedataProp(name, fieldType.substring(4));
                }
                return new BasedataProp(name, fieldType);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /** A multi-language text field: each object gets its own empty LocaleString. */
    private static class LocaleProperty extends DynamicSimpleProperty {
        LocaleProperty(String name) {
            super(name, ILocaleString.class, null);
        }

        @Override
        public Object createDefaultValue(kd.bos.dataentity.entity.DynamicObject owner) {
            return new LocaleString("");
        }
    }
}
