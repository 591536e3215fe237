/*
 * Fills invoice templates with time-tracking data and writes the result to a file the user picks.
 * The template text is parsed into a token tree. Each "$(keyword)" marker becomes a keyword token,
 * and each start/end marker pair becomes a nested node holding the tokens between them. Render
 * methods walk the tree in one of three contexts: a client, one project, or a list of projects.
 * Nested nodes repeat their children once per project or once per entry. Each render resets two
 * "touched" lists and fills them with the unbilled entries and flat-rate projects it showed.
 * clearUpdates then marks those as billed or completed, so it acts on the most recent render only.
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

/**
 * Keeps the collection, settings and dialog parent for its whole life. The token tree and touched
 * lists are replaced on every render call, so a render overwrites what the previous one recorded.
 */
final class InvoiceWriter
{
  static final int MAX_LINE_WIDTH = 40;

  /**
   * Returned by keywordCode for text that matches no keyword. No switch case handles it, so every
   * render path turns such a token into "?".
   */
  private static final int KEYWORD_UNKNOWN = -1;
  private static final int CLIENT_NAME = 1;
  private static final int PROJECT_NAME = 2;
  private static final int OWNER = 3;
  private static final int TODAYS_DATE = 4;
  /**
   * The START_ codes also serve as the code of the nested node built when the matching END_
   * keyword closes a block, so a matched END_ code never reaches rendering; an unmatched one
   * renders as a placeholder.
   */
  private static final int START_DATE_LIST = 5;
  private static final int END_DATE_LIST = 6;
  private static final int START_EXPENSE_LIST = 7;
  private static final int END_EXPENSE_LIST = 8;
  /**
   * The codes from DATE through NOTE are entry-level: they resolve only while an entry is being
   * rendered inside a date or expense list block. Anywhere else they reach renderProjectValue with
   * no entry and come out as "?".
   */
  private static final int DATE = 11;
  private static final int DESCRIPTION = 12;

  /**
   * These two codes also act as filters. The first of them among a list block's direct keyword
   * tokens limits that block to billed or to unbilled entries.
   */
  private static final int BILLED_TIME = 13;
  private static final int UNBILLED_TIME = 14;

  private static final int MONEY = 15;
  private static final int NOTE = 16;

  private static final int START_PROJECT_LIST = 21;
  private static final int END_PROJECT_LIST = 22;

  /**
   * The totals from BILLED_TOTAL to UNBILLED_MONEY_TOTAL have list-wide cases in
   * renderProjectsValue and per-project cases in renderProjectValue. HOURLY_RATE has only a
   * per-project case, so at list level it shows the first project's value.
   */
  private static final int HOURLY_RATE = 31;
  private static final int BILLED_TOTAL = 32;
  private static final int UNBILLED_TOTAL = 33;
  private static final int BILLED_HOURLY_MONEY_TOTAL = 34;
  private static final int UNBILLED_HOURLY_MONEY_TOTAL = 35;
  private static final int BILLED_EXPENSES_TOTAL = 36;
  private static final int UNBILLED_EXPENSES_TOTAL = 37;
  private static final int BILLED_MONEY_TOTAL = 38;
  private static final int UNBILLED_MONEY_TOTAL = 39;

  /**
   * Client-wide sums, resolved only in renderClientValue from computeTotals. In a project or
   * project-list render they fall through to renderProjectValue's default and show "?".
   */
  private static final int CLIENT_HOURLY_BILLED_TOTAL = 41;
  private static final int CLIENT_HOURLY_UNBILLED_TOTAL = 42;
  private static final int CLIENT_HOURLY_BILLED_MONEY_TOTAL = 43;
  private static final int CLIENT_HOURLY_UNBILLED_MONEY_TOTAL = 44;
  private static final int CLIENT_FR_BILLED_MONEY_TOTAL = 45;
  private static final int CLIENT_FR_UNBILLED_MONEY_TOTAL = 46;
  private static final int CLIENT_BILLED_MONEY_TOTAL = 47;
  private static final int CLIENT_UNBILLED_MONEY_TOTAL = 48;
  private static final int CLIENT_BILLED_EXPENSES_TOTAL = 49;
  private static final int CLIENT_UNBILLED_EXPENSES_TOTAL = 50;

  /**
   * A flat-rate block selects only flat-rate projects, and a plain project list block only the
   * others. Rendering PROJECT_FLAT_RATE_UNBILLED also records the project for clearUpdates.
   */
  private static final int START_FLAT_RATE_PROJECT_LIST = 51;
  private static final int END_FLAT_RATE_PROJECT_LIST = 52;
  private static final int PROJECT_FLAT_RATE_BILLED = 53;
  private static final int PROJECT_FLAT_RATE_UNBILLED = 54;
  private static final int PROJECT_DATE = 55;
  private static final int PROJECT_NOTE = 56;

  /**
   * A keyword is written as $(name). TOKEN_START must be followed directly by TOKEN_OPEN;
   * otherwise the '$' stays as literal text.
   */
  private static final char TOKEN_START = '$';
  private static final char TOKEN_OPEN = '(';
  private static final char TOKEN_CLOSE = ')';

  private ProjectCollection projectCollection;
  private TimeTrackerProperties properties;
  private Component parent;

  // set up for each render...
  private ArrayList templateNodes;
  /**
   * Flat-rate projects whose unbilled value appeared in the latest render; clearUpdates marks each
   * one completed. It stays null until the first render, so clearUpdates needs a render before it.
   */
  private ArrayList touchedProjects = null;
  /**
   * Unbilled entries listed by the latest render, collected in renderEntries and
   * renderTimeEntries; clearUpdates marks each one billed. An entry listed by two blocks is added
   * twice.
   */
  private ArrayList touchedEntries = null;

