/*
 * Turns a plain-text invoice template into finished invoice text for one project, a list of
 * projects, or a client, and can write that text to a file the user picks. Each render call resets
 * the shared projectsUsed and subitemsUsed lists and reads the template from the path in the
 * settings. parseTemplate turns it into a tree of text, keyword and section nodes, and the render*
 * methods walk that tree, resolving keywords through the *KeywordValue methods. While rendering,
 * listed unbilled entries and assignments, and projects whose flat-rate unbilled value is printed,
 * are collected so that a later markWritten call flags what the most recent render used. The save*
 * methods pick a file first, then render, write, and report success in a dialog.
 */
package com.jalrilia.ttdesk;

import java.awt.Component;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Stack;

import javax.swing.JFileChooser;

final class InvoiceTemplateWriter {

  static final int LINE_WIDTH = 40;

  /**
   * Keyword codes are only compared for equality, so each just needs a distinct value. NO_KEYWORD
   * is what keywordCode returns for an unrecognised name, and such a node renders as "?" wherever
   * it appears, because every resolver's fallback ends in "?".
   */
  private static final int NO_KEYWORD = -1;
  private static final int CLIENT_NAME = 1;
  private static final int PROJECT_NAME = 2;
  private static final int OWNER = 3;
  private static final int TODAYS_DATE = 4;
  /**
   * The START_* codes of the four list kinds also become the keyword of the section node
   * parseTemplate builds, so renderers dispatch on the START_* codes only. END_* codes never reach
   * a rendered node.
   */
  private static final int START_DATE_LIST = 5;
  private static final int END_DATE_LIST = 6;
  private static final int START_EXPENSE_LIST = 7;
  private static final int END_EXPENSE_LIST = 8;
  /**
   * Row-level codes resolve only while a date or expense list is rendering a row, through
   * entryKeywordValue. Outside such a list there is no row in scope and they print "?".
   */
  private static final int DATE = 11;
  private static final int DESCRIPTION = 12;
  private static final int BILLED_TIME = 13;
  private static final int UNBILLED_TIME = 14;
  private static final int MONEY = 15;
  private static final int NOTE = 16;
  private static final int START_PROJECT_LIST = 21;
  private static final int END_PROJECT_LIST = 22;
  private static final int HOURLY_RATE = 31;
  private static final int BILLED_TOTAL = 32;
  private static final int UNBILLED_TOTAL = 33;
  private static final int BILLED_MONEY_TOTAL = 34;
  private static final int UNBILLED_MONEY_TOTAL = 35;
  private static final int UNBILLED_EXPENSES_TOTAL = 36;

  /**
   * Client-wide totals, computed once per client render by sumTotals. Only clientKeywordValue
   * recognises them, so they resolve only at the top level of a client template; anywhere else
   * they print "?".
   */
  private static final int CLIENT_HOURLY_BILLED_TOTAL = 41;
  private static final int CLIENT_HOURLY_UNBILLED_TOTAL = 42;
  private static final int CLIENT_HOURLY_BILLED_MONEY_TOTAL = 43;
  private static final int CLIENT_HOURLY_UNBILLED_MONEY_TOTAL = 44;
  private static final int CLIENT_FR_BILLED_MONEY_TOTAL = 45;
  private static final int CLIENT_FR_UNBILLED_MONEY_TOTAL = 46;
  private static final int CLIENT_BILLED_MONEY_TOTAL = 47;
  private static final int CLIENT_UNBILLED_MONEY_TOTAL = 48;

  private static final int START_FLAT_RATE_PROJECT_LIST = 51;
  private static final int END_FLAT_RATE_PROJECT_LIST = 52;
  private static final int PROJECT_FLAT_RATE_BILLED = 53;
  private static final int PROJECT_FLAT_RATE_UNBILLED = 54;
  private static final int PROJECT_DATE = 55;
  private static final int PROJECT_NOTE = 56;

  /**
   * Keywords are written as $(name); a $ not followed by ( is copied as plain text.
   */
  private static final char TOKEN_START = '$';
  private static final char OPEN_PAREN = '(';
  private static final char CLOSE_PAREN = ')';

  /**
   * Source of the projects summed for client totals, and the model whose view markWritten
   * refreshes.
   */
  private ProjectDataModel projects;
  private TimeTrackerProperties settings;
  private Component parent;
  /**
   * Tree of the most recently parsed template, replaced by every render call.
   */
  private ArrayList templateNodes;
  /**
   * Null until the first render call. Each render replaces them with empty lists that the
   * renderers fill, and markWritten reads them, so markWritten must follow a render. The same
   * project or row can appear more than once if it is rendered more than once.
   */
  private ArrayList projectsUsed = null;
  private ArrayList subitemsUsed = null;

  /**
   * Per-client sums filled by sumTotals; the int values are handed straight to DateCodec
   * formatting.
   */
  private static class Totals {
    int unbilledHours = 0;
    int billedHours = 0;
    int unbilledMoney = 0;
    int billedMoney = 0;
    int flatRateUnbilledMoney = 0;
    int flatRateBilledMoney = 0;
  }

