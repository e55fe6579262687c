/*
 * Collects EDF files in a Swing window, turns checkbox preferences into command-line flags, and
 * passes the resulting argument list to the native converter in the edfapidll library. main first
 * loads saved settings from a properties file in the user's home directory. With no arguments it
 * opens the window; with arguments it converts those paths directly, with no window. In the
 * window, updateProperties copies the checkbox states into the static props before each run, and
 * processEDFFiles builds the argument vector from props on a background thread. printLog and
 * progressUpdate are static entry points that forward to the window held in app, so app, props and
 * outputPathString are state shared by static and instance code.
 */
package com.renritor.EDFConverter;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Font;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.ListModel;
import javax.swing.ProgressMonitor;
import javax.swing.UIManager;

/**
 * Acts as the single ActionListener for the buttons and plain menu items registered with this.
 * Checkbox items and the output-path item get their own anonymous listeners.
 */
public final class edf2ascGUI extends javax.swing.JFrame implements java.awt.event.ActionListener {
	/**
	 * Guards loadDLL so the library is loaded at most once. It is set only after loadLibrary
	 * returns normally.
	 */
	private static boolean dllloaded = false;
	/**
	 * Static so the text can be set before statusTextLabel exists. The constructor calls
	 * setStatusText before initComponents, which then copies this value into the label.
	 */
	private static String statusText;
	/**
	 * Directory passed with -p when ASC files are not saved beside the EDF file. It may be null
	 * until chosen or loaded; outputPathString() then fills it with the home directory.
	 */
	private static String outputPathString;
	/**
	 * Absolute path of the reparse configuration chosen in this session. It is never read from or
	 * written to props, so it is null in command-line mode.
	 */
	private static String reparseConfigFileString;
	private javax.swing.JCheckBoxMenuItem saveASCtoEDFdirCheckBoxMenuItem;
	private javax.swing.JCheckBoxMenuItem encodingCheckBoxMenuItem;
	private javax.swing.JCheckBoxMenuItem reparseCheckBoxMenuItem;
	private javax.swing.JMenuItem reset;
	private javax.swing.JMenuItem saveProperties;
	private javax.swing.JMenuItem newMenuItem;
	private javax.swing.JMenuItem addMenuItem;
	private javax.swing.JMenuItem exitMenuItem;
	private javax.swing.JMenuItem aboutMenuItem;
	private javax.swing.JMenuItem contentsMenuItem;
	private javax.swing.JMenuItem removeMenuItem;
	private javax.swing.JMenuItem outputPathMenuItem;
	private javax.swing.JMenu saveASClocationMenu;
	private javax.swing.JLabel statusTextLabel;
	private javax.swing.JButton cancelButton;
	private javax.swing.JButton addButton;
	private javax.swing.JButton removeButton;
	private javax.swing.JButton runButton;
	private javax.swing.JList edfFileList;
	/**
	 * Maps each option key to its checkbox item. It is filled by generateMenu and, for
	 * UTFEncoding, by hand. updateProperties and initPropertiesMenu look up every
	 * propertyOptionMap key here.
	 */
	private Hashtable allMenuItms;
	private javax.swing.JTextArea logPane;
	/**
	 * Starting directory for the non-Mac add dialog. It is restored from and saved to props under
	 * the same name.
	 */
	private File lastDirectoryAccessed;
	/**
	 * Current settings. For option keys only presence counts (the value is "true");
	 * saveASCtoEDFdir and reparse hold "true" or "false"; outputPathString and
	 * lastDirectoryAccessed hold paths.
	 */
	static Properties props;
	/**
	 * Set only when main opens the window. It stays null in command-line mode, which the static
	 * log and progress methods use to choose their fallback.
	 */
	private static edf2ascGUI app=null;
	/**
	 * The order of steps matters. initComponents must fill allMenuItms before initPropertiesMenu
	 * reads it. props must already be loaded, because initPropertiesMenu calls methods on it.
	 */
	public edf2ascGUI() {

		setIconImage(new javax.swing.ImageIcon(getClass().getResource("/edf2asc.gif")).getImage());

		setStatusText(" ");

		// initialize all components
		initComponents();

		initPropertiesMenu();

		// getEDFAPIVersion is native, so the library must already be loaded; main calls loadDLL
		// before constructing the window.
		setTitle(getTitle() + " " + getEDFAPIVersion());

	}

	public void actionPerformed(java.awt.event.ActionEvent e)
	{

		// Dispatches on the identity of the event source. Exit and Cancel both end the program,
		// and the add and remove menu items share handlers with their buttons.
		if (e.getSource() == exitMenuItem)
			cancelButtonActionPerformed(e);
		else if (e.getSource() == aboutMenuItem)
			aboutMenuItemActionPerformed(e);
		else if (e.getSource() == contentsMenuItem)
			contentsMenuItemActionPerformed(e);
		else if (e.getSource() == newMenuItem)
			newMenuItemActionPerformed(e);
		else if (e.getSource() == runButton)
			runButtonActionPerformed(e);
		else if (e.getSource() == cancelButton) {
			cancelButtonActionPerformed(e);
		} else if (e.getSource() == addMenuItem || e.getSource() == addButton)
			this.addButtonActionPerformed(e);
		else if (e.getSource() == removeMenuItem || e.getSource() == removeButton) {
			this.removeButtonActionPerformed(e);
		}
	}