  /**
   * Per-client sums built by computeTotals over the client's projects. Billed and unbilled amounts
   * are kept apart and only combined when renderClientValue formats the client money totals.
   */
  private static class Totals
  {
    int unbilledHours = 0;
    int billedHours = 0;
    int unbilledHourlyMoney = 0;
    int billedHourlyMoney = 0;
    int unbilledMoney = 0;
    int billedMoney = 0;
    int unbilledExpenses = 0;
    int billedExpenses = 0;
  }

  /**
   * Stores references only; no template is read until a render or save call.
   */
  InvoiceWriter(ProjectCollection collection, TimeTrackerProperties props,
                Component parent)
  {
    projectCollection = collection;
    properties = props;
    this.parent = parent;
  }

  // Return a null on error, the filled-in template on success.
  String renderProject(Project project, Client client)
  {
    // Fresh lists for each render so clearUpdates later applies only to what this render showed.
    touchedProjects = new ArrayList();
    touchedEntries = new ArrayList();
    // readTemplate has already shown an error dialog when it returns null, so the null is just
    // passed on to the caller.
    String template = readTemplate(properties.templateFile, properties.projMoniker);
    if (template == null) return null;

    templateNodes = parseTemplate(template);
    // Passing the project's own flat-rate flag makes renderProjectTokens accept it. The whole
    // template is then rendered against a one-project list, so list totals equal that project's
    // totals.
    return renderProjectTokens(project, templateNodes, project.isFlatRate());
  }

  //-------------------------------------------------------------------------------
  String renderProjects(ProjectList projectList)
  {
    touchedProjects = new ArrayList();
    touchedEntries = new ArrayList();
    String template = readTemplate(properties.templateFile, properties.projMoniker);
    if (template == null) return null;

    templateNodes = parseTemplate(template);
    // The top-level template is rendered once against the whole list. Total keywords sum over all
    // of its projects, and other keywords read its first project.
    return renderProjectsTokens(projectList, templateNodes);
  }

  //-------------------------------------------------------------------------------
  String renderClient(Client client)
  {
    touchedProjects = new ArrayList();
    touchedEntries = new ArrayList();
    // Client invoices use their own template path and moniker, separate from the project template
    // settings.
    String template = readTemplate(properties.clntTemplateFile,
                                   properties.clntMoniker);
    if (template == null) return null;

    templateNodes = parseTemplate(template);
    return renderClientTokens(client, templateNodes);
  }

  //-------------------------------------------------------------------------------
  void saveProjectInvoice(Project project, Client client)
  {
    // The file is chosen before rendering, so cancelling the dialog leaves the touched lists of an
    // earlier render as they were.
    File selectedFile = chooseSaveFile(true);
    if (selectedFile == null) return;

    String projectInvoice = renderProject(project, client);
    // A null render means the error was already reported, so nothing is written and no message is
    // shown.
    if (projectInvoice == null) return;

    if (writeFile(selectedFile, projectInvoice))
      MainFrame.showInfo("The file \"" + selectedFile.getName() + "\" has been written" +
                               "\nfor " +
                               properties.projMoniker + " \"" + project.getName() + "\".",
                               "File Created");
  }

  //-------------------------------------------------------------------------------
  void saveProjectsInvoice(ProjectList projects)
  {
    File selectedFile = chooseSaveFile(true);
    if (selectedFile == null) return;

    String projectInvoices = renderProjects(projects);
    if (projectInvoices == null) return;

    // The success message names the first project, so the list must hold at least one project by
    // the time the write succeeds.
    if (writeFile(selectedFile, projectInvoices))
      MainFrame.showInfo("The file \"" + selectedFile.getName() + "\" has been written" +
                               "\nfor all " +
                                  Labels.pluralize(properties.projMoniker) + " \"" + ((Project) projects.get(0)).getName() + "\".",
                               "File Created");
  }

  //-------------------------------------------------------------------------------
  void saveClientInvoice(Client client)
  {
    // false selects the client template path, both as the dialog's starting location and for the
    // overwrite guard.
    File selectedFile = chooseSaveFile(false);
    if (selectedFile == null) return;

    String clientInvoice = renderClient(client);
    if (clientInvoice == null) return;

    if (writeFile(selectedFile, clientInvoice))
      MainFrame.showInfo("The file \"" + selectedFile.getName() + "\" has been written" +
                               "\nfor " +
                               properties.clntMoniker + " \"" + client.getName() + "\".",
                               "File Created");
  }

  //-------------------------------------------------------------------------------
  void clearUpdates()
  {
    // Must follow a render, because the lists are null before the first one. Every recorded
    // flat-rate project is set completed and every recorded entry set billed, and the view is
    // refreshed once after both loops.
    for (int i = 0; i < touchedProjects.size(); i++)
    {
      ((Project) touchedProjects.get(i)).setCompleted(true);
    }
    for (int i = 0; i < touchedEntries.size(); i++)
    {
      ((ClientEntry) touchedEntries.get(i)).setBilled(true);
    }
    projectCollection.refreshView();
  }

