/*
 * Opens the converter's window through EDFConverter.main inside the test JVM and drives it on the
 * event thread. Menus are reached by label path, and private widgets such as the file list, status
 * label and log are read by reflection. Files are added by calling the list's transfer handler
 * directly. Each test starts a fresh window after deleting the saved defaults from a shared
 * temporary home, and disposes it afterwards. Conversions run on a worker thread, so process polls
 * the status label, and the tests then compare the options line of the ASC files produced.
 */
package com.renritor.EDFConverter;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.FileDialog;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.TransferHandler;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The window as EDFConverter.main opens it, under a real X display, with the stand-in library. */
class WindowTest
{
  /**
   * Static because user.home is set once for the whole class before any window starts, so every
   * test shares this home.
   */
  @TempDir static Path home;
  @TempDir Path dir;
  edf2ascGUI app;

  @BeforeAll
  static void pointHomeAtTemp()
  {
    System.setProperty("user.home", home.toString());
    // The toolkit's own AWT file dialog, which a test can drive, rather than GTK's where present.
    System.setProperty("sun.awt.disableGtkFileDialogs", "true");
  }

  @BeforeEach
  void open() throws Exception
  {
    // Defaults saved by an earlier test would otherwise change the initial ticks and the flags of
    // every later conversion.
    Files.deleteIfExists(home.resolve(".edf2ascguidefault.props"));
    start();
  }

  @AfterEach
  void close() throws Exception
  {
    // Dispose runs on the event thread and the test waits for it, so no old window is left when
    // the next one opens.
    EventQueue.invokeAndWait(() -> app.dispose());
  }

  void start(String... args) throws Exception
  {
    // Restarting within a test, for instance to reread saved defaults, first disposes the current
    // window so only the new one remains.
    if (app != null) close();
    EDFConverter.main(args);
    // The tests rely on main having created the window by the time it returns.
    app = edf2ascGUI.getApp();
  }

  /**
   * Used for widgets that the window exposes through no public accessor.
   */
  Object field(String name) throws Exception
  {
    java.lang.reflect.Field f = edf2ascGUI.class.getDeclaredField(name);
    f.setAccessible(true);
    return f.get(app);
  }

  /**
   * Walks the menu bar one label at a time: each label must match an item at the current level,
   * and a JMenu's children become the next level. For Preferences, Eye Position Type, HREF it goes
   * bar, submenu, item. If two items share a label, the last one is taken.
   */
  JMenuItem menu(String... path)
  {
    Component[] items = app.getJMenuBar().getComponents();
    JMenuItem found = null;
    for (String label : path) {
      found = null;
      for (Component c : items)
        if (c instanceof JMenuItem && label.equals(((JMenuItem)c).getText())) found = (JMenuItem)c;
      assertNotNull(found, "menu item " + label);
      if (found instanceof JMenu) items = ((JMenu)found).getMenuComponents();
    }
    return found;
  }

  boolean ticked(String... path)
  {
    return ((JCheckBoxMenuItem)menu(path)).isSelected();
  }

  static void click(AbstractButton b) throws Exception
  {
    EventQueue.invokeAndWait(b::doClick);
  }

  /**
   * Depth-first over the children in order; the first match is returned, root itself is never
   * tested, and null means no match.
   */
  static <T> T find(Container root, Class<T> type, Predicate<T> p)
  {
    for (Component c : root.getComponents()) {
      if (type.isInstance(c) && p.test(type.cast(c))) return type.cast(c);
      if (c instanceof Container) {
        T t = find((Container)c, type, p);
        if (t != null) return t;
      }
    }
    return null;
  }

  /**
   * Polls every open window at 50 ms intervals up to 200 times, about 10 seconds, because dialogs
   * opened through invokeLater appear later.
   */
  static Window waitForWindow(Predicate<Window> p) throws Exception
  {
    for (int i = 0; i < 200; i++) {
      for (Window w : Window.getWindows())
        if (w.isShowing() && p.test(w)) return w;
      Thread.sleep(50);
    }
    throw new AssertionError("no such window");
  }

  List<File> listed() throws Exception
  {
    JList list = (JList)field("edfFileList");
    List<File> files = new ArrayList<>();
    for (int i = 0; i < list.getModel().getSize(); i++) files.add((File)list.getModel().getElementAt(i));
    return files;
  }

