package com.socks.library;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LogTest {

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void fAppendsTaggedLineToErrorLogInWorkFolder() throws Exception {
        File log = new File(L.logDir, "e.log");
        assertEquals("log", L.logDir.getName());
        assertEquals("dzqm", L.logDir.getParentFile().getName());
        String before = log.exists() ? read(log) : "";

        L.f("t", "hello");
        L.f("t", "again");

        String text = read(log);
        assertTrue(text.startsWith(before));
        String added = text.substring(before.length());
        assertTrue(added, added.matches("TIME:[^\\n]*, TAG: ?t, MSG:hello\\nTIME:[^\\n]*, TAG: ?t, MSG:again\\n"));
    }

    @Test
    public void fWithNullMessageWritesStackTrace() throws Exception {
        File log = new File(L.logDir, "e.log");
        String before = log.exists() ? read(log) : "";

        L.f("t", null, new IllegalStateException("boom"));

        String added = read(log).substring(before.length());
        assertTrue(added, added.contains("t, MSG:\n stackTraceString:\njava.lang.IllegalStateException: boom"));
        assertTrue(added, added.contains("at com.socks.library.LogTest.fWithNullMessageWritesStackTrace"));
        assertTrue(added, !added.contains("null"));
    }
}