  //-------------------------------------------------------------------------------
  private boolean writeFile(File file, String content)
  {
    FileOutputStream fos = null;

    try
    {
      // getBytes uses the platform default charset, the same one readTemplate uses when it decodes
      // the template bytes.
      byte [] ba = content.getBytes();
      fos = new FileOutputStream(file);
      fos.write(ba);
    }
    catch (FileNotFoundException e)
    {
      // Each failure is reported with its own tag and returns false, so the save methods skip the
      // success message.
      InerTrak.reportErrorWithState(e, "TP.wTF-fnf", this);
      return false;
    }
    catch (IOException e)
    {
      InerTrak.reportErrorWithState(e, "TP.wTF-io", this);
      return false;
    }
    finally
    {
      // Closing runs after a successful write and after a failed one. A close failure is ignored
      // and does not change the returned result.
      if (fos != null)
      {
        //noinspection EmptyCatchBlock
        try { fos.close(); } catch (IOException e) {}
      }
    }
    return true;
  }

  //-------------------------------------------------------------------------------
  private File chooseSaveFile(boolean isProject)
  {
    // Display a "Save" file chooser.  If cancelled, return null.
    String templateFile = isProject ? properties.templateFile
                                    : properties.clntTemplateFile;
    // The dialog starts from the template path, so the user begins near the template file.
    JFileChooser chooser = new JFileChooser(templateFile, InerTrak.fileSystemView);

    chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
    chooser.setFileHidingEnabled(true);
    chooser.setApproveButtonText(" Save ");
    chooser.setDialogTitle("Save invoice file as");
    if (chooser.showSaveDialog(parent) == JFileChooser.APPROVE_OPTION)
    {
      File selectedFile = chooser.getSelectedFile();

      // Path strings are compared ignoring case, so the template is protected even when only the
      // letter case of the chosen name differs.
      if (selectedFile.getPath().equalsIgnoreCase(templateFile))
      {
        MainFrame.showError("You cannot save into the template file,\nplease choose a different file name.",
                                  "Cannot overwrite template file");
        return null;
      }
      // The file is returned only if confirmOverwrite agrees; declining there also yields null,
      // just like cancelling the dialog.
      if (FileDialogs.confirmOverwrite(selectedFile, parent))
      {
        return selectedFile;
      }
      return null;
    }
    return null;
  }

  //-------------------------------------------------------------------------------
  private String readTemplate(String templateFileName, String mon)
  {
    // An unset template path stops the render here with a message naming the moniker, before any
    // file access.
    if (templateFileName == null || templateFileName.length() == 0)
    {
      MainFrame.showError("You must first specify a " + mon + " invoice template file.\n",
                                "No Template File");
      return null;
    }

    // Read in the template file.
    File file = new File(templateFileName);
    if (!file.exists())
    {
      MainFrame.showError("The template file\n\"" + templateFileName + "\"\ndoes not exist.", "File Not Found");
      return null;
    }
    // The buffer is sized from the file length and filled by a single read call; the bytes are
    // then decoded with the platform default charset.
    byte [] buf = new byte [(int) file.length()];
    FileInputStream fis = null;
    try
    {
      fis = new FileInputStream(file);
      fis.read(buf);

      return new String(buf);
    }
    catch (FileNotFoundException e)
    {
      // Opening can still fail after the exists check passed, so the same not-found message is
      // shown here.
      MainFrame.showError("The template file\n\"" + templateFileName + "\"\n" +
                                "does not exist.",
                                "File Not Found");
      return null;
    }
    catch (IOException e)
    {
      InerTrak.reportErrorWithState(e, "TP.gTS", this);
      return null;
    }
    finally
    {
      // A close failure is reported, but the text already chosen as the return value is still
      // returned.
      if (fis != null)
      {
        try
        {
          fis.close();
        }
        catch (IOException e3)
        {
          InerTrak.reportErrorWithState(e3, "TP.gTS2", this);
        }
      }
    }
  }

