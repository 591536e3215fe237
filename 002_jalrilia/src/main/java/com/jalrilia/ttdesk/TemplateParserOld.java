/*
 * Builds invoices from a byte template by copying its text and replacing "$(...)" keywords with
 * data from a project, its client or the client's projects. The preview methods return the result
 * as a String, and the out-file methods write it to a file the user picks. Each entry method
 * resets instancesToBill, resolves the template with makeTemplateFile and, for clients, sums the
 * totals first; then makePreviewString or makeOutputFile reads the whole template and hands it to
 * parseTemplate. parseTemplate buffers date-list sections for makeDateList and project-list
 * sections for makeProjectList, which runs parseTemplate again once per project. Unbilled
 * instances that reach a date list are collected, so markInstancesAsBilled should be called only
 * after a preview or out-file call on the same parser.
 */
package com.jalrilia.ttdesk;

import java.awt.Component;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;

import javax.swing.JFileChooser;

/**
 * The TemplateParserOld takes input templates and
 * creates output invoice files or bringup previews.
 */
final class TemplateParserOld {
	//
	// The length of the longest keyword we handle
	//

	private static final int MAX_KEYWORD_LEN = 40;


	/** Keyword that adds the billed time to an invoice. */
	private static final String BILLED_KEY = "$(billedtime)";

	/** Keyword that adds the unbilled time to an invoice. */
	private static final String UNBILLED_KEY = "$(unbilledtime)";

	/** Keyword that adds a frame's date to an invoice. */
	private static final String DATE_KEY = "$(date)";

	/** Keyword that adds a frame's money-earned to an invoice. */
	private static final String MONEY_KEY = "$(money)";

	/** Keyword that adds a frame's note text to an invoice. */
	private static final String NOTE_KEY = "$(note)";

	/** Keyword that adds a frame's owner to an invoice. */
	private static final String OWNER_KEY = "$(owner)";

	/**
	 * parseTemplate only compares these codes with ==, so the gaps in the numbering (6, 8, 9) have
	 * no effect.
	 */
	private static final int KEYWORD_NOT_FOUND = -1;
	private static final int KEYWORD_CLIENT = 1;
	private static final int KEYWORD_PROJECT = 2;
	private static final int KEYWORD_TODAYS_DATE = 3;
	private static final int KEYWORD_START_DATE = 4;
	private static final int KEYWORD_END_DATE = 5;
	private static final int KEYWORD_HOURLY_RATE = 7;
	private static final int KEYWORD_BILLED_TOTAL = 10;
	private static final int KEYWORD_UNBILLED_TOTAL = 11;
	private static final int KEYWORD_BILLED_MONEY_TOTAL = 12;
	private static final int KEYWORD_UNBILLED_MONEY_TOTAL = 13;
	private static final int KEYWORD_CLIENT_BILLED_TOTAL = 14;
	private static final int KEYWORD_CLIENT_UNBILLED_TOTAL = 15;
	private static final int KEYWORD_CLIENT_BILLED_MONEY_TOTAL = 16;
	private static final int KEYWORD_CLIENT_UNBILLED_MONEY_TOTAL = 17;
	private static final int KEYWORD_START_PROJECT = 18;
	private static final int KEYWORD_END_PROJECT = 19;
	private static final int KEYWORD_OWNER_NAME = 20;

	/**
	 * Supplies the project list walked by countClientTotals and makeProjectList, and is told of
	 * changes by markInstancesAsBilled.
	 */
	private TimeTrackerData ttData;
	private TimeTrackerProperties ttProps;
	/**
	 * Owner of the save dialog and of the overwrite check in askForOutputFile.
	 */
	private Component parent;
	/**
	 * Unbilled instances that makeDateList put into the last parsed output; each entry method
	 * replaces it with an empty list, so marking acts only on the most recent preview or file.
	 */
	private ArrayList instancesToBill = null;

	//
	// Private inner class
	//

	private static class ClientTotals {
		/**
		 * Sums over every project whose client equals the given one, filled by countClientTotals
		 * and read only by the client-total keywords in parseTemplate.
		 */
		int clientUnbilledTotal = 0;
		int clientBilledTotal = 0;
		int clientUnbilledMoney = 0;
		int clientBilledMoney = 0;
	}

