/*
 * Stand-in for Realm (io.realm). The served realm-android-library carries only Android-built
 * native libraries and needs Gradle's bytecode transformer, so it cannot load on a desktop JVM.
 * This small object store does what the app calls: objects of each RealmObject class, kept by
 * their @PrimaryKey field, written in transactions and saved as JSON in one file of the app's
 * files folder (the default Realm).
 */
package io.realm;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.Closeable;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import io.realm.annotations.PrimaryKey;

/**
 * Stages each write in the instance's pending list and applies it to one static map, shared by
 * every instance, only at commitTransaction, so a query made inside the transaction misses it,
 * unlike Realm, where it shows at once.
 */
public class Realm implements Closeable {
    private static final Gson gson = new Gson();
    /** One writer at a time, as in Realm. */
    private static final ReentrantLock writeLock = new ReentrantLock();
    private static File file;
    /** Class name to primary key to the stored fields; read from the file on first use. */
    private static Map<String, Map<String, JsonObject>> objects;

    private List<RealmObject> pending;

    private Realm() {
    }

    public static synchronized void init(Context context) {
        file = new File(context.getFilesDir(), "default.realm");
        objects = null;
    }

    public static synchronized Realm getDefaultInstance() {
        if (file == null) {
            throw new IllegalStateException("Call Realm.init(Context) before using Realm.");
        }
        return new Realm();
    }

    /** Drops every stored object. */
    public static synchronized boolean deleteRealm(RealmConfiguration configuration) {
        // Drops the data even while an instance is open, where Realm throws IllegalStateException.
        objects = new HashMap<>();
        return file == null || !file.exists() || file.delete();
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(clazz);
    }

    public void beginTransaction() {
        writeLock.lock();
        pending = new ArrayList<>();
    }

    /** Inserts the object, or replaces the stored one with the same primary key, at commit. */
    public <E extends RealmObject> E copyToRealmOrUpdate(E object) {
        if (pending == null) {
            throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
        }
        primaryKey(object);
        pending.add(object);
        // Hands back the caller's own unmanaged object, where Realm returns a managed copy.
        return object;
    }

    public void commitTransaction() {
        if (pending == null) {
            throw new IllegalStateException("No transaction in progress.");
        }
        try {
            synchronized (Realm.class) {
                for (RealmObject object : pending) {
                    Map<String, JsonObject> table = load().computeIfAbsent(object.getClass().getName(), k -> new HashMap<>());
                    table.put(primaryKey(object), gson.toJsonTree(object).getAsJsonObject());
                }
                save();
            }
        } finally {
            pending = null;
            writeLock.unlock();
        }
    }

    @Override
    public void close() {
        if (pending != null) {
            pending = null;
            writeLock.unlock();
        }
    }

    static synchronized <E extends RealmObject> E findFirst(Class<E> clazz, Map<String, String> conditions) {
        Map<String, JsonObject> table = load().get(clazz.getName());
        if (table == null) {
            return null;
        }
        for (JsonObject stored : table.values()) {
            boolean matches = true;
            for (Map.Entry<String, String> condition : conditions.entrySet()) {
                JsonElement value = stored.get(condition.getKey());
                String text = (value == null || value.isJsonNull()) ? null : value.getAsString();
                if (condition.getValue() == null ? text != null : !condition.getValue().equals(text)) {
                    matches = false;
                    break;
                }
            }
            if (matches) {
                // Builds a detached copy, so changing it saves nothing, unlike Realm's live
                // managed result.
                return gson.fromJson(stored, clazz);
            }
        }
        return null;
    }

    private static String primaryKey(RealmObject object) {
        for (Class<?> c = object.getClass(); c != RealmObject.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.isAnnotationPresent(PrimaryKey.class)) {
                    try {
                        field.setAccessible(true);
                        return String.valueOf(field.get(object));
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
        throw new IllegalArgumentException(object.getClass().getName() + " has no @PrimaryKey field.");
    }

    private static Map<String, Map<String, JsonObject>> load() {
        if (objects == null) {
            objects = new HashMap<>();
            if (file.exists()) {
                try (Reader reader = new FileReader(file)) {
                    Map<String, Map<String, JsonObject>> read = gson.fromJson(reader,
                            new TypeToken<Map<String, Map<String, JsonObject>>>() {}.getType());
                    if (read != null) {
                        objects = read;
                    }
                } catch (IOException e) {
                    throw new IllegalStateException("Cannot read " + file, e);
                }
            }
        }
        return objects;
    }

    private static void save() {
        try (Writer writer = new FileWriter(file)) {
            gson.toJson(objects, writer);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot write " + file, e);
        }
    }
}
