package com.torvator.smpp.gate.db;

import com.sleepycat.bind.ByteArrayBinding;
import com.sleepycat.collections.StoredMap;
import com.sleepycat.je.Database;
import com.sleepycat.je.DatabaseConfig;
import com.sleepycat.je.DatabaseException;
import com.sleepycat.je.Durability;
import com.sleepycat.je.Environment;
import com.sleepycat.je.EnvironmentConfig;
import com.torvator.smpp.gate.util.conf.XmlConfig;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.ByteBuffer;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jsmpp.util.HexUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Persistent cache of named Berkeley DB databases with serialized keys and values.
 */
public class DbWrapper {

    /**
     * Berkeley DB environment shared by every database opened through this wrapper; it is closed
     * last, in close().
     */
    private Logger logger = LoggerFactory.getLogger(getClass());

    private final Environment env;
    private final Map<String, ConcurrentMap> maps;
    private final Serializer serializer;
    private final Map<String, Database> dbs;
    private final Map<String, Date> created;

    public DbWrapper(XmlConfig config) {
        EnvironmentConfig envConfig = new EnvironmentConfig();
        // Transactional with COMMIT_SYNC, so each committed write is synced to disk before the
        // call returns.
        envConfig.setTransactional(true);
        envConfig.setAllowCreate(true);
        envConfig.setDurability(Durability.COMMIT_SYNC);
        File dir = new File(config.getString("cache.dir"));
        logger.info("Berkley DB Cache dir: {}", dir);
        env = new Environment(dir, envConfig);
        maps = new ConcurrentHashMap<>();
        dbs = new ConcurrentHashMap<>();
        // Written only inside synchronized createDatabase and never cleared, so a date stays after
        // closeDatabase or close.
        created = new HashMap<>();
        serializer = new Serializer();
    }

    /**
     * putting the record into database.
     *
     * @param dbName
     * @param key
     * @param value
     */
    public void putEntry(String dbName, Object key, Object value) {
        try {
            // Unknown databases and unsupported key types both end up wrapped in a
            // RuntimeException "cache error".
            ConcurrentMap map = maps.get(dbName);
            if (map == null) {
                throw new IllegalArgumentException("no such database: " + dbName);
            }
            byte[] bkey = serializer.serializeKey(key);
            byte[] bvalue = serializer.serializeValue(value);
            map.put(bkey, bvalue);
        } catch (Exception e) {
            throw new RuntimeException("cache error", e);
        }
    }

    /**
     * removing the record from database and return it, or null if no such record.
     *
     * @param dbName
     * @param key
     * @return Returns the value to which the specified key is deleted from table, or
     * {@code null} if table contained no mapping for the key.
     */
    public Object removeEntry(String dbName, Object key) {
        try {
            ConcurrentMap map = maps.get(dbName);
            if (map == null) {
                throw new IllegalArgumentException("no such database: " + dbName);
            }
            // Lookup is by key bytes, so the key must serialize exactly as it did in putEntry: a
            // Long and a String never match each other.
            byte[] bvalue = (byte[]) map.remove(serializer.serializeKey(key));
            if (bvalue == null) {
                return null;
            }
            return serializer.deserializeValue(bvalue);
        } catch (IOException | ClassNotFoundException | RuntimeException e) {
            throw new RuntimeException("cache error", e);
        }
    }

    /**
     * Iterates database and replaces or removes records in there accordungly to <code>handler</code>.
     *
     * @param handler
     * @throws InterruptedException
     */
    public synchronized int iterate(String dbName, IterationHandler handler) throws InterruptedException {
        try {
            // An unopened database counts as zero remaining records, not an error.
            ConcurrentMap map = maps.get(dbName);
            if (map == null) {
                return 0;
            }

            // Iterate over a plain HashMap copy; entries left in it are removed from the database afterwards
            Map<byte[], byte[]> tempMap = new HashMap<>();
            // Every record starts in the copy. A record the handler keeps is taken out of it, so
            // whatever is left is deleted in one batch afterwards.
            tempMap.putAll(map);
            Iterator<Map.Entry<byte[], byte[]>> it = tempMap.entrySet().iterator();
            AtomicBoolean replace = new AtomicBoolean(false);
            while (it.hasNext()) {
                Map.Entry<byte[], byte[]> e = it.next();
                byte[] oldValue = e.getValue();
                Object value = serializer.deserializeValue(oldValue);
                // Reset for every record so that one record's replace flag does not carry over to
                // the next.
                replace.set(false);
                Object result = handler.nextValue(value, replace);
                if (result != null) {
                    if (replace.get()) {
                        byte[] newValue = serializer.serializeValue(result);
                        // Returns null when the key has already left the database during the
                        // iteration; nothing is written back then.
                        if (map.replace(e.getKey(), newValue) == null) {
                            logger.trace("no existing key={} in cache \"{}\". replace for {} failed.",
                                    logger.isTraceEnabled() ? HexUtil.conventBytesToHexString(e.getKey()) : "", dbName, result);
                        } else {
                            logger.trace("replace key={} in cache \"{}\" successed.", logger.isTraceEnabled() ? HexUtil.conventBytesToHexString(e.getKey()) : "", dbName);
                        }
                    }
                    // Any non-null result, replaced or not, keeps the record.
                    it.remove();
                }
            }
            try {
                // Skipped when the handler throws InterruptedException, so an interrupted pass
                // deletes nothing, but replacements already made stay.
                map.keySet().removeAll(tempMap.keySet());
            } catch (Exception e) {
                // A failed batch delete is only logged, and the remaining count is still returned.
                logger.error("cache error", e);
            }
            // Number of records left after the pass.
            return map.size();
        } catch (InterruptedException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException("cache error", e);
        }
    }