	//
	// Constructors
	//

	TemplateParserOld(TimeTrackerData pTtData, TimeTrackerProperties pTtProps, Component pParent) {
		this.ttData = pTtData;
		this.ttProps = pTtProps;
		this.parent = pParent;
	}

	//
	// Private methods
	//

	private int parseKeyword(String keyword) {
		// Expects the whole keyword including "$(" and ")", already lowercased by parseTemplate;
		// matching is exact, so "$( clientname)" returns KEYWORD_NOT_FOUND and is copied through.
		// The per-instance keys used in date lists ($(billedtime), $(date) and the like) are
		// absent here, so they also return KEYWORD_NOT_FOUND and reach makeDateList as text.
		if (keyword.equals("$(clientname)"))
			return KEYWORD_CLIENT;
		else if (keyword.equals("$(projectname)"))
			return KEYWORD_PROJECT;
		else if (keyword.equals(OWNER_KEY))
			return KEYWORD_OWNER_NAME;
		else if (keyword.equals("$(todaysdate)"))
			return KEYWORD_TODAYS_DATE;
		else if (keyword.equals("$(startdatelist)"))
			return KEYWORD_START_DATE;
		else if (keyword.equals("$(enddatelist)"))
			return KEYWORD_END_DATE;
		else if (keyword.equals("$(billedtotal)"))
			return KEYWORD_BILLED_TOTAL;
		else if (keyword.equals("$(unbilledtotal)"))
			return KEYWORD_UNBILLED_TOTAL;
		else if (keyword.equals("$(billedmoneytotal)"))
			return KEYWORD_BILLED_MONEY_TOTAL;
		else if (keyword.equals("$(unbilledmoneytotal)"))
			return KEYWORD_UNBILLED_MONEY_TOTAL;
		else if (keyword.equals("$(clientbilledtotal)"))
			return KEYWORD_CLIENT_BILLED_TOTAL;
		else if (keyword.equals("$(clientunbilledtotal)"))
			return KEYWORD_CLIENT_UNBILLED_TOTAL;
		else if (keyword.equals("$(clientbilledmoneytotal)"))
			return KEYWORD_CLIENT_BILLED_MONEY_TOTAL;
		else if (keyword.equals("$(clientunbilledmoneytotal)"))
			return KEYWORD_CLIENT_UNBILLED_MONEY_TOTAL;
		else if (keyword.equals("$(hourlyrate)"))
			return KEYWORD_HOURLY_RATE;
		else if (keyword.equals("$(startprojectlist)"))
			return KEYWORD_START_PROJECT;
		else if (keyword.equals("$(endprojectlist)"))
			return KEYWORD_END_PROJECT;
		else
			return KEYWORD_NOT_FOUND;
	} 

	private File makeTemplateFile(String fileName, String which) {

		// A null or empty name and a missing file each show an error and return null, and every
		// caller then stops without parsing.
		if ((fileName == null) || (fileName.length() == 0)) {
			MainFrame.showUserError("You must first specify a " + which +
						" invoice template file.\n", "No Template File");
			return null;
		}

		File templateFile = new File(fileName);
		if (!templateFile.exists()) {
			MainFrame.showUserError("The template file\n\"" + fileName +
			 	"\"\ndoes not exist.", "File Not Found");
			return null;
		}

		return templateFile;
	}

//----------------------------------------------------------------------------
// PREVIEW
//----------------------------------------------------------------------------

	String makeProjectPreview(ProjectInfo projInfo,
				ClientInfo clientInfo) {

		// A fresh list also for previews, so marking as billed after a preview covers exactly the
		// instances that were shown.
		instancesToBill = new ArrayList();

		File templateFile = makeTemplateFile(ttProps.templateFile, ttProps.projMoniker);
		if (templateFile == null)
			return null;

		// No client totals and forClient false: project-list markers are dropped and the
		// client-total keywords print zero.
		return makePreviewString(templateFile, projInfo, clientInfo, null, false);

	}