  //-------------------------------------------------------------------------------
  private ArrayList parseTemplate(String template)
  {
    // templateOut collects literal text, curList is the list being filled, and listStack holds the
    // enclosing lists of every block still open.
    StringBuffer templateOut = new StringBuffer();
    Stack listStack = new Stack();
    ArrayList curList = new ArrayList();

    for (int i = 0; i < template.length(); i++)
    {
      char ch = template.charAt(i);
      // Example: "Hi $(clientname)!" gives the text "Hi ", a CLIENT_NAME keyword token, then the
      // text "!".
      if (ch == TOKEN_START)
      {
        if (i < template.length() - 1 && template.charAt(i+1) == TOKEN_OPEN)
        {
          // The pending literal is flushed even when empty, so a template that starts with a
          // keyword begins with an empty text token.
          curList.add(new TemplateToken(templateOut.toString()));
          templateOut = new StringBuffer();
          // Skips '$' and '(' so the inner loop starts at the first keyword character.
          i += 2;
          StringBuffer keywordBuf = new StringBuffer();

          // Read in the token, put into an arrayOut.
          for (; i < template.length(); i++)
          {
            ch = template.charAt(i);
            // The inner loop stops on the first ')' and leaves i on it, so the outer loop's
            // increment resumes just after. If no ')' follows, both loops end and the unfinished
            // keyword is not added.
            if (ch == TOKEN_CLOSE)
            {
              // Look up the appropriate construct.
              int code = keywordCode(keywordBuf.toString());
              // Left $(startprojectlist)...$(endprojectlist) all in the list.
              if (code == START_PROJECT_LIST)
              {
                listStack.push(curList);
                curList = new ArrayList();
                break;
              }
              // An end marker closes the innermost open block, whatever kind opened it, and wraps
              // that block's contents in a node of the end marker's kind. Example:
              // "$(startdatelist)$(date)\n$(enddatelist)" yields an empty text token and then a
              // date-list node whose children are empty text, DATE and "\n".
              if (code == END_PROJECT_LIST && !listStack.isEmpty())
              {
                ArrayList subList = curList;
                curList = (ArrayList) listStack.pop();
                curList.add(new TemplateToken(START_PROJECT_LIST,
                                       keywordBuf.toString(), subList));
                break;
              }
              if (code == START_FLAT_RATE_PROJECT_LIST)
              {
                listStack.push(curList);
                curList = new ArrayList();
                break;
              }
              if (code == END_FLAT_RATE_PROJECT_LIST && !listStack.isEmpty())
              {
                ArrayList subList = curList;
                curList = (ArrayList) listStack.pop();
                curList.add(new TemplateToken(START_FLAT_RATE_PROJECT_LIST,
                                       keywordBuf.toString(), subList));
                break;
              }
              if (code == START_DATE_LIST)
              {
                listStack.push(curList);
                curList = new ArrayList();
                break;
              }
              if (code == END_DATE_LIST && !listStack.isEmpty())
              {
                ArrayList subList = curList;
                curList = (ArrayList) listStack.pop();
                curList.add(new TemplateToken(START_DATE_LIST,
                                       keywordBuf.toString(), subList));
                break;
              }
              if (code == START_EXPENSE_LIST)
              {
                listStack.push(curList);
                curList = new ArrayList();
                break;
              }
              if (code == END_EXPENSE_LIST && !listStack.isEmpty())
              {
                ArrayList subList = curList;
                curList = (ArrayList) listStack.pop();
                curList.add(new TemplateToken(START_EXPENSE_LIST,
                                       keywordBuf.toString(), subList));
                break;
              }
              // Simple keywords, unknown keywords and end markers with no open block all become
              // plain keyword tokens here. A stray end marker then renders as "?".
              curList.add(new TemplateToken(code, keywordBuf.toString()));
              break;
            }
            else
              keywordBuf.append(ch);
          }
        }
        else
          templateOut.append(ch);
      }
      else
        templateOut.append(ch);
    }
    // Adds any literal text after the last marker. When every block has been closed, curList is
    // the top-level list again.
    if (templateOut.length() > 0) curList.add(new TemplateToken(templateOut.toString()));
    return curList;
  }

  //-------------------------------------------------------------------------------
  private int keywordCode(String keyword)
  {
    // Matching ignores case but not spaces, so "$(ClientName)" is recognised while "$( clientname
    // )" gives KEYWORD_UNKNOWN.
    keyword = keyword.toLowerCase();
    if (keyword.equals("clientname"))
      return CLIENT_NAME;
    if (keyword.equals("projectname"))
      return PROJECT_NAME;
    if (keyword.equals("projectdate"))
      return PROJECT_DATE;
    if (keyword.equals("projectnote"))
      return PROJECT_NOTE;
    if (keyword.equals("owner"))
      return OWNER;
    if (keyword.equals("todaysdate"))
      return TODAYS_DATE;
    if (keyword.equals("startdatelist"))
      return START_DATE_LIST;
    if (keyword.equals("enddatelist"))
      return END_DATE_LIST;
    if (keyword.equals("startexpenselist"))
      return START_EXPENSE_LIST;
    if (keyword.equals("endexpenselist"))
      return END_EXPENSE_LIST;
    if (keyword.equals("date"))
      return DATE;
    if (keyword.equals("description"))
      return DESCRIPTION;
    if (keyword.equals("billedtime"))
      return BILLED_TIME;
    if (keyword.equals("unbilledtime"))
      return UNBILLED_TIME;
    if (keyword.equals("money"))
      return MONEY;
    if (keyword.equals("note"))
      return NOTE;
    if (keyword.equals("startprojectlist"))
      return START_PROJECT_LIST;
    if (keyword.equals("endprojectlist"))
      return END_PROJECT_LIST;
    if (keyword.equals("hourlyrate"))
      return HOURLY_RATE;
    if (keyword.equals("billedtotal"))
      return BILLED_TOTAL;
    if (keyword.equals("unbilledtotal"))
      return UNBILLED_TOTAL;
    if (keyword.equals("billedhourlymoneytotal"))
      return BILLED_HOURLY_MONEY_TOTAL;
    if (keyword.equals("unbilledhourlymoneytotal"))
      return UNBILLED_HOURLY_MONEY_TOTAL;
    if (keyword.equals("billedexpensestotal"))
      return BILLED_EXPENSES_TOTAL;
    if (keyword.equals("unbilledexpensestotal"))
      return UNBILLED_EXPENSES_TOTAL;
    if (keyword.equals("billedmoneytotal"))
      return BILLED_MONEY_TOTAL;
    if (keyword.equals("unbilledmoneytotal"))
      return UNBILLED_MONEY_TOTAL;
    if (keyword.equals("clienthourlybilledtotal"))
      return CLIENT_HOURLY_BILLED_TOTAL;
    if (keyword.equals("clienthourlyunbilledtotal"))
      return CLIENT_HOURLY_UNBILLED_TOTAL;
    if (keyword.equals("clienthourlybilledmoneytotal"))
      return CLIENT_HOURLY_BILLED_MONEY_TOTAL;
    if (keyword.equals("clienthourlyunbilledmoneytotal"))
      return CLIENT_HOURLY_UNBILLED_MONEY_TOTAL;
    if (keyword.equals("clientfrbilledmoneytotal"))
      return CLIENT_FR_BILLED_MONEY_TOTAL;
    if (keyword.equals("clientfrunbilledmoneytotal"))
      return CLIENT_FR_UNBILLED_MONEY_TOTAL;
    if (keyword.equals("clientbilledmoneytotal"))
      return CLIENT_BILLED_MONEY_TOTAL;
    if (keyword.equals("clientunbilledmoneytotal"))
      return CLIENT_UNBILLED_MONEY_TOTAL;
    if (keyword.equals("clientbilledexpensestotal"))
      return CLIENT_BILLED_EXPENSES_TOTAL;
    if (keyword.equals("clientunbilledexpensestotal"))
      return CLIENT_UNBILLED_EXPENSES_TOTAL;
    if (keyword.equals("startflatrateprojectlist"))
      return START_FLAT_RATE_PROJECT_LIST;
    if (keyword.equals("endflatrateprojectlist"))
      return END_FLAT_RATE_PROJECT_LIST;
    if (keyword.equals("projectflatratebilled"))
      return PROJECT_FLAT_RATE_BILLED;
    if (keyword.equals("projectflatrateunbilled"))
      return PROJECT_FLAT_RATE_UNBILLED;
    return KEYWORD_UNKNOWN;
  }