  InvoiceTemplateWriter(
    ProjectDataModel pdm,
    TimeTrackerProperties s,
    Component p) {

    projects = pdm;
    settings = s;
    parent = p;
  }

  /**
   * Renders the project template for a single project. Passing p.isFlatRate() as the flag makes
   * the kind check in renderProjectSection always pass, so the whole template is rendered by
   * renderEach over a one-element list. Returns null, after an error dialog, when the template
   * cannot be read.
   */
  String renderProjectInvoice(
    Project p,
    ClientRecord c) {

    // Reset before the template is read, so even a failed render leaves markWritten with empty
    // lists rather than the previous render's.
    projectsUsed = new ArrayList();
    subitemsUsed = new ArrayList();
    String template = readTemplate(
      settings.templateFile, settings.projMoniker);
    if (template == null) {
      return null;
    }
    templateNodes = parseTemplate(template);
    return renderProjectSection(p, templateNodes, p.isFlatRate());
  }

  /**
   * Renders the project template once over the whole list. Top-level keywords use list totals or
   * the first project, and list sections iterate over all the projects.
   */
  String renderAllProjectsInvoice(
    ProjectList lProjects) {

    projectsUsed = new ArrayList();
    subitemsUsed = new ArrayList();
    String template = readTemplate(
      settings.templateFile, settings.projMoniker);
    if (template == null) {
      return null;
    }
    templateNodes = parseTemplate(template);
    return renderEach(lProjects, templateNodes);
  }

  /**
   * Renders the separate client template, read from clntTemplateFile rather than templateFile.
   */
  String renderClientInvoice(
    ClientRecord c) {

    projectsUsed = new ArrayList();
    subitemsUsed = new ArrayList();
    String template = readTemplate(settings.clntTemplateFile, settings.clntMoniker);
    if (template == null) {
      return null;
    }
    templateNodes = parseTemplate(template);
    return renderClientTemplate(c, templateNodes);
  }

  /**
   * The target file is chosen before the template is read, so a missing template is reported only
   * after the user has picked a file. Nothing is written if either step returns null, and the
   * confirmation appears only when writeFile succeeds.
   */
  void saveProjectInvoice(
    Project p,
    ClientRecord c) {

    File saveFile = chooseSaveFile(true);
    if (saveFile != null) {
      String text = renderProjectInvoice(p, c);
      if (text != null) {
        if (writeFile(saveFile, text)) {
          MainFrame.showMessage("The file " +
            '"' + saveFile.getName() + '"' +
            " has been written\n" +
            "for " + settings.projMoniker + " " + '"' + p.getProjectName() + '"' + ".",
            "File Created");
        }
      }
    }
  }

  /**
   * Same flow as saveProjectInvoice, over a list; the success message names the list's first
   * project.
   */
  void saveAllProjectsInvoice(
    ProjectList lProjects) {

    File saveFile = chooseSaveFile(true);
    if (saveFile != null) {
      String text = renderAllProjectsInvoice(lProjects);
      if (text != null) {
        if (writeFile(saveFile, text)) {
          MainFrame.showMessage("The file " +
            '"' + saveFile.getName() + '"' +
            " has been written\n" +
            "for all " + NameUtil.plural(settings.projMoniker) + " " +
            '"' + ((Project)lProjects.get(0)).getProjectName() + '"' + ".",
            "File Created");
        }
      }
    }
  }

  /**
   * Client counterpart of saveProjectInvoice; the chooser starts from the client template's path.
   */
  void saveClientInvoice(
    ClientRecord c) {

    File saveFile = chooseSaveFile(false);
    if (saveFile != null) {
      String text = renderClientInvoice(c);
      if (text != null) {
        if (writeFile(saveFile, text)) {
          MainFrame.showMessage("The file " +
            '"' + saveFile.getName() + '"' +
            " has been written\n" +
            "for " + settings.clntMoniker + " " + '"' + c.getName() + '"' + ".",
            "File Created");
        }
      }
    }
  }

  /**
   * Flags what the last render collected: each project in projectsUsed gets setOvertime(true) and
   * each row in subitemsUsed gets setBilled(true), and then the view is refreshed. The save
   * methods do not call this, so the caller decides when rendered work counts as written. Calling
   * it before any render throws a NullPointerException, because both lists start as null.
   */
  void markWritten() {
    int i;
    for (i=0; i<projectsUsed.size(); i++) {
      Project p = (Project)projectsUsed.get(i);
      p.setOvertime(true);
    }

    for (i=0; i<subitemsUsed.size(); i++) {
      Item t = (Item)subitemsUsed.get(i);
      t.setBilled(true);
    }

    projects.refreshView();
  }