	private ClientTotals countClientTotals(ClientInfo clientInfo) {

		ProjectInfo projInfo;
		ClientTotals clientTotals = new ClientTotals();

		// Clients are matched with equals, and projects are visited in ttData's index order.
		for (int idx = 0; idx < ttData.getNumProjects(); idx++) {
			projInfo = ttData.getProjectInfo(idx);
			if (projInfo.getClientInfo().equals(clientInfo)) {
				clientTotals.clientUnbilledTotal += projInfo.getUnbilledTime(true);
				clientTotals.clientBilledTotal += projInfo.getBilledTimeMaybeRecompute(true);
				clientTotals.clientUnbilledMoney += projInfo.getUnbilledMoney(true, true);
				clientTotals.clientBilledMoney += projInfo.getBilledMoney(true, true);
			}
		}
		return clientTotals;
	}

	String makeClientPreview(ProjectInfo projInfo,
				ClientInfo clientInfo) {

		instancesToBill = new ArrayList();

		File templateFile = makeTemplateFile(ttProps.clntTemplateFile, ttProps.clntMoniker);
		if (templateFile == null)
			return null;

		// Totals are computed before parsing because their keywords may appear anywhere in the
		// template, even before the project list.
		ClientTotals clientTotals = countClientTotals(clientInfo);
 
		return makePreviewString(templateFile, projInfo, clientInfo, clientTotals, true);

	}

	private String makePreviewString(File templateFile,
				ProjectInfo projInfo,
				ClientInfo clientInfo,
				ClientTotals clientTotals,
				boolean forClient) {

		try {
			// Reads the whole template with one read call into a buffer sized from the file
			// length.
			byte[] theTemplate = new byte[(int)templateFile.length()];

			FileInputStream inReader = null;

			try {
				inReader = new FileInputStream(templateFile);
				inReader.read(theTemplate);
				byte[] outBuf = parseTemplate(theTemplate, projInfo, clientInfo, clientTotals, forClient, false);
				// Decodes with the platform default charset, the same one writeBytes encodes with.
				String retval = new String(outBuf);
				return retval;
			}
			finally {
				if (inReader != null) {
					inReader.close();
				}
			}
		}

		catch (IOException exp) {
			InerTrak.logMajorError(exp, "TP.mOS");
			// An IOException is logged and null returned, the same result the callers give when
			// the template is missing.
			return null;
		}
	}

	void markInstancesAsBilled() {

		// Flags every collected instance, then raises one dataChanged after the loop rather than
		// one per instance.
		for (int idx = 0; idx < instancesToBill.size(); idx++) {
			InstElement instance = (InstElement)instancesToBill.get(idx);
			instance.setBilled(true);
		}
		ttData.dataChanged();
	}

//----------------------------------------------------------------------------
// OUT FILE
//----------------------------------------------------------------------------

	void makeProjectOutFile(ProjectInfo projInfo,
				ClientInfo clientInfo) {

		instancesToBill = new ArrayList();

		File templateFile = makeTemplateFile(ttProps.templateFile, ttProps.projMoniker);
		if (templateFile == null)
			return;

		// Null when the user cancels, picks the template itself or declines an overwrite; nothing
		// is written then.
		File outputFile = askForOutputFile(true);
		if (outputFile != null) {
			// The success message appears only on a true result; failures are already logged
			// inside makeOutputFile.
			if (makeOutputFile(templateFile, outputFile, projInfo, clientInfo, null, false)) {
				MainFrame.showMessage("The file \"" + outputFile.getName() +
					"\" has been written\nfor " + ttProps.projMoniker + " \"" +
					projInfo.getProjectName() + "\".", "File Created");
			}
		}
	}

	void makeClientOutFile(ProjectInfo projInfo,
				ClientInfo clientInfo) {

		instancesToBill = new ArrayList();

		File templateFile = makeTemplateFile(ttProps.clntTemplateFile, ttProps.clntMoniker);
		if (templateFile == null)
			return;

		// Totals are computed before the save dialog opens, while the template is already known to
		// exist.
		ClientTotals clientTotals = countClientTotals(clientInfo);

		File outputFile = askForOutputFile(false);
		if (outputFile != null) {
			if (makeOutputFile(templateFile, outputFile, projInfo, clientInfo, clientTotals, true)) {
				MainFrame.showMessage("The file \"" + outputFile.getName() +
					"\" has been written\nfor " + ttProps.clntMoniker + " \"" +
					clientInfo.getClientName() + "\".", "File Created");
			}
		}
	}