  /**
   * Simulates a drop by giving a file-list Transferable straight to the list's TransferHandler on
   * the event thread; the result is importData's answer.
   */
  boolean drop(File... files) throws Exception
  {
    JList list = (JList)field("edfFileList");
    Transferable t = new Transferable() {
      public DataFlavor[] getTransferDataFlavors() { return new DataFlavor[]{DataFlavor.javaFileListFlavor}; }
      public boolean isDataFlavorSupported(DataFlavor f) { return f.equals(DataFlavor.javaFileListFlavor); }
      public Object getTransferData(DataFlavor f) { return Arrays.asList(files); }
    };
    // A one-element array carries the result out of the lambda, since a captured local must be
    // effectively final.
    boolean[] done = new boolean[1];
    EventQueue.invokeAndWait(() -> done[0] = list.getTransferHandler().importData(new TransferHandler.TransferSupport(list, t)));
    return done[0];
  }

  File edf(String name) throws Exception
  {
    File f = dir.resolve(name).toFile();
    // Parent folders are created so names like sub/deeper/c.edf work.
    f.getParentFile().mkdirs();
    Files.write(f.toPath(), ("data of " + name).getBytes());
    return f;
  }

  String status() throws Exception
  {
    return ((JLabel)field("statusTextLabel")).getText();
  }

  String log() throws Exception
  {
    return ((JTextArea)field("logPane")).getText();
  }

  /** Clicks Process and waits until the worker thread reports its outcome. */
  String process() throws Exception
  {
    click((JButton)field("runButton"));
    // Stops once the status starts with Conversion, which both outcome messages do; after about 10
    // seconds it returns whatever is shown.
    for (int i = 0; i < 200 && !status().startsWith("Conversion"); i++) Thread.sleep(50);
    return status();
  }

  static String header(File asc) throws Exception
  {
    // The prefix is cut off but the following space is kept, so factory defaults read as "
    // -input".
    return Files.readAllLines(asc.toPath()).get(1).substring("** OPTIONS:".length());
  }

  @Test
  void opensWindowWithMenusTabsAndButtons() throws Exception
  {
    assertTrue(app.isShowing());
    assertEquals("EDF Converter EDF API stand-in 1.0", app.getTitle());
    assertEquals(3, app.getJMenuBar().getMenuCount());
    menu("File", "Add EDF File(s)");
    menu("Preferences", "Save Properties as Defaults");
    menu("Help", "Contents");
    JTabbedPane tabs = find(app.getContentPane(), JTabbedPane.class, t -> true);
    assertEquals("Selections", tabs.getTitleAt(0));
    assertEquals("Log", tabs.getTitleAt(1));
    assertNotNull(((JButton)field("addButton")).getIcon());
    assertNotNull(((JButton)field("removeButton")).getIcon());
    assertNotNull(find(app.getContentPane(), JButton.class, b -> "Process".equals(b.getText())));
    assertNotNull(find(app.getContentPane(), JButton.class, b -> "Exit".equals(b.getText())));
  }

  @Test
  void reparseStartOpensTheSameWindow() throws Exception
  {
    start("-reparse");
    assertTrue(app.isShowing());
    assertEquals("EDF Converter EDF API stand-in 1.0", app.getTitle());
    menu("Preferences", "Reset to Factory Defaults");
  }

  @Test
  void addKeepsNewEdfFilesChosenInTheFileDialog() throws Exception
  {
    File a = edf("a.edf");
    edf("b.EDF");
    edf("notes.txt");
    drop(a);
    // invokeLater rather than invokeAndWait: the file dialog is modal, and waiting on the click
    // would block this thread until it closed.
    EventQueue.invokeLater(() -> menu("File", "Add EDF File(s)").doClick());
    FileDialog fd = (FileDialog)waitForWindow(w -> w instanceof FileDialog);
    // The dialog is driven through its own parts: point it at dir, select every entry of the
    // multi-select list, then fire OK's action directly. Of a.edf, b.EDF and notes.txt, only b.EDF
    // should be added, since a is already listed and notes.txt is no EDF file.
    EventQueue.invokeAndWait(() -> {
      fd.setDirectory(dir.toString());
      java.awt.List files = find(fd, java.awt.List.class, java.awt.List::isMultipleMode);
      for (int i = 0; i < files.getItemCount(); i++) files.select(i);
      Button ok = find(fd, Button.class, b -> b.getLabel().equals("OK"));
      ok.dispatchEvent(new java.awt.event.ActionEvent(ok, java.awt.event.ActionEvent.ACTION_PERFORMED, "OK"));
    });
    // Files are added after the dialog closes, so this polls up to about 5 seconds for the second
    // entry.
    for (int i = 0; i < 100 && listed().size() < 2; i++) Thread.sleep(50);
    assertEquals(List.of(a, dir.resolve("b.EDF").toFile()), listed());
  }