  /**
   * Encodes the text in the platform default charset, since getBytes is called without an
   * argument. Returns true only if the stream opened and the write finished. Failures are logged,
   * not shown to the user, and the stream is closed in every case.
   */
  private boolean writeFile(
    File f,
    String text) {

    boolean result = false;
    FileOutputStream outStream = null;

    try {
      byte data[] = text.getBytes();
      outStream = new FileOutputStream(f);
      outStream.write(data);
      result = true; // will only get here if we made it through the try block
    } catch (FileNotFoundException e) {
      InerTrak.logError(e,"TP.wTF-fnf",this);
    } catch (IOException e) {
      InerTrak.logError(e,"TP.wTF-io",this);
    } finally {
      if (outStream != null) {
        try {
          outStream.close();
        } catch (IOException e) { }
      }
    }

    return result;
  }

  /**
   * Shows a save dialog that starts from the template file's path; when given a file, JFileChooser
   * opens its parent directory. Returns null if the user cancels, picks the template itself (path
   * strings compared case-insensitively), or declines to overwrite an existing file.
   */
  private File chooseSaveFile(
    boolean isProject) {

    String templateFileName = (isProject)?
      settings.templateFile:settings.clntTemplateFile;

    JFileChooser c = new JFileChooser(templateFileName, InerTrak.fileSystemView);
    c.setFileSelectionMode(JFileChooser.FILES_ONLY);
    c.setFileHidingEnabled(true);
    c.setApproveButtonText(" Save ");
    c.setDialogTitle("Save invoice file as");
    int retVal = c.showSaveDialog(parent);
    if (retVal == JFileChooser.APPROVE_OPTION) {
      File saveFile = c.getSelectedFile();
      if (saveFile.getPath().equalsIgnoreCase(templateFileName)) {
        MainFrame.showError(
          "You cannot save into the template file,\n" +
          "please choose a different file name.",
          "Cannot overwrite template file");
        saveFile = null;
      } else if (!FileUtil.confirmOverwrite(saveFile,parent)) {
        saveFile = null;
      }
      return saveFile;
    } else {
      return null;
    }
  }

  /**
   * Returns the template contents, or null on failure. Every failure shows an error dialog except
   * an I/O error while reading, which is only logged.
   */
  private String readTemplate(String templateFileName, String moniker) {
    /* Read a copy of the template file into memory */

    if ((templateFileName == null) || templateFileName.length() == 0) {
      MainFrame.showError(
        "You must first specify a " + moniker + " invoice template file.\n",
        "No Template File");
      return null;
    }
    File f = new File(templateFileName);
    if (!f.exists()) {
      MainFrame.showError(
        "The template file\n" +
        '"' + templateFileName + '"' +
        "\ndoes not exist.",
        "File Not Found");
      return null;
    }
    // The buffer is sized from the file length, read with a single read call, and decoded with the
    // platform default charset.
    byte t[] = new byte[(int)f.length()];
    FileInputStream in = null;
    try {
      in = new FileInputStream(f);
      in.read(t);
      return new String(t);
    } catch (FileNotFoundException e) {
      MainFrame.showError(
        "The template file\n" +
        '"' + templateFileName + '"' +
        "\ndoes not exist.",
        "File Not Found");
    } catch (IOException e) {
      InerTrak.logError(e,"TP.gTS",this);
    } finally {
      if (in != null) {
        try {
          in.close();
        } catch (IOException ex) {
          InerTrak.logError(ex,"TP.gTS2",this);
        }
      }
    }
    return null;
  }