	/**
	 * Make the output file from the template.
	 *
	 * @param projInfo ProjectInfo for this output file.
	 * @param clientInfo ClientInfo for this output file.
	 * @param clientTotals Client total billed and unbilled values, or null when not for a client.
	 * @param forClient <code>true</code> if the input template was the client template file.
	 *
	 * @return a boolean indicating success.
	 */
	private boolean makeOutputFile(File templateFile,
						File outputFile,
						ProjectInfo projInfo,
						ClientInfo clientInfo,
						ClientTotals clientTotals,
						boolean forClient) {
		try {
			byte[] theTemplate = new byte[(int)templateFile.length()];

			FileInputStream inReader = null;
			FileOutputStream outWriter = null;

			try {
				inReader = new FileInputStream(templateFile);
				inReader.read(theTemplate);
				byte[] outBuf = parseTemplate(theTemplate, projInfo, clientInfo,
										clientTotals, forClient, false);
				// The output file is opened only after the template is read and parsed, so a
				// failure before this leaves any existing output file untouched.
				outWriter = new FileOutputStream(outputFile);
				outWriter.write(outBuf);
			}
			finally {
				// Both streams are closed whether or not the write succeeded; one not yet opened
				// is still null and is skipped.
				if (inReader != null) {
					inReader.close();
				}
				if (outWriter != null) {
					outWriter.close();
				}
			}
		}

		catch (IOException exp) {
			InerTrak.logMajorError(exp, "TP.mOF");
			return false;
		}
		return true;
	}