  //-------------------------------------------------------------------------------
  private Totals computeTotals(Client client)
  {
    // Scans the whole collection rather than a ProjectList and keeps the projects whose
    // getProjectType() equals the client.
    Totals totals = new Totals();
    for (int i = 0; i < projectCollection.getProjectCount(); i++)
    {
      Project project = projectCollection.getProject(i);
      if (project.getProjectType().equals(client))
      {
        totals.unbilledHours += project.getTotalTimeSafe(true);
        totals.billedHours += project.getBilledTime(true);
        totals.unbilledHourlyMoney += project.getOpenTotal(true, true);
        totals.billedHourlyMoney += project.getBilledTotal(true, true);
        totals.unbilledMoney += project.getPendingProgress();
        totals.billedMoney += project.getDoneProgress();
        totals.unbilledExpenses += project.getEntryUnits();
        totals.billedExpenses += project.getEntryAmount();
      }
    }
    return totals;
  }

  //-------------------------------------------------------------------------------
  private String renderClientTokens(Client client, ArrayList tokens)
  {
    // Totals and the client's project list are built once and shared by every token. Keywords with
    // no client case use the first project; for a client with no projects that is null, and they
    // render "?".
    StringBuffer templateOut = new StringBuffer();
    Totals totals = computeTotals(client);
    ProjectList projectList = new ProjectList(client, projectCollection);
    Project firstProject = null;
    if (projectList.size() > 0) firstProject = (Project) projectList.get(0);

    for (int i = 0; i < tokens.size(); i++)
    {
      TemplateToken t = (TemplateToken) tokens.get(i);
      // Token types: 1 = literal text, 2 = keyword, 3 = nested list.
      int tokenType = t.getType();
      if (tokenType == 1)
      {
        templateOut.append(t.getText());
      }
      else if (tokenType == 2)
      {
        templateOut.append(renderClientValue(t.getCode(), client, totals, firstProject));
      }
      else if (tokenType == 3)
      {
        // All nested blocks receive the same projectList, and the sorts inside them reorder it in
        // place. A later block therefore sees the order left by an earlier one.
        if (t.getCode() == START_PROJECT_LIST)
        {
          templateOut.append(renderProjectListTokens(projectList, t.getChildren(), false));
        }
        else if (t.getCode() == START_FLAT_RATE_PROJECT_LIST)
        {
          templateOut.append(renderProjectListTokens(projectList, t.getChildren(), true));
        }
        else if (t.getCode() == START_DATE_LIST)
        {
          templateOut.append(renderEntries(projectList, t.getChildren()));
        }
        else if (t.getCode() == START_EXPENSE_LIST)
        {
          templateOut.append(renderTimeEntries(projectList, t.getChildren()));
        }
      }
    }
    return templateOut.toString();
  }

  //-------------------------------------------------------------------------------
  private String renderProjectListTokens(ProjectList projectList, ArrayList tokens, boolean flatRate)
  {
    // Sorts the shared list before the loop: by date for flat-rate blocks, by task otherwise.
    StringBuffer templatePOut = new StringBuffer();
    if (flatRate)
      projectList.sortByDate();
    else
      projectList.sortByTask();
    for (int proj = 0; proj < projectList.size(); proj++)
    {
      Project project = (Project) projectList.get(proj);
      // Only projects whose flat-rate flag matches the block are rendered. Keywords here get no
      // entry, so entry-level keywords show "?".
      if (flatRate == project.isFlatRate())
      {
        StringBuffer projectOut = new StringBuffer();
        // Decides whether a non-flat project is kept, and becomes true only when a nested date or
        // expense block produced text. Example: a non-flat project whose "$(unbilledtime)" date
        // block finds only billed entries contributes nothing, not even its name.
        boolean projectPresent = false;
        for (int i = 0; i < tokens.size(); i++)
        {
          TemplateToken t = (TemplateToken) tokens.get(i);
          int tokenType = t.getType();
          if (tokenType == 1)
          {
            projectOut.append(t.getText());
          }
          else if (tokenType == 2)
          {
            projectOut.append(renderProjectValue(t.getCode(), project, null));
          }
          else if (tokenType == 3)
          {
            if (t.getCode() == START_PROJECT_LIST)
            {
              // A nested project block renders the current project alone, and only if its
              // flat-rate kind matches the block.
              projectOut.append(renderProjectTokens(project, t.getChildren(), false));
            }
            else if (t.getCode() == START_FLAT_RATE_PROJECT_LIST)
            {
              projectOut.append(renderProjectTokens(project, t.getChildren(), true));
            }
            else if (t.getCode() == START_DATE_LIST)
            {
              // If the template was not claiming anything, nothing will be returned; might or not be a problem.
              String out = renderEntriesForProject(project, t.getChildren());
              if (out != null && out.length() > 0)
              {
                projectOut.append(out);
                projectPresent = true;
              }
            }
            else if (t.getCode() == START_EXPENSE_LIST)
            {
              // If the template was not claiming anything, nothing will be returned; might or not be a problem.
              String out = renderProjectBody(project, t.getChildren());
              if (out != null && out.length() > 0)
              {
                projectOut.append(out);
                projectPresent = true;
              }
            }
          }
        }
        // Flat-rate projects are kept whatever the nested blocks produced, because
        // renderEntriesForProject and renderProjectBody return "" for them and projectPresent
        // could never turn true.
        if (projectPresent || flatRate)
        {
          templatePOut.append(projectOut);
        }
      }
    }
    return templatePOut.toString();
  }