  /**
   * Builds the node tree in a single pass. Text between tokens collects in b and becomes a text
   * node whenever a token starts, so touching tokens produce empty text nodes. A START_* token
   * pushes the current list onto previous and collects into a fresh one; an END_* token pops it
   * and appends a section node holding the collected children. Example:
   * "A$(startdatelist)B$(date)$(enddatelist)" gives [text "A", section START_DATE_LIST with
   * children [text "B", keyword DATE, text ""]].
   */
  private ArrayList parseTemplate(String sTemplate) {
    StringBuffer b = new StringBuffer();
    Stack previous = new Stack();
    ArrayList nodes = new ArrayList();

    mainloop: for (int i=0; i<sTemplate.length(); i++) {
      char c = sTemplate.charAt(i);
      // A $ as the last character, or one followed by anything but (, falls to the else branches
      // and stays literal text.
      if (c == TOKEN_START) {
        if ((i < sTemplate.length()-1) &&
          (sTemplate.charAt(i+1) == OPEN_PAREN)) {
          nodes.add(new TemplateNode(b.toString()));
          b = new StringBuffer();
          // Skips past "$(" so scanning starts at the keyword's first character. If no ) follows,
          // the inner loop runs to the end of the template and the partial token is dropped.
          i+=2;

          StringBuffer keyWord = new StringBuffer();
          while (i<sTemplate.length()) {
            char c2 = sTemplate.charAt(i);
            if (c2 == CLOSE_PAREN) {
              // Everything between the parentheses, spaces included, is the keyword. continue
              // mainloop then advances i past the ) itself.
              int keyCode = keywordCode(keyWord.toString());
              if (keyCode == START_PROJECT_LIST) {
                previous.push(nodes);
                nodes = new ArrayList();
                continue mainloop;
              } else if (keyCode == END_PROJECT_LIST) {
                ArrayList children = nodes;
                if (previous.isEmpty()) {
                  continue mainloop;
                }
                nodes = (ArrayList)previous.pop();
                nodes.add(new TemplateNode(START_PROJECT_LIST,
                  keyWord.toString(), children));
                continue mainloop;
              } else if (keyCode == START_FLAT_RATE_PROJECT_LIST) {
                previous.push(nodes);
                nodes = new ArrayList();
                continue mainloop;
              } else if (keyCode == END_FLAT_RATE_PROJECT_LIST) {
                ArrayList children = nodes;
                if (previous.isEmpty()) {
                  continue mainloop;
                }
                nodes = (ArrayList)previous.pop();
                nodes.add(new TemplateNode(START_FLAT_RATE_PROJECT_LIST,
                  keyWord.toString(), children));
                continue mainloop;
              } else if (keyCode == START_DATE_LIST) {
                previous.push(nodes);
                nodes = new ArrayList();
                continue mainloop;
              } else if (keyCode == END_DATE_LIST) {
                ArrayList children = nodes;
                if (previous.isEmpty()) {
                  continue mainloop;
                }
                nodes = (ArrayList)previous.pop();
                nodes.add(new TemplateNode(START_DATE_LIST,
                  keyWord.toString(), children));
                continue mainloop;
              } else if (keyCode == START_EXPENSE_LIST) {
                previous.push(nodes);
                nodes = new ArrayList();
                continue mainloop;
              } else if (keyCode == END_EXPENSE_LIST) {
                ArrayList children = nodes;
                if (previous.isEmpty()) {
                  continue mainloop;
                }
                nodes = (ArrayList)previous.pop();
                nodes.add(new TemplateNode(START_EXPENSE_LIST,
                  keyWord.toString(), children));
                continue mainloop;
              } else {
                // Every other code, NO_KEYWORD included, becomes a plain keyword node.
                nodes.add(new TemplateNode(keyCode, keyWord.toString()));
                continue mainloop;
              }
            } else {
              keyWord.append(c2);
            }
            i++;
          }

        } else {
          b.append(c);
        }
      } else {
        b.append(c);
      }
    }
    // Flushes any text after the last token.
    if (b.length() > 0) {
      nodes.add(new TemplateNode(b.toString()));
    }

    // Returns whichever list is current at the end of the scan; with balanced START/END tokens
    // that is the top-level list.
    return nodes;
  }

  /**
   * Matches case-insensitively by lowercasing first, so "$(ClientName)" and "$(clientname)" both
   * give CLIENT_NAME. Spaces are not trimmed, so "$( owner )" gives NO_KEYWORD.
   */
  private int keywordCode(
    String keyWord) {

    keyWord = keyWord.toLowerCase();

    if (keyWord.equals("clientname")) {
      return CLIENT_NAME;
    } else if (keyWord.equals("projectname")) {
      return PROJECT_NAME;
    } else if (keyWord.equals("projectdate")) {
      return PROJECT_DATE;
    } else if (keyWord.equals("projectnote")) {
      return PROJECT_NOTE;
    } else if (keyWord.equals("owner")) {
      return OWNER;
    } else if (keyWord.equals("todaysdate")) {
      return TODAYS_DATE;
    } else if (keyWord.equals("startdatelist")) {
      return START_DATE_LIST;
    } else if (keyWord.equals("enddatelist")) {
      return END_DATE_LIST;
    } else if (keyWord.equals("startexpenselist")) {
      return START_EXPENSE_LIST;
    } else if (keyWord.equals("endexpenselist")) {
      return END_EXPENSE_LIST;
    } else if (keyWord.equals("date")) {
      return DATE;
    } else if (keyWord.equals("description")) {
      return DESCRIPTION;
    } else if (keyWord.equals("billedtime")) {
      return BILLED_TIME;
    } else if (keyWord.equals("unbilledtime")) {
      return UNBILLED_TIME;
    } else if (keyWord.equals("money")) {
      return MONEY;
    } else if (keyWord.equals("note")) {
      return NOTE;
    } else if (keyWord.equals("startprojectlist")) {
      return START_PROJECT_LIST;
    } else if (keyWord.equals("endprojectlist")) {
      return END_PROJECT_LIST;
    } else if (keyWord.equals("hourlyrate")) {
      return HOURLY_RATE;
    } else if (keyWord.equals("billedtotal")) {
      return BILLED_TOTAL;
    } else if (keyWord.equals("unbilledtotal")) {
      return UNBILLED_TOTAL;
    } else if (keyWord.equals("billedmoneytotal")) {
      return BILLED_MONEY_TOTAL;
    } else if (keyWord.equals("unbilledmoneytotal")) {
      return UNBILLED_MONEY_TOTAL;
    } else if (keyWord.equals("unbilledexpensestotal")) {
      return UNBILLED_EXPENSES_TOTAL;

    } else if (keyWord.equals("clienthourlybilledtotal")) {
      return CLIENT_HOURLY_BILLED_TOTAL;
    } else if (keyWord.equals("clienthourlyunbilledtotal")) {
      return CLIENT_HOURLY_UNBILLED_TOTAL;
    } else if (keyWord.equals("clienthourlybilledmoneytotal")) {
      return CLIENT_HOURLY_BILLED_MONEY_TOTAL;
    } else if (keyWord.equals("clienthourlyunbilledmoneytotal")) {
      return CLIENT_HOURLY_UNBILLED_MONEY_TOTAL;
    } else if (keyWord.equals("clientfrbilledmoneytotal")) {
      return CLIENT_FR_BILLED_MONEY_TOTAL;
    } else if (keyWord.equals("clientfrunbilledmoneytotal")) {
      return CLIENT_FR_UNBILLED_MONEY_TOTAL;
    } else if (keyWord.equals("clientbilledmoneytotal")) {
      return CLIENT_BILLED_MONEY_TOTAL;
    } else if (keyWord.equals("clientunbilledmoneytotal")) {
      return CLIENT_UNBILLED_MONEY_TOTAL;
    } else if (keyWord.equals("startflatrateprojectlist")) {
      return START_FLAT_RATE_PROJECT_LIST;
    } else if (keyWord.equals("endflatrateprojectlist")) {
      return END_FLAT_RATE_PROJECT_LIST;
    } else if (keyWord.equals("projectflatratebilled")) {
      return PROJECT_FLAT_RATE_BILLED;
    } else if (keyWord.equals("projectflatrateunbilled")) {
      return PROJECT_FLAT_RATE_UNBILLED;
    }

    return NO_KEYWORD;
  }