	/**
	 * parseTemplate:  Take a template (usually the entire template, but can also
	 * be an excised section of the template) and output a Stream based on it.
	 *
	 * @return a byte buffer containing the resulting invoice.
	 */
	private byte[] parseTemplate(byte[] theTemplate, ProjectInfo projInfo,
									ClientInfo clientInfo, ClientTotals clientTotals,
									boolean forClient, boolean forProjWithinClient)
												throws IOException
	{
		// A state machine that copies bytes to the current sink (date-list buffer, project-list
		// buffer or output) until "$(" starts a keyword, gathers the keyword up to ")" and then
		// dispatches on it. For example "Dear $(ClientName)," becomes "Dear " plus the client's
		// name plus ",".
		ByteArrayOutputStream outStream = new ByteArrayOutputStream(theTemplate.length);
		ByteArrayOutputStream dateListStream = null;
		ByteArrayOutputStream projListStream = null;
		byte[] keywordBuf = new byte[MAX_KEYWORD_LEN];
		int keywordType;
		int keywordIdx = 0;
		boolean inKeyword = false;
		boolean inDateList = false;
		boolean inProjList = false;
		byte currentByte;
		ArrayList projInfoSet = new ArrayList();
		// Single-element list so makeDateList can take a set of projects while this call only ever
		// passes its own.
		projInfoSet.add(projInfo);
		int clientUnbilledTotal = 0;
		int clientBilledTotal = 0;
		int clientUnbilledMoney = 0;
		int clientBilledMoney = 0;

		// A null clientTotals leaves all four sums at zero.
		if (clientTotals != null) {
			clientUnbilledTotal = clientTotals.clientUnbilledTotal;
			clientBilledTotal = clientTotals.clientBilledTotal;
			clientUnbilledMoney = clientTotals.clientUnbilledMoney;
			clientBilledMoney = clientTotals.clientBilledMoney;
		}

		// Set when any date list yields text; only consulted for a project section inside a client
		// template.
		boolean wroteAtLeastOneDate = false;

		for (int idx = 0; idx < theTemplate.length; idx++) {

			currentByte = theTemplate[idx];

			// Needs the next byte to be '(', so a lone '$' or a '$' as the last byte is copied as
			// plain text.
			if (!inKeyword &&
				(currentByte == '$') &&
				(idx < theTemplate.length-1) &&
				(theTemplate[idx+1] == '('))
			{
				inKeyword = true;
				keywordIdx = 0;
			}

			if (inKeyword) {
				// After 40 bytes without ")", the gathered bytes are flushed unchanged to the
				// current sink and idx-- makes the loop reread the current byte in plain mode. For
				// example "$(" plus 38 letters fills the buffer, and the 41st byte is then handled
				// again as text or as the start of a new keyword.
				if (keywordIdx >= MAX_KEYWORD_LEN) {
					String keywordStr = new String(keywordBuf, 0, keywordIdx);
					if (inDateList)
						writeBytes(dateListStream, keywordStr);
					else if (inProjList)
						writeBytes(projListStream, keywordStr);
					else
						writeBytes(outStream, keywordStr);
					inKeyword = false;
					idx--;
				} else {
					keywordBuf[keywordIdx++] = currentByte;
					if (currentByte == ')') {
						inKeyword = false;
						// Lowercasing makes keywords case-insensitive; unknown keywords are
						// therefore written out in lowercase.
						String keywordStr = new String(keywordBuf, 0, keywordIdx).toLowerCase();
						keywordType = parseKeyword(keywordStr);
						// Inside a project list every keyword except $(endprojectlist) is stored
						// in its original bytes, so the nested parse in makeProjectList expands it
						// per project.
						if (inProjList) {
							if (keywordType == KEYWORD_END_PROJECT) {
								inProjList = false;
								// The buffered section is expanded once per project of the client,
								// with clientTotals passed down so client totals still work inside
								// it.
								outStream.write(makeProjectList(projListStream.toByteArray(),
											clientInfo, clientTotals));
							}
							else {
								projListStream.write(keywordBuf, 0, keywordIdx);
							}
						}
						else if (keywordType == KEYWORD_CLIENT) {
							// Uses the given client's name when there is one, otherwise the name
							// the project reports.
							if (clientInfo != null)
								writeBytes(outStream, clientInfo.getClientName());
							else
								writeBytes(outStream, projInfo.getClientName());
						}
						else if (keywordType == KEYWORD_PROJECT) {
							// These value branches write straight to outStream even while a date
							// list is open, so such a keyword inside a date list appears once,
							// before the expanded list.
							writeBytes(outStream, projInfo.getProjectName());
						}
						else if (keywordType == KEYWORD_OWNER_NAME && !inDateList) {
							writeBytes(outStream, projInfo.getOwnerName());
						}
						else if (keywordType == KEYWORD_TODAYS_DATE) {
							writeBytes(outStream, TimeMgmt.dateToMediumString(new Date(), false));
						}
						else if (keywordType == KEYWORD_HOURLY_RATE) {
							writeBytes(outStream, projInfo.getHourlyRateStr(true));
						}
						else if (keywordType == KEYWORD_BILLED_TOTAL) {
							writeBytes(outStream, projInfo.getBilledTimeStr(false));
						}
						else if (keywordType == KEYWORD_UNBILLED_TOTAL) {
							writeBytes(outStream, projInfo.getUnbilledTimeStr(false));
						}
						else if (keywordType == KEYWORD_BILLED_MONEY_TOTAL) {
							writeBytes(outStream, projInfo.getBilledMoneyStr(true, true));
						}
						else if (keywordType == KEYWORD_UNBILLED_MONEY_TOTAL) {
							writeBytes(outStream, projInfo.getUnbilledMoneyStr(true, true));
						}
						else if (keywordType == KEYWORD_CLIENT_BILLED_TOTAL) {
							writeBytes(outStream, TimeMgmt.secondsToTimeStr(clientBilledTotal, true, false));
						}
						else if (keywordType == KEYWORD_CLIENT_UNBILLED_TOTAL) {
							writeBytes(outStream, TimeMgmt.secondsToTimeStr(clientUnbilledTotal, true, false));
						}
						else if (keywordType == KEYWORD_CLIENT_BILLED_MONEY_TOTAL) {
							writeBytes(outStream, TimeMgmt.moneyNumToStr(clientBilledMoney, true));
						}
						else if (keywordType == KEYWORD_CLIENT_UNBILLED_MONEY_TOTAL) {
							writeBytes(outStream, TimeMgmt.moneyNumToStr(clientUnbilledMoney, true));
						}
						else if (keywordType == KEYWORD_START_DATE) {
							inDateList = true;
							// Starts a new buffer; the text up to $(enddatelist) becomes the
							// per-instance line template.
							dateListStream = new ByteArrayOutputStream(500);
						}
						else if (keywordType == KEYWORD_END_DATE) {
							inDateList = false;
							// Any non-empty list counts toward wroteAtLeastOneDate, which decides
							// whether a project section survives.
							String dateList = makeDateList(new String(dateListStream.toByteArray()), projInfoSet);
							if ((dateList != null) && (dateList.length() > 0))
								wroteAtLeastOneDate = true;
							writeBytes(outStream, dateList);
						}
						else if (keywordType == KEYWORD_START_PROJECT) {
							// Outside client templates both markers are swallowed, and the text
							// between them stays in the output once.
							if (forClient) {
								inProjList = true;
								projListStream = new ByteArrayOutputStream(1000);
							}
						}
						else if (keywordType == KEYWORD_END_PROJECT) {
							// Don't write this bit of template to the output file
						}
						else {
							// Unknown keywords are kept in lowercase, and inside a date list that
							// lets makeDateList find its lowercase keys.
							if (inDateList) {
								writeBytes(dateListStream, keywordStr);
							}
							else {
								writeBytes(outStream, keywordStr);
							}
						}
					}
				}
			} else {
				// Date-list mode is checked before project-list mode when choosing where a plain
				// byte goes.
				if (inDateList)
					dateListStream.write(currentByte);
				else if (inProjList)
					projListStream.write(currentByte);
				else
					outStream.write(currentByte);
			}
		}

		// In a nested project parse, a project whose date lists produce nothing, or whose section
		// has no date list at all, contributes no bytes; with three projects and one empty, the
		// client output has two sections.
		if (forProjWithinClient && !wroteAtLeastOneDate) {
			return (new byte[0]);
		}

		return outStream.toByteArray();
	}