  //-------------------------------------------------------------------------------
  private String renderProjectTokens(Project project, ArrayList tokens, boolean flatRate)
  {
    // A block of the other kind renders as empty text for this project.
    if (flatRate != project.isFlatRate())
    {
      return "";
    }
    return renderProjectsTokens(new ProjectList(project), tokens);
  }

  //-------------------------------------------------------------------------------
  private String renderProjectsTokens(ProjectList projectList, ArrayList tokens)
  {
    // Keywords go through renderProjectsValue, so total keywords sum over the whole list; nested
    // blocks receive that same list.
    StringBuffer templateOut = new StringBuffer();
    for (int i = 0; i < tokens.size(); i++)
    {
      TemplateToken t = (TemplateToken) tokens.get(i);
      int tokenType = t.getType();
      if (tokenType == 1)
      {
        templateOut.append(t.getText());
      }
      else if (tokenType == 2)
      {
        templateOut.append(renderProjectsValue(t.getCode(), projectList, null));
      }
      else if (tokenType == 3)
      {
        if (t.getCode() == START_PROJECT_LIST)
        {
          templateOut.append(renderProjectListTokens(projectList, t.getChildren(), false));
        }
        else if (t.getCode() == START_FLAT_RATE_PROJECT_LIST)
        {
          templateOut.append(renderProjectListTokens(projectList, t.getChildren(), true));
        }
        else if (t.getCode() == START_DATE_LIST)
        {
          templateOut.append(renderEntries(projectList, t.getChildren()));
        }
        else if (t.getCode() == START_EXPENSE_LIST)
        {
          templateOut.append(renderTimeEntries(projectList, t.getChildren()));
        }
      }
    }
    return templateOut.toString();
  }

  //-------------------------------------------------------------------------------
  private String renderEntriesForProject(Project project, ArrayList tokens)
  {
    // Flat-rate projects have no per-entry listing, so the date block is empty for them.
    if (project.isFlatRate()) return "";

    return renderEntries(new ProjectList(project), tokens);
  }

  //-------------------------------------------------------------------------------
  private String renderEntries(ProjectList projectList, ArrayList tokens)
  {
    // Renders the block's tokens once for each task entry of every non-flat project in the list.
    StringBuffer templatePOut = new StringBuffer();
    boolean billedOnly = false;
    boolean unbilledOnly = false;
    // Only the block's direct keyword tokens are scanned, and the first BILLED_TIME or
    // UNBILLED_TIME found sets the filter. Example: "$(date) $(unbilledtime) $(billedtime)" lists
    // unbilled entries only. With neither keyword present, every entry is listed.
    for (int i = 0; i < tokens.size(); i++)
    {
      TemplateToken t = (TemplateToken) tokens.get(i);
      if (t.getType() == 2)
      {
        if (t.getCode() == BILLED_TIME) { billedOnly = true; break; }
        if (t.getCode() == UNBILLED_TIME) { unbilledOnly = true; break; }
      }
    }

    // Sorts the caller's list in place, which also changes the order later blocks see.
    projectList.sortByTask();
    for (int proj = 0; proj < projectList.size(); proj++)
    {
      Project project = (Project) projectList.get(proj);
      if (project.isFlatRate()) continue;
      Enumeration enumeration = project.taskEnumeration();
      while (enumeration.hasMoreElements())
      {
        BilledOptions entry = (BilledOptions) enumeration.nextElement();
        if ((billedOnly && !entry.isBilled())
          || (unbilledOnly && !entry.isUnbilled()))
          continue;
        // Every unbilled entry that passes the filter is recorded so that clearUpdates can mark it
        // billed.
        if (entry.isUnbilled() && touchedEntries != null)
        {
          touchedEntries.add(entry);
        }

        // Nested blocks are rendered again for each entry, so a nested block repeats its whole
        // output once per entry of the enclosing block.
        StringBuffer projectOut = new StringBuffer();
        for (int i = 0; i < tokens.size(); i++)
        {
          TemplateToken t = (TemplateToken) tokens.get(i);
          int tokenType = t.getType();
          if (tokenType == 1)
          {
            projectOut.append(t.getText());
          }
          else if (tokenType == 2)
          {
            projectOut.append(renderProjectValue(t.getCode(), project, entry));
          }
          else if (tokenType == 3)
          {
            if (t.getCode() == START_PROJECT_LIST)
            {
              projectOut.append(renderProjectTokens(project, t.getChildren(), false));
            }
            else if (t.getCode() == START_FLAT_RATE_PROJECT_LIST)
            {
              projectOut.append(renderProjectTokens(project, t.getChildren(), true));
            }
            else if (t.getCode() == START_DATE_LIST)
            {
              projectOut.append(renderEntriesForProject(project, t.getChildren()));
            }
            else if (t.getCode() == START_EXPENSE_LIST)
            {
              projectOut.append(renderProjectBody(project, t.getChildren()));
            }
          }
        }
        templatePOut.append(projectOut);
      }
    }
    return templatePOut.toString();
  }

