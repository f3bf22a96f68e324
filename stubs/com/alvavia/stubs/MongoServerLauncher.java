package com.alvavia.stubs;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

/**
 * Stands in for a MongoDB server: mongo-java-server with its in-memory backend, listening on
 * loopback on the port given as the first argument (27017 by default) until the process is
 * stopped. Its data is lost when it stops.
 */
public final class MongoServerLauncher {

    private MongoServerLauncher() {
    }

    public static void main(String[] args) {
        MongoServer server = new MongoServer(new MemoryBackend());
        server.bind("127.0.0.1", args.length > 0 ? Integer.parseInt(args[0]) : 27017);
        System.out.println("MongoDB stand-in listening on " + server.getLocalAddress());
    }
}