	private byte[] makeProjectList(byte[] projTemplate,
									ClientInfo clientInfo, ClientTotals clientTotals) throws IOException {

		ProjectInfo projInfo;
		// Five times the section length is only the starting capacity; the stream grows as needed.
		ByteArrayOutputStream outStream = new ByteArrayOutputStream(projTemplate.length * 5);
		byte[] outBuf;

		for (int idx = 0; idx < ttData.getNumProjects(); idx++) {
			projInfo = ttData.getProjectInfo(idx);
			if (projInfo.getClientInfo().equals(clientInfo)) {
				// forClient false keeps nested project markers inert, and forProjWithinClient true
				// lets empty projects drop out.
				outBuf = parseTemplate(projTemplate, projInfo, clientInfo, clientTotals, false, true);
				outStream.write(outBuf, 0, outBuf.length);
			}
		}
		return outStream.toByteArray();
	}

	/** Create the project dates and times list. */
	private String makeDateList(String listTemplate, ArrayList projInfoSet) {

		// Emits one copy of the line template per chosen instance: billed instances if
		// $(billedtime) is present, unbilled ones if $(unbilledtime) is. With "$(date)
		// $(billedtime)\n", each billed instance gives one line of its date and duration, and a
		// template with neither key gives no lines.
		StringBuffer accum;
		int idx, billedIndex, unbilledIndex, dateIndex,
				moneyIndex, noteIndex, ownerIndex;
		boolean doBilled, doUnbilled;
		Enumeration instances;
		ProjectInfo projInfo;
		InstElement instance;
		String line;

		// Strip leading line breaks from the date list template.

		while ((listTemplate.length() > 0) &&
			((listTemplate.charAt(0) == '\n') ||
			(listTemplate.charAt(0) == '\r'))) {
			// Drops the line break that follows $(startdatelist), so it is not repeated before
			// every instance.
			listTemplate = listTemplate.substring(1);
		}

		// Positions are found once on the stripped template and reused for each instance; only the
		// first occurrence of each key is replaced.
		billedIndex = listTemplate.indexOf(BILLED_KEY);
		unbilledIndex = listTemplate.indexOf(UNBILLED_KEY);

		doBilled = (billedIndex > -1);
		doUnbilled = (unbilledIndex > -1);

		accum = new StringBuffer();

		for (idx = 0; idx < projInfoSet.size(); idx++) {
			projInfo = (ProjectInfo)projInfoSet.get(idx);

			instances = projInfo.getInstances();
			while (instances.hasMoreElements()) {
				line = null;

				instance = (InstElement)instances.nextElement();

				// Add the billed time to the string, if needed.
				if (doBilled) {
					// When both keys are present and an instance passes both checks, the unbilled
					// version below replaces this line.
					if (instance.isBilled()) {
						line = (listTemplate.substring(0, billedIndex)) +
							(TimeMgmt.secondsToTimeStr(instance.getDuration(), true, false)) +
							(listTemplate.substring(billedIndex + BILLED_KEY.length()));
					}
				}

				// Add the unbilled time to the string, if needed.
				if (doUnbilled) {
					if (instance.isUnbilled()) {
						line = (listTemplate.substring(0, unbilledIndex)) +
							(TimeMgmt.secondsToTimeStr(instance.getDuration(), true, false)) +
							(listTemplate.substring(unbilledIndex +
												UNBILLED_KEY.length()));
						// Records the instance so a later markInstancesAsBilled flags what this
						// invoice listed.
						if (instancesToBill != null)
							instancesToBill.add(instance);
					}
				}

				if (line != null) {
					// Possibly add the date.
					dateIndex = line.indexOf(DATE_KEY);
					if (dateIndex > -1) {
						line = (line.substring(0, dateIndex)) +
							(instance.getStartDateMedium()) +
							(line.substring(dateIndex + DATE_KEY.length()));
					}

					// Possibly add the money earned.
					moneyIndex = line.indexOf(MONEY_KEY);
					if (moneyIndex > -1) {
						line = (line.substring(0, moneyIndex)) +
							(instance.getMoneyString(true)) +
							(line.substring(moneyIndex + MONEY_KEY.length()));
					}

					// Possibly add the note text.
					noteIndex = line.indexOf(NOTE_KEY);
					if (noteIndex > -1) {
						line = (line.substring(0, noteIndex)) +
							(instance.getNoteText(true)) +
							(line.substring(noteIndex + NOTE_KEY.length()));
					}

					// Possibly add the owner.
					ownerIndex = line.indexOf(OWNER_KEY);
					// The owner comes from the project, so every line of one project shows the
					// same name.
					if (ownerIndex > -1) {
						line = (line.substring(0, ownerIndex)) +
							(projInfo.getOwnerName()) +
							(line.substring(ownerIndex + OWNER_KEY.length()));
					}

					accum.append(line);
				}
			}
		}

		return accum.toString();
	}