  @Test
  void dropAddsEdfFilesFromFoldersRecursivelyWithoutDuplicates() throws Exception
  {
    File a = edf("a.edf");
    File b = edf("sub/b.EDF");
    File c = edf("sub/deeper/c.edf");
    edf("sub/notes.txt");
    assertTrue(drop(a));
    // A folder, a duplicate of a and a file that does not exist: the folder yields a, b and c from
    // every depth, notes.txt is skipped and a is not listed twice.
    assertTrue(drop(dir.toFile(), a, dir.resolve("x.txt").toFile()));
    List<File> files = listed();
    assertEquals(3, files.size());
    assertTrue(files.containsAll(List.of(a, b, c)));
  }

  @Test
  void removeTakesSelectedEntriesOffTheList() throws Exception
  {
    File a = edf("a.edf"), b = edf("b.edf"), c = edf("c.edf");
    drop(a, b, c);
    JList list = (JList)field("edfFileList");
    // Indices 0 and 2 are a and c, so only b remains; the menu item then removes b.
    EventQueue.invokeAndWait(() -> list.setSelectedIndices(new int[]{0, 2}));
    click((JButton)field("removeButton"));
    assertEquals(List.of(b), listed());
    EventQueue.invokeAndWait(() -> list.setSelectedIndex(0));
    click(menu("File", "Remove EDF Files(s)"));
    assertEquals(List.of(), listed());
  }

  @Test
  void processConvertsEachListedFileBesideIt() throws Exception
  {
    File a = edf("a.edf"), b = edf("B.EDF");
    drop(a, b);
    assertEquals("Conversion Completed", process());
    // With factory defaults output goes beside the source, so there is no -p flag.
    assertEquals(" -input", header(dir.resolve("a.asc").toFile()));
    assertTrue(Files.readString(dir.resolve("B.asc")).endsWith("data of B.EDF"));
    assertTrue(log().contains("processing file " + a.getPath()));
    assertTrue(log().contains("converted to " + dir.resolve("B.asc")));
  }

  @Test
  void processReportsAnAbortWhenTheLastFileStopsShort() throws Exception
  {
    File a = edf("a.edf"), gone = edf("gone.edf");
    drop(a, gone);
    // Deleted after the drop, so the last listed file cannot be read; the run reports the abort,
    // yet a.asc is still written.
    Files.delete(gone.toPath());
    assertEquals("Conversion Aborted! All data may not be converted properly!", process());
    assertTrue(Files.exists(dir.resolve("a.asc")));
    assertTrue(log().contains("cannot read EDF file " + gone.getPath()));
  }

  @Test
  void processWithAnEmptyListConvertsNothing() throws Exception
  {
    assertEquals("Conversion Completed", process());
    assertEquals("", log());
  }

  @Test
  void selectedOptionsPassTheirFlagsInTableOrder() throws Exception
  {
    click(menu("Preferences", "Output Velocity Data"));
    click(menu("Preferences", "UTF Encoding"));
    click(menu("Preferences", "Eye Position Type", "HREF"));
    click(menu("Preferences", "Samples / Events", "Output Events Only"));
    click(menu("Preferences", "EyeLink 3", "Output Pupil Ellipse"));
    click(menu("Preferences", "Block WebLink Mouse Positions"));
    // Choosing Output Events Only unticks this item, so the Samples / Events items exclude one
    // another.
    assertFalse(ticked("Preferences", "Samples / Events", "Output Samples and Events"));
    drop(edf("a.edf"));
    process();
    // Flags follow a fixed order, not click order: UTF, clicked second, comes first, and the
    // pupil-ellipse flag comes after -input.
    assertEquals(" -utf -e -vel -sh -fout _MousePosition_ -input -pe", header(dir.resolve("a.asc").toFile()));
  }

  @Test
  void sceneLinkOptionsAreIndependentAndPassTheirFlags() throws Exception
  {
    click(menu("Preferences", "SceneLink Options", "Gaze Map"));
    click(menu("Preferences", "SceneLink Options", "Insert Frame Numbers"));
    // Gaze Map stays ticked after Insert Frame Numbers is chosen, unlike the radio groups.
    assertTrue(ticked("Preferences", "SceneLink Options", "Gaze Map"));
    drop(edf("a.edf"));
    process();
    assertEquals(" -gazemap -insertframe -input", header(dir.resolve("a.asc").toFile()));
  }