  //-------------------------------------------------------------------------------
  private String renderProjectBody(Project project, ArrayList tokens)
  {
    // Same flat-rate rule as renderEntriesForProject, applied to expense blocks.
    if (project.isFlatRate()) return "";

    return renderTimeEntries(new ProjectList(project), tokens);
  }

  //-------------------------------------------------------------------------------
  private String renderTimeEntries(ProjectList projectList, ArrayList tokens)
  {
    // Uses the same filter, recording and per-entry rendering as renderEntries. The entries,
    // however, come from getEntryById over indexes 0 to getEntryCount()-1 instead of the task
    // enumeration.
    StringBuffer templatePOut = new StringBuffer();
    boolean billedOnly = false;
    boolean unbilledOnly = false;
    for (int i = 0; i < tokens.size(); i++)
    {
      TemplateToken t = (TemplateToken) tokens.get(i);
      if (t.getType() == 2)
      {
        if (t.getCode() == BILLED_TIME) { billedOnly = true; break; }
        if (t.getCode() == UNBILLED_TIME) { unbilledOnly = true; break; }
      }
    }

    projectList.sortByTask();
    for (int proj = 0; proj < projectList.size(); proj++)
    {
      Project project = (Project) projectList.get(proj);
      if (project.isFlatRate()) continue;
      for (int i = 0; i < project.getEntryCount(); i++)
      {
        ExpenseItem entry = project.getEntryById(i);
        if ((billedOnly && !entry.isBilled())
          || (unbilledOnly && !entry.isUnbilled()))
          continue;
        if (entry.isUnbilled() && touchedEntries != null)
        {
          touchedEntries.add(entry);
        }

        StringBuffer projectOut = new StringBuffer();
        for (int j = 0; j < tokens.size(); j++)
        {
          TemplateToken t = (TemplateToken) tokens.get(j);
          int tokenType = t.getType();
          if (tokenType == 1)
          {
            projectOut.append(t.getText());
          }
          else if (tokenType == 2)
          {
            projectOut.append(renderProjectValue(t.getCode(), project, entry));
          }
          else if (tokenType == 3)
          {
            if (t.getCode() == START_PROJECT_LIST)
            {
              projectOut.append(renderProjectTokens(project, t.getChildren(), false));
            }
            else if (t.getCode() == START_FLAT_RATE_PROJECT_LIST)
            {
              projectOut.append(renderProjectTokens(project, t.getChildren(), true));
            }
            else if (t.getCode() == START_DATE_LIST)
            {
              projectOut.append(renderEntriesForProject(project, t.getChildren()));
            }
            else if (t.getCode() == START_EXPENSE_LIST)
            {
              projectOut.append(renderProjectBody(project, t.getChildren()));
            }
          }
        }
        templatePOut.append(projectOut);
      }
    }
    return templatePOut.toString();
  }

  //-------------------------------------------------------------------------------
  private String renderClientValue(int valueCode, Client client,
                                   Totals totals, Project firstProject)
  {
    switch (valueCode)
    {
    case CLIENT_NAME:
      return client.getName();

    case TODAYS_DATE:
      return CurrencyParser.formatDateCurrent(new Date());

    case CLIENT_HOURLY_BILLED_TOTAL:
      return CurrencyParser.formatDuration(totals.billedHours, true, false);

    case CLIENT_HOURLY_UNBILLED_TOTAL:
      return CurrencyParser.formatDuration(totals.unbilledHours, true, false);

    case CLIENT_HOURLY_BILLED_MONEY_TOTAL:
      return CurrencyParser.formatMoney(totals.billedHourlyMoney, true);

    case CLIENT_HOURLY_UNBILLED_MONEY_TOTAL:
      return CurrencyParser.formatMoney(totals.unbilledHourlyMoney, true);

    case CLIENT_FR_BILLED_MONEY_TOTAL:
      return CurrencyParser.formatMoney(totals.billedMoney, true);

    case CLIENT_FR_UNBILLED_MONEY_TOTAL:
      return CurrencyParser.formatMoney(totals.unbilledMoney, true);

    // The combined totals add the flat-rate and hourly sums before formatting. For example,
    // billedMoney 1500 plus billedHourlyMoney 2500 is formatted as 4000.
    case CLIENT_BILLED_MONEY_TOTAL:
      return CurrencyParser.formatMoney(totals.billedMoney + totals.billedHourlyMoney, true);

    case CLIENT_UNBILLED_MONEY_TOTAL:
      return CurrencyParser.formatMoney(totals.unbilledMoney + totals.unbilledHourlyMoney, true);

    case CLIENT_BILLED_EXPENSES_TOTAL:
      return CurrencyParser.formatMoney(totals.billedExpenses, true);

    case CLIENT_UNBILLED_EXPENSES_TOTAL:
      return CurrencyParser.formatMoney(totals.unbilledExpenses, true);

    // Any other code is resolved against the client's first project, with no entry.
    default:
      return renderProjectValue(valueCode, firstProject, null);
    }
  }