	private void writeBytes(OutputStream outStream, String str) throws IOException {
		// Encodes with the platform default charset.
		outStream.write(str.getBytes());
	}

//----------------------------------------------------------------------------
// Misc
//----------------------------------------------------------------------------

	/**
	 * Ask for an output file name.
	 */
	private File askForOutputFile(boolean isForProject) {

		// The dialog opens at the matching template's path, which is also the path it refuses to
		// save over.
		String curPath = (isForProject ? ttProps.templateFile : ttProps.clntTemplateFile);

		JFileChooser fileChooser = new JFileChooser(curPath, InerTrak.FSV);
		fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		fileChooser.setFileHidingEnabled(true);
		fileChooser.setApproveButtonText(" Save ");
		fileChooser.setDialogTitle("Save invoice file as");

		int retVal = fileChooser.showSaveDialog(parent);
		if (retVal == JFileChooser.APPROVE_OPTION) {
			File file = fileChooser.getSelectedFile();
			// Compared ignoring case, so the same template path typed in another letter case is
			// also refused.
			if (file.getPath().equalsIgnoreCase(curPath)) {
				MainFrame.showUserError("You cannot save into the template file," +
					"\nplease choose a different file name.", "Cannot overwrite template file");
				return null;
			}
			// A file is returned only once ExportPanel.okToWriteFile agrees to it; otherwise the
			// method falls through to null.
			if (ExportPanel.okToWriteFile(file, parent)) {
				return file;
			}
		}

		return null;
	}
}
