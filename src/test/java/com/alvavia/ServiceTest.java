/*
 * The base class for database tests. A static block starts one in-memory mongo-java-server, points
 * the mongo.uri system property at the port it bound and builds the Spring context from
 * ServiceApplication. That happens once per JVM, and every subclass shares the result. Before each
 * test the database is dropped. Helpers insert JSON documents, read networkconf entries back,
 * query any collection and build Site objects that are never stored.
 */
package com.alvavia;

import com.alvavia.data.Site;
import com.mongodb.client.model.Filters;

import java.util.ArrayList;
import java.util.List;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import org.bson.Document;
import org.junit.jupiter.api.BeforeEach;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.data.mongodb.core.MongoTemplate;

/**
 * The start's Spring context on an in-process mongo-java-server, emptied before each test.
 */
public abstract class ServiceTest {

    protected static final AnnotationConfigApplicationContext CONTEXT;

    static {
        MongoServer server = new MongoServer(new MemoryBackend());
        // Set before the context is created, so the context is built with this server's URI.
        System.setProperty("mongo.uri", "mongodb://127.0.0.1:" + server.bind().getPort() + "/ace");
        CONTEXT = new AnnotationConfigApplicationContext(ServiceApplication.class);
    }

    protected final MongoTemplate mongo = CONTEXT.getBean(MongoTemplate.class);

    @BeforeEach
    void emptyDatabase() {
        // Drops the whole database so no documents from an earlier test remain. The context and
        // its beans are kept.
        mongo.getDb().drop();
    }

    protected static <T> T bean(Class<T> type) {
        return CONTEXT.getBean(type);
    }

    /**
     * Each string is parsed as relaxed JSON, which is why the tests can use unquoted keys and
     * single quotes.
     */
    protected void insert(String collection, String... json) {
        for (String document : json) {
            mongo.getCollection(collection).insertOne(Document.parse(document));
        }
    }

    protected void networks(String... json) {
        insert("networkconf", json);
    }

    /**
     * Returns null when no networkconf document has that _id, which tests use to check that a
     * network was deleted.
     */
    protected Document net(String id) {
        return mongo.getCollection("networkconf").find(Filters.eq("_id", id)).first();
    }

    protected List<Document> find(String collection, String json) {
        return mongo.getCollection(collection).find(Document.parse(json)).into(new ArrayList<>());
    }

    /**
     * Builds a Site in memory with only its _id set. It is not inserted into the site collection.
     */
    protected static Site site(String id) {
        Site site = new Site();
        site.put("_id", id);
        return site;
    }
}
