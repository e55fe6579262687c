/*
 * Runs the converter's main class in a child JVM with its own temporary home and input folder,
 * then checks what it prints and the ASC files it writes. The run helper builds the java command
 * from the current JVM's home, library path and classpath, so the child loads the same classes and
 * native library. The edf helper writes small inputs whose text the converted files are expected
 * to carry. Only standard output is returned, and only after the child has exited with code 0.
 */
package com.renritor.EDFConverter;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The command-line conversion, started as its users start it, with the stand-in library. */
class CommandLineTest
{
  /**
   * Passed to the child as user.home, so a defaults file written here is the one it reads; each
   * test starts with an empty one.
   */
  @TempDir Path home;
  @TempDir Path dir;

  String run(String... files) throws Exception
  {
    List<String> cmd = new ArrayList<>(List.of(
        System.getProperty("java.home") + "/bin/java",
        "-Djava.awt.headless=true",
        "-Duser.home=" + home,
        "-Djava.library.path=" + System.getProperty("java.library.path"),
        "-cp", System.getProperty("java.class.path"),
        EDFConverter.class.getName()));
    // Names are resolved inside dir, so missing.edf becomes an absolute path to a file that need
    // not exist.
    for (String f : files) cmd.add(dir.resolve(f).toString());
    Process p = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.DISCARD).start();
    // Reading all output before waitFor keeps the child from blocking on a full stdout pipe.
    String out = new String(p.getInputStream().readAllBytes());
    assertEquals(0, p.waitFor());
    return out;
  }

  Path edf(String name) throws Exception
  {
    return Files.write(dir.resolve(name), ("data of " + name).getBytes());
  }

  @Test
  void convertsEachEdfArgumentWithFactoryDefaultsAndSkipsOthers() throws Exception
  {
    edf("a.edf");
    edf("b.EDF");
    edf("notes.txt");
    String out = run("missing.edf", "a.edf", "notes.txt", "b.EDF");
    assertTrue(out.contains("cannot read EDF file " + dir.resolve("missing.edf")), out);
    assertTrue(out.contains("processing file " + dir.resolve("b.EDF")), out);
    assertTrue(out.contains("converted to " + dir.resolve("a.asc")), out);
    assertFalse(out.contains("notes.txt"), out);
    assertFalse(Files.exists(dir.resolve("notes.asc")));
    List<String> asc = Files.readAllLines(dir.resolve("b.asc"));
    // With no saved defaults the options line holds only -input, and the bytes of the input follow
    // the two header lines.
    assertEquals(List.of("** CONVERTED FROM " + dir.resolve("b.EDF"), "** OPTIONS: -input", "data of b.EDF"), asc);
  }

  @Test
  void usesSavedPreferences() throws Exception
  {
    File out = Files.createDirectory(dir.resolve("out")).toFile();
    Files.writeString(home.resolve(".edf2ascguidefault.props"),
        "outputVelocityData=true\nreparse=true\nsaveASCtoEDFdir=false\noutputPathString=" + out + "\n");
    edf("a.edf");
    run("a.edf");
    assertEquals("** OPTIONS: -vel -p " + out, Files.readAllLines(new File(out, "a.asc").toPath()).get(1));
  }
}
