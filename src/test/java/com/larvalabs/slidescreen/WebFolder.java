/*
 * A JUnit TemporaryFolder rule that runs a WebServer over the folder for the length of one test
 * and publishes its base address in the "slidescreen.web" system property. Tests write response
 * files with serve() and build URLs from base.
 */
package com.larvalabs.slidescreen;

import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import standin.WebServer;

/** The web services of one test: the stand-in server answering from a temporary folder. */
public class WebFolder extends TemporaryFolder {

    public WebServer server;
    public String base;

    @Override
    protected void before() throws Throwable {
        super.before();
        server = new WebServer(getRoot());
        // start() returns the base address that tests put in front of served paths.
        base = server.start();
        System.setProperty("slidescreen.web", base);
    }

    @Override
    protected void after() {
        // The server stops before super.after() deletes the folder it serves.
        server.stop();
        System.clearProperty("slidescreen.web");
        super.after();
    }

    /** Serves text at path; single quotes become double quotes to keep fixtures short. */
    public void serve(String path, String text) throws IOException {
        File file = new File(getRoot(), path);
        // Creates missing parent directories, so nested paths such as "1/statuses/..." can be
        // served.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.replace('\'', '"').getBytes(StandardCharsets.UTF_8));
    }
}