  //-------------------------------------------------------------------------------
  private String renderProjectsValue(int valueCode, ProjectList projectList, BilledOptions entry)
  {
    // List-wide totals come from ProjectList text methods. Any other code reads the first project,
    // or gives "?" for an empty list.
    switch (valueCode)
    {
    case TODAYS_DATE:
      return CurrencyParser.formatDateCurrent(new Date());

    case BILLED_TOTAL:
      return projectList.totalTimeText(false);

    case UNBILLED_TOTAL:
      return projectList.totalDurationText(false);

    case BILLED_HOURLY_MONEY_TOTAL:
      return projectList.totalCostText();

    case UNBILLED_HOURLY_MONEY_TOTAL:
      return projectList.totalTimeDefault();

    case BILLED_EXPENSES_TOTAL:
      return projectList.totalElapsed();

    case UNBILLED_EXPENSES_TOTAL:
      return projectList.totalEstimate();

    case BILLED_MONEY_TOTAL:
      return projectList.totalBillable();

    case UNBILLED_MONEY_TOTAL:
      return projectList.totalWithOptions();

    default:
      if (projectList.size() > 0)
      {
        return renderProjectValue(valueCode, (Project) projectList.get(0), null);
      }
      return "?";
    }
  }

  //-------------------------------------------------------------------------------
  private String renderProjectValue(int valueCode, Project project, ClientEntry entry)
  {
    // Today's date is handled before the null check so it renders even when there is no project.
    if (valueCode == TODAYS_DATE) return CurrencyParser.formatDateCurrent(new Date());

    if (project == null) return "?";
    String ret;
    switch (valueCode)
    {
    case CLIENT_NAME:
      // In a project context the client-name keyword shows the project's type label.
      return project.getTypeLabel();

    case PROJECT_NAME:
      return project.getName();
    case PROJECT_DATE:
      return CurrencyParser.formatCurrentDate(project.getStartDate());

    case PROJECT_NOTE:
      return project.getNoteText(true);

    case OWNER:
      return project.getDescription();

    case HOURLY_RATE:
      ret = project.getProgressText(true);
      return ret;

    case BILLED_TOTAL:
      return project.formatBilledTime(true, false);

    case UNBILLED_TOTAL:
      return project.formatOpenTime(true, false);

    case BILLED_HOURLY_MONEY_TOTAL:
      return project.getBilledTotalText(false, true);

    case UNBILLED_HOURLY_MONEY_TOTAL:
      return project.getOpenTotalText(false, true);

    case BILLED_EXPENSES_TOTAL:
      return project.getEntryAmountText();

    case UNBILLED_EXPENSES_TOTAL:
      return project.getEntryUnitsText();

    case BILLED_MONEY_TOTAL:
      return project.getBilledTotalText(true, true);

    case UNBILLED_MONEY_TOTAL:
      return project.getOpenTotalText(true, true);

    case PROJECT_FLAT_RATE_BILLED:
      return project.getDoneProgressText();

    case PROJECT_FLAT_RATE_UNBILLED:
      // Rendering this keyword records the project for clearUpdates once per occurrence, so a
      // template that shows it twice adds the project twice.
      touchedProjects.add(project);
      return project.getPendingProgressText();

    default:
      // Entry-level codes need an entry. Without one, and for any unknown code, the result is "?".
      if (entry == null) return "?";
      return renderEntryValue(valueCode, entry);
    }
  }

  //-------------------------------------------------------------------------------
  private String renderEntryValue(int valueCode, ClientEntry entry)
  {
    switch (valueCode)
    {
    case DATE:
      return entry.getTimeText();

    case DESCRIPTION:
      return entry.getName();

    case BILLED_TIME:
      // Each time keyword shows the duration only for an entry in its own state and empty text
      // otherwise. A row can therefore carry both columns with one of them left blank.
      if (entry.isBilled())
        return CurrencyParser.formatDuration(entry.getDuration(), true, false);
      return "";

    case UNBILLED_TIME:
      if (entry.isUnbilled())
        return CurrencyParser.formatDuration(entry.getDuration(), true, false);
      return "";

    case MONEY:
      return entry.format(true);

    case NOTE:
      return entry.getNotesText(true);

    default:
      return "?";
    }
  }

  //-------------------------------------------------------------------------------
  private String dumpTokens(ArrayList tokens, String prefix)
  {
    // Builds a text view of a token tree for debugging. Literals appear as they are, keywords as
    // code and text, and nested nodes as their keyword followed by their children under a longer
    // prefix. A separator line follows every token.
    StringBuffer b = new StringBuffer();
    for (int i = 0; i < tokens.size(); i++)
    {
      TemplateToken t = (TemplateToken) tokens.get(i);
      int tokenType = t.getType();
      b.append(prefix);
      if (tokenType == 1)
      {
        b.append(t.getText());
      }
      else if (tokenType == 2)
      {
        b.append("Keyword ");
        b.append(t.getCode());
        b.append(": ");
        b.append(t.getKeyword());
      }
      else if (tokenType == 3)
      {
        b.append("subnode: ");
        b.append(t.getKeyword());
        b.append(": ");
        b.append(dumpTokens(t.getChildren(), prefix + ">>> "));
      }
      b.append("\n@@@@@\n");
    }
    return b.toString();
  }

}
