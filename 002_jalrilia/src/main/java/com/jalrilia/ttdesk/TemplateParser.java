package com.jalrilia.ttdesk;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Stack;

import javax.swing.JFileChooser;

  // takes a template and "parses" it to produce a document
  // with the keyword values filled in.  Has routines
  // for saving the result to a file.
final class TemplateParser
  {
  static final int MAX_KEYWORD_LEN = 40;
    // keywords for when dolar sign is hit.  They are all unique,
    // but not in order.
  private static final int KEYWORD_UNKNOWN = -1;
  /**
   * Ids are compared with == and used as switch labels, so each must stay distinct and none may
   * equal KEYWORD_UNKNOWN.
   */
  private static final int KEYWORD_CLIENT_NAME = 1;
  private static final int KEYWORD_PROJECT_NAME = 2;
  private static final int KEYWORD_OWNER_NAME = 3;
  private static final int KEYWORD_TODAYS_DATE = 4;
  private static final int KEYWORD_START_DATE_LIST = 5;
  private static final int KEYWORD_END_DATE_LIST = 6;
  private static final int KEYWORD_START_EXPENSE_LIST = 7;
  private static final int KEYWORD_END_EXPENSE_LIST = 8;
  private static final int KEYWORD_DATE = 11;
  private static final int KEYWORD_DESCRIPTION = 12;
  private static final int KEYWORD_BILLED_TIME = 13;
  private static final int KEYWORD_UNBILLED_TIME = 14;
  private static final int KEYWORD_MONEY = 15;
  private static final int KEYWORD_NOTE = 16;
  private static final int KEYWORD_START_PROJECT_LIST = 21;
  private static final int KEYWORD_END_PROJECT_LIST = 22;
  private static final int KEYWORD_HOURLY_RATE = 31;
  private static final int KEYWORD_BILLED_TIME_TOTAL = 32;
  private static final int KEYWORD_UNBILLED_TIME_TOTAL = 33;
  private static final int KEYWORD_BILLED_HOURLY_MONEY_TOTAL = 34;
  private static final int KEYWORD_UNBILLED_HOURLY_MONEY_TOTAL = 35;
  private static final int KEYWORD_BILLED_EXPENSE_TOTAL = 36;
  private static final int KEYWORD_UNBILLED_EXPENSE_TOTAL = 37;
  private static final int KEYWORD_BILLED_COMBINED_MONEY_TOTAL = 38;
  private static final int KEYWORD_UNBILLED_COMBINED_MONEY_TOTAL = 39;
  private static final int KEYWORD_CLIENT_HOURLY_BILLED_TOTAL = 41;
  private static final int KEYWORD_CLIENT_HOURLY_UNBILLED_TOTAL = 42;
  private static final int KEYWORD_CLIENT_HOURLY_BILLED_MONEY_TOTAL = 43;
  private static final int KEYWORD_CLIENT_HOURLY_UNBILLED_MONEY_TOTAL = 44;
  private static final int KEYWORD_CLIENT_FR_BILLED_MONEY_TOTAL = 45;
  private static final int KEYWORD_CLIENT_FR_UNBILLED_MONEY_TOTAL = 46;
  private static final int KEYWORD_CLIENT_COMBINED_BILLED_MONEY_TOTAL = 47;
  private static final int KEYWORD_CLIENT_COMBINED_UNBILLED_MONEY_TOTAL = 48;
  private static final int KEYWORD_CLIENT_COMBINED_BILLED_EXPENSES_TOTAL = 49;
  private static final int KEYWORD_CLIENT_COMBINED_UNBILLED_EXPENSES_TOTAL = 50;
  private static final int KEYWORD_START_FLAT_RATE_PROJECT_LIST = 51;
  private static final int KEYWORD_END_FLAT_RATE_PROJECT_LIST = 52;
  private static final int KEYWORD_PROJECT_FLAT_RATE_BILLED = 53;
  private static final int KEYWORD_PROJECT_FLAT_RATE_UNBILLED = 54;
  private static final int KEYWORD_PROJECT_DATE = 55;
  private static final int KEYWORD_PROJECT_NOTE = 56;
    // characters used to indicate a keyword
  private static final char KEYWORD_START_CHAR = '$';
  /**
   * "$(" always opens a keyword; a template has no way to write it literally.
   */
  private static final char KEYWORD_SECOND_CHAR = '(';
  private static final char KEYWORD_END_CHAR = ')';
    // instance variables
  private TimeTrackerData ttData;
  private TimeTrackerProperties ttProps;
  private java.awt.Component parent;
  /**
   * Each preview replaces this, so only the latest parse is kept.
   */
  private java.util.ArrayList nodeList;
    // This is a list of projects that were not billed by time but
    // by a flat rate.  It is initially empty and is filled by the
    // various makeProject/Client/Preview methods.  It is used
    // by markItemsAsBilled.
  private java.util.ArrayList flatRateProjectsToBill = null;
    // list of time and expense items to bill for
  private java.util.ArrayList itemsToBill = null;

  /**
   * Totals for one client. Time fields hold seconds, and money fields hold the numbers passed to
   * moneyNumToStr.
   */
  private static class ClientTotals
    {
    int clientHourlyUnbilledTotal = 0;
    int clientHourlyBilledTotal = 0;
    int clientHourlyUnbilledMoney = 0;
    int clientHourlyBilledMoney = 0;
    int clientFlatUnbilledMoney = 0;
    int clientFlatBilledMoney = 0;
    int clientUnbilledExpenses = 0;
    int clientBilledExpenses = 0;
    }

    // constructor
  TemplateParser (
    TimeTrackerData ttData_p,  TimeTrackerProperties ttProps_p, java.awt.Component parent_p)
    {
    ttData = ttData_p;
    ttProps = ttProps_p;
    parent = parent_p;
    }

    // Make a preview for the Export Panel for a project
  String makeProjectPreview (ProjectInfo projInfo, ClientInfo clientInfo)
    {
    // Both lists restart with each preview, so markItemsAsBilled acts only on the latest output.
    // They are reset before the template is read, so a missing template leaves them empty.
    flatRateProjectsToBill = new java.util.ArrayList();
    itemsToBill = new java.util.ArrayList();
    String theTemplate = getTemplateString(ttProps.templateFile,
                                        ttProps.projMoniker);
    if (theTemplate == null)
      {
      return null;
      }
    nodeList = parseTemplate(theTemplate);
    // Passing the project's own rate type means the type check in makeProjectOutput always passes,
    // so the project renders whether it is flat rate or hourly.
    return makeProjectOutput(projInfo,  nodeList, projInfo.isFlatRate());
    }

  String makeProjectSetPreview (ProjectInfoSet projInfoSet)
    {
    flatRateProjectsToBill = new java.util.ArrayList();
    itemsToBill = new java.util.ArrayList();
    String theTemplate = getTemplateString(ttProps.templateFile,
                                        ttProps.projMoniker);
    if (theTemplate == null)
      {
      return null;
      }
    nodeList = parseTemplate(theTemplate);
    return makeProjectOutput(projInfoSet,  nodeList);
    }

    // Make a preview for the Export Panel for a client
  String makeClientPreview (ClientInfo clientInfo)
    {
    flatRateProjectsToBill = new java.util.ArrayList();
    itemsToBill = new java.util.ArrayList();
    String theTemplate = getTemplateString(ttProps.clntTemplateFile,
                                         ttProps.clntMoniker);
    if (theTemplate == null)
      {
      return null;
      }   
    nodeList = parseTemplate(theTemplate);
    return makeClientOutput(clientInfo,  nodeList);
    }

    // Make an output file for a project
  void makeProjectOutFile (ProjectInfo projInfo, ClientInfo clientInfo)
    {
    // The file is picked before the template is read, so template errors appear only after the
    // user has chosen a file. Writing marks nothing as billed; markItemsAsBilled is a separate
    // step.
    File outputFile = askForOutputFile(true);
    if (outputFile != null)
      {
      String theOutput = makeProjectPreview(projInfo, clientInfo);
      // When the template could not be read, the output is null and nothing is written.
      if ((theOutput != null) && writeToFile(outputFile, theOutput))
        {
        MainFrame.showMessage("The file \"" + outputFile.getName() + 
              "\" has been written\n" +
              "for " + ttProps.projMoniker + " \"" +  
              projInfo.getProjectName() + "\".", "File Created");
        }
      }
    }

    // Make an output file for a project set.
  void makeProjectSetOutFile (ProjectInfoSet projInfoSet)
    {
    File outputFile = askForOutputFile(true);
    if (outputFile != null)
      {
      String theOutput = makeProjectSetPreview(projInfoSet);
      if ((theOutput != null) && writeToFile(outputFile, theOutput))
        {
        // The message names the first project of the set, so the set is expected to be non-empty.
        MainFrame.showMessage("The file \"" + outputFile.getName() + 
              "\" has been written\n" +
              "for all " + Utils.makePlural(ttProps.projMoniker) + " \"" +  
              ((ProjectInfo)projInfoSet.get(0)).getProjectName() + "\".", 
              "File Created");
        }
      }
    }

    // Make an output file for a client
  void makeClientOutFile (ClientInfo clientInfo)
    {
    // false selects the client template's location as the starting path.
    File outputFile = askForOutputFile(false);
    if (outputFile != null)
      {
      String theOutput = makeClientPreview(clientInfo);
      if ((theOutput != null) && writeToFile(outputFile, theOutput))
        {
        MainFrame.showMessage("The file \"" + outputFile.getName() + 
              "\" has been written\n" +
              "for " + ttProps.clntMoniker + " \"" +  
              clientInfo.getClientName() + "\".", "File Created");
        }
      }
    }

    // mark instances that were included in an output file.
  void markItemsAsBilled()
    {
    // This must follow a preview or output call, because until then both lists are null. ttData is
    // notified once, even when nothing was queued.
    for (int idx=0; idx < flatRateProjectsToBill.size(); idx++)
      {
      ProjectInfo projInfo = (ProjectInfo)(flatRateProjectsToBill.get(idx));
      projInfo.setIsFlatRateBilled(true);
      }
    for (int idx=0; idx < itemsToBill.size(); idx++)
      {
      // This list holds both time instances and expenses, handled alike through BillableItem.
      BillableItem item = (BillableItem)(itemsToBill.get(idx));
      item.setBilled(true);
      }
    ttData.dataChanged();
    }

    // writes a string to a file
  private boolean writeToFile (File outputFile, String outStr)
    {
    FileOutputStream outWriter = null;
    try
      {
        // uses the platform default encoding
      byte[] outBuf = outStr.getBytes();
      outWriter = new FileOutputStream(outputFile);
      outWriter.write(outBuf);
      }
    catch (java.io.FileNotFoundException e)
      {
      InerTrak.logMajorError(e, "TP.wTF-fnf", this);
      return false;
      }
    catch (java.io.IOException e)
      {
      InerTrak.logMajorError(e, "TP.wTF-io", this);
      return false;
      }
    finally
      {
      if (outWriter != null)
        {
        try
          {
          outWriter.close();
          }
        catch (java.io.IOException e)
          {
          }
        }
      }
    return true;
    }

    // pops up the File chooser dialog to pick the output file.
  private File askForOutputFile (boolean isForProject)
    {
    String curPath = 
      isForProject ? ttProps.templateFile : ttProps.clntTemplateFile;
    // The chooser starts from the template's path. A null path opens it at its default directory.
    final JFileChooser fileChooser = new JFileChooser(curPath, InerTrak.FSV);
    fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
    fileChooser.setFileHidingEnabled(true);
    fileChooser.setApproveButtonText(" Save ");
    fileChooser.setDialogTitle("Save invoice file as");
    int retVal = fileChooser.showSaveDialog(parent);
    if (retVal == JFileChooser.APPROVE_OPTION)
      {
      File file = fileChooser.getSelectedFile();
        // if they are trying to overwrite the template
        // file, tell them they can't.  Because the template would
        // not have any replacements in it.
      if (file.getPath().equalsIgnoreCase(curPath))
        {
        MainFrame.showUserError("You cannot save into the template file,\n" +
          "please choose a different file name.",
          "Cannot overwrite template file");
        return null;
        }
      else if (ExportPanel.okToWriteFile(file, parent))
        {
        return file;
        }
      }
    // null covers a cancel, the template clash, and a refusal by okToWriteFile; callers then write
    // nothing.
    return null;
    }

    // Get the string for a parsing
  private String getTemplateString (String fileName, String which)
    {
    // which is the moniker shown in the message, either the project or the client moniker.
    if ((fileName == null) || (fileName.length() == 0))
      {
      MainFrame.showUserError("You must first specify a " + which + 
                              " invoice template file.\n", 
                              "No Template File");
      return null;
      }
      // gotta load in the template file as a byte array and 
      // then turn it into a native string for Java to work with.
    File templateFile = new File(fileName);
    if (!templateFile.exists())
      {
      MainFrame.showUserError("The template file\n" +
                              "\"" + fileName + "\"\n" +
                              "does not exist.", "File Not Found");
      return null;
      }
    // The buffer is sized from the file length and decoded with the platform default encoding, the
    // same one writeToFile uses. An empty file gives "" rather than null, so an empty output file
    // is written.
    byte[] templateBytes = new byte[(int)(templateFile.length())];
    FileInputStream inReader = null;
    try
      {
      inReader = new FileInputStream(templateFile);
      inReader.read(templateBytes);
      return new String(templateBytes);
      }
    catch (java.io.FileNotFoundException e)
      {
      // This also covers the file vanishing between the exists check and the open.
      MainFrame.showUserError("The template file\n" +
                              "\"" + fileName + "\"\n" +
                              "does not exist.", "File Not Found");
      return null;
      }
    catch (java.io.IOException exp)
      {
      InerTrak.logMajorError(exp, "TP.gTS", this);
      return null;
      }
    finally
      {
      if (inReader != null)
        {
        try
          {
          inReader.close();
          }
        catch (java.io.IOException exp)
          {
          InerTrak.logMajorError(exp, "TP.gTS2", this);
          }
        }
      }
    }

    // parses the template string and returns a list of nodes.
    // Note this routine allows nesting of keywords, using a stack
    // of node lists.
  private ArrayList parseTemplate(String theTemplate)
    {
      // plainText holds text that has no embedded keywords.  When
      // the main string is full of plain text, this just ends up
      // being the whole string minus the keywords.
    StringBuffer plainText = new StringBuffer();
      // nodeSaver is just a place to keep additional nodeLists.  When 
      // a nested list keyword starts, the previous nodeList needs to
      // be put on the stack.
    Stack nodeSaver = new Stack();
      // nodes holds all the TemplateNodes as they are encoutered during
      // parsing.  
    ArrayList nodes = new ArrayList();
    char currentChar;
    for (int idx=0; idx < theTemplate.length(); idx++)
      {
      currentChar = theTemplate.charAt(idx);
      if (currentChar == KEYWORD_START_CHAR)
        {
          // Keywords must be followed by a '(' char
        if ((idx < theTemplate.length() - 1) && 
            (theTemplate.charAt(idx+1) == KEYWORD_SECOND_CHAR))
          {
            // flush the plain text gathered so far into its own node
          nodes.add(new TemplateNode(plainText.toString()));
          plainText = new StringBuffer();
            // skip beginning of keyword
          idx += 2;
          StringBuffer keywordText = new StringBuffer();
          // The first ')' ends the keyword, so a keyword name can never contain ')'.
          while ((idx < theTemplate.length()) &&
                 ((currentChar = theTemplate.charAt(idx)) !=
                  KEYWORD_END_CHAR))
            {
            keywordText.append(currentChar);
            ++idx;
            }
            // a keyword that runs off the end of the string is dropped
          if (idx >= theTemplate.length())
            {
            // The text before "$(" was already flushed, so only the unterminated keyword and what
            // follows it are lost. The outer loop then ends because idx is past the end.
            continue;
            }
            // at this point, currentChar is ')'.
            // check if this keyword is one we need to nest between
          int keywordId = parseKeyword(keywordText.toString());
            // When PROJECT_LIST is hit, it is time for a sub-Node.
            // The current node list is saved on the stack and a new one
            // is started, thus nesting takes place.  When the
            // END_PROJECT_LIST is hit, the saved node list is resumed
            // and the collected sub-nodes are added to it.
          if (keywordId == KEYWORD_START_PROJECT_LIST)
            {
            // Start and end keywords are paired by order only. An end keyword pops whatever list
            // the latest start of any kind pushed. So "$(startDateList)...$(endExpenseList)"
            // closes the date list and stores it as an expense list. An end with nothing pushed
            // stays a plain keyword, which renders as "?".
            nodeSaver.push(nodes);
            nodes = new ArrayList();
            }
          else if (keywordId == KEYWORD_END_PROJECT_LIST && !nodeSaver.isEmpty())
            {
              // here there be subnodes!
            ArrayList subNodes = nodes;
            nodes = (ArrayList)(nodeSaver.pop());
            // The list node keeps the start id, which the output methods dispatch on, but it keeps
            // the text of the end keyword.
            nodes.add(new TemplateNode(KEYWORD_START_PROJECT_LIST, 
                                       keywordText.toString(), subNodes));
            }
          else if (keywordId == KEYWORD_START_FLAT_RATE_PROJECT_LIST)
            {
            nodeSaver.push(nodes);
            nodes = new ArrayList();
            }
          else if (keywordId == KEYWORD_END_FLAT_RATE_PROJECT_LIST && !nodeSaver.isEmpty())
            {
              // here there be subnodes!
            ArrayList subNodes = nodes;
            nodes = (ArrayList)(nodeSaver.pop());
            nodes.add(new TemplateNode(KEYWORD_START_FLAT_RATE_PROJECT_LIST, 
                                       keywordText.toString(), subNodes));
            }
          else if (keywordId == KEYWORD_START_DATE_LIST)
            {
            nodeSaver.push(nodes);
            nodes = new ArrayList();
            }
          else if (keywordId == KEYWORD_END_DATE_LIST && !nodeSaver.isEmpty())
            {
              // here there be subnodes!
            ArrayList subNodes = nodes;
            nodes = (ArrayList)(nodeSaver.pop());
            nodes.add(new TemplateNode(KEYWORD_START_DATE_LIST, 
                                       keywordText.toString(), subNodes));
            }
          else if (keywordId == KEYWORD_START_EXPENSE_LIST)
            {
            nodeSaver.push(nodes);
            nodes = new ArrayList();
            }
          else if (keywordId == KEYWORD_END_EXPENSE_LIST && !nodeSaver.isEmpty())
            {
              // here there be subnodes!
            ArrayList subNodes = nodes;
            nodes = (ArrayList)(nodeSaver.pop());
            nodes.add(new TemplateNode(KEYWORD_START_EXPENSE_LIST, 
                                       keywordText.toString(), subNodes));
            }
          else
            {
              // It is always a keyword that triggers the creation of
              // a new node.  All plain text is accumulated until a keyword
              // is hit.  Then a node is made for the text only and another
              // node for the keyword and subNode if applicable.
            nodes.add(new TemplateNode(keywordId, keywordText.toString()));
            }
          }
        else 
          {
          // A '$' that is not followed by '(' stays in the text, including a '$' that is the last
          // character.
          plainText.append(currentChar);
          }
        }
      else
        {
        plainText.append(currentChar);
        }
      }
    // Trailing text becomes a node only when it is not empty.
    if (plainText.length() > 0)
      {
      nodes.add(new TemplateNode(plainText.toString()));
      }
      // a list still open at the end keeps its nodes inline in the
      // enclosing list, so nothing gathered before it is lost.
    while (!nodeSaver.isEmpty())
      {
      ArrayList outerNodes = (ArrayList)(nodeSaver.pop());
      outerNodes.addAll(nodes);
      nodes = outerNodes;
      }
    return nodes;
    }

    // converts a keyword string into a integer id.
  private int parseKeyword(String keyword)
    {
    // Matching ignores case but not spaces. "$(ClientName)" matches, while "$( clientName )" is
    // unknown.
    keyword = keyword.toLowerCase();
    if (keyword.equals("clientname"))
      {
      return KEYWORD_CLIENT_NAME;
      }
    else if (keyword.equals("projectname"))
      {
      return KEYWORD_PROJECT_NAME;
      }
    else if (keyword.equals("projectdate"))
      {
      return KEYWORD_PROJECT_DATE;
      }
    else if (keyword.equals("projectnote"))
      {
      return KEYWORD_PROJECT_NOTE;
      }
    else if (keyword.equals("owner"))
      {
      return KEYWORD_OWNER_NAME;
      }
    else if (keyword.equals("todaysdate"))
      {
      return KEYWORD_TODAYS_DATE;
      }
    else if (keyword.equals("startdatelist"))
      {
      return KEYWORD_START_DATE_LIST;
      }
    else if (keyword.equals("enddatelist"))
      {
      return KEYWORD_END_DATE_LIST;
      }
    else if (keyword.equals("startexpenselist"))
      {
      return KEYWORD_START_EXPENSE_LIST;
      }
    else if (keyword.equals("endexpenselist"))
      {
      return KEYWORD_END_EXPENSE_LIST;
      }
    else if (keyword.equals("date"))
      {
      return KEYWORD_DATE;
      }
    else if (keyword.equals("description"))
      {
      return KEYWORD_DESCRIPTION;
      }
    else if (keyword.equals("billedtime"))
      {
      return KEYWORD_BILLED_TIME;
      }
    else if (keyword.equals("unbilledtime"))
      {
      return KEYWORD_UNBILLED_TIME;
      }
    else if (keyword.equals("money"))
      {
      return KEYWORD_MONEY;
      }
    else if (keyword.equals("note"))
      {
      return KEYWORD_NOTE;
      }
    else if (keyword.equals("startprojectlist"))
      {
      return KEYWORD_START_PROJECT_LIST;
      }
    else if (keyword.equals("endprojectlist"))
      {
      return KEYWORD_END_PROJECT_LIST;
      }
    else if (keyword.equals("hourlyrate"))
      {
      return KEYWORD_HOURLY_RATE;
      }
    else if (keyword.equals("billedtotal"))
      {
      return KEYWORD_BILLED_TIME_TOTAL;
      }
    else if (keyword.equals("unbilledtotal"))
      {
      return KEYWORD_UNBILLED_TIME_TOTAL;
      }
    else if (keyword.equals("billedhourlymoneytotal"))
      {
      return KEYWORD_BILLED_HOURLY_MONEY_TOTAL;
      }
    else if (keyword.equals("unbilledhourlymoneytotal"))
      {
      return KEYWORD_UNBILLED_HOURLY_MONEY_TOTAL;
      }
    else if (keyword.equals("billedexpensestotal"))
      {
      return KEYWORD_BILLED_EXPENSE_TOTAL;
      }
    else if (keyword.equals("unbilledexpensestotal"))
      {
      return KEYWORD_UNBILLED_EXPENSE_TOTAL;
      }
    else if (keyword.equals("billedmoneytotal"))
      {
      return KEYWORD_BILLED_COMBINED_MONEY_TOTAL;
      }
    else if (keyword.equals("unbilledmoneytotal"))
      {
      return KEYWORD_UNBILLED_COMBINED_MONEY_TOTAL;
      }
    else if (keyword.equals("clienthourlybilledtotal"))
      {
      return KEYWORD_CLIENT_HOURLY_BILLED_TOTAL;
      }
    else if (keyword.equals("clienthourlyunbilledtotal"))
      {
      return KEYWORD_CLIENT_HOURLY_UNBILLED_TOTAL;
      }
    else if (keyword.equals("clienthourlybilledmoneytotal"))
      {
      return KEYWORD_CLIENT_HOURLY_BILLED_MONEY_TOTAL;
      }
    else if (keyword.equals("clienthourlyunbilledmoneytotal"))
      {
      return KEYWORD_CLIENT_HOURLY_UNBILLED_MONEY_TOTAL;
      }
    else if (keyword.equals("clientfrbilledmoneytotal"))
      {
      return KEYWORD_CLIENT_FR_BILLED_MONEY_TOTAL;
      }
    else if (keyword.equals("clientfrunbilledmoneytotal"))
      {
      return KEYWORD_CLIENT_FR_UNBILLED_MONEY_TOTAL;
      }
    else if (keyword.equals("clientbilledmoneytotal"))
      {
      return KEYWORD_CLIENT_COMBINED_BILLED_MONEY_TOTAL;
      }
    else if (keyword.equals("clientunbilledmoneytotal"))
      {
      return KEYWORD_CLIENT_COMBINED_UNBILLED_MONEY_TOTAL;
      }
    else if (keyword.equals("clientbilledexpensestotal"))
      {
      return KEYWORD_CLIENT_COMBINED_BILLED_EXPENSES_TOTAL;
      }
    else if (keyword.equals("clientunbilledexpensestotal"))
      {
      return KEYWORD_CLIENT_COMBINED_UNBILLED_EXPENSES_TOTAL;
      }
    else if (keyword.equals("startflatrateprojectlist"))
      {
      return KEYWORD_START_FLAT_RATE_PROJECT_LIST;
      }
    else if (keyword.equals("endflatrateprojectlist"))
      {
      return KEYWORD_END_FLAT_RATE_PROJECT_LIST;
      }
    else if (keyword.equals("projectflatratebilled"))
      {
      return KEYWORD_PROJECT_FLAT_RATE_BILLED;
      }
    else if (keyword.equals("projectflatrateunbilled"))
      {
      return KEYWORD_PROJECT_FLAT_RATE_UNBILLED;
      }
    else
      {
      // Unknown names still become keyword nodes. They render as "?" where no item is given, and
      // go through getKeywordValueFromBillableItem otherwise.
      return KEYWORD_UNKNOWN;
      }
    }

    // Gather up all the totals for a client
  private ClientTotals countClientTotals (ClientInfo clientInfo)
    {
    // This sums every project in ttData whose client equals clientInfo. Times are seconds and all
    // fields are summed as int.
    ClientTotals clientTotals = new ClientTotals();
    for (int idx=0; idx < ttData.getNumProjects(); idx++)
      {
      ProjectInfo projInfo = ttData.getProjectInfo(idx);
      if (projInfo.getClientInfo().equals(clientInfo))
        {
        clientTotals.clientHourlyUnbilledTotal += 
          projInfo.getUnbilledTime(true);
        clientTotals.clientHourlyBilledTotal += 
          projInfo.getBilledTime(true);
        clientTotals.clientHourlyUnbilledMoney += 
          projInfo.getUnbilledMoney(true, true);
        clientTotals.clientHourlyBilledMoney += 
          projInfo.getBilledMoney(true, true);
        clientTotals.clientFlatUnbilledMoney +=
          projInfo.getFlatRateUnbilledMoney();
        clientTotals.clientFlatBilledMoney +=
          projInfo.getFlatRateBilledMoney();
        clientTotals.clientUnbilledExpenses += 
          projInfo.getUnbilledExpenses();
        clientTotals.clientBilledExpenses += 
          projInfo.getBilledExpenses();
        }
      }
    return clientTotals;
    }

    // Client output parser
  private String makeClientOutput (ClientInfo clientInfo, ArrayList nodes)
    {
    StringBuffer outputStr = new StringBuffer();
    ClientTotals clientTotals = countClientTotals(clientInfo);
    ProjectInfoSet projInfoSet = new ProjectInfoSet(clientInfo, ttData);
      // here's a project to use for omnipotent tokens.
    ProjectInfo projInfo = null;
    if (projInfoSet.size() > 0)
      {
      // This project stands in for non-client keywords. It is null when the client has no
      // projects, and those keywords then render "?". It is chosen before any list node sorts the
      // set, so it stays the same for the whole output.
      projInfo = (ProjectInfo)(projInfoSet.get(0));
      }
    for (int idx = 0; idx < nodes.size(); idx++)
      {
      TemplateNode node = (TemplateNode)nodes.get(idx);
      int nodeType = node.getNodeType();
      // Node types as built by parseTemplate: 1 is plain text, 2 is a keyword, 3 is a list with
      // sub-nodes.
      if (nodeType == 1)
        {
        outputStr.append(node.getPlainText());
        }
      else if (nodeType == 2)
        {
          // a client keyword is asked for.  We need the client and
          // a project.
        outputStr.append(getKeywordValueFromClient(node.getKeyword(), 
                                                   clientInfo, clientTotals,
                                                   projInfo));
        }
      else if (nodeType == 3)
        {
          // a list is asked for.  Either a project list, a flat rate
          // project list, a date list or an expense list
        if (node.getKeyword() == KEYWORD_START_PROJECT_LIST)
          {
          outputStr.append(makeProjectListOutput(projInfoSet, 
                                                 node.getSubNode(), false));
          }
        else if (node.getKeyword() == KEYWORD_START_FLAT_RATE_PROJECT_LIST)
          {
          outputStr.append(makeProjectListOutput(projInfoSet, 
                                                 node.getSubNode(), true));
          }
        else if (node.getKeyword() == KEYWORD_START_DATE_LIST)
          {
          outputStr.append(makeDateListOutput(projInfoSet, 
                                              node.getSubNode()));
          }
        else if (node.getKeyword() == KEYWORD_START_EXPENSE_LIST)
          {
          outputStr.append(makeExpenseListOutput(projInfoSet,
                                                 node.getSubNode()));
          }
        }
      }
    return outputStr.toString();
    }

    // produce output for a list of projects
    // Included within the client list
  private String makeProjectListOutput (ProjectInfoSet projInfoSet, 
    ArrayList nodes, boolean isForFlatRate)
    {
    StringBuffer outputBuf = new StringBuffer();
    if (isForFlatRate)
      {
      // This sorts the shared set in place: flat-rate lists by project date, the others by project
      // name.
      projInfoSet.sortByProjectDate();
      }
    else
      {
      projInfoSet.sortByProjectName();
      }
    for (int projIdx = 0; projIdx < projInfoSet.size(); projIdx++)
      {
      ProjectInfo projInfo = (ProjectInfo)(projInfoSet.get(projIdx));
        // skip if we're doing non-flat rate projects and this one is
        // flat rate or vice versa, and skip flat rate projects with
        // nothing left unbilled
      if ((isForFlatRate != projInfo.isFlatRate()) ||
          (isForFlatRate &&
           (projInfo.getFlatRateUnbilledMoney() == 0)))
        {
        continue;
        }
      // Keyword side effects, such as queuing a flat-rate project, happen while this buffer is
      // built, even if the project is then dropped.
      StringBuffer projectOutputBuf = new StringBuffer();
      boolean outputThisOne = false;
      for (int idx = 0; idx < nodes.size(); idx++)
        {
        TemplateNode node = (TemplateNode)nodes.get(idx);
        int nodeType = node.getNodeType();
        if (nodeType == 1)
          {
          projectOutputBuf.append(node.getPlainText());
          }
        else if (nodeType == 2)
          {
          // The item is null here, so item keywords such as date or money give "?" at project
          // level.
          projectOutputBuf.append(getKeywordValueFromProject(
            node.getKeyword(), projInfo, null));
          }
        else if (nodeType == 3)
          {
            // a list is asked for.  Either the projectlist, the datelist
            // or the expenselist
          if (node.getKeyword() == KEYWORD_START_PROJECT_LIST)
            {
            projectOutputBuf.append(makeProjectOutput(projInfo, 
                                                   node.getSubNode(), false));
            }
          else if (node.getKeyword() == 
                   KEYWORD_START_FLAT_RATE_PROJECT_LIST)
            {
            projectOutputBuf.append(makeProjectOutput(projInfo, 
                                                   node.getSubNode(), true));
            }
          else if (node.getKeyword() == KEYWORD_START_DATE_LIST)
            {
            String dateList = makeDateListOutput(projInfo, node.getSubNode());
            if ((dateList != null) && (dateList.length() > 0))
              {
              projectOutputBuf.append(dateList);
              outputThisOne = true;
              }
            }
          else if (node.getKeyword() == KEYWORD_START_EXPENSE_LIST)
            {
            String expenseList = 
              makeExpenseListOutput(projInfo, node.getSubNode());
            if ((expenseList != null) && (expenseList.length() > 0))
              {
              projectOutputBuf.append(expenseList);
              outputThisOne = true;
              }
            }
          }
        }
        // hourly projects are only output when one of their date or
        // expense lists produced something
      if (outputThisOne || isForFlatRate)
        {
        outputBuf.append(projectOutputBuf);
        }
      }
    return outputBuf.toString();
    }

    // output for a single project, only when its rate type matches
  private String makeProjectOutput (ProjectInfo projInfo, 
    ArrayList nodes, boolean isForFlatRate)
    {
      // if we don't match, just pass nothing
    if (isForFlatRate != projInfo.isFlatRate())
      {
      // The empty string makes a nested list of the other rate type vanish from the output.
      return "";
      }
    // Wrapping the project in a one-element set makes set totals cover just this project.
    return makeProjectOutput(new ProjectInfoSet(projInfo), nodes);
    }

    // produce output for a list of projects
    // Included within the client list
  private String makeProjectOutput (ProjectInfoSet projInfoSet, ArrayList nodes)
    {
    StringBuffer outputStr = new StringBuffer();
    for (int idx = 0; idx < nodes.size(); idx++)
      {
      TemplateNode node = (TemplateNode)nodes.get(idx);
      int nodeType = node.getNodeType();
      if (nodeType == 1)
        {
        outputStr.append(node.getPlainText());
        }
      else if (nodeType == 2)
        {
        // Set keywords are totals over the whole set. Others come from the set's first project, or
        // "?" when the set is empty.
        outputStr.append(getKeywordValueFromProjectSet(
          node.getKeyword(), projInfoSet, null));
        }
      else if (nodeType == 3)
        {
          // a list is asked for.  Either the projectlist, the datelist
          // or the expenselist
        if (node.getKeyword() == KEYWORD_START_PROJECT_LIST)
          {
          outputStr.append(makeProjectListOutput(projInfoSet, 
                                                 node.getSubNode(), false));
          }
        else if (node.getKeyword() == KEYWORD_START_FLAT_RATE_PROJECT_LIST)
          {
          outputStr.append(makeProjectListOutput(projInfoSet, 
                                                 node.getSubNode(), true));
          }
        else if (node.getKeyword() == KEYWORD_START_DATE_LIST)
          {
          outputStr.append(makeDateListOutput(projInfoSet, node.getSubNode()));
          }
        else if (node.getKeyword() == KEYWORD_START_EXPENSE_LIST)
          {
          outputStr.append(makeExpenseListOutput(projInfoSet,
                                                 node.getSubNode()));
          }
        }
      }
    return outputStr.toString();
    }

    // Single project date list
  private String makeDateListOutput (ProjectInfo projInfo, ArrayList nodes)
    {
    // Flat-rate projects never list dates or expenses, so nested lists for them come out empty.
    if (projInfo.isFlatRate())
      {
      return "";
      }
    return makeDateListOutput(new ProjectInfoSet(projInfo), nodes);
    }

    // produce output for a list
    // of date/burn instances, called by a client list output parser
    // uses all projects in a list.  Good for one client, can also
    // be used for a list of projects.  Does not do Flat Rates.
  private String makeDateListOutput (ProjectInfoSet projInfoSet, 
    ArrayList nodes)
    {
    StringBuffer outputStr = new StringBuffer();
      // we have to efficiency check to make sure that only unbilled
      // or billed instances are generated when they are requested. 
      // Loop through the children specifiers and find the node that will
      // tell us which we're after.
    boolean isBilledNodeList = false;
    boolean isUnbilledNodeList = false;
    // Only the first billedTime or unbilledTime keyword found directly in this list sets the
    // filter. Later ones, and any inside nested lists, are ignored. If neither is present, every
    // instance is listed. For example, a list holding $(date) $(unbilledTime) lists only unbilled
    // instances.
    for (int idx = 0; idx < nodes.size(); idx++)
      {
      TemplateNode node = (TemplateNode)nodes.get(idx);
      int nodeType = node.getNodeType();
      if (nodeType == 2)
        {
        if (node.getKeyword() == KEYWORD_BILLED_TIME)
          {
          isBilledNodeList = true;
          break;
          }
        else if (node.getKeyword() == KEYWORD_UNBILLED_TIME)
          {
          isUnbilledNodeList = true;
          break;
          }
        }
      }
    // This sorts the caller's set in place, so list nodes later in the same template see the new
    // order.
    projInfoSet.sortByProjectName();
    for (int projIdx = 0; projIdx < projInfoSet.size(); projIdx++)
      {
      ProjectInfo projInfo = (ProjectInfo)(projInfoSet.get(projIdx));
        // we never do dates for a flat rate project.
      if (projInfo.isFlatRate())
        {
        continue;
        }
      Enumeration instances = projInfo.getInstances();
      while (instances.hasMoreElements())
        {
        InstElement instance = (InstElement)(instances.nextElement());
          // if we're trying to caboodle just unbilled or
          // just billed, skip the ones that don't match the criteria.
        if ((isBilledNodeList && !(instance.isBilled())) ||
            (isUnbilledNodeList && !(instance.isUnbilled())))
          {
          continue;
          }
        // Only unbilled instances that are actually rendered get queued, so markItemsAsBilled
        // flags the unbilled instances this output listed. Nested lists rendered below can queue
        // the same items again.
        if (instance.isUnbilled() && (itemsToBill != null))
          {
          itemsToBill.add(instance);
          }
        for (int idx = 0; idx < nodes.size(); idx++)
          {
          TemplateNode node = (TemplateNode)nodes.get(idx);
          int nodeType = node.getNodeType();
          if (nodeType == 1)
            {
            outputStr.append(node.getPlainText());
            }
          else if (nodeType == 2)
            {
            outputStr.append(getKeywordValueFromProject(
              node.getKeyword(), projInfo, instance));
            }
          else if (nodeType == 3)
            {
              // a list is asked for.  Either the projectlist, the date list
              // or the expensesList
            if (node.getKeyword() == KEYWORD_START_PROJECT_LIST)
              {
              outputStr.append(makeProjectOutput(projInfo, 
                                                 node.getSubNode(), false));
              }
            else if (node.getKeyword() == KEYWORD_START_FLAT_RATE_PROJECT_LIST)
              {
              outputStr.append(makeProjectOutput(projInfo, 
                                                 node.getSubNode(), true));
              }
            else if (node.getKeyword() == KEYWORD_START_DATE_LIST)
              {
              outputStr.append(makeDateListOutput(projInfo, node.getSubNode()));
              }
            else if (node.getKeyword() == KEYWORD_START_EXPENSE_LIST)
              {
              outputStr.append(makeExpenseListOutput(projInfo, 
                                                     node.getSubNode()));
              }
            }
          }
        }
      }
    return outputStr.toString();
    }

    // Single project expense list
  private String makeExpenseListOutput (ProjectInfo projInfo, ArrayList nodes)
    {
    // As with dates, a flat-rate project yields no expense rows.
    if (projInfo.isFlatRate())
      {
      return "";
      }
    return makeExpenseListOutput(new ProjectInfoSet(projInfo), nodes);
    }

    // produce output for a list
    // of expense instances, called by a client list output parser
    // uses all projects in a list.  Good for one client, can also
    // be used for a list of projects.  Flat rate projects
    // are ignored.
  private String makeExpenseListOutput (ProjectInfoSet projInfoSet, ArrayList nodes)
    {
    StringBuffer outputStr = new StringBuffer();
      // we have to efficiency check to make sure that only unbilled
      // or billed instances are generated when they are requested. 
      // Loop through the children specifiers and find the node that will
      // tell us which we're after.
    boolean isBilledNodeList = false;
    boolean isUnbilledNodeList = false;
    // Expenses are filtered by the same billedTime and unbilledTime keywords used for dates, since
    // there is no separate expense keyword for this.
    for (int idx = 0; idx < nodes.size(); idx++)
      {
      TemplateNode node = (TemplateNode)nodes.get(idx);
      int nodeType = node.getNodeType();
      if (nodeType == 2)
        {
        if (node.getKeyword() == KEYWORD_BILLED_TIME)
          {
          isBilledNodeList = true;
          break;
          }
        else if (node.getKeyword() == KEYWORD_UNBILLED_TIME)
          {
          isUnbilledNodeList = true;
          break;
          }
        }
      }
    projInfoSet.sortByProjectName();
    for (int projIdx = 0; projIdx < projInfoSet.size(); projIdx++)
      {
      ProjectInfo projInfo = (ProjectInfo)(projInfoSet.get(projIdx));
        // we never do expenses for a flat rate project.
      if (projInfo.isFlatRate())
        {
        continue;
        }
      for (int idx=0; idx < projInfo.getNumExpenseItems(); idx++)
        {
        ExpenseItem expense = projInfo.getExpenseItem(idx);
          // if we're trying to caboodle just unbilled or
          // just billed, skip the ones that don't match the criteria.
        if ((isBilledNodeList && !(expense.isBilled())) ||
            (isUnbilledNodeList && !(expense.isUnbilled())))
          {
          continue;
          }
        // As with dates, an unbilled expense is queued only when it is rendered, and nested lists
        // can queue it again.
        if (expense.isUnbilled() && (itemsToBill != null))
          {
          itemsToBill.add(expense);
          }
        for (int nodeIdx = 0; nodeIdx < nodes.size(); nodeIdx++)
          {
          TemplateNode node = (TemplateNode)nodes.get(nodeIdx);
          int nodeType = node.getNodeType();
          if (nodeType == 1)
            {
            outputStr.append(node.getPlainText());
            }
          else if (nodeType == 2)
            {
            outputStr.append(getKeywordValueFromProject(
              node.getKeyword(), projInfo, expense));
            }
          else if (nodeType == 3)
            {
              // a list is asked for.  Either the projectlist, the date list
              // or the expensesList
            if (node.getKeyword() == KEYWORD_START_PROJECT_LIST)
              {
              outputStr.append(makeProjectOutput(projInfo, 
                                                 node.getSubNode(), false));
              }
            else if (node.getKeyword() == KEYWORD_START_FLAT_RATE_PROJECT_LIST)
              {
              outputStr.append(makeProjectOutput(projInfo, 
                                                 node.getSubNode(), true));
              }
            else if (node.getKeyword() == KEYWORD_START_DATE_LIST)
              {
              outputStr.append(makeDateListOutput(projInfo, node.getSubNode()));
              }
            else if (node.getKeyword() == KEYWORD_START_EXPENSE_LIST)
              {
              outputStr.append(makeExpenseListOutput(projInfo, 
                                                     node.getSubNode()));
              }
            }
          }
        }
      }
    return outputStr.toString();
    }

    // Returns the value for a client keyword.
    // Keywords that are not client keywords are taken from the
    // representative project.
  private String getKeywordValueFromClient (int keyword, ClientInfo clientInfo,
    ClientTotals clientTotals, ProjectInfo projInfo)
    {
    // Client totals cover all of the client's projects. Every other keyword goes to the
    // representative project with no item, so item keywords give "?" here.
    switch(keyword)
      {
      case KEYWORD_CLIENT_NAME:
        return clientInfo.getClientName();
      case KEYWORD_TODAYS_DATE:
        return TimeMgmt.dateToMediumString(new Date(), false);
      case KEYWORD_CLIENT_HOURLY_BILLED_TOTAL:
        return TimeMgmt.secondsToTimeStr(
          clientTotals.clientHourlyBilledTotal, true, false);
      case KEYWORD_CLIENT_HOURLY_UNBILLED_TOTAL:
        return TimeMgmt.secondsToTimeStr(
          clientTotals.clientHourlyUnbilledTotal, true, false);
      case KEYWORD_CLIENT_HOURLY_BILLED_MONEY_TOTAL:
        return TimeMgmt.moneyNumToStr(
          clientTotals.clientHourlyBilledMoney, true);
      case KEYWORD_CLIENT_HOURLY_UNBILLED_MONEY_TOTAL:
        return TimeMgmt.moneyNumToStr(
          clientTotals.clientHourlyUnbilledMoney, true);
      case KEYWORD_CLIENT_FR_BILLED_MONEY_TOTAL:
        return TimeMgmt.moneyNumToStr(
          clientTotals.clientFlatBilledMoney, true);
      case KEYWORD_CLIENT_FR_UNBILLED_MONEY_TOTAL:
        return TimeMgmt.moneyNumToStr(
          clientTotals.clientFlatUnbilledMoney, true);
      case KEYWORD_CLIENT_COMBINED_BILLED_MONEY_TOTAL:
        // The combined total is flat-rate money plus hourly money. Expenses have their own
        // keywords.
        return TimeMgmt.moneyNumToStr(
          clientTotals.clientFlatBilledMoney +
          clientTotals.clientHourlyBilledMoney, true);
      case KEYWORD_CLIENT_COMBINED_UNBILLED_MONEY_TOTAL:
        return TimeMgmt.moneyNumToStr(
          clientTotals.clientFlatUnbilledMoney +
          clientTotals.clientHourlyUnbilledMoney, true);
      case KEYWORD_CLIENT_COMBINED_BILLED_EXPENSES_TOTAL:
        return TimeMgmt.moneyNumToStr(clientTotals.clientBilledExpenses, true);
      case KEYWORD_CLIENT_COMBINED_UNBILLED_EXPENSES_TOTAL:
        return TimeMgmt.moneyNumToStr(clientTotals.clientUnbilledExpenses, 
                                      true);
      default:
        return getKeywordValueFromProject(keyword, projInfo, null);
      }
    }

    // Returns the value for a projectset keyword
    // if one of the ProjectInfo keywords is asked for,
    // use the first project in the set to get the value for it.
  private String getKeywordValueFromProjectSet (int keyword, 
    ProjectInfoSet projInfoSet, InstElement instance)
    {
    switch(keyword)
      {
      case KEYWORD_TODAYS_DATE:
        return TimeMgmt.dateToMediumString(new Date(), false);
      case KEYWORD_BILLED_TIME_TOTAL:
        return projInfoSet.getBilledTimeStr(false); 
      case KEYWORD_UNBILLED_TIME_TOTAL:
        return projInfoSet.getUnbilledTimeStr(false);
      case KEYWORD_BILLED_HOURLY_MONEY_TOTAL:
        return projInfoSet.getBilledHourlyMoneyStr();
      case KEYWORD_UNBILLED_HOURLY_MONEY_TOTAL:
        return projInfoSet.getUnbilledHourlyMoneyStr();
      case KEYWORD_BILLED_EXPENSE_TOTAL:
        return projInfoSet.getBilledExpenseMoneyStr();
      case KEYWORD_UNBILLED_EXPENSE_TOTAL:
        return projInfoSet.getUnbilledExpenseMoneyStr();
      case KEYWORD_BILLED_COMBINED_MONEY_TOTAL:
        return projInfoSet.getBilledCombinedMoneyStr();
      case KEYWORD_UNBILLED_COMBINED_MONEY_TOTAL:
        return projInfoSet.getUnbilledCombinedMoneyStr();
      default:
          // try to get the keyword from the representative project.
        if (projInfoSet.size() > 0)
          {
          return getKeywordValueFromProject(keyword, 
            (ProjectInfo)(projInfoSet.get(0)), null);
          }
        else
          {
          return "?";
          }
      }
    }

    // Returns the value for a projectinfo keyword
    // if one of the ProjInfo object stuff is asked for like
    // client name, client owner, etc.  If the billableItem
    // keyword is used, then it is forwarded to another routine.
  private String getKeywordValueFromProject (int keyword, 
    ProjectInfo projInfo, BillableItem item)
    {
      // Date keyword is a bit of an exception here.  It can be obtained
      // directly from the Date object.
    if (keyword == KEYWORD_TODAYS_DATE)
      {
      return TimeMgmt.dateToMediumString(new Date(), false);
      }
    else if (projInfo == null)
      {
      return "?";
      }
    switch(keyword)
      {
      case KEYWORD_CLIENT_NAME:
        return projInfo.getClientName();
      case KEYWORD_PROJECT_NAME:
        return projInfo.getProjectName();
      case KEYWORD_PROJECT_DATE:
        return TimeMgmt.dateToMediumString(projInfo.getBeginDate());
      case KEYWORD_PROJECT_NOTE:
        return projInfo.getNoteText(true);
      case KEYWORD_OWNER_NAME:
        return projInfo.getOwnerName();
      case KEYWORD_HOURLY_RATE:
        return projInfo.getHourlyRateStr(true);
      case KEYWORD_BILLED_TIME_TOTAL:
          // since this could be called by clientInfo stuff, show hours
        return projInfo.getBilledTimeStr(true, false); 
      case KEYWORD_UNBILLED_TIME_TOTAL:
          // since this could be called by clientInfo stuff, show hours
        return projInfo.getUnbilledTimeStr(true, false);
      case KEYWORD_BILLED_HOURLY_MONEY_TOTAL:
        return projInfo.getBilledMoneyStr(false, true);
      case KEYWORD_UNBILLED_HOURLY_MONEY_TOTAL:
        return projInfo.getUnbilledMoneyStr(false, true);
      case KEYWORD_BILLED_EXPENSE_TOTAL:
        return projInfo.getBilledExpensesStr();
      case KEYWORD_UNBILLED_EXPENSE_TOTAL:
        return projInfo.getUnbilledExpensesStr();
      case KEYWORD_BILLED_COMBINED_MONEY_TOTAL:
        return projInfo.getBilledMoneyStr(true, true);
      case KEYWORD_UNBILLED_COMBINED_MONEY_TOTAL:
        return projInfo.getUnbilledMoneyStr(true, true);
      case KEYWORD_PROJECT_FLAT_RATE_BILLED:
        return projInfo.getFlatRateBilledMoneyStr();
      case KEYWORD_PROJECT_FLAT_RATE_UNBILLED:
        // Rendering this keyword is the only way a flat-rate project is queued for
        // markItemsAsBilled. Each rendering adds one entry, so a project can appear more than
        // once. flatRateProjectsToBill must already have been set by a preview method.
        flatRateProjectsToBill.add(projInfo);
        return projInfo.getFlatRateUnbilledMoneyStr();
      default:
        // Item keywords resolve only inside date and expense lists, which pass the item. Elsewhere
        // they give "?".
        if (item == null)
          {
          return "?";
          }
        else
          {
          return getKeywordValueFromBillableItem(keyword, item);
          }
      }
    }

    // Returns the value for a billable item keyword, or "?"
    // if the keyword is not one for billable items.
  private String getKeywordValueFromBillableItem (int keyword, BillableItem item)
    {
    switch(keyword)
      {
      case KEYWORD_DATE:
        return item.getStringDateShort();
      case KEYWORD_DESCRIPTION:
        return item.getTitleString();
      case KEYWORD_BILLED_TIME:
        // Each row fills only the column that matches its state. A billed item shows its duration
        // under billedTime and nothing under unbilledTime.
        if (item.isBilled())
          {
          return TimeMgmt.secondsToTimeStr(item.getDuration(), true, false);
          }
        else
          {
          return "";
          }
      case KEYWORD_UNBILLED_TIME:
        if (item.isUnbilled())
          {
          return TimeMgmt.secondsToTimeStr(item.getDuration(), true, false);
          }
        else
          {
          return "";
          }
      case KEYWORD_MONEY:
        return item.getMoneyString(true);
      case KEYWORD_NOTE:
        return item.getNoteText(true);
      default:
        // An unknown keyword inside a date or expense list gives "?", as elsewhere.
        return "?";
      }
    }

    // Mostly used for debugging, it returns the entire template
    // contents in string form.
  private String dumpTemplate (java.util.ArrayList nodes, String indent)
    {
    StringBuffer templateStr = new StringBuffer();
    for (int idx = 0; idx < nodes.size(); idx++)
      {
      TemplateNode node = (TemplateNode)nodes.get(idx);
      int nodeType = node.getNodeType();
      // Each node gets the current indent, and each nesting level adds ">>> ".
      templateStr.append(indent);
      if (nodeType == 1)
        {
        templateStr.append(node.getPlainText());
        }
      else if (nodeType == 2)
        {
        templateStr.append("Keyword ");
        templateStr.append(node.getKeyword());
        templateStr.append(": ");
        templateStr.append(node.getKeywordName());
        }
      else if (nodeType == 3)
        {
        templateStr.append("subnode: ");
        templateStr.append(node.getKeywordName());
        templateStr.append(": ");
        templateStr.append(dumpTemplate(node.getSubNode(), indent + ">>> "));
        }
      // A "@@@@@" line separates nodes, including after a sub-list's dump.
      templateStr.append("\n@@@@@\n");
      }
    return templateStr.toString();
    }

  }