  /**
   * Adds six values from each project in the whole model whose getCalendar() equals c. The
   * projects come straight from the model, not from a ProjectList.
   */
  private Totals sumTotals(
    ClientRecord c) {

    Totals t = new Totals();
    for (int i=0; i<projects.projectCount(); i++) {
      Project p = projects.getProject(i);
      if (p.getCalendar().equals(c)) {
        t.unbilledHours += p.getUnbilledWork(true);
        t.billedHours += p.getTotalWork(true);
        t.unbilledMoney += p.getResourceCost(true);
        t.billedMoney += p.getCost(true);
        t.flatRateUnbilledMoney += p.getStandardCost();
        t.flatRateBilledMoney += p.getOvertimeCost();
      }
    }

    return t;
  }

  // Node types: 1 = plain text, 2 = keyword, 3 = nested list section
  private String renderClientTemplate(
    ClientRecord c,
    ArrayList nodes) {

    StringBuffer b = new StringBuffer();
    Totals totals = sumTotals(c);
    ProjectList lProjects = new ProjectList(c, projects);
    Project project = null;
    if (lProjects.size() > 0) {
      project = (Project)lProjects.get(0);
    }
    for (int i=0; i<nodes.size(); i++) {
      TemplateNode node = (TemplateNode)nodes.get(i);
      int f = node.getType();
      if (f == 1) {
        b.append(node.getText());
      } else if (f == 2) {
        b.append(clientKeywordValue(node.getKeyword(), c, totals, project));
      } else if (f == 3) {
        if (node.getKeyword() == START_PROJECT_LIST) {
          b.append(renderProjectsSection(lProjects, node.getChildren(), false));
        } else if (node.getKeyword() == START_FLAT_RATE_PROJECT_LIST) {
          b.append(renderProjectsSection(lProjects, node.getChildren(), true));
        } else if (node.getKeyword() == START_DATE_LIST) {
          b.append(renderEntries(lProjects, node.getChildren()));
        } else if (node.getKeyword() == START_EXPENSE_LIST) {
          b.append(renderItems(lProjects, node.getChildren()));
        }
      }
    }

    return b.toString();
  }

  /**
   * Renders the children once per project of the requested kind, hourly or flat-rate. Sorting
   * mutates the passed list, so later sections of the same render see the order of the last sort.
   * An hourly project's text is kept only if one of its date or expense subsections produced text,
   * so hourly projects with nothing to list disappear entirely. Flat-rate projects are always
   * kept.
   */
  private String renderProjectsSection(
    ProjectList lProjects,
    ArrayList cNodes,
    boolean flatRate) {

    StringBuffer b = new StringBuffer();
    if (flatRate) {
      lProjects.sortByName();
    } else {
      lProjects.sortByProject();
    }
    for (int i=0; i<lProjects.size(); i++) {
      Project p = (Project)lProjects.get(i);
      if (flatRate == p.isFlatRate()) {
        StringBuffer b2 = new StringBuffer();
        boolean includeProjectSection = false;
        for (int k=0; k<cNodes.size(); k++) {
          TemplateNode node = (TemplateNode)cNodes.get(k);
          int f = node.getType();
          if (f == 1) {
            b2.append(node.getText());
          } else if (f == 2) {
            // No row is in scope here, so row-level keywords print "?".
            b2.append(projectKeywordValue(node.getKeyword(), p, null));
          } else if (f == 3) {
            if (node.getKeyword() == START_PROJECT_LIST) {
              b2.append(renderProjectSection(p, node.getChildren(), false));
            } else if (node.getKeyword() == START_FLAT_RATE_PROJECT_LIST) {
              b2.append(renderProjectSection(p, node.getChildren(), true));
            } else if (node.getKeyword() == START_DATE_LIST) {
              String s = renderEntriesIfAny(p, node.getChildren());
              if (s != null && s.length() > 0) {
                b2.append(s);
                includeProjectSection = true;
              }
            } else if (node.getKeyword() == START_EXPENSE_LIST) {
              String s = renderProjectTemplate(p, node.getChildren());
              if (s != null && s.length() > 0) {
                b2.append(s);
                includeProjectSection = true;
              }
            }
          }
        }
        if (includeProjectSection || flatRate) {
          b.append(b2);
        }
      }
    }

    return b.toString();
  }

