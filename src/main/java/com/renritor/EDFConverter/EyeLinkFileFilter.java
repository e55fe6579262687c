package com.renritor.EDFConverter;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * File chooser filter that shows folders and EyeLink EDF files, whatever the case of the
 * extension.
 */
public final class EyeLinkFileFilter extends FileFilter
{
  @Override
  public boolean accept(File f)
  {
    return f.isDirectory() || f.getName().toLowerCase().endsWith(".edf");
  }

  @Override
  public String getDescription()
  {
    return "EyeLink EDF Files (*.edf)";
  }
}