  @Test
  void untickedOriginalDirectoryWritesToTheChosenDirectory() throws Exception
  {
    File out = Files.createDirectory(dir.resolve("out")).toFile();
    JMenu location = (JMenu)menu("Preferences", "ASC Output Directory");
    // The output-directory menu stays disabled while saving beside the source is ticked, and
    // unticking it enables the menu.
    assertFalse(location.isEnabled());
    click(menu("Preferences", "Save ASC File(s) to Original EDF Directory"));
    assertTrue(location.isEnabled());
    // Its first item opens a JFileChooser in a modal dialog; invokeLater leaves this thread free
    // to find and approve it.
    EventQueue.invokeLater(() -> ((JMenuItem)location.getMenuComponent(0)).doClick());
    JDialog d = (JDialog)waitForWindow(w -> w instanceof JDialog && find((JDialog)w, JFileChooser.class, c -> true) != null);
    JFileChooser chooser = find(d, JFileChooser.class, c -> true);
    EventQueue.invokeAndWait(() -> {
      chooser.setSelectedFile(out);
      chooser.approveSelection();
    });
    drop(edf("a.edf"));
    process();
    assertFalse(Files.exists(dir.resolve("a.asc")));
    // Output goes only to the chosen folder, and the options gain -p followed by its path.
    assertEquals(" -input -p " + out.getPath(), header(new File(out, "a.asc")));
  }

  @Test
  void savedPropertiesAreReadAtTheNextStart() throws Exception
  {
    click(menu("Preferences", "Output Velocity Data"));
    click(menu("Preferences", "Save ASC File(s) to Original EDF Directory"));
    click(menu("Preferences", "Save Properties as Defaults"));
    assertTrue(Files.readString(home.resolve(".edf2ascguidefault.props")).contains("outputVelocityData=true"));
    start();
    assertTrue(ticked("Preferences", "Output Velocity Data"));
    // After a restart the saved values come back, including the unticked original-directory option
    // and the enabled menu that follows from it.
    assertFalse(ticked("Preferences", "Save ASC File(s) to Original EDF Directory"));
    assertTrue(menu("Preferences", "ASC Output Directory").isEnabled());
  }

  @Test
  void resetRestoresFactoryOptions() throws Exception
  {
    click(menu("Preferences", "Output Velocity Data"));
    click(menu("Preferences", "Output Input Values"));
    click(menu("Preferences", "Eye Position Type", "Raw"));
    click(menu("Preferences", "Save ASC File(s) to Original EDF Directory"));
    click(menu("Preferences", "Reset to Factory Defaults"));
    assertFalse(ticked("Preferences", "Output Velocity Data"));
    assertTrue(ticked("Preferences", "Output Input Values"));
    assertTrue(ticked("Preferences", "Eye Position Type", "Gaze"));
    assertFalse(ticked("Preferences", "Eye Position Type", "Raw"));
    assertTrue(ticked("Preferences", "Samples / Events", "Output Samples and Events"));
    assertTrue(ticked("Preferences", "Binocular Recording", "Output Binocular Data"));
    assertTrue(ticked("Preferences", "Save ASC File(s) to Original EDF Directory"));
    assertFalse(menu("Preferences", "ASC Output Directory").isEnabled());
  }

  @Test
  void newClearsTheListAndLogAndReloadsSavedDefaults() throws Exception
  {
    click(menu("Preferences", "Output Velocity Data"));
    click(menu("Preferences", "Save Properties as Defaults"));
    // Ticked after the save, so New should drop it again while keeping the saved velocity option.
    click(menu("Preferences", "Run in Fail Safe Mode"));
    drop(edf("a.edf"));
    process();
    click(menu("File", "New"));
    assertEquals(List.of(), listed());
    assertEquals("", log());
    // New resets the status to a single space, not an empty string.
    assertEquals(" ", status());
    assertTrue(ticked("Preferences", "Output Velocity Data"));
    assertFalse(ticked("Preferences", "Run in Fail Safe Mode"));
  }

  @Test
  void aboutShowsTitleAndCopyright() throws Exception
  {
    EventQueue.invokeLater(() -> menu("Help", "About").doClick());
    // The About text is read from the option pane before the dialog is disposed.
    JDialog d = (JDialog)waitForWindow(w -> w instanceof JDialog && find((JDialog)w, JOptionPane.class, p -> true) != null);
    String message = (String)find(d, JOptionPane.class, p -> true).getMessage();
    EventQueue.invokeAndWait(d::dispose);
    assertTrue(message.contains("EDF Converter EDF API stand-in 1.0"));
    assertTrue(message.contains("Copyright"));
  }
}
