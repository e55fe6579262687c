/*
 * Drives a native EDF-to-ASC converter either from a Swing window or straight from the command
 * line. main loads saved options into the static props and loads the native library, then either
 * builds the window or turns every argument into a File and converts at once. In the window, files
 * reach the list through file dialogs, directory recursion or drag and drop, and the Preferences
 * checkboxes are kept in step with props through allMenuItms, keyed by the names in
 * propertyOptionMap. On Process, updateProperties rebuilds props from the checkboxes and a worker
 * thread calls processEDFFiles, which turns props and the file list into an argument array for
 * runedf2asc. The native side reports back through the static progressUpdate and printLog, which
 * forward to the window held in app or, with no window, print to standard output. props must be
 * loaded before the constructor runs, because initPropertiesMenu reads it, and the library must be
 * loaded before the constructor calls getEDFAPIVersion.
 */
package com.renritor.EDFConverter;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.ListModel;
import javax.swing.ProgressMonitor;
import javax.swing.SwingConstants;
import javax.swing.TransferHandler;

/**
 * This class uses the native EDF API library to convert an EDF File to an ASC
 * text file. It uses SWING to display a GUI to the user.
 * This classes main method will either pass any supplied command
 * line arguments to the EDF API, or, if no files
 * or command line arguments are suplied, this class
 * will display the GUI.
 */
public final class edf2ascGUI extends JFrame implements ActionListener{

  /**
   * Guards loadDLL so that repeated calls skip System.loadLibrary; it becomes true only after a
   * load returns without throwing.
   */
  private static boolean      dllloaded = false;
  /**
   * Holds the last text given to setStatusText, so that initComponents can seed the label with
   * text that was set before the label existed.
   */
  private static String statusText             = null;
  /**
   * Static so the command-line path, which builds no window, can use it too; null stands for the
   * user's home directory, which outputPathString() fills in on first use.
   */
  private static String outputPathString = null; 
  
  /**
   * When checked, processEDFFiles passes no "-p" directory; its listener enables
   * saveASClocationMenu only while it is cleared.
   */
  private JCheckBoxMenuItem saveASCtoEDFdirCheckBoxMenuItem;
  private JCheckBoxMenuItem encodingCheckBoxMenuItem;
  private JCheckBoxMenuItem reparseCheckBoxMenuItem;
  private JMenuItem reset;
  private JMenuItem saveProperties;


  private JMenuItem         newMenuItem;
  private JMenuItem         addMenuItem;
  private JMenuItem         exitMenuItem;
  private JMenuItem         aboutMenuItem;
  private JMenuItem         contentsMenuItem;
  private JMenuItem         removeMenuItem;
  private JMenuItem          outputPathMenuItem;

  private JMenu             saveASClocationMenu;
  private JLabel            statusTextLabel;
  private JButton           cancelButton;
  private JButton           addButton;
  private JButton           removeButton;
  private JButton           runButton;
  /**
   * Its model holds File objects; runButtonActionPerformed casts every element to File.
   */
  private JList             edfFileList;
  /**
   * Maps each option key string to its checkbox. generateMenu fills it for the menuTable entries
   * and initComponents adds UTFEncoding directly; updateProperties and initPropertiesMenu look up
   * every propertyOptionMap key here.
   */
  private Hashtable         allMenuItms;
  private JTextArea logPane;
  /**
   * Start directory for the file chooser used on Windows, remembered only after an approved
   * selection and saved to props by updateProperties when it still exists.
   */
  private File lastDirectoryAccessed;
  
  
  
  /**
   * UI for EDF to ASC conversion interface.
   * @param reparse Determines if the reparse option is offered in the preferences menu.
   */
  public edf2ascGUI(boolean reparse)
  {
    super();
    setIconImage(new ImageIcon(getClass().getResource("/edf2asc.png")).getImage());
    // statusTextLabel is still null here, so only the static statusText is set; initComponents
    // copies it into the label.
    setStatusText(" ");
    initComponents(reparse);
    // Sets each checkbox from props, so loadProperties must already have run, as main does before
    // constructing.
    initPropertiesMenu();
    // getEDFAPIVersion is native, so the library must be loaded before the window is constructed.
    setTitle(getTitle()+" "+getEDFAPIVersion());
    this.addWindowListener(new WindowAdapter()
    {
        @Override
        public void windowActivated(WindowEvent e)
        {
          repaint();
        }
    } );
    
    
  }
  

  /** Action Listener */
  @Override
  public void actionPerformed(ActionEvent e) {
   // Dispatches on source identity for the items and buttons registered with this listener in
   // initComponents; the exit item and the Exit button both end in exitForm, which ends the JVM.
   if(e.getSource() == exitMenuItem)
    cancelButtonActionPerformed(e);
   else if(e.getSource() == aboutMenuItem)
    aboutMenuItemActionPerformed(e);
   else if(e.getSource() == contentsMenuItem)
    contentsMenuItemActionPerformed(e);
   else if(e.getSource() == newMenuItem)
    newMenuItemActionPerformed(e);
   else if(e.getSource() == runButton)
    runButtonActionPerformed(e);
   else if(e.getSource() == cancelButton)
    cancelButtonActionPerformed(e);
   else if((e.getSource() == addMenuItem) || (e.getSource() == addButton))
    addButtonActionPerformed(e);
   else if((e.getSource() == removeMenuItem) || (e.getSource() == removeButton))
    removeButtonActionPerformed(e);
  }
  