  /**
   * Renders the children for p only when its flat-rate flag matches the section kind. Example: a
   * flat-rate project inside a $(startprojectlist) section yields "".
   */
  private String renderProjectSection(
    Project p,
    ArrayList cNodes,
    boolean flatRate) {

    if (flatRate != p.isFlatRate()) {
      return "";
    } else {
      return renderEach(new ProjectList(p), cNodes);
    }
  }

  /**
   * Walks one level of nodes for a list of projects: text is copied, keywords are resolved at list
   * level, and each section node hands the whole list to the matching renderer.
   */
  private String renderEach(
    ProjectList lProjects,
    ArrayList templateNodes) {

    StringBuffer b = new StringBuffer();
    for (int i=0; i<templateNodes.size(); i++) {
      TemplateNode node = (TemplateNode)templateNodes.get(i);
      int f = node.getType();
      if (f == 1) {
        b.append(node.getText());
      } else if (f == 2) {
        b.append(projectsKeywordValue(node.getKeyword(), lProjects, null));
      } else if (f == 3) {
        if (node.getKeyword() == START_PROJECT_LIST) {
          b.append(renderProjectsSection(lProjects, node.getChildren(), false));
        } else if (node.getKeyword() == START_FLAT_RATE_PROJECT_LIST) {
          b.append(renderProjectsSection(lProjects, node.getChildren(), true));
        } else if (node.getKeyword() == START_DATE_LIST) {
          b.append(renderEntries(lProjects, node.getChildren()));
        } else if (node.getKeyword() == START_EXPENSE_LIST) {
          b.append(renderItems(lProjects, node.getChildren()));
        }
      }
    }

    return b.toString();
  }

  /**
   * Returns "" for flat-rate projects, otherwise renders p's entries.
   */
  private String renderEntriesIfAny(
    Project p,
    ArrayList templateNodes) {

    if (p.isFlatRate()) {
      return "";
    } else {
      return renderEntries(new ProjectList(p), templateNodes);
    }
  }

  /**
   * Renders the children once for each entry of each hourly project, in sortByProject order.
   */
  private String renderEntries(
    ProjectList lProjects,
    ArrayList templateNodes) {

    StringBuffer b = new StringBuffer();
    boolean billedOnly = false;
    boolean unbilledOnly = false;
    // Pre-scans the direct children: the first BILLED_TIME or UNBILLED_TIME keyword found sets the
    // filter, so at most one flag is true. Example: children with $(unbilledtime) before
    // $(billedtime) list only entries whose isUnbilled() is true. Keywords inside nested sections
    // are not scanned.
    for (int k=0; k<templateNodes.size(); k++) {
      TemplateNode node = (TemplateNode)templateNodes.get(k);
      if (node.getType() == 2) {
        if (node.getKeyword() == BILLED_TIME) {
          billedOnly = true;
          break;
        } else if (node.getKeyword() == UNBILLED_TIME) {
          unbilledOnly = true;
          break;
        }
      }
    }
    lProjects.sortByProject();
    for (int i=0; i<lProjects.size(); i++) {
      Project p = (Project)lProjects.get(i);
      if (!p.isFlatRate()) {
        Enumeration taskEnum = p.enumerateTasks();
        while (taskEnum.hasMoreElements()) {
          Entry t = (Entry)taskEnum.nextElement();
          if (billedOnly && !t.isBilled()) {
            continue;
          }
          if (unbilledOnly && !t.isUnbilled()) {
            continue;
          }
          // Every listed unbilled entry is recorded for markWritten, whether or not the template
          // prints its time.
          if (t.isUnbilled() && subitemsUsed != null) {
            subitemsUsed.add(t);
          }
          // Nested sections are rendered for the entry's project, not for the entry. A nested date
          // or expense list therefore repeats all of p's rows for each entry and records their
          // unbilled rows again.
          for (int m=0; m<templateNodes.size(); m++) {
            TemplateNode node = (TemplateNode)templateNodes.get(m);
            int f = node.getType();
            if (f == 1) {
              b.append(node.getText());
            } else if (f == 2) {
              b.append(projectKeywordValue(node.getKeyword(), p, t));
            } else if (f == 3) {
              if (node.getKeyword() == START_PROJECT_LIST) {
                b.append(renderProjectSection(p, node.getChildren(), false));
              } else if (node.getKeyword() == START_FLAT_RATE_PROJECT_LIST) {
                b.append(renderProjectSection(p, node.getChildren(), true));
              } else if (node.getKeyword() == START_DATE_LIST) {
                b.append(renderEntriesIfAny(p, node.getChildren()));
              } else if (node.getKeyword() == START_EXPENSE_LIST) {
                b.append(renderProjectTemplate(p, node.getChildren()));
              }
            }
          }
        }
      }
    }

    return b.toString();
  }