	/** This method is called from within the constructor to
	 * initialize the form.
	 */
	private void initComponents()
	{
		// Every component field is null until globalInit creates it, so this must come before any
		// of them is configured.
		globalInit();

		javax.swing.JMenu preferencesMenu = new javax.swing.JMenu();
		javax.swing.JMenu helpMenu = new javax.swing.JMenu();
		javax.swing.JPanel northPanel = new javax.swing.JPanel();
		javax.swing.JPanel buttonPanel = new javax.swing.JPanel();
		javax.swing.JPanel listPanel = new javax.swing.JPanel();
		javax.swing.JPanel runPanel = new javax.swing.JPanel();
		javax.swing.JLabel listLabel = new javax.swing.JLabel();
		javax.swing.JScrollPane fileListScrollPane = new javax.swing.JScrollPane();
		javax.swing.JPanel statusPanel = new javax.swing.JPanel();
		javax.swing.JMenuBar menuBar = new javax.swing.JMenuBar();
		javax.swing.JMenu fileMenu = new javax.swing.JMenu();

		java.awt.Dimension listSize = new Dimension(500, 350);

		setTitle("EDF Converter");
		setResizable(false);

		northPanel.setLayout(new java.awt.BorderLayout());

		listPanel.setLayout(new java.awt.BorderLayout());
		buttonPanel.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT));

		listLabel.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
		listLabel.setText("EDF File(s) to Convert");
		listPanel.add(listLabel, java.awt.BorderLayout.NORTH);

		fileListScrollPane.setPreferredSize(listSize);
		fileListScrollPane.setViewportView(edfFileList);

		listPanel.add(fileListScrollPane, java.awt.BorderLayout.CENTER);

		addButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/open.gif")));
		addButton.setToolTipText("Add EDF Files to Convert");
		buttonPanel.add(addButton);

		removeButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/delete.gif")));
		removeButton.setToolTipText("Remove Selected EDF Files from Conversion List");
		buttonPanel.add(removeButton);

		northPanel.add(buttonPanel, java.awt.BorderLayout.CENTER);

		javax.swing.JScrollPane logScrollPane = new javax.swing.JScrollPane();
		logScrollPane.setViewportView(logPane);

		javax.swing.JPanel selectionsPanel = new javax.swing.JPanel();
		selectionsPanel.setLayout(new BorderLayout());

		// Overrides the tab title colour so the selected tab is always drawn in black, whatever
		// colour the look and feel gives it.
		javax.swing.JTabbedPane tabbedPane = new javax.swing.JTabbedPane() {
			public Color getForegroundAt(int index) {
				Color c = super.getForegroundAt(index);
				if (getSelectedIndex() == index)
					return Color.BLACK;
				else
					return c;
			}
		};
		tabbedPane.addTab("Selections", selectionsPanel);
		tabbedPane.addTab("Log", logScrollPane);

		fileListScrollPane.setPreferredSize(listSize);
		runButton.setText("Process");
		runPanel.add(runButton);

		cancelButton.setText("Exit");
		runPanel.add(cancelButton);

		selectionsPanel.add(northPanel, java.awt.BorderLayout.NORTH);
		selectionsPanel.add(listPanel, java.awt.BorderLayout.CENTER);
		selectionsPanel.add(runPanel, java.awt.BorderLayout.SOUTH);

		this.getContentPane().add(tabbedPane, java.awt.BorderLayout.CENTER);

		statusPanel.setLayout(new java.awt.BorderLayout());

		statusTextLabel.setText(statusText);

		statusPanel.add(statusTextLabel, java.awt.BorderLayout.CENTER);

		getContentPane().add(statusPanel, java.awt.BorderLayout.SOUTH);

		/** File Menu */

		fileMenu.setText("File");

		newMenuItem.setText("New");

		fileMenu.add(newMenuItem);
		fileMenu.add(new javax.swing.JSeparator());

		addMenuItem.setText("Add EDF File(s)");
		fileMenu.add(addMenuItem);

		removeMenuItem.setText("Remove EDF Files(s)");
		fileMenu.add(removeMenuItem);

		// os.name must equal "Mac OS X" exactly for the Exit item and the Help menu to be left
		// out.
		if (!isOSX()) {
			fileMenu.add(new javax.swing.JSeparator());
			exitMenuItem.setText("Exit");
			fileMenu.add(exitMenuItem);
		}

		menuBar.add(fileMenu);

		/** Prefernces Menu */
		preferencesMenu.removeAll();
		preferencesMenu.setText("Preferences");

		// This is only the initial state. initPropertiesMenu, called after initComponents,
		// overwrites it from props.
		saveASCtoEDFdirCheckBoxMenuItem.setSelected(true);
		saveASCtoEDFdirCheckBoxMenuItem.setText("Save ASC File(s) to Original EDF Directory");

		preferencesMenu.add(saveASCtoEDFdirCheckBoxMenuItem);

		saveASClocationMenu.setText("ASC Output Directory");
		outputPathMenuItem.setText(outputPathString());
		outputPathMenuItem.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				outputPathMenuItemActionPerformed(e);
			}
		});
		saveASClocationMenu.add(outputPathMenuItem);

		// Keeps the output-directory submenu enabled only while ASC files are not being written
		// beside their EDF files.
		saveASCtoEDFdirCheckBoxMenuItem.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				saveASClocationMenu.setEnabled(!saveASCtoEDFdirCheckBoxMenuItem.isSelected());
			}
		});

		preferencesMenu.add(saveASClocationMenu);

		// UTFEncoding is in propertyOptionMap but not in menuTable, so it is registered in
		// allMenuItms here. Without this, updateProperties would find no item for it.
		encodingCheckBoxMenuItem.setSelected(false);
		encodingCheckBoxMenuItem.setText(getTranslatedText("UTFEncoding"));
		allMenuItms.put("UTFEncoding", encodingCheckBoxMenuItem);
		preferencesMenu.add(encodingCheckBoxMenuItem);

		// Builds the remaining option checkboxes and submenus from menuTable, registering each
		// under its key.
		generateMenu(menuTable, preferencesMenu, null);

		reset.setText("Reset to Factory Defaults");
		reset.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				resetToFactoryDefaults();
			}
		});

		saveProperties.setText("Save Properties as Defaults");
		// Copies the checkbox states into props before writing, so the saved file reflects the
		// menus as they are now, not as they were at the last run.
		saveProperties.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				updateProperties();
				saveProperties();
			}
		});

		preferencesMenu.add( new javax.swing.JSeparator());
		preferencesMenu.add(reset);
		preferencesMenu.add(saveProperties);

		/** Reparse Option -- Windows Platform only * */
		if (isWindows()) {
			reparseCheckBoxMenuItem.setSelected(false);
			reparseCheckBoxMenuItem.setText("Reparse");
			reparseCheckBoxMenuItem.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					reparseMenuItemActionPerformed(e);
				}
			});
			preferencesMenu.add(reparseCheckBoxMenuItem);

		}

		menuBar.add(preferencesMenu);

		/** Help Menu */
		if (!isOSX()) {
			helpMenu.setText("Help");
			aboutMenuItem.setText("About");
			helpMenu.add(aboutMenuItem);

			contentsMenuItem.setText("Help Contents");
			helpMenu.add(contentsMenuItem);

			menuBar.add(helpMenu);
		}
		setJMenuBar(menuBar);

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

		addWindowListener(new java.awt.event.WindowAdapter() {
			public void windowClosing(java.awt.event.WindowEvent evt) {
				exitForm();
			}
		});

		// Pressing in the list clears any previous status message, such as a completion notice.
		edfFileList.addMouseListener(new java.awt.event.MouseAdapter() {
			public void mousePressed(MouseEvent me) {
				setStatusText(" ");
			}

		});

		// Lets files dropped onto the list go through the same .EDF filtering as the add dialog.
		edfFileList.setTransferHandler(new EDFFileTransferHandler());
		pack();

		// The monospaced font is applied after pack, so the packed size is computed with the
		// default fonts.
		java.awt.Font font = new Font("Courier", Font.PLAIN, 12);
		logPane.setFont(font);
		statusTextLabel.setFont(font);
		setResizable(true);
	}

	private void globalInit() {
		saveASCtoEDFdirCheckBoxMenuItem = new javax.swing.JCheckBoxMenuItem();
		encodingCheckBoxMenuItem = new javax.swing.JCheckBoxMenuItem();
		reparseCheckBoxMenuItem = new javax.swing.JCheckBoxMenuItem();
		reset = new javax.swing.JMenuItem();
		saveProperties = new javax.swing.JMenuItem();
		newMenuItem = new javax.swing.JMenuItem();
		addMenuItem = new javax.swing.JMenuItem();
		exitMenuItem = new javax.swing.JMenuItem();
		aboutMenuItem = new javax.swing.JMenuItem();
		contentsMenuItem = new javax.swing.JMenuItem();
		removeMenuItem = new javax.swing.JMenuItem();
		outputPathMenuItem = new javax.swing.JMenuItem();
		saveASClocationMenu = new javax.swing.JMenu();
		statusTextLabel = new javax.swing.JLabel();
		cancelButton = new javax.swing.JButton();
		addButton = new javax.swing.JButton();
		removeButton = new javax.swing.JButton();
		runButton = new javax.swing.JButton();
		edfFileList = new javax.swing.JList();
		allMenuItms = new Hashtable();
		logPane = new javax.swing.JTextArea();
	}

	/**
	 * Opens the help file found in the working directory through the native openDocument. Any
	 * exception is reported in an error dialog.
	 */
	private void contentsMenuItemActionPerformed(java.awt.event.ActionEvent e) {

		try {
			edf2ascGUI.openDocument(edf2ascGUI.exeDir() + File.separator + "EDF2ASC.chm");
		} catch (Exception ex) {
			JOptionPane.showMessageDialog(this, ex.getMessage(), this.getTitle(), javax.swing.JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * The title already carries the API version appended by the constructor, so the dialog shows
	 * it too.
	 */
	void aboutMenuItemActionPerformed(java.awt.event.ActionEvent e) {
		String title = "\n" + getTitle() + " ";
		JOptionPane.showMessageDialog(this, title + "\n\n" + "Copyright" + '\u00A9' + " 2002-2021 Northfield Devices Inc." + "\nEyeLink" + '\u00AE' + "is a registered trademark of Northfield Devices Inc.", this.getTitle(), javax.swing.JOptionPane.INFORMATION_MESSAGE);

	}

	public static boolean isWindows() {
		String os = System.getProperty("os.name").toLowerCase();
		return (os.indexOf("nt") > -1 || os.indexOf("windows") > -1 || os.indexOf("windows") > -1) ? true : false;
	}

	/**
	 * Parses os.version, or "4.0" when the property is absent, and scales it by ten. For example,
	 * "6.1" gives 61 and returns true, "6.0" gives 60 and returns false, and "10.0" gives 100 and
	 * returns true. A value that is not a plain number throws NumberFormatException.
	 */
	public static boolean isWindows7() {
		if (!isWindows()) {
			return false;
		}
		double version = Double.parseDouble(System.getProperty("os.version", "4.0"));

		return ((int) (version * 10) > 60) ? true : false;
	}

	/**
	 * JFileChooser calls updateUI from its constructor, so on Windows 7 and later the four toolbar
	 * icons are replaced in UIManager before the chooser builds its UI. The icons are looked up
	 * relative to the current look-and-feel class.
	 */
	public static JFileChooser getFileChooser() {
		class EDFFileChooser extends JFileChooser {

			public void updateUI() {
				if (isWindows7()) {

					javax.swing.UIManager.put("FileChooser.newFolderIcon", new ImageIcon(UIManager.getLookAndFeel().getClass().getResource("icons/NewFolder.gif")));
					javax.swing.UIManager.put("FileChooser.upFolderIcon", new ImageIcon(UIManager.getLookAndFeel().getClass().getResource("icons/UpFolder.gif")));
					javax.swing.UIManager.put("FileChooser.listViewIcon", new ImageIcon(UIManager.getLookAndFeel().getClass().getResource("icons/ListView.gif")));
					javax.swing.UIManager.put("FileChooser.detailsViewIcon", new ImageIcon(UIManager.getLookAndFeel().getClass().getResource("icons/DetailsView.gif")));

				}
				super.updateUI();
			}
		}
		return new EDFFileChooser();
	}

	/**
	 * Directory-only chooser starting at the current output path. Cancelling leaves the path
	 * unchanged. A new choice updates the static field and the menu label, but reaches props only
	 * on the next updateProperties.
	 */
	private void outputPathMenuItemActionPerformed(java.awt.event.ActionEvent e) {

		JFileChooser jFileChooser = getFileChooser();

		jFileChooser.setCurrentDirectory(new File(outputPathString()));
		jFileChooser.setFileSelectionMode(javax.swing.JFileChooser.DIRECTORIES_ONLY);
		jFileChooser.setMultiSelectionEnabled(false);
		if (jFileChooser.showDialog(this, "Select") != JFileChooser.APPROVE_OPTION)
			return;

		edf2ascGUI.outputPathString = jFileChooser.getSelectedFile().getPath();
		outputPathMenuItem.setText(edf2ascGUI.outputPathString);

	}

	/**
	 * Unchecking clears the chosen configuration. Checking opens a file chooser, and cancelling it
	 * unticks the box again. The writes to props here are temporary, because updateProperties
	 * rebuilds props from the checkbox before a run or a save.
	 */
	private void reparseMenuItemActionPerformed(java.awt.event.ActionEvent e) {

		if (!reparseCheckBoxMenuItem.isSelected()) {
			edf2ascGUI.reparseConfigFileString = null;
			props.put("reparse", "false");
			return;
		}

		JFileChooser jFileChooser = getFileChooser();

		jFileChooser.setCurrentDirectory(new File(outputPathString()));

		jFileChooser.setFileSelectionMode(javax.swing.JFileChooser.FILES_ONLY);
		jFileChooser.setMultiSelectionEnabled(false);
		if (jFileChooser.showDialog(this, "Select reparse configuration file") != JFileChooser.APPROVE_OPTION) {
			reparseCheckBoxMenuItem.setSelected(false);
			props.put("reparse", "false");
			return;
		}

		edf2ascGUI.reparseConfigFileString = jFileChooser.getSelectedFile().getAbsolutePath();
		props.put("reparse", "true");

	}

	/**
	 * Resets the list and log, then rereads the saved file and resyncs the menus.
	 * lastDirectoryAccessed and outputPathString keep their current values when the file lacks
	 * those keys.
	 */
	private void newMenuItemActionPerformed(java.awt.event.ActionEvent e) {
		setStatusText(" ");
		this.edfFileList.setListData(new String[0]);
		this.logPane.setText("");
		loadProperties();
		initPropertiesMenu();
	}

	/**
	 * Copies the list into an array on the event thread, then hands it to a background thread.
	 * Every list element is a File, because only addFilesToList fills the list.
	 */
	private void runButtonActionPerformed(java.awt.event.ActionEvent e) {
		updateProperties();
		File[] files = new File[edfFileList.getModel().getSize()];
		for (int i = 0; i < files.length; i++) {
			files[i] = (File) edfFileList.getModel().getElementAt(i);
		}
		processFiles(files);
	}

	/**
	 * Rebuilds the list from every entry not among the selected values, using equals, so the order
	 * of the kept entries is preserved.
	 */
	private void removeButtonActionPerformed(java.awt.event.ActionEvent e) {

		java.util.Vector newList = new java.util.Vector();

		Object vals[] = edfFileList.getSelectedValues();
		Vector valsVector = new Vector();
		for (int i = 0; i < vals.length; i++) {
			valsVector.addElement(vals[i]);
		}

		for (int i = 0; i < edfFileList.getModel().getSize(); i++) {
			Object file = edfFileList.getModel().getElementAt(i);
			if (!valsVector.contains(file))
				newList.addElement(file);
		}

		edfFileList.setListData(newList);
		setStatusText(" ");
	}

	/**
	 * On Mac OS X this uses the native AWT FileDialog in multiple mode, and a null or empty result
	 * adds nothing. Elsewhere it uses the filtered chooser and remembers its directory for the
	 * next add.
	 */
	private void addButtonActionPerformed(java.awt.event.ActionEvent e) {

		if (isOSX()) {
			FileDialog fileDialog = new FileDialog(this, "Add", FileDialog.LOAD);
			fileDialog.setMultipleMode(true);
			fileDialog.setVisible(true);
			File[] files = fileDialog.getFiles();
			if (files == null || files.length <= 0)
				return;

			addFilesToList(files);

		} else {
			JFileChooser jFileChooser = getFileChooser();

			if (lastDirectoryAccessed != null) {
				jFileChooser.setCurrentDirectory(lastDirectoryAccessed);
			} else {
				jFileChooser.setCurrentDirectory(jFileChooser.getCurrentDirectory());
			}

			jFileChooser.addChoosableFileFilter(new EyeLinkFileFilter());
			jFileChooser.setMultiSelectionEnabled(true);
			if (jFileChooser.showDialog(this, "Add") != JFileChooser.APPROVE_OPTION)
				return;

			lastDirectoryAccessed = jFileChooser.getCurrentDirectory();
			addFilesToList(jFileChooser.getSelectedFiles());
		}
		setStatusText(" ");

	}

	/**
	 * Keeps the existing entries in order, then appends new files whose path ends in .EDF in any
	 * case, skipping ones already present by File.equals. For example, existing [a.edf] plus
	 * [a.edf, b.EDF, c.txt] gives [a.edf, b.EDF].
	 */
	private void addFilesToList(File[] files) {
		Vector newList = new java.util.Vector();

		ListModel listModel = edfFileList.getModel();

		for (int i = 0; i < listModel.getSize(); i++) {
			Object file = listModel.getElementAt(i);
			if (!newList.contains(file))
				newList.addElement(file);

		}

		for (int i = 0; i < files.length; i++) {
			if (files[i].getAbsolutePath().toUpperCase().endsWith(".EDF")) { // algo to allow only .edf file
				if (!newList.contains(files[i]))
					newList.addElement(files[i]);
			}
		}

		edfFileList.setListData(newList);
	}

	private void cancelButtonActionPerformed(java.awt.event.ActionEvent e) {
		exitForm();
	}

	/**
	 * Ends the JVM at once, even during a conversion, and saves nothing.
	 */
	void exitForm() {
		System.exit(0);
	}

	/**
	 * Invokes the first method declared on the runtime class whose name matches, whatever its
	 * parameter types. Inherited methods are not searched. Exceptions from invoke propagate, and a
	 * missing name only prints a message.
	 */
	private static void callMethod(Object object, String methodName, Object[] targetArgs) throws Exception {
		Method[] methods = object.getClass().getDeclaredMethods();
		boolean match = false;
		for (int i = 0; i < methods.length; i++) {
			if (methods[i].getName().equals(methodName)) {
				match = true;
				methods[i].invoke(object, targetArgs);
				break;
			}
		}
		if (!match) {
			System.out.println("Failed to find method " + methodName);
		}
	}

	/**
	 * Always starts from a fresh Properties. If reading the file fails for any reason, including a
	 * missing file, the factory defaults are added: only the option keys whose third column is
	 * "true". Any keys read before a failure are kept alongside them.
	 */
	public static void loadProperties() {
		props = new Properties();
		try (java.io.FileInputStream fileInputStream = new java.io.FileInputStream(userDir().getPath() + File.separator + ".edf2ascguidefault.props")) {
			props.load(fileInputStream);
		} catch (Exception e) {
			for (int i = 0; i < propertyOptionMap.length; i++) {
				if (propertyOptionMap[i][2].equals("true"))
					props.put(propertyOptionMap[i][0], "true");
			}

		}

	}

	/**
	 * @param args
	 *            the command line arguments
	 */

	public static void main(String[] args) {
		// props is loaded in both modes: the GUI constructor reads it, and the command-line path
		// builds its arguments from it.
		loadProperties();
		if (args.length == 0){
			loadDLL();
			java.awt.Dimension screenSize = java.awt.Toolkit.getDefaultToolkit().getScreenSize();
			app = new edf2ascGUI();
			// The window is already packed by the constructor, so getSize gives the real size for
			// centring on the screen.
			app.setLocation(screenSize.width / 2 - app.getSize().width / 2, screenSize.height / 2 - app.getSize().height / 2);
			app.setVisible(true);
		}else{
			// Command-line mode takes the saved output directory directly. If that key is absent
			// the field stays null, and outputPathString() later falls back to the home directory.
			outputPathString = (String) props.get("outputPathString");
			loadDLL();
			File[] files= new File[args.length];
			for (int i = 0; i < files.length; i++) {
				files[i]=new File(args[i]);				
			}
			processEDFFiles(files);
		}
	}
	
	public static edf2ascGUI getApp(){
		return app;
	}
	

	/**
	 * Runs a conversion off the event thread. progressUpdate0 clears progressMonitor when a file
	 * reaches 100, so a monitor still present after the native call returns means the last file
	 * stopped short. That case is reported as aborted.
	 */
	class ProcessFilesThread extends Thread {
		File files[] = null;

		ProcessFilesThread(File files[]) {
			this.files = files;
		}

		public void run() {
			setStatusText("Processing .....");
			setCursor(java.awt.Cursor.WAIT_CURSOR);
			edf2ascGUI.processEDFFiles(files);
			if (progressMonitor != null) {
				progressMonitor.setProgress(100);
				progressMonitor = null;
				setStatusText("Conversion Aborted! All data may not be converted properly!");
				printLog0("Conversion Aborted! All data may not be converted properly!");
			} else
				setStatusText("Conversion Completed");

			setCursor(java.awt.Cursor.DEFAULT_CURSOR);
		}

	}

	/**
	 * Argument vector: "edf2asc", then either the reparse pair or the option flags followed by -p
	 * and the directory when saveASCtoEDFdir is "false", then every .edf path. For example, props
	 * with outputVelocityData as the only option key, saveASCtoEDFdir "false" and output path
	 * /out, given [/d/a.edf, /d/b.txt], yields edf2asc -vel -p /out /d/a.edf. A null or empty
	 * array does nothing.
	 */
	private static void processEDFFiles(File[] files) {
		if (files != null && files.length > 0) {
			Vector paramVector = new Vector();
			String[] params = getParameterString();
			paramVector.addElement("edf2asc");

			/** Handle Reparse Configuration * */
			if (props != null && props.get("reparse") != null && ((String) props.get("reparse")).equals("true") && edf2ascGUI.getReparseConfigPathString() != null) {
				// Reparse replaces every other option, including -p, so the output directory
				// preference has no effect in this mode. A saved reparse setting with no chosen
				// configuration file, as on the command line, is ignored.
				paramVector.addElement("-reparse");
				paramVector.addElement(edf2ascGUI.getReparseConfigPathString());
			} else {
				// add -s -vel etc if selected
				for (int i = 0; i < params.length; i++) {
					paramVector.addElement(params[i]);
				}


				if (props != null && props.get("saveASCtoEDFdir") != null && ((String) props.get("saveASCtoEDFdir")).equals("false")) {
					paramVector.addElement("-p");
					paramVector.addElement(outputPathString());
	
				}
			}

			// add edf path
			for (int i = 0; i < files.length; i++) {
				if (files[i].getName().toLowerCase().endsWith(".edf"))
					paramVector.addElement(files[i].getPath());
			}

			// convert to array
			String[] parameters = new String[paramVector.size()];

			for (int i = 0; i < parameters.length; i++)
				parameters[i] = (String) paramVector.elementAt(i);

			String s = "";
			for (int i = 0; i < parameters.length; i++) {
				s = s + " " + parameters[i];
			}
			// Echoes the assembled command line to standard error for diagnosis.
			System.err.println(s);
			
			// runedf2asc is static synchronized, so conversions started from several threads run
			// one after another.
			runedf2asc(parameters);

		}

	}

	private void processFiles(File[] files) {
		(new ProcessFilesThread(files)).start();
	}

	/**
	 * Stores the text even before the label exists, so initComponents can show a value set
	 * earlier.
	 */
	private void setStatusText(String text) {
		statusText = text;
		if (statusTextLabel != null) {
			statusTextLabel.setText(text);
			statusTextLabel.repaint();
		}
	}

	/**
	 * Recursive builder. A null entry becomes a separator, and a String becomes a checkbox
	 * registered under that key and joined to group if one is given. An Object[] pair {title,
	 * children} becomes a submenu. A String[] child list gets a new ButtonGroup, making its items
	 * mutually exclusive, while an Object[] child list, as under SceneLink Options, stays
	 * independent.
	 */
	private void generateMenu(Object[] menuTable, javax.swing.JMenu rootMenu, javax.swing.ButtonGroup group) {
		for (int i = 0; i < menuTable.length; i++) {
			Object obj = menuTable[i];
			if (obj == null) {
				rootMenu.add(new javax.swing.JSeparator());
			} else if (obj instanceof String) {
				javax.swing.JCheckBoxMenuItem jmi = new javax.swing.JCheckBoxMenuItem(getTranslatedText(obj));
				rootMenu.add(jmi);
				allMenuItms.put(obj, jmi);

				if (group != null)
					group.add(jmi);

			} else {
				Object[] menuObj = (Object[]) obj;
				javax.swing.JMenu mainMenu = new javax.swing.JMenu(getTranslatedText(menuObj[0]));
				javax.swing.ButtonGroup menuGroup = null;
				if (menuObj[1] instanceof String[]) {
					menuGroup = new javax.swing.ButtonGroup();
				}
				generateMenu( (Object[]) menuObj[1], mainMenu, menuGroup);
				rootMenu.add(mainMenu);
			}
		}
	}

	/**
	 * Flags follow propertyOptionMap order, not menu order, and only the presence of a key counts,
	 * not its value.
	 */
	private static String[] getParameterString() {
		Vector v = new Vector();
		for (int i = 0; i < propertyOptionMap.length; i++) {
			if (props.containsKey(propertyOptionMap[i][0]))
				v.addElement(propertyOptionMap[i][1]);
		}

		String[] parameters = new String[v.size()];

		for (int i = 0; i < parameters.length; i++)
			parameters[i] = (String) v.elementAt(i);

		return parameters;
	}

	/**
	 * Replaces props wholesale, so keys outside propertyOptionMap and the four fixed keys are
	 * dropped. Every propertyOptionMap key must have a registered checkbox here. outputPathString
	 * is non-null by now, because initPropertiesMenu called outputPathString() during
	 * construction.
	 */
	private void updateProperties() {
		props = new Properties();
		for (int i = 0; i < propertyOptionMap.length; i++) {
			javax.swing.JCheckBoxMenuItem jmi = (javax.swing.JCheckBoxMenuItem) allMenuItms.get(propertyOptionMap[i][0]);
			if (jmi.isSelected()) {
				props.put(propertyOptionMap[i][0], "true");
			}
		}

		if (saveASCtoEDFdirCheckBoxMenuItem.isSelected())
			props.put("saveASCtoEDFdir", "true");
		else
			props.put("saveASCtoEDFdir", "false");

		if (reparseCheckBoxMenuItem.isSelected())
			props.put("reparse", "true");
		else
			props.put("reparse", "false");

		if (lastDirectoryAccessed != null && lastDirectoryAccessed.exists())
			props.put("lastDirectoryAccessed", lastDirectoryAccessed.getPath());

		props.put("outputPathString", outputPathString);

	}

	/**
	 * Writes to the same home-directory file that loadProperties reads. A failure is printed and
	 * shown in an error dialog, with props left as it is.
	 */
	private void saveProperties() {
		try (FileOutputStream fileOutputStream = new java.io.FileOutputStream(userDir().getPath() + File.separator + ".edf2ascguidefault.props")) {
			props.store(fileOutputStream, "xxx");
		} catch (Exception e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(this, e.getMessage(), this.getTitle(), javax.swing.JOptionPane.ERROR_MESSAGE);
		}

	}

	/**
	 * Restores the default option keys and resyncs the menus. saveASCtoEDFdir is absent, so its
	 * checkbox returns to selected, while the last directory and output path keep their values.
	 * Nothing is written to disk until the user saves.
	 */
	private void resetToFactoryDefaults() {
		props = new Properties();
		for (int i = 0; i < propertyOptionMap.length; i++) {
			if (propertyOptionMap[i][2].equals("true"))
				props.put(propertyOptionMap[i][0], "true");
		}
		initPropertiesMenu();
	}

	/**
	 * A checkbox is ticked exactly when props contains its key. With saveASCtoEDFdir absent, the
	 * checkbox defaults to saving beside the EDF file.
	 */
	private void initPropertiesMenu() {
		for (int i = 0; i < propertyOptionMap.length; i++) {
			javax.swing.JCheckBoxMenuItem jmi = (javax.swing.JCheckBoxMenuItem) allMenuItms.get(propertyOptionMap[i][0]);
			if (jmi == null) {
				System.err.println("cannot find menu item for " + propertyOptionMap[i][0]);
			} else
				jmi.setSelected(props.containsKey(propertyOptionMap[i][0]));
		}

		if (props.containsKey("saveASCtoEDFdir"))
			saveASCtoEDFdirCheckBoxMenuItem.setSelected(((String) props.get("saveASCtoEDFdir")).equals("true"));
		else
			saveASCtoEDFdirCheckBoxMenuItem.setSelected(true);

		saveASClocationMenu.setEnabled(!saveASCtoEDFdirCheckBoxMenuItem.isSelected());

		if (props.containsKey("lastDirectoryAccessed")) {
			lastDirectoryAccessed = new File((String) props.get("lastDirectoryAccessed"));

		}

		if (props.containsKey("outputPathString")) {
			outputPathString = (String) props.get("outputPathString");
		}

		// Going through outputPathString() guarantees a non-null path, defaulting to the home
		// directory, before updateProperties later stores it.
		outputPathMenuItem.setText(outputPathString());

	}

	/**
	 * Lazily defaults to the user's home directory and keeps that value, so later calls return the
	 * same path.
	 */
	private static String outputPathString() {
		if (outputPathString == null)
			outputPathString = edf2ascGUI.userDir().getPath();

		return outputPathString;
	}

	private static String getReparseConfigPathString() {
		return reparseConfigFileString;
	}

	/**
	 * Returns the process working directory from user.dir, or "." when it is unset.
	 */
	public static File exeDir() {
		return new File(System.getProperty("user.dir", "."));
	}

	public static File userDir() {
		return new File(System.getProperty("user.home", "."));
	}

	public static boolean isOSX() {

		String name = System.getProperty("os.name");
		if (name != null && name.equals("Mac OS X"))
			return true;

		return false;
	}

	private boolean isMacOS() {
		String name = System.getProperty("os.name");
		if (name.equals("Mac OS"))
			return true;
		return false;
	}

	/**
	 * Synchronized so concurrent callers load the library once. A missing library raises
	 * UnsatisfiedLinkError, an Error rather than an Exception, which propagates past this catch.
	 */
	private static synchronized void loadDLL() {
		if (dllloaded)
			return;
		try {
			System.loadLibrary("edfapidll");
			dllloaded = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Forwards to the window stored by main. app is set only when main opens the GUI; without it
	 * progress is dropped and log text goes to standard output.
	 */
	public static int progressUpdate(int percentDone) {
		if (app == null)
			return 0;
		return app.progressUpdate0(percentDone);
	}

	/**
	 * Uses print, not println, so callers supply their own line breaks. In the window the text is
	 * appended to the log unchanged.
	 */
	public static void printLog(String printString) {
		if (app == null)
			System.out.print(printString);
		else
			app.printLog0(printString);
	}

	/**
	 * Takes the full argument vector, including the leading program name built by processEDFFiles.
	 */
	private synchronized static native int runedf2asc(String[] argv);

	private native static String getEDFAPIVersion();

	private static native boolean openDocument(String pathString);

	/**
	 * Maps menu keys to display labels. getTranslatedText returns the key itself when no entry
	 * exists.
	 */
	private static Hashtable translationTable = new Hashtable();

	private static String getTranslatedText(Object key) {
		String val = (String) translationTable.get(key);
		if (val == null)
			return (String) key;
		return val;
	}

	static {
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
		translationTable.put("loadEBLogMessages", "Load EB Log Messages");
		translationTable.put("outputInput", "Output Input Values");
		translationTable.put("failSafe", "Run in Fail Safe Mode");
	}

	/**
	 * Created for each file by printLog0 and cleared at 100 percent by progressUpdate0.
	 * ProcessFilesThread treats a monitor that is still present when the conversion returns as an
	 * abort.
	 */
	ProgressMonitor progressMonitor = null;

	/**
	 * Ignores updates when no file is in progress, and always returns 0.
	 */
	public int progressUpdate0(int percentDone) {

		if (progressMonitor != null) {
			progressMonitor.setProgress(percentDone);

			if (percentDone >= 100) {
				progressMonitor = null;
			}
		}
		return 0;
	}

	/**
	 * A line starting with "processing file" marks a new file. For example, "processing file
	 * /d/a.edf\n" gives the path /d/a.edf after trimming, a new 0 to 100 monitor, and a matching
	 * status line. Every line is still appended to the log.
	 */
	public void printLog0(String printString) {
		if (printString.startsWith("processing file")) {
			String filePath = printString.substring("processing file".length()).trim();
			progressMonitor = new ProgressMonitor(this, filePath, "", 0, 100);
			setStatusText("Processing " + filePath);
		}
		logPane.append(printString);
	}

	/**
	 * Columns are property key, converter flag, and factory default. The three entries with an
	 * empty flag are the default members of their exclusive groups.
	 */
	private static final String[][] propertyOptionMap = { { "UTFEncoding", "-utf", "false" }, { "outputSamplesOnly", "-s", "false" }, { "outputEventsOnly", "-e", "false" }, { "outputResolutionData", "-res", "false" }, { "outputVelocityData", "-vel", "false" }, { "outputFloatTime", "-ftime", "false" }, { "useTabsOnly", "-t", "false" }, { "leftEyeOnly", "-l", "false" }, { "rightEyeOnly", "-r", "false" }, { "outputHREF", "-sh", "false" }, { "outputRaw", "-sp", "false" },

	{ "blockEyeEventOutput", "-neye", "false" }, { "blockMessageEventOutput", "-nmsg", "false" }, { "blockStartEventOutput", "-nst", "false" }, { "blockFlagsOutput", "-nflags", "false" }, { "blockTargetData", "-ntarget", "false" }, { "gazeMap", "-gazemap", "false" }, { "insertFrame", "-insertframe", "false" }, { "blockViewerCommands", "-nv", "false" }, { "loadEBLogMessages", "-logmsg", "false" }, { "outputInput", "-input", "true" }, { "failSafe", "-failsafe", "false" },

	{ "outputSamplesAndEvents", "", "true" }, { "outputGaze", "", "true" }, { "outputBothEyesIfBinocular", "", "true" } };

	/**
	 * A null entry is a separator, a String is a checkbox key, and a {title, children} pair is a
	 * submenu. A String[] child list is exclusive, while an Object[] child list is independent.
	 */
	private final static Object[] menuTable = { null, new Object[] { "Samples / Events", new String[] { "outputSamplesAndEvents", "outputSamplesOnly", "outputEventsOnly" } }, null, new Object[] { "Binocular Recording", new String[] { "outputBothEyesIfBinocular", "leftEyeOnly", "rightEyeOnly" } }, null, "outputResolutionData", "outputVelocityData", "outputFloatTime", "outputInput", null, new Object[] { "Eye Position Type", new String[] { "outputGaze", "outputHREF", "outputRaw" } }, null, new Object[] { "SceneLink Options", new Object[] { "gazeMap", "insertFrame" } }, null, "loadEBLogMessages", null, "blockStartEventOutput", "blockMessageEventOutput", "blockEyeEventOutput", "blockFlagsOutput", "blockTargetData", "blockViewerCommands", null, "useTabsOnly", "failSafe",

	};

	/**
	 * Accepts drops that offer a Java file list. The dropped files go through addFilesToList, so
	 * files not ending in .EDF are ignored. If reading a flavor fails, the next flavor is tried,
	 * and false is returned when none succeeds.
	 */
	class EDFFileTransferHandler extends javax.swing.TransferHandler {

		public boolean canImport(JComponent c, DataFlavor[] flavors) {
			for (int i = 0; i < flavors.length; i++) {
				if (flavors[i].equals(DataFlavor.javaFileListFlavor))
					return true;
			}

			return false;
		}

		public boolean importData(JComponent c, Transferable t) {
			DataFlavor[] supportedFlavors = t.getTransferDataFlavors();
			for (int i = 0; i < supportedFlavors.length; i++) {
				DataFlavor flavor = supportedFlavors[i];
				try {
					if (flavor.equals(DataFlavor.javaFileListFlavor)) {
						java.util.List list = (java.util.List) t.getTransferData(java.awt.datatransfer.DataFlavor.javaFileListFlavor);
						File[] files = new File[list.size()];
						for (int j = 0; j < list.size(); j++)
							files[j] = (File) list.get(j);
						addFilesToList(files);
						return true;
					}
				} catch (java.io.IOException ioe) {

				} catch (java.awt.datatransfer.UnsupportedFlavorException ufe) {

				}
			}
			return false;
		}
	}

}