  private void initComponents(boolean reparse) { 
    // globalInit must run first; everything below configures the component fields it creates.
    globalInit();
    
    final JMenu                  preferencesMenu          = new JMenu(); 
    final JMenu                  helpMenu                 = new JMenu();
    final JPanel                topPanel                  = new JPanel();
    final JPanel                buttonRow                 = new JPanel();
    final JPanel                listPanel                 = new JPanel();
    final JPanel                bottomPanel               = new JPanel();
    final JLabel                convListLabel             = new JLabel();
    final JScrollPane           filesScrollPane           = new JScrollPane();
    final JPanel                statusTextPanel           = new JPanel();
    final JMenuBar    menuBar           = new JMenuBar();
    final JMenu                  fileMenu                  = new JMenu();
    final java.awt.Dimension    listSize                  = new java.awt.Dimension(500, 350);
   
    setTitle("EDF Converter");
    setResizable(false);
    topPanel.setLayout(new BorderLayout());
    listPanel.setLayout(new BorderLayout());
    buttonRow.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT));
    convListLabel.setHorizontalAlignment(SwingConstants.CENTER);
    convListLabel.setText("EDF File(s) to Convert");
    listPanel.add(convListLabel, BorderLayout.NORTH);
    
    filesScrollPane.setPreferredSize(listSize);
    filesScrollPane.setViewportView(edfFileList);
    listPanel.add(filesScrollPane, BorderLayout.CENTER);
    
    addButton.setIcon(new ImageIcon(getClass().getResource("/open.gif")));
    addButton.setToolTipText("Add EDF Files to Convert");
    buttonRow.add(addButton);
    removeButton.setIcon(new ImageIcon(getClass().getResource("/delete.gif")));
    removeButton.setToolTipText("Remove Selected EDF Files from Conversion List");
    buttonRow.add(removeButton);
 
    topPanel.add(buttonRow, BorderLayout.CENTER);
    
    JScrollPane logScrollPane = new JScrollPane();
    logScrollPane.setViewportView(logPane);
    
    

    
    JPanel selectionsPanel = new JPanel();
    selectionsPanel.setLayout(new BorderLayout());
    // A selected tab's title is always drawn black, whatever foreground the tab was given.
    JTabbedPane tabbedPane = new JTabbedPane(){
        @Override
        public Color getForegroundAt(int index)
        {
          if(getSelectedIndex()==index)
            return Color.BLACK;
          return super.getForegroundAt(index);
        }
    };
    tabbedPane.setDoubleBuffered(true);
    
    tabbedPane.addTab("Selections", selectionsPanel);
    tabbedPane.addTab("Log", logScrollPane);

    
    filesScrollPane.setPreferredSize(listSize);
    
    runButton.setText("Process");
    bottomPanel.add(runButton);
    cancelButton.setText("Exit");
    bottomPanel.add(cancelButton);
    selectionsPanel.add(topPanel, BorderLayout.NORTH);
    selectionsPanel.add(listPanel, BorderLayout.CENTER);
    selectionsPanel.add(bottomPanel, BorderLayout.SOUTH);
    
    getContentPane().add(tabbedPane, BorderLayout.CENTER);
    statusTextPanel.setLayout(new BorderLayout());
    // Shows the text stored by the constructor's earlier setStatusText call.
    statusTextLabel.setText(statusText);
    statusTextPanel.add(statusTextLabel, BorderLayout.CENTER);
 
    getContentPane().add(statusTextPanel, BorderLayout.SOUTH);
    fileMenu.setText("File");
    newMenuItem.setText("New");
    fileMenu.add(newMenuItem);
    fileMenu.add(new JSeparator());
    addMenuItem.setText("Add EDF File(s)");
    fileMenu.add(addMenuItem);
    removeMenuItem.setText("Remove EDF Files(s)");
    fileMenu.add(removeMenuItem);
    // On Mac OS X neither the Exit nor the About item is added to a menu, though both still get
    // listeners below.
    if(!isOSX())
    {
      fileMenu.add(new JSeparator());
      exitMenuItem.setText("Exit");
      fileMenu.add(exitMenuItem);
    }
    menuBar.add(fileMenu);
    preferencesMenu.removeAll();
    preferencesMenu.setText("Preferences");
    // Only the starting state; initPropertiesMenu later resets it from the saveASCtoEDFdir
    // property, defaulting to checked.
    saveASCtoEDFdirCheckBoxMenuItem.setSelected(true);
    saveASCtoEDFdirCheckBoxMenuItem.setText("Save ASC File(s) to Original EDF Directory");
    saveASCtoEDFdirCheckBoxMenuItem.addActionListener(new ActionListener(){

      @Override
      public void actionPerformed(ActionEvent arg0)
      {
        saveASClocationMenu.setEnabled(!saveASCtoEDFdirCheckBoxMenuItem.isSelected());
      }
      
    });
    
    preferencesMenu.add(saveASCtoEDFdirCheckBoxMenuItem);

    saveASClocationMenu.setText("ASC Output Directory");
    // outputPathString() fills in the home directory when no path is set, which also leaves
    // outputPathString non-null for updateProperties.
    outputPathMenuItem.setText( outputPathString());
    outputPathMenuItem.addActionListener(new ActionListener(){
      @Override
      public void actionPerformed(ActionEvent e)
      {
              outputPathMenuItemActionPerformed(e);
      }});

    saveASClocationMenu.add(outputPathMenuItem);
    preferencesMenu.add(saveASClocationMenu);
    encodingCheckBoxMenuItem.setSelected(false);
    encodingCheckBoxMenuItem.setText(getTranslatedText("UTFEncoding"));
    // UTFEncoding is in propertyOptionMap but not in menuTable, so it is registered by hand;
    // without this entry updateProperties would find no checkbox for that key.
    allMenuItms.put("UTFEncoding",encodingCheckBoxMenuItem);
    preferencesMenu.add(encodingCheckBoxMenuItem);
    
    
    // Builds the remaining option checkboxes from menuTable and registers each one in allMenuItms
    // under its key.
    generateMenu(menuTable, preferencesMenu, null);
    
    
    
    reset.setText("Reset to Factory Defaults");
    reset.addActionListener( new ActionListener(){
      @Override
      public void actionPerformed( ActionEvent e ) {
        resetToFactoryDefaults();
      }});
    
    saveProperties.setText("Save Properties as Defaults");
    saveProperties.addActionListener(new ActionListener(){
      // props is rebuilt from the current checkboxes before it is written, so the saved file
      // matches what the menus show.
      public void actionPerformed( ActionEvent e ) {
        updateProperties();
        saveProperties();
      }});

    
    preferencesMenu.add(new JSeparator());
    preferencesMenu.add(reset);
    preferencesMenu.add(saveProperties);
    
    // The reparse item is added only on Windows and only when main was started with "-reparse";
    // elsewhere it stays unselected, so updateProperties records reparse as false.
    if(isWindows())
    {

      reparseCheckBoxMenuItem.setSelected(false);
      reparseCheckBoxMenuItem.setText("Reparse");
      reparseCheckBoxMenuItem.addActionListener(new ActionListener(){


        @Override
        public void actionPerformed(ActionEvent e)
        {
          reparseMenuItemActionPerformed(e);
        }});
      
      if(reparse) preferencesMenu.add(reparseCheckBoxMenuItem);
     
    }

    menuBar.add(preferencesMenu);
    helpMenu.setText("Help");

    aboutMenuItem.setText("About");
    if(!isOSX())
      helpMenu.add(aboutMenuItem);
   
    contentsMenuItem.setText("Contents");
    helpMenu.add(contentsMenuItem);
    menuBar.add(helpMenu);
    setJMenuBar(menuBar);
       
    //Add listeners
    exitMenuItem.addActionListener(this);
    aboutMenuItem.addActionListener(this);
    contentsMenuItem.addActionListener(this);
    newMenuItem.addActionListener(this);
    addMenuItem.addActionListener(this);
    removeMenuItem.addActionListener(this);
    addButton.addActionListener(this);
    removeButton.addActionListener(this);
    runButton.addActionListener(this);
    cancelButton.addActionListener(this);
    // Closing the window ends the JVM through exitForm, even while a conversion thread is running.
    addWindowListener(new java.awt.event.WindowAdapter() {
      @Override
      public void windowClosing(java.awt.event.WindowEvent e) {
        exitForm();
      }
    });
    
    // Any press in the list clears the completion or error text left in the status bar.
    edfFileList.addMouseListener(
        new MouseAdapter()
        {
          @Override
          public void mousePressed(MouseEvent e){
            setStatusText(" ");
          }
        });
 
    // drag and drop
    edfFileList.setTransferHandler(new EDFFileTransferHandler());
    
    pack();
    Font font = new Font("Courier",Font.PLAIN,12);
    logPane.setFont(font);
    statusTextLabel.setFont(font);
    setResizable(true);

  }
  
  
  /**
   * Creates each component field referenced by initComponents; the lists and maps start empty.
   */
  private void globalInit(){
    saveASCtoEDFdirCheckBoxMenuItem = new JCheckBoxMenuItem();
    encodingCheckBoxMenuItem = new JCheckBoxMenuItem();
    reparseCheckBoxMenuItem   = new JCheckBoxMenuItem();
    reset                     = new JMenuItem();
    saveProperties            = new JMenuItem();
    newMenuItem               = new JMenuItem();
    addMenuItem               = new JMenuItem();
    exitMenuItem              = new JMenuItem();
    aboutMenuItem             = new JMenuItem();
    contentsMenuItem          = new JMenuItem();
    removeMenuItem            = new JMenuItem();
    outputPathMenuItem        = new JMenuItem();
    saveASClocationMenu       = new JMenu();
    statusTextLabel           = new JLabel();
    cancelButton              = new JButton();
    addButton                 = new JButton();
    removeButton              = new JButton();
    runButton                 = new JButton();
    edfFileList               = new JList();
    allMenuItms               = new Hashtable();
    logPane                    = new JTextArea();

  }
  

  /**
   * Help page path under the Java runtime directory, used when neither Windows nor Mac OS X is
   * detected.
   */
  private String getLinuxDocPath()
  {
    return
        System.getProperty("java.home")+
        File.separator+
    "EDFConverter.help"+
    File.separator+
    "Contents"+
    File.separator+
    "Resources"+
    File.separator+
    "English.lproj"+
    File.separator+
    "EDFConverter.html";
  }
  
  /**
   * Opens help by platform: on Windows a CHM file in the working directory through the native
   * openDocument, on Mac OS X an HTML page inside the application bundle through "open", and
   * elsewhere an HTML page through xdg-open. Any exception is printed and shown in an error
   * dialog.
   */
  private void contentsMenuItemActionPerformed(ActionEvent e)
  {
    
    try
    {
      if(isWindows()){
        openDocument(exeDir()+File.separator+"EDF2ASC.chm");
      }
      else if(isOSX()){
        String helpPath = getAppPath()+
        File.separator+
        "Contents"+
        File.separator+
        "Resources"+
        File.separator+
        "EDFConverter.help"+
        File.separator+
        "Contents"+
        File.separator+
        "Resources"+
        File.separator+
        "English.lproj"+
        File.separator+
        "EDFConverter.html";
        // Unlike the xdg-open branch, this one does not read the process output into the log.
        Runtime.getRuntime().exec(new String[]{"open", helpPath});
      }
      else{
        printResults(Runtime.getRuntime().exec(new String[]{"xdg-open", getLinuxDocPath()}));
      }
    }
    catch(Exception ex){
      ex.printStackTrace();
      JOptionPane.showMessageDialog(this,  ex.getMessage(), getTitle(), JOptionPane.ERROR_MESSAGE);
    }
  
  }
  
  
  /**
   * Climbs three levels above java.home; for example, java.home "/a/b/c/d" gives "/a".
   */
  public String getAppPath() throws Exception {
    File javaHome =
        new File(System.getProperty("java.home"));
    return javaHome.getParentFile().getParentFile().getParentFile().getAbsolutePath();
  }
  
  /**
   * Reads the process's standard output until it ends, blocking the calling thread meanwhile.
   * readLine strips line terminators, so lines are appended back to back.
   */
  public void printResults(Process proc) throws IOException {

    logPane.append("\nResult from open help doc:");
    BufferedReader reader = 
        new BufferedReader(new InputStreamReader(proc.getInputStream()));
    String line = "";
    while ((line = reader.readLine())!= null) {
      logPane.append(line);
    }
  }
  
  void aboutMenuItemActionPerformed(ActionEvent e)
  {
    int currentYear = Calendar.getInstance().get(Calendar.YEAR);
    String aboutMessage = "\n" + getTitle() +" "+"\n\nCopyright\u00a9 2002-"+currentYear+" Acme Optics Corp.";
    aboutMessage += "\nEyeLink\u00aeis a registered trademark of Acme Optics Corp." ;
    StringTokenizer strtok = new StringTokenizer(getTitle());
    String progTitle = "";
    // The dialog title joins the first three whitespace-separated words of the window title,
    // without spaces, only when the title has more than three words; for example, "EDF Converter A
    // B" gives "EDFConverterA", while a title of three words or fewer gives an empty title.
    if (strtok.countTokens()>3)progTitle = strtok.nextToken()+ strtok.nextToken()+strtok.nextToken();
    JOptionPane.showMessageDialog(this,
        aboutMessage,
        progTitle,
        JOptionPane.PLAIN_MESSAGE);
  }
  
  
  public static boolean isWindows() {
    // Lowercased with Locale.US so the match does not depend on the default locale; any os.name
    // containing "nt" or "windows" counts as Windows.
    String osName = System.getProperty("os.name").toLowerCase(Locale.US);
    if(osName.indexOf("nt") > -1 ||
        osName.indexOf("windows") > -1||
        osName.indexOf("windows") > -1) 
      return true;
    else
      return false;
  }
  
  public static boolean isWindows7() {
    // os.version is scaled by ten and truncated before comparing; for example, "6.1" gives 61,
    // which is above 60, while "6.0" gives 60, which is not. A missing property defaults to "4.0",
    // and a version that is not a plain number makes parseDouble throw NumberFormatException.
    if (isWindows() && (int) (java.lang.Double
        .parseDouble(System.getProperty("os.version", "4.0")) * 10) > 60)
      return true;
    else
      return false;
  }
  
  
  /**
   * Each call returns a new chooser whose updateUI only delegates, so a chooser keeps no directory
   * between dialogs unless the caller sets one.
   */
  public static JFileChooser getFileChooser(){
    return new JFileChooser(){
      @Override
      public void updateUI(){
          super.updateUI();
      }
    };
  }
  
  /**
   * Picks the ASC output directory, starting from the current one. Cancelling leaves it unchanged;
   * a selection updates the static path and the menu label, and it reaches disk only when the
   * properties are saved.
   */
  private void outputPathMenuItemActionPerformed(ActionEvent e)
  {
    JFileChooser fileChooser = getFileChooser();

    fileChooser.setCurrentDirectory(new File(outputPathString()));
    fileChooser.setFileSelectionMode(
        JFileChooser.DIRECTORIES_ONLY);
    fileChooser.setMultiSelectionEnabled(false);
    
      if(fileChooser.showDialog(this, "Select") != JFileChooser.APPROVE_OPTION) return;
      outputPathString = fileChooser.getSelectedFile().getPath();
      outputPathMenuItem.setText(outputPathString);
      
  }
  
 
  
  
  
  private void reparseMenuItemActionPerformed(ActionEvent e)
  {
    // Unchecking forgets the configuration file and records reparse as off.
    if(!reparseCheckBoxMenuItem.isSelected()) {
        
      reparseConfigFileString = null;
      props.put("reparse", "false");
      return;
    }
    JFileChooser fileChooser = getFileChooser();

    fileChooser.setCurrentDirectory(new File(outputPathString()));
    fileChooser.setFileSelectionMode(
        JFileChooser.FILES_ONLY);
    fileChooser.setMultiSelectionEnabled(false);

    // Cancelling the chooser unchecks the item again, so a checked item always has a configuration
    // path in memory.
    if(fileChooser.showDialog(this, "Select reparse configuration file") != JFileChooser.APPROVE_OPTION)
    {
      reparseCheckBoxMenuItem.setSelected(false);
      props.put("reparse", "false");
      return;
    }
    // The path is held only in memory and is not written to props, so it does not survive a
    // restart.
    reparseConfigFileString = fileChooser.getSelectedFile().getAbsolutePath();
    props.put("reparse", "true");
  }
  
  /**
   * Starts over: empties the list and log, reloads props from the saved file or factory defaults,
   * and resets the checkboxes, discarding unsaved menu changes.
   */
  private void newMenuItemActionPerformed(ActionEvent e) {
    setStatusText(" ");
    edfFileList.setListData(new String[0]);
    logPane.setText("");
    loadProperties();
    initPropertiesMenu();
  }
  
  private void runButtonActionPerformed(ActionEvent e)
  {
    // Must come before processFiles, because processEDFFiles reads options from props, not from
    // the checkboxes.
    updateProperties();
    File[] edfFiles = new File[edfFileList.getModel().getSize()];
    for(int i = 0; i < edfFiles.length; i++){
      edfFiles[i] = (File)edfFileList.getModel().getElementAt(i);
    }
    processFiles(edfFiles);
  }
  
  /**
   * Rebuilds the list from the unselected elements. Vector.contains compares with equals, so every
   * entry equal to a selected file is dropped.
   */
  private void removeButtonActionPerformed(ActionEvent e)
  {
    Vector finalList = new Vector();
    Object[] selectedValues = edfFileList.getSelectedValues();
    Vector selectedValuesV = new Vector();
    for(int i = 0; i < selectedValues.length; i++)
      selectedValuesV.addElement(selectedValues[i]);
    
    for(int i = 0; i < edfFileList.getModel().getSize(); i++)
    {
      Object elem = edfFileList.getModel().getElementAt(i);
      if(!selectedValuesV.contains(elem))
        finalList.addElement(elem);
    }
    edfFileList.setListData(finalList);
    setStatusText(" ");
  }
  

  
  private void addButtonActionPerformed(ActionEvent e)
  {
    // Outside Windows an AWT FileDialog with multiple selection is used; getFiles returns an empty
    // array when the dialog is cancelled, which the check below turns into an early return.
    if(!isWindows()){
      FileDialog fileDialog = new FileDialog(this,"Add",FileDialog.LOAD);
      fileDialog.setMultipleMode(true);
      fileDialog.setVisible(true);
      File[] selectedFiles  = fileDialog.getFiles();
      if(selectedFiles == null||selectedFiles.length <= 0) return;
      addFilesToList(selectedFiles);
    }
    else
    {
      JFileChooser fileChooser = getFileChooser();
      // Starts in the directory remembered from the last approved selection, which may have come
      // from the saved properties.
      if(lastDirectoryAccessed != null)
        fileChooser.setCurrentDirectory(lastDirectoryAccessed);
      else
        fileChooser.setCurrentDirectory(fileChooser.getCurrentDirectory());
      fileChooser.addChoosableFileFilter(new EyeLinkFileFilter());
      fileChooser.setMultiSelectionEnabled(true);
      if(fileChooser.showDialog(this, "Add") != JFileChooser.APPROVE_OPTION) return;
      // Remembered only after approval, so cancelling keeps the previous directory.
      lastDirectoryAccessed = fileChooser.getCurrentDirectory();
      addFilesToList(fileChooser.getSelectedFiles());
    }
    setStatusText(" ");
  }


  
  /**
   * Adds the EDF files among the given files, and those found in
   * the given directories, to the conversion list.
   * @param selectedFiles files and directories to add.
   */
  private void addFilesToList(File[] selectedFiles)
  {
    // Copies the current entries, dropping repeats, so new files are checked against everything
    // already listed.
    Vector finalList = new Vector();
    ListModel model = edfFileList.getModel();
    for(int i = 0; i < model.getSize(); i++){
      Object elem = model.getElementAt(i);
      if(!finalList.contains(elem)) finalList.addElement(elem);
    }
    
    for(int i = 0; i < selectedFiles.length; i++)
    {
      // The extension test is case-insensitive because the path is uppercased, and it is tried
      // before the directory test. For example, with a.edf listed and a.edf, b.EDF, notes.txt and
      // a folder holding c.edf selected, the list becomes a.edf, b.EDF, c.edf.
      if(selectedFiles[i].getAbsolutePath().toUpperCase().endsWith(".EDF") &&
          !finalList.contains(selectedFiles[i]))
        finalList.addElement(selectedFiles[i]);
      else if(selectedFiles[i].isDirectory()){
        // Passing finalList lets the search skip files already listed.
        Vector edfFiles = getFilesRecursive(selectedFiles[i],finalList); 
        finalList.addAll(edfFiles);
      }
    }
      
    // Replaces the list's model with the merged Vector.
    edfFileList.setListData(finalList);
    
  }


  /**
   * Recursively get list of EDF files contained in the selected directory.
   * @param folder the directory to search.
   * @param currentList files already listed, which are skipped.
   * @return the EDF files found.
   */
  private Vector<File> getFilesRecursive(File folder, Vector currentList)
  {
    Vector finalList = new Vector();
    
    File[] thisFolderFileList = folder.listFiles();
    // unreadable directories yield no listing
    if(thisFolderFileList == null) return finalList;
    for(int i = 0; i < thisFolderFileList.length; i++)
    {
      // Skips files already found in this folder or already listed, and descends into every
      // subdirectory.
      if(thisFolderFileList[i].getAbsolutePath().toUpperCase().endsWith(".EDF")  &&
          !finalList.contains(thisFolderFileList[i]) && !currentList.contains(thisFolderFileList[i]))
        finalList.addElement(thisFolderFileList[i]);
      else if(thisFolderFileList[i].isDirectory())
        finalList.addAll(getFilesRecursive(thisFolderFileList[i],currentList));
    }
    return finalList;

  }
  
  private void cancelButtonActionPerformed(ActionEvent e)
  {
    exitForm();
  }
  
  /**
   * Terminates the JVM at once with status 0, including any conversion thread still running.
   */
  void exitForm() {
    System.exit(0);
  }
  
  
  /**
   * This method calls the first method declared in the class of
   * the specified object that has the specified name, with the
   * specified parameters.
   * @param o the object to call the method on.
   * @param methodName the method name to call.
   * @param parameters the parameters to pass to the specified method.
   * @exception Exception if anything goes wrong.
   */
  private static void callMethod(
      Object o, String methodName, Object[] parameters)
  throws Exception
  {
    
    // getDeclaredMethods covers only the object's own class, not inherited methods, and the match
    // is by name alone; if nothing matches, a message is printed and no exception is thrown.
    Method[] methods  = o.getClass().getDeclaredMethods();
    for(int i = 0; i < methods.length; i++){
      if(methods[i].getName().equals(methodName)){
        methods[i].invoke(o, parameters);
        return;
      }
    }
    System.out.println("Failed to find method "+methodName);
  }
  
  /**
   * Attempt to load default properties. If this fails,
   *  then load factory defaults.
   *
   */
  public static void loadProperties(){
    // Starts from an empty set, so values from an earlier load never carry over.
    props = new Properties();
    // The defaults file sits in the user's home directory; saveProperties writes the same path.
    try(FileInputStream fis = new FileInputStream(userDir().getPath()+
          File.separator+
          ".edf2ascguidefault.props")){
      props.load(fis);
    }
    catch(Exception e){
      // Any failure, including a missing file, adds the factory defaults: each map entry whose
      // third column is "true". That gives outputInput, outputSamplesAndEvents, outputGaze and
      // outputBothEyesIfBinocular. Keys already read before a failure stay in props.
      for(int i = 0; i < edf2ascGUI.propertyOptionMap.length; i++){
        if(propertyOptionMap[i][2].equals("true"))
          props.put(propertyOptionMap[i][0],"true");
      }
    }
  
  }
 
  /**
   * @param args the command line arguments
   */
  public static void main(String args[]) {
    // No arguments opens the window; exactly "-reparse" opens it with the reparse item offered;
    // anything else is a command-line conversion.
    if(args.length == 0) //no arguments, run GUI
    {
      loadProperties();
      loadDLL();
      Dimension   screenSize    = Toolkit.getDefaultToolkit().getScreenSize();
      app  = new edf2ascGUI(false);
      // Centres the packed window; for example, a 1920-pixel-wide screen and a 600-pixel-wide
      // window give x = 960 - 300 = 660.
      app.setLocation((screenSize.width/2)-(app.getSize().width/2), (screenSize.height/2)-(app.getSize().height/2));
      app.setVisible(true);

    }
    else if((args.length == 1) && (args[0].equals("-reparse"))){
      loadProperties();
      loadDLL();
      Dimension   screenSize    = Toolkit.getDefaultToolkit().getScreenSize();
      app  = new edf2ascGUI(true);
      app.setLocation((screenSize.width/2)-(app.getSize().width/2), (screenSize.height/2)-(app.getSize().height/2));
      app.setVisible(true);
    }
    else //run command line conversion in the native library
    {
      loadProperties();
      // No window runs initPropertiesMenu in this mode, so the saved output directory is read
      // straight from props; if absent it stays null and outputPathString() later falls back to
      // the home directory.
      outputPathString = (String)props.get("outputPathString");
      loadDLL();
      // Every argument becomes a File, options included; processEDFFiles passes on only names
      // ending in ".edf", and the converter options come from the saved properties.
      File[] files = new File[args.length];
      for(int i = 0; i < files.length; i++) files[i]  = new File(args[i]);
      processEDFFiles(files);
    }
  }
  
  /**
   * Assigned only in main's two window modes; the static callbacks use it to tell window mode from
   * command-line mode.
   */
  private static edf2ascGUI app = null;
  
  public static edf2ascGUI getApp(){
    return app;
  }
  
  
  /**
   * Runs the conversion off the event thread so that the window can repaint and show progress
   * while the native call blocks.
   */
  class ProcessFilesThread extends Thread
  {
    File[] files;
    
    ProcessFilesThread(File[] files) { this.files = files; }
    
    @Override
    public void run()
    {
      setStatusText("Processing .....");
      setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
      // Blocks until the native converter returns for all files.
      processEDFFiles(files);
      // progressUpdate0 drops the monitor once progress reaches 100, so a monitor still present
      // means the last file never reported completion, and the run is reported as aborted.
      if(progressMonitor != null) {
        progressMonitor.setProgress(100);
        progressMonitor = null;
        setStatusText("Conversion Aborted! All data may not be converted properly!");
        printLog0("Conversion Aborted! All data may not be converted properly!");
      }
      else
        setStatusText("Conversion Completed");
      setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    }
    
  }
  
  
  /**
   * Shared by both modes. It builds an argv with "edf2asc" first, then options, then files. For
   * example, props holding outputEventsOnly, outputInput and outputGaze, with saveASCtoEDFdir
   * "false" and output path /out, give edf2asc -e -input -p /out /d/a.edf, because outputGaze has
   * no flag.
   */
  private static void processEDFFiles(File[] edfFiles)
  {
    // An empty or null array returns before the native call.
    if(edfFiles == null ||edfFiles.length <= 0) return;
    Vector parameters = new Vector();
    String[] selParams = getParameterString();
    parameters.addElement("edf2asc");
    
    // With reparse on, only "-reparse" and the configuration path are passed. The selected output
    // options and the "-p" output directory are left out. A saved reparse setting with no chosen
    // configuration file, as on the command line, is ignored.
    if(props != null && props.get("reparse") != null &&
        (((String)props.get("reparse")).equals("true")) && getReparseConfigPathString() != null){
      parameters.addElement("-reparse");
      parameters.addElement(getReparseConfigPathString());
    }
    else //only add these if not reparsing!
    {
      for(int i = 0; i < selParams.length; i++)
      {
        parameters.addElement(selParams[i]);
      }
      
      
      if(props != null && props.get("saveASCtoEDFdir") != null && 
          (((String)props.get("saveASCtoEDFdir")).equals("false"))){
        parameters.addElement("-p");
        parameters.addElement(outputPathString());
      }
    }
    
    for(int i = 0; i < edfFiles.length; i++)
    {
      // Names not ending in ".edf", in any letter case, are left out without a message.
      if(edfFiles[i].getName().toLowerCase().endsWith(".edf"))
          parameters.addElement(edfFiles[i].getPath());
    }
    String[] programArg = new String[parameters.size()];
    for(int i = 0; i < programArg.length; i++)  programArg[i] = (String)parameters.elementAt(i);
    String paramstr = "";
    // The space-joined command line is echoed to standard error.
    for(int i = 0; i < programArg.length; i++) paramstr += " "+programArg[i];
    
    System.err.println(paramstr);
    runedf2asc(programArg); 
  }
  
  /**
   * Each click starts a new thread; runedf2asc is static synchronized, so conversions from
   * overlapping clicks run one after another.
   */
  private void processFiles(File[] edfFiles)
  {
    
    new ProcessFilesThread(edfFiles).start();
  }
 
  /**
   * Stores the text even before the label exists, so initComponents can pick it up.
   */
  private void setStatusText(String text){
    statusText                = text;
    if(statusTextLabel != null)
    {
      statusTextLabel.setText(text);
      statusTextLabel.repaint();
    }
  }


  /**
   * Main Menu Conversion Selections.
   */
  private void generateMenu(Object[] menuConstruction, JMenu topMenu, ButtonGroup bgroup) {
    
    // Each entry is null for a separator, a String key for a checkbox labelled through
    // getTranslatedText and registered in allMenuItms, or an Object[] of {title, children} for a
    // submenu built recursively.
    for(int i = 0; i < menuConstruction.length; i++){
      Object o = menuConstruction[i];
      if(o == null) topMenu.add(new JSeparator());
      else if (o instanceof String)
      {
        JCheckBoxMenuItem menuItem = new JCheckBoxMenuItem(getTranslatedText(o));
        topMenu.add(menuItem);
        allMenuItms.put(o,menuItem);
        if(bgroup != null) bgroup.add(menuItem);
      }
      else
      {
        Object[] subMenuObj = (Object[])o;
        JMenu subMenu = new JMenu(getTranslatedText(subMenuObj[0]));
        ButtonGroup subgroup = null;
        // Only children declared as String[] share a ButtonGroup, which allows one checked item at
        // a time; children declared as Object[] stay independent checkboxes.
        if(subMenuObj[1] instanceof String[])
          subgroup = new ButtonGroup();
        generateMenu((Object[])subMenuObj[1],subMenu, subgroup);
        topMenu.add(subMenu);
      }
    }
    
  }

  private static String[] getParameterString() 
  {
    Vector selParams = new Vector();
    for(int i = 0; i < propertyOptionMap.length; i++)
    {
      // Only key presence counts, not the stored value; unchecked options are absent because
      // updateProperties stores checked ones only.
      if(props.containsKey(propertyOptionMap[i][0]))
      {
        // Entries with an empty flag, such as outputGaze, add no argument.
        if(propertyOptionMap[i][1].length() > 0)
        {
          // A flag starting with "-fout" holds two words, split into two arguments;
          // blockWebLinkMouseMsg gives "-fout" followed by "_MousePosition_".
          if(propertyOptionMap[i][1].startsWith("-fout")){
            String[] splitStr = propertyOptionMap[i][1].split(" ");
            selParams.addElement(splitStr[0]);
            selParams.addElement(splitStr[1]);
          }
          else
            selParams.addElement(propertyOptionMap[i][1]);
        }
      }
    }
    // The order follows propertyOptionMap, not the menu order.
    String[] sParm = new String[selParams.size()];
    for(int i  = 0; i < sParm.length; i++)
      sParm[i] = (String)selParams.elementAt(i);
    return sParm;
  }
  
  private void updateProperties() {
    // Replaces props with a new set, so every value must be rebuilt below; saved keys not written
    // here are lost.
    props = new Properties();
    for(int i = 0; i < propertyOptionMap.length; i++)
    {
      // Each propertyOptionMap key must have a checkbox in allMenuItms; a key without one would
      // make this line throw.
      if(((JCheckBoxMenuItem)allMenuItms.get(propertyOptionMap[i][0])).isSelected())
        props.put(propertyOptionMap[i][0],"true");
       
    }
    
    if(saveASCtoEDFdirCheckBoxMenuItem.isSelected()) props.put("saveASCtoEDFdir", "true");
    else props.put("saveASCtoEDFdir", "false");
    if(reparseCheckBoxMenuItem.isSelected()) props.put("reparse", "true");
    else props.put("reparse", "false");
    if((lastDirectoryAccessed != null) && lastDirectoryAccessed.exists())
      props.put("lastDirectoryAccessed",lastDirectoryAccessed.getPath());
    // outputPathString is non-null here, since initComponents already called outputPathString(),
    // and a null value would make Properties.put throw.
    props.put("outputPathString", outputPathString);
  }

  private void saveProperties()
  {
    try(FileOutputStream fos = new FileOutputStream(userDir().getPath()+
          File.separator+
          ".edf2ascguidefault.props")){
      // The "xxx" argument is only the comment line at the top of the file.
      props.store(fos,"xxx");
    }
    catch (Exception e) {
      e.printStackTrace();
      JOptionPane.showMessageDialog(this,  e.getMessage(), getTitle(), JOptionPane.ERROR_MESSAGE);
    }
  }
  
  /**
   * Restores factory option choices in memory only, until they are saved. saveASCtoEDFdir is
   * dropped, so the checkbox returns to checked; the output path and last directory are kept
   * because initPropertiesMenu changes them only when their keys are present.
   */
  private void resetToFactoryDefaults(){
    props = new Properties();
    for(int i = 0; i < propertyOptionMap.length; i++){
      if(propertyOptionMap[i][2].equals("true"))
        props.put(propertyOptionMap[i][0],"true");
    }
    initPropertiesMenu();
  }
  
  private void initPropertiesMenu() {
    // An option is checked exactly when its key is in props.
    for(int i = 0; i < propertyOptionMap.length; i++)
    {
      JCheckBoxMenuItem cb = (JCheckBoxMenuItem)allMenuItms.get(propertyOptionMap[i][0]);
      // A missing checkbox is reported and skipped rather than thrown.
      if(cb == null) System.err.println("cannot find menu item for "+propertyOptionMap[i][0]);
      else
        cb.setSelected(props.containsKey(propertyOptionMap[i][0]));
    }

    // With no saved value, ASC files go next to their EDF files by default.
    if(props.containsKey("saveASCtoEDFdir"))
      saveASCtoEDFdirCheckBoxMenuItem.setSelected(((String)props.get("saveASCtoEDFdir")).equals("true"));
    else saveASCtoEDFdirCheckBoxMenuItem.setSelected(true);
    saveASClocationMenu.setEnabled(!saveASCtoEDFdirCheckBoxMenuItem.isSelected());
    if(props.containsKey("lastDirectoryAccessed"))
      lastDirectoryAccessed = new File((String)props.get("lastDirectoryAccessed"));
    if(props.containsKey("outputPathString"))
      outputPathString = (String)props.get("outputPathString");
    // Refreshes the label, using the home directory when no path has been chosen.
    outputPathMenuItem.setText(outputPathString());
    
    }
  
  /**
   * Lazily defaults to the user's home directory and keeps that value, so later calls return the
   * same path.
   */
  private static String outputPathString(){
    if (outputPathString == null) outputPathString = userDir().getPath();
    return outputPathString;
  }


  /**
   * Set only by the reparse menu action and never read from props, so it is null in command-line
   * mode.
   */
  private static String reparseConfigFileString;
  private static String getReparseConfigPathString()
  {
    return reparseConfigFileString;
  }
  
  
  /**
   * The JVM's working directory, not the location of the program; "." when the property is absent.
   */
  public static File exeDir(){
    return new File(System.getProperty("user.dir",  "."));
  }
  public static File userDir(){
    return new File(System.getProperty("user.home",  "."));
  }  
  /**
   * Requires os.name to equal "Mac OS X" exactly, and returns false when it is null.
   */
  public static boolean isOSX(){
    String os=System.getProperty("os.name");
    if(os!=null&&os.equals("Mac OS X")) return true;
    return false;
  }
  private boolean isMacOS() {
    return System.getProperty("os.name").equals("Mac OS");
  }
  
  /**
   * Synchronized together with the flag so the library is loaded at most once; System.loadLibrary
   * maps the base name to the platform's file name, such as a .dll on Windows or a lib...so on
   * Linux.
   */
  private static synchronized void loadDLL()
  {
    if (dllloaded)
      return;
    try {
      System.loadLibrary("edfapidll");
      dllloaded = true;
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }
  
  /**
   * Method called by edf2asc to update GUI progress bar.
   * @param p Percentage complete.
   * @return always 0.
   */
  public static int progressUpdate(int p) { return app == null ? 0 : app.progressUpdate0(p);}
  
  /**
   * Called from the native converter and forwarded to the window. main sets app only in the two
   * GUI modes; on the command line the message goes to standard output.
   */
  public static void printLog(String msg) { if(app == null) System.out.print(msg); else app.printLog0(msg); }
  
  /**
   * This Method calls main routine of edf2asc and passes
   * it any supplied commad line arguments.
   */
  private static synchronized native int runedf2asc(String[] args);
  /**
   * Native, so it needs the library loaded before the first call.
   */
  private static native String getEDFAPIVersion();
  private static native boolean openDocument(String docs);
  /**
   * Maps option and submenu keys to display labels; keys without an entry are shown as the raw
   * key.
   */
  private static Hashtable translationTable = new Hashtable();
  
  /**
   * Unknown keys are returned as they are, so every key must be a String or the cast throws
   * ClassCastException.
   */
  private static String getTranslatedText(Object key)
  {
    Object o = translationTable.get(key);
    if(o == null)
      return (String)key;
    return (String)o;
  }
  
  /**
   * Progress indicator for the file being converted, updated by the dll.
   */
  ProgressMonitor progressMonitor = null;
  /**
   * ProgressMonitor closes its dialog once progress reaches its maximum of 100; dropping the
   * reference then lets the worker thread tell a finished run from an aborted one.
   */
  public int progressUpdate0(int p) {
    if(progressMonitor != null){
      progressMonitor.setProgress(p);
      if(p >= 100)
        progressMonitor = null; 
    }
    return 0;
  }
  
  /**
   * Method called by dll to print text to the
   * log pane.
   * @param msg Text to log.
   */
  public void printLog0(String msg) {
    // A message starting with "processing file" opens a fresh 0 to 100 monitor for that file; for
    // example, "processing file /d/a.edf" gives the note "/d/a.edf".
    if(msg.startsWith("processing file")){
      String fname = msg.substring("processing file".length()).trim();
      progressMonitor = new ProgressMonitor(this,fname, "",0,100);
      setStatusText("Processing "+fname);
    }
    // Every message is logged, including the one that opened a monitor.
    logPane.append(msg);
  }
  
  
  
  /**
   * Each row holds the property key, the converter flag or flags, and whether the option is on by
   * factory default. The row order sets the order of options on the command line, and an empty
   * flag adds nothing.
   */
  private static final String[][] propertyOptionMap = {
      {"UTFEncoding","-utf","false"},
      {"outputSamplesOnly","-s","false"},
      {"outputEventsOnly","-e","false"},
      {"outputResolutionData","-res","false"},
      {"outputVelocityData","-vel","false"},
      {"outputFloatTime","-ftime","false"},
      {"useTabsOnly","-t","false"},
      {"leftEyeOnly","-l","false"},
      {"rightEyeOnly","-r","false"},
      {"outputHREF","-sh","false"},
      {"outputRaw","-sp","false"},
      {"blockEyeEventOutput","-neye","false"},
      {"blockMessageEventOutput","-nmsg","false"},
      {"blockStartEventOutput","-nst","false"},
      {"blockFlagsOutput","-nflags","false"},
      {"blockTargetData","-ntarget","false"},
      {"gazeMap","-gazemap","false"},
      {"insertFrame","-insertframe","false"},
      {"blockViewerCommands","-nv","false"},
      {"blockWebLinkMouseMsg","-fout _MousePosition_","false"},
      {"loadEBLogMessages","-logmsg","false"},
      {"outputInput","-input","true"},
      {"failSafe","-failsafe","false"},
      {"outputSamplesAndEvents","","true"},
      {"outputGaze","","true"},
      {"outputBothEyesIfBinocular","","true"},
      {"EL3OutputHeadResolution","-hr", "false"},
      {"EL3OutputPupilEllipse","-pe", "false"},
      {"EL3OutputGEOM","-geom", "false"},
      {"EL3BlockHeadTrackingOutput","-nht", "false"},
      {"EL3BlockExtendedEyePosition","-ned", "false"}
  };

  /**
   * Describes the Preferences menu in the form generateMenu reads; groups declared as String[] act
   * as one-of-many choices.
   */
  private static final Object[] menuTable = {
      null,
      new Object[]{
          "Samples / Events", new String[]{
              "outputSamplesAndEvents",
              "outputSamplesOnly",
              "outputEventsOnly"}},
      null,
      new Object[]{"Binocular Recording",
          new String[]{
              "outputBothEyesIfBinocular",
              "leftEyeOnly",
              "rightEyeOnly"}},
              null,
              "outputResolutionData",
              "outputVelocityData",
              "outputFloatTime",
              "outputInput",
              null,
              new Object[]{"Eye Position Type",new String[]{
                  "outputGaze",
                  "outputHREF",
                  "outputRaw"}},
                  null,
                  new Object[]{"SceneLink Options", new Object[]{"gazeMap", "insertFrame"}},
                  null,
                  "loadEBLogMessages",
                  null,
                  new Object[]{"EyeLink 3",
                  new Object[]{
                      "EL3OutputHeadResolution", 
                      "EL3OutputPupilEllipse", 
                      "EL3OutputGEOM", 
                      "EL3BlockHeadTrackingOutput", 
                      "EL3BlockExtendedEyePosition"
              }}, 
              null,
              "blockStartEventOutput",
              "blockMessageEventOutput",
              "blockEyeEventOutput",
              "blockFlagsOutput",
              "blockTargetData",
              "blockViewerCommands",
              "blockWebLinkMouseMsg",
              null,
              "useTabsOnly",
              "failSafe"};
  /**
   * Shared by the window and the command-line path; loadProperties must fill it before the
   * constructor or processEDFFiles reads it.
   */
  static Properties props;
  
  
  
  static{
    translationTable.put("saveASCtoEDFdir", "Save ASC File(s) to Original EDF Directory");
    translationTable.put("saveASClocation", "ASC Output Directory");
    translationTable.put("UTFEncoding", "UTF Encoding");
    translationTable.put("Samples / Events", "Samples / Events");
    translationTable.put("outputSamplesAndEvents", "Output Samples and Events");
    translationTable.put("outputSamplesOnly", "Output Samples Only");
    translationTable.put("outputEventsOnly", "Output Events Only");
    translationTable.put("Binocular Recording", "Binocular Recording");
    translationTable.put("outputBothEyesIfBinocular", "Output Binocular Data");
    translationTable.put("leftEyeOnly", "Output Left Eye Only");
    translationTable.put("rightEyeOnly", "Output Right Eye Only");
    translationTable.put("outputResolutionData", "Output Resolution Data");
    translationTable.put("outputVelocityData", "Output Velocity Data");
    translationTable.put("outputFloatTime", "Output Float Time");
    translationTable.put("reparse", "Reparse");
    translationTable.put("Eye Position Type", "Eye Position Type");
    translationTable.put("outputGaze", "Gaze");
    translationTable.put("outputHREF", "HREF");
    translationTable.put("outputRaw", "Raw");
    translationTable.put("blockStartEventOutput", "Block Start Event Output");
    translationTable.put("blockMessageEventOutput", "Block Message Event Output");
    translationTable.put("blockEyeEventOutput", "Block Eye Event Output");
    translationTable.put("blockFlagsOutput", "Block Flags Output");
    translationTable.put("useTabsOnly", "Use Tabs Only as Delimeters");
    translationTable.put("SceneLink Options", "SceneLink Options");
    translationTable.put("gazeMap", "Gaze Map");
    translationTable.put("insertFrame", "Insert Frame Numbers");
    translationTable.put("blockTargetData", "Block Target Data");
    translationTable.put("blockViewerCommands", "Block Viewer Commands");
    translationTable.put("blockWebLinkMouseMsg", "Block WebLink Mouse Positions");
    translationTable.put("loadEBLogMessages", "Load EB Log Messages");
    translationTable.put("outputInput", "Output Input Values");
    translationTable.put("failSafe", "Run in Fail Safe Mode");
    translationTable.put("EL3OutputHeadResolution", "Output Head Resolution");
    translationTable.put("EL3OutputPupilEllipse", "Output Pupil Ellipse");
    translationTable.put("EL3OutputGEOM", "Output GEOM Messages");
    translationTable.put("EL3BlockHeadTrackingOutput", "Block Head Tracking Output");
    translationTable.put("EL3BlockExtendedEyePosition", "Block Extended Eye Position");
    
  }
  
  class EDFFileTransferHandler extends TransferHandler
  {

    @Override
    public boolean canImport(JComponent comp, DataFlavor[] flavors)
    {
      // Accepts a drop only when the data can be read as a list of files.
      for(int i = 0; i < flavors.length; i++)
      {
        if(flavors[i].equals(DataFlavor.javaFileListFlavor)) return true;
      }
      return false;
    }

    @Override
    public boolean importData(JComponent comp, Transferable t)
    {
      DataFlavor[] flavors = t.getTransferDataFlavors();
      for(int i = 0; i < flavors.length; i++)
      {
        DataFlavor flavor = flavors[i];
        try
        {
          if(flavor.equals(DataFlavor.javaFileListFlavor))
          {
            // The file-list flavour delivers a java.util.List of File objects, copied into an
            // array for addFilesToList.
            List transferFiles = (java.util.List)t.getTransferData(
                DataFlavor.javaFileListFlavor);
            File[] files = new File[transferFiles.size()];
            for(int j = 0; j < transferFiles.size(); j++)
            {
              files[j] = (File)transferFiles.get(j);
            }
            addFilesToList(files);
            // Stops at the first file-list flavour; read errors are ignored, and the loop goes on
            // to the next flavour, returning false if none succeeds.
            return true;
          }
        }
        catch (IOException e)
        {

        }
        catch (UnsupportedFlavorException e)
        {
        }
      }
      return false;
    }
    
  }
  
  
  
}