  /**
   * Returns "" for flat-rate projects, otherwise renders p's assignments through renderItems.
   */
  private String renderProjectTemplate(
    Project p,
    ArrayList cNodes) {

    if (p.isFlatRate()) {
      return "";
    } else {
      return renderItems(new ProjectList(p), cNodes);
    }
  }

  /**
   * Same scheme as renderEntries, but over p's assignments (ProjectTask) instead of its enumerated
   * Entry tasks; both kinds are passed on as Item.
   */
  private String renderItems(
    ProjectList lProjects,
    ArrayList templateNodes) {

    StringBuffer b = new StringBuffer();

    boolean billedOnly = false;
    boolean unbilledOnly = false;
    for (int k=0; k<templateNodes.size(); k++) {
      TemplateNode node = (TemplateNode)templateNodes.get(k);
      if (node.getType() == 2) {
        if (node.getKeyword() == BILLED_TIME) {
          billedOnly = true;
          break;
        } else if (node.getKeyword() == UNBILLED_TIME) {
          unbilledOnly = true;
          break;
        }
      }
    }
    lProjects.sortByProject();
    for (int i=0; i<lProjects.size(); i++) {
      Project p = (Project)lProjects.get(i);
      if (!p.isFlatRate()) {
        for (int k=0; k<p.getAssignmentCount(); k++) {
          ProjectTask t = p.getAssignment(k);
          // These nested tests apply the same filter as the continue checks in renderEntries.
          if (!billedOnly || t.isBilled()) {
            if (!unbilledOnly || t.isUnbilled()) {
              // Listed unbilled assignments are recorded for markWritten, just as entries are.
              if (t.isUnbilled() && subitemsUsed != null) {
                subitemsUsed.add(t);
              }
              for (int m=0; m<templateNodes.size(); m++) {
                TemplateNode node = (TemplateNode)templateNodes.get(m);
                int f = node.getType();
                if (f == 1) {
                  b.append(node.getText());
                } else if (f == 2) {
                  b.append(projectKeywordValue(node.getKeyword(), p, t));
                } else if (f == 3) {
                  if (node.getKeyword() == START_PROJECT_LIST) {
                    b.append(renderProjectSection(p, node.getChildren(), false));
                  } else if (node.getKeyword() == START_FLAT_RATE_PROJECT_LIST) {
                    b.append(renderProjectSection(p, node.getChildren(), true));
                  } else if (node.getKeyword() == START_DATE_LIST) {
                    b.append(renderEntriesIfAny(p, node.getChildren()));
                  } else if (node.getKeyword() == START_EXPENSE_LIST) {
                    b.append(renderProjectTemplate(p, node.getChildren()));
                  }
                }
              }
            }
          }
        }
      }
    }

    return b.toString();
  }

  /**
   * Resolves a top-level client template keyword. The combined totals add the flat-rate and hourly
   * sums. Example: flatRateBilledMoney 5000 plus billedMoney 12000 is formatted as 17000.
   */
  private String clientKeywordValue(
    int keyword,
    ClientRecord c,
    Totals totals,
    Project project) {

    String result;

    switch (keyword) {
      case CLIENT_NAME:
        result = c.getName(); break;
      case TODAYS_DATE:
        result = DateCodec.formatDate(new Date(), false); break;
      case CLIENT_HOURLY_BILLED_TOTAL:
        result = DateCodec.formatTime(totals.billedHours, true, false); break;
      case CLIENT_HOURLY_UNBILLED_TOTAL:
        result = DateCodec.formatTime(totals.unbilledHours, true, false); break;
      case CLIENT_HOURLY_BILLED_MONEY_TOTAL:
        result = DateCodec.formatMoney(totals.billedMoney, true); break;
      case CLIENT_HOURLY_UNBILLED_MONEY_TOTAL:
        result = DateCodec.formatMoney(totals.unbilledMoney, true); break;
      case CLIENT_FR_BILLED_MONEY_TOTAL:
        result = DateCodec.formatMoney(totals.flatRateBilledMoney, true); break;
      case CLIENT_FR_UNBILLED_MONEY_TOTAL:
        result = DateCodec.formatMoney(totals.flatRateUnbilledMoney, true); break;
      case CLIENT_BILLED_MONEY_TOTAL:
        result = DateCodec.formatMoney(totals.flatRateBilledMoney + totals.billedMoney, true); break;
      case CLIENT_UNBILLED_MONEY_TOTAL:
        result = DateCodec.formatMoney(totals.flatRateUnbilledMoney + totals.unbilledMoney, true); break;
      default:
        result = projectKeywordValue(keyword, project, null);
    }

    return result;
  }