    /**
     * Opens an existing database file or creates a new one, and returns the records it already
     * holds, which can be nonzero after a restart. Throws if this name is already open.
     */
    public synchronized int createDatabase(String dbName) {
        if (!maps.containsKey(dbName)) {
            ByteArrayBinding keyBinding = new ByteArrayBinding();
            ByteArrayBinding dataBinding = new ByteArrayBinding();
            DatabaseConfig dbConfig = new DatabaseConfig();
            dbConfig.setAllowCreate(true);
            final Database db = env.openDatabase(null, dbName, dbConfig);
            dbs.put(dbName, db);
            ConcurrentMap<byte[], byte[]> map = new StoredMap<>(db, keyBinding, dataBinding, true);
            maps.put(dbName, map);
            int size = map.size();
            logger.info("Berkley DB \"{}\" created. Number of records={}", dbName, size);
            // Time the database was opened in this process, not when its file was created.
            created.put(dbName, new Date());
            return size;
        } else {
            throw new IllegalArgumentException("Database with name \"" + dbName + "\" already exists.");
        }
    }

    /**
     * Closes the database, removes it from local list of cached databases, but leaves file which contains data.
     *
     * @param dbName
     */
    public synchronized void closeDatabase(String dbName) {
        if (maps.containsKey(dbName)) {
            Database db = dbs.remove(dbName);
            db.close();
            maps.remove(dbName);
        } else {
            // Closing an unknown name is logged, not thrown.
            logger.error("Database with name \"" + dbName + "\" not exists.");
        }
    }

    public Date getCreatedDate(String dbName) {
        return created.get(dbName);
    }

    public void close() throws DatabaseException {
        // Every database is closed before the environment, which Berkeley DB requires.
        for (Map.Entry<String, Database> db : dbs.entrySet()) {
            db.getValue().close();
            logger.info("Berkley DB \"{}\" closed.", db.getKey());
        }
        maps.clear();
        dbs.clear();
        env.close();
        logger.info("Berkley DB shutdown.");
    }

    /**
     * @param dbName
     * @return Returns <code>true</code> if cache does not contain any elements for <code>dbName</code>
     */
    public boolean isEmpty(String dbName) {
        ConcurrentMap map = maps.get(dbName);
        if (map != null) {
            return map.isEmpty();
        } else {
            // An unopened database reports as empty.
            return true;
        }
    }

    public static interface IterationHandler {

        /**
         * Method processes every value from database in turn. If you want to replace value then return new object
         * and set replace variable. To keep the value unchanged return any non-null object without setting replace.
         *
         * @param value   current value from database.
         * @param replace if <code>replace.set(true)</code> then value will be replaced with the returned object.
         *
         * @return returned object replaces current <code>value</code> in database if <code>replace</code> is set.<br/>
         *         Returning <code>null</code> removes the record from database.
         *
         * @throws InterruptedException Interruption of this method means that iteration of database will be stopped
         *                              immediately.
         */
        Object nextValue(Object value, AtomicBoolean replace) throws InterruptedException;

    }

    class Serializer {

        byte[] serializeKey(Object obj) {
            if (obj instanceof Long) {
                // Big-endian 8 bytes, for example 1L gives 00 00 00 00 00 00 00 01.
                return ByteBuffer.allocate(8).putLong((Long) obj).array();
            } else if (obj instanceof String) {
                // Uses the platform default charset, so the same string can give other key bytes
                // under another default.
                return ((String) obj).getBytes();
            } else {
                // Only Long and String keys are accepted; a null key fails here with a
                // NullPointerException.
                throw new IllegalArgumentException("obj is class of " + obj.getClass());
            }
        }

        public byte[] serializeValue(Object obj) throws IOException {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            // Standard Java serialization: the value must be Serializable, and reading it back
            // needs the same classes on the classpath.
            out.writeObject(obj);
            return bytes.toByteArray();
        }

        public Object deserializeValue(byte[] bytes) throws IOException, ClassNotFoundException {
            ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
            ObjectInputStream ois = new ObjectInputStream(bais);
            return ois.readObject();
        }

    }

}
