/*
 * Builds a Spring context over the MongoDB database named by the mongo.uri property, then runs the
 * migration steps given as arguments. Every argument is resolved to a bean and a public method
 * before any step runs. Steps then run in argument order, each per-site step once for each site
 * that DbService.findSites returns. The process exits with the int that runSteps returns.
 */
package com.alvavia;

import com.alvavia.data.Site;
import com.alvavia.service.system.AppLoggers;
import com.alvavia.service.system.DbService;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;
import org.springframework.data.mongodb.MongoDatabaseFactory;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.SimpleMongoClientDatabaseFactory;
import org.springframework.util.ClassUtils;

/**
 * The start: creates the service layer's Spring context on the MongoDB database of the mongo.uri
 * setting, then runs each migration step named on the command line (Class.method) on every site.
 */
@Configuration
@ComponentScan
public class ServiceApplication {

    @Bean
    public SimpleMongoClientDatabaseFactory mongoDatabaseFactory(Environment environment) {
        // Falls back to a local default URI when mongo.uri is unset; the factory takes the
        // database name from the URI.
        return new SimpleMongoClientDatabaseFactory(environment.getProperty("mongo.uri", "mongodb://localhost:27017/ace"));
    }

    @Bean
    public MongoTemplate mongoTemplate(MongoDatabaseFactory mongoDatabaseFactory) {
        return new MongoTemplate(mongoDatabaseFactory);
    }

    public static void main(String[] args) throws ReflectiveOperationException {
        int exitCode;
        // The context is closed once the steps finish or throw. An exception leaves main by
        // throwing, so System.exit is not reached.
        try (var context = new AnnotationConfigApplicationContext(ServiceApplication.class)) {
            exitCode = runSteps(context, args);
        }
        System.exit(exitCode);
    }

    /**
     * Runs the named steps in order: one without a site parameter once, any other on every site,
     * given the Site or its id. Returns 1, running none, when a name is unknown.
     */
    public static int runSteps(ApplicationContext context, String... steps) throws ReflectiveOperationException {
        // Resolving everything first means a wrong name in the last argument stops the run before
        // the first step touches any data.
        List<Map.Entry<String, Method>> methods = new ArrayList<>();
        for (String step : steps) {
            Optional<Map.Entry<String, Method>> method = findStep(context, step);
            if (method.isEmpty()) {
                AppLoggers.MIGRATION.error("Unknown step {}", step);
                return 1;
            }
            methods.add(method.get());
        }
        // methods holds one entry per step in the same order, so index i pairs each step name with
        // its bean name and method.
        for (int i = 0; i < steps.length; i++) {
            Method method = methods.get(i).getValue();
            Object bean = context.getBean(methods.get(i).getKey());
            // A method with no parameters runs once for the whole database, not once per site.
            if (method.getParameterCount() == 0) {
                AppLoggers.MIGRATION.info("Running {}", steps[i]);
                method.invoke(bean);
                continue;
            }
            for (Site site : context.getBean(DbService.class).findSites()) {
                AppLoggers.MIGRATION.info("Running {} on site {}", steps[i], site.getId());
                // findStep admits only a single Site or String parameter, so anything not String
                // gets the Site itself. An exception from the step arrives as
                // InvocationTargetException and ends the run, leaving later sites and steps unrun.
                method.invoke(bean, method.getParameterTypes()[0] == String.class ? site.getId() : site);
            }
        }
        return 0;
    }

    /**
     * The name of the bean whose class is named, with the step method of that class (Object's aside).
     */
    private static Optional<Map.Entry<String, Method>> findStep(ApplicationContext context, String step) {
        // Splits at the last dot: SiteMigrator.migrate gives class SiteMigrator and method
        // migrate. With no dot, lastIndexOf gives -1, the class name becomes empty and the whole
        // argument is the method name.
        String className = step.substring(0, Math.max(step.lastIndexOf('.'), 0));
        String methodName = step.substring(step.lastIndexOf('.') + 1);
        // Matches beans by the simple name of their user class, so a Spring proxy counts as the
        // class it wraps. A qualified name such as a.b.Foo therefore matches nothing. getMethods
        // lists public methods, inherited ones included. When several beans or overloads fit, the
        // first one found wins.
        return Arrays.stream(context.getBeanDefinitionNames())
                .filter(name -> context.getType(name) != null
                        && ClassUtils.getUserClass(context.getType(name)).getSimpleName().equals(className))
                .flatMap(name -> Arrays.stream(ClassUtils.getUserClass(context.getType(name)).getMethods())
                        .filter(method -> method.getDeclaringClass() != Object.class && method.getName().equals(methodName))
                        .filter(method -> method.getParameterCount() == 0
                                || Arrays.equals(method.getParameterTypes(), new Class<?>[]{Site.class})
                                || Arrays.equals(method.getParameterTypes(), new Class<?>[]{String.class}))
                        .map(method -> Map.entry(name, method)))
                .findFirst();
    }
}