  /**
   * List-level totals come from the ProjectList's own format methods. Any other keyword is
   * answered from the first project, or "?" for an empty list.
   */
  private String projectsKeywordValue(
    int keyword,
    ProjectList lProjects,
    Entry t) {

    String result;

    switch (keyword) {
      case TODAYS_DATE:
        result = DateCodec.formatDate(new Date(), false); break;
      case BILLED_TOTAL:
        result = lProjects.formatCharCount(false); break;
      case UNBILLED_TOTAL:
        result = lProjects.formatSizeCount(false); break;
      case BILLED_MONEY_TOTAL:
        result = lProjects.formatByteCount(); break;
      case UNBILLED_MONEY_TOTAL:
        result = lProjects.formatIntCount(); break;
      case UNBILLED_EXPENSES_TOTAL:
        result = lProjects.formatIndexCount(); break;
      default:
        if (lProjects.size() > 0) {
          Project p = (Project)lProjects.get(0);
          result = projectKeywordValue(keyword, p, null);
        } else {
          result = "?";
        }
        break;
    }

    return result;
  }

  /**
   * Resolves a keyword for one project and, inside a list row, for the current entry or assignment
   * t.
   */
  private String projectKeywordValue(
    int keyword,
    Project p,
    Item t) {

    String result;
    // TODAYS_DATE is handled before the null check, so it prints even when no project is in scope.
    if (keyword == TODAYS_DATE) {
      result = DateCodec.formatDate(new Date(), false);
    } else {
      if (p == null) {
        result = "?";
      } else {
        switch (keyword) {
          case CLIENT_NAME:
            result = p.getClientName(); break;
          case PROJECT_NAME:
            result = p.getProjectName(); break;
          case OWNER:
            result = p.getIdMapping(); break;
          case HOURLY_RATE:
            result = p.getPercentText(true); break;
          case BILLED_TOTAL:
            result = p.getWorkText(true, false); break;
          case UNBILLED_TOTAL:
            result = p.getCompletedText(true, false); break;
          case BILLED_MONEY_TOTAL:
            result = p.getCostText(true); break;
          case UNBILLED_MONEY_TOTAL:
            result = p.getResourceCostText(true); break;
          case PROJECT_FLAT_RATE_BILLED:
            result = p.getOvertimeCostText(); break;
          // Printing this value is what puts a project into projectsUsed, so markWritten calls
          // setOvertime(true) only on projects whose flat-rate unbilled value appeared. Each
          // occurrence adds p again.
          case PROJECT_FLAT_RATE_UNBILLED:
            projectsUsed.add(p);
            result = p.getStandardCostText();
            break;
          case PROJECT_NOTE:
            result = p.getNoteText(true); break;
          case PROJECT_DATE:
            result = DateCodec.toDateString(p.getProjectDate()); break;
          // Codes not handled at project level are passed on to the current row, if one is in
          // scope.
          default:
            if (t == null) {
              result = "?";
            } else {
              result = entryKeywordValue(keyword, t);
            }
            break;
        }
      }
    }

    return result;
  }

  /**
   * Resolves row-level keywords for an entry or assignment.
   */
  private String entryKeywordValue(
    int keyword,
    Item t) {

    String result;

    switch (keyword) {
      case DATE:
        result = t.getDateText();
        break;
      case DESCRIPTION:
        result = t.getDescription();
        break;
      // Prints the duration only when the row is billed and otherwise an empty string, so a pair
      // of billed and unbilled columns can share one row template.
      case BILLED_TIME:
        if (t.isBilled()) {
          result = DateCodec.formatTime(t.getDuration(), true, false);
        } else {
          result = "";
        }
        break;
      case UNBILLED_TIME:
        if (t.isUnbilled()) {
          result = DateCodec.formatTime(t.getDuration(), true, false);
        } else {
          result = "";
        }
        break;
      case MONEY:
        result = t.getMoneyText(true); break;
      case NOTE:
        result = t.getNoteText(true); break;
      default:
        // Keywords that are not entry-level yield "?" here.
        result = "?";
        break;
    }

    return result;
  }

  /**
   * Builds a text dump of a node tree. Each node starts with indent, keyword nodes show their code
   * and name, and sections recurse with ">>> " added to the indent. A "@@@@@" separator line
   * follows every node.
   */
  private String dumpTemplate(ArrayList lTemplates, String indent) {
    StringBuffer b = new StringBuffer();
    for (int i=0; i<lTemplates.size(); i++) {
      TemplateNode node = (TemplateNode)lTemplates.get(i);
      int f = node.getType();
      b.append(indent);
      if (f == 1) {
        b.append(node.getText());
      } else if (f == 2) {
        b.append("Keyword ");
        b.append(node.getKeyword());
        b.append(": ");
        b.append(node.getKeywordText());
      } else if (f == 3) {
        b.append("subnode: ");
        b.append(node.getKeywordText());
        b.append(": ");
        b.append(dumpTemplate(node.getChildren(), indent+">>> "));
      }
      b.append("\n@@@@@\n");
    }
    return b.toString();
  }

}
