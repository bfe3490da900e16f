/*
 * Holds one configurable terminal state and the notifications tied to it: an std_ set that runs
 * once when the state becomes active, and a zuLangeOffen_ set that runs when the state has stayed
 * active longer than the manager's alarmAb outside the day's time window. Concrete subclasses
 * decide the state in the terminalZustandAktualisieren overloads and report it through setStatus,
 * which is where all notifications run. Each notification can send an e-mail with the SMTP
 * settings from Main.getMyZuLangeOffenManager(), queue an action on a terminal, and write rows
 * through the C3 database connection. The fields alarmIstAktiv_adhoc, alarmIstAktiv_zulangeoffen
 * and unveraendertSeit carry state between setStatus calls, so repeated true calls do not repeat
 * the std_ notifications; a false call clears all three.
 */
package communication;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Calendar;
import java.util.Vector;

import javax.swing.tree.DefaultMutableTreeNode;

public abstract class Terminalzustand extends BasisObjekt {

	/**
	 * Set from ZUSTAND-ID when TerminalzustandManager loads the state, and shown first in
	 * toString.
	 */
	public int id;

	public String bezeichnung;

	/**
	 * Written into the ZUSTAND-BILD element by getXMLDaten.
	 */
	public String bild;

	/**
	 * True while the state is active; getXMLDaten emits nothing while it is false.
	 */
	public boolean status = false;
	
	/**
	 * Set when ZUSTAND-EMAIL parses to a number above zero; it sends a mail the first time the
	 * state turns active.
	 */
	public boolean std_EMail = false;
	
	/**
	 * std_Terminal_id and std_Aktion must both be above zero for setStatus to queue an action; 0
	 * means none.
	 */
	public int std_Terminal_id = 0;
	
	public int std_Aktion = 0;	

	/**
	 * A non-empty std_C3_FldText is what turns on the C3 insert; the four Fld values go into the
	 * same row.
	 */
	public String std_C3_FldText = "";

	public String std_C3_Fld1 = "";

	public String std_C3_Fld2 = "";

	public String std_C3_Fld3 = "";

	public String std_C3_Fld4 = "";
	
	/**
	 * Same meaning as the std_ fields, but used only by the zuLangeOffen alarm in setStatus.
	 */
	public boolean zuLangeOffen_EMail = false;
	
	public int zuLangeOffen_Terminal_id = 0;
	
	public int zuLangeOffen_Aktion = 0;	

	public String zuLangeOffen_C3_FldText = "";

	public String zuLangeOffen_C3_Fld1 = "";

	public String zuLangeOffen_C3_Fld2 = "";

	public String zuLangeOffen_C3_Fld3 = "";

	public String zuLangeOffen_C3_Fld4 = "";
	
	/**
	 * Set once the std_ notifications have run, so later setStatus(true) calls skip them until
	 * setStatus(false) clears it.
	 */
	public boolean alarmIstAktiv_adhoc = false;
	
	/**
	 * True while a zuLangeOffen alarm is ongoing; it blocks repeat notifications until the state
	 * goes false or the current time falls inside the day's window.
	 */
	public boolean alarmIstAktiv_zulangeoffen = false;
	
	/**
	 * Time from which the active state is measured: null while inactive, set on the first true
	 * call, and reset after each check that finds an alarm.
	 */
	private Calendar unveraendertSeit = null;
	
	public Vector myListeners = new Vector();

	/**
	 * Subclasses implement one overload per terminal kind, each also given an Optokoppler to
	 * decide the state from.
	 */
	public abstract void terminalZustandAktualisieren(TerminalGAT terminal,
			Optokoppler optokoppler);
	
	public abstract void terminalZustandAktualisieren(GAT_Netzwerkknoten gat,
			Optokoppler optokoppler);
	
	public abstract void terminalZustandAktualisieren(TerminalKeyFlex terminal,
			Optokoppler optokoppler);
	
	public abstract void terminalZustandAktualisieren(TerminalPAC terminal, Optokoppler optokoppler);

	public abstract void terminalZustandAktualisieren(TerminalDongel terminal,
			Optokoppler optokoppler);

	public abstract void terminalZustandAktualisieren(TerminalWOZ terminal, Optokoppler optokoppler);


	/**
	 * Gives for example "3/Offen: ja" when active and "3/Offen: nein" otherwise; getTreeNode uses
	 * it as the label.
	 */
	public String toString() {
		if (status) {
			return id + "/" + bezeichnung + ": ja";
		} else {
			return id + "/" + bezeichnung + ": nein";
		}
	}

	public void addTerminalzustandListener(TerminalzustandListener tzl) {
		myListeners.add(tzl);
	}

	public boolean getStatus() {
		return status;
	}

	/**
	 * Only a true call does more than store the flag: the first one starts the timer and fires the
	 * std_ set, and later ones check the zuLangeOffen_ rule. A false call resets the timer and
	 * both alarm flags, so the next activation starts fresh.
	 */
	public void setStatus(boolean status, Terminal terminal) {
		this.status = status;
		
		if (status) {
			// SMTP settings are read on every true call, so changes in the manager take effect
			// without reloading this object.
			String emailAdresse = Main.getMyZuLangeOffenManager().emailAdresse;
			String smtpServer = Main.getMyZuLangeOffenManager().smtpServer;
			int smtpPort = Main.getMyZuLangeOffenManager().smtpPort;
			String smtpUser = Main.getMyZuLangeOffenManager().smtpUser;
			String smtpPassword = Main.getMyZuLangeOffenManager().smtpPassword;
			String smtpAbsender = Main.getMyZuLangeOffenManager().smtpAbsender;
			
			// On the first true call the timer is still null, so the zuLangeOffen check is skipped
			// and only the timer is started in the else branch.
			if (getUnveraendertSeit() != null) {
				// Skips the whole check unless at least one zuLangeOffen_ notification is
				// configured.
				if (this.zuLangeOffen_EMail || (zuLangeOffen_Terminal_id > 0 && zuLangeOffen_Aktion > 0) || zuLangeOffen_C3_FldText.length() > 0) {
					int terminal_id = zuLangeOffen_Terminal_id;
					int aktionen_id = zuLangeOffen_Aktion;
					
					int alarmAb = Main.getMyZuLangeOffenManager().alarmAb;
					int moVon = Main.getMyZuLangeOffenManager().moVon;
					int moBis = Main.getMyZuLangeOffenManager().moBis;
					int diVon = Main.getMyZuLangeOffenManager().diVon;
					int diBis = Main.getMyZuLangeOffenManager().diBis;
					int miVon = Main.getMyZuLangeOffenManager().miVon;
					int miBis = Main.getMyZuLangeOffenManager().miBis;
					int doVon = Main.getMyZuLangeOffenManager().doVon;
					int doBis = Main.getMyZuLangeOffenManager().doBis;
					int frVon = Main.getMyZuLangeOffenManager().frVon;
					int frBis = Main.getMyZuLangeOffenManager().frBis;
					int saVon = Main.getMyZuLangeOffenManager().saVon;
					int saBis = Main.getMyZuLangeOffenManager().saBis;
					int soVon = Main.getMyZuLangeOffenManager().soVon;
					int soBis = Main.getMyZuLangeOffenManager().soBis;
					
					// Age of the active state in milliseconds; with alarmAb 60000 an alarm is
					// considered only after more than one minute.
					long zeitInMili = Calendar.getInstance().getTimeInMillis() - getUnveraendertSeit().getTimeInMillis();
					
					boolean alarm = true;
					
					Calendar now	= Calendar.getInstance();
					Calendar von	= Calendar.getInstance();;	
					Calendar bis	= Calendar.getInstance();;
					
					// Each *Von and *Bis is minutes after midnight, split into hour and minute:
					// moVon 480 and moBis 1020 give 08:00 to 17:00 on Mondays. von and bis keep
					// today's date from getInstance.
					if (zeitInMili > alarmAb) {
						switch (Calendar.getInstance().get(Calendar.DAY_OF_WEEK)) {
							case Calendar.MONDAY:
								von.set(Calendar.HOUR_OF_DAY, moVon / 60);
								von.set(Calendar.MINUTE, moVon % 60);
								von.set(Calendar.SECOND, 0);

								bis.set(Calendar.HOUR_OF_DAY, moBis / 60);
								bis.set(Calendar.MINUTE, moBis % 60);
								bis.set(Calendar.SECOND, 0);
								break;
							case Calendar.TUESDAY:
								von.set(Calendar.HOUR_OF_DAY, diVon / 60);
								von.set(Calendar.MINUTE, diVon % 60);
								von.set(Calendar.SECOND, 0);

								bis.set(Calendar.HOUR_OF_DAY, diBis / 60);
								bis.set(Calendar.MINUTE, diBis % 60);
								bis.set(Calendar.SECOND, 0);
								break;
							case Calendar.WEDNESDAY:
								von.set(Calendar.HOUR_OF_DAY, miVon / 60);
								von.set(Calendar.MINUTE, miVon % 60);
								von.set(Calendar.SECOND, 0);

								bis.set(Calendar.HOUR_OF_DAY, miBis / 60);
								bis.set(Calendar.MINUTE, miBis % 60);
								bis.set(Calendar.SECOND, 0);
								break;
							case Calendar.THURSDAY:
								von.set(Calendar.HOUR_OF_DAY, doVon / 60);
								von.set(Calendar.MINUTE, doVon % 60);
								von.set(Calendar.SECOND, 0);

								bis.set(Calendar.HOUR_OF_DAY, doBis / 60);
								bis.set(Calendar.MINUTE, doBis % 60);
								bis.set(Calendar.SECOND, 0);
								break;
							case Calendar.FRIDAY:
								von.set(Calendar.HOUR_OF_DAY, frVon / 60);
								von.set(Calendar.MINUTE, frVon % 60);
								von.set(Calendar.SECOND, 0);

								bis.set(Calendar.HOUR_OF_DAY, frBis / 60);
								bis.set(Calendar.MINUTE, frBis % 60);
								bis.set(Calendar.SECOND, 0);
								break;
							case Calendar.SATURDAY:
								von.set(Calendar.HOUR_OF_DAY, saVon / 60);
								von.set(Calendar.MINUTE, saVon % 60);
								von.set(Calendar.SECOND, 0);

								bis.set(Calendar.HOUR_OF_DAY, saBis / 60);
								bis.set(Calendar.MINUTE, saBis % 60);
								bis.set(Calendar.SECOND, 0);
								break;
							case Calendar.SUNDAY:
								von.set(Calendar.HOUR_OF_DAY, soVon / 60);
								von.set(Calendar.MINUTE, soVon % 60);
								von.set(Calendar.SECOND, 0);

								bis.set(Calendar.HOUR_OF_DAY, soBis / 60);
								bis.set(Calendar.MINUTE, soBis % 60);
								bis.set(Calendar.SECOND, 0);
								break;
						}
						
						// The comparisons are strict, so with the window above a Monday at 10:30
						// clears the alarm. Equal von and bis leave no window, so every check
						// alarms.
						if (now.compareTo(von) > 0 && now.compareTo(bis) < 0) {
							alarm = false;
						}
						
						if (alarm) {
							System.out.println("zu-lange-offen-Alarm!");
							// Notifications run only on the first alarm; the flag set below
							// suppresses them on later checks.
							if (!this.alarmIstAktiv_zulangeoffen) {
								
								// EMail senden
								if (zuLangeOffen_EMail) {
									System.out.println("Es wird eine E-Mail versandt!");
									
									String[] empfaenger = {emailAdresse};
									String subject;
									// The terminal's own email_betreff is used when it is
									// non-empty; otherwise the subject is built from the
									// terminal's toString.
									if (terminal.email_betreff != null && terminal.email_betreff.length() > 0) {
										subject = terminal.email_betreff;
									} else {
										subject = "Türzustand: " + terminal.toString();
									}
									TH_Utility.TH_SendMail(smtpServer, smtpPort, smtpUser, smtpPassword, empfaenger, smtpAbsender, subject, "Türzustand: zu-lange-offen-Alarm bei Terminal: " + terminal.toString());
								}
								
								// Terminalaktion ausführen
				 				if (zuLangeOffen_Terminal_id > 0 && zuLangeOffen_Aktion > 0) {
				 					System.out.println("Es wird eine Aktion eines Terminals ausgelˆst!");
				 					
				 			        try {
				 			        	AbarbeitungEinzeln abarbeitungEinzeln = new AbarbeitungEinzeln();

				 			        	// The action is queued on the terminal named by
				 			        	// zuLangeOffen_Terminal_id, not on the terminal whose
				 			        	// state changed.
				 			        	Terminal terminalRelais = Main.myTerminalManager.getTerminal(terminal_id);
				 			        	abarbeitungEinzeln.terminal = terminalRelais;
				 			        	
				 			        	String terminalaktionTyp = abarbeitungEinzeln.terminal.myTerminalaktionManager.getTerminalakiontyp(aktionen_id);
					 			        abarbeitungEinzeln.terminalaktion = (Terminalaktion) Class.forName(terminalaktionTyp).newInstance();
					 			        abarbeitungEinzeln.terminalaktion = abarbeitungEinzeln.terminal.myTerminalaktionManager.getTerminalaktion(aktionen_id);
				 			        	
				 			        	abarbeitungEinzeln.responseTyp = AbarbeitungEinzeln.Response_NoResponse;
				 			        	
				 			        	// Reflection failures while finding the action are logged
				 			        	// and skip only this step; the C3 insert below still runs.
				 			        	terminalRelais.myAbarbeitungEinzelnManager.addAbarbeitungEinzeln(abarbeitungEinzeln);
				 			        } catch (ClassNotFoundException e) {
				 			            TH_Utility.exceptionlog(e, true, true);
				 			        } catch (InstantiationException e) {
				 			            TH_Utility.exceptionlog(e, true, true);
				 			        } catch (IllegalAccessException e) {
				 			            TH_Utility.exceptionlog(e, true, true);
				 			        }
				 				}
			 				
				 				// C3 anrufen, wenn gewünscht
				 				if (zuLangeOffen_C3_FldText.length() > 0) {
				 					try {
				 						System.out.println("ODBC-Verbindung zum Telefon!");
				 						
				 						// Current local time in the JDBC escape form {ts
				 						// 'yyyy-mm-dd hh:mm:ss'}.
				 						String datumzeit = "{ts '" + String.format("%1$tY-%1$tm-%1$td %1$tH:%1$tM:%1$tS", Calendar.getInstance()) + "'}";
				 						
				 						String insertC3 = "INSERT INTO tblAlarmeingang ( FldText, Fld1, Fld2, Fld3, Fld4, FldTimeStamp) VALUES ( ?, ?, ?, ?, ?, " + datumzeit + " );";
				 						
				 						// The five text values are bound as parameters; only the
				 						// timestamp is concatenated into the SQL.
				 						try (PreparedStatement pstmtC3 = Main.myAllgemeinManager.conC3.prepareStatement(insertC3)) {
					 						pstmtC3.setString(1, zuLangeOffen_C3_FldText);
					 						pstmtC3.setString(2, zuLangeOffen_C3_Fld1);
					 						pstmtC3.setString(3, zuLangeOffen_C3_Fld2);
					 						pstmtC3.setString(4, zuLangeOffen_C3_Fld3);
					 						pstmtC3.setString(5, zuLangeOffen_C3_Fld4);
				 						 
					 						pstmtC3.executeUpdate();
				 						}
				 						
				 						// The alarm row is committed before the tblListen insert,
				 						// so if that second insert fails, the alarm row stays
				 						// stored and the SQLException is only logged.
				 						Main.myAllgemeinManager.conC3.commit();					 						
				 						
				 						try (Statement stmtC3 = Main.myAllgemeinManager.conC3.createStatement()) {
				 						 
					 						// A fixed row with fldID 1 follows each alarm row.
					 						insertC3 = "INSERT INTO tblListen ( fldID ) VALUES ( 1 );";
				 						 
					 						stmtC3.executeUpdate(insertC3);
				 						}
				 						
				 						Main.myAllgemeinManager.conC3.commit();					 						
				 					} catch (SQLException e) {
				 						TH_Utility.exceptionlog(e, true, true);
				 					}
				 				}
							}
							
							// Restarting the timer here means the next alarm check needs another
							// full alarmAb interval.
							this.alarmIstAktiv_zulangeoffen = true;
							setUnveraendertSeit(Calendar.getInstance());
						} else {
							// Inside the window the flag clears, so a later alarm outside the
							// window notifies again.
							this.alarmIstAktiv_zulangeoffen = false;
						}
					}
					
					
				}
			} else {
				// First activation: measuring starts from now.
				setUnveraendertSeit(Calendar.getInstance());
			}
			
			// The std_ notifications run after the zuLangeOffen check in the same call, and only
			// once per activation.
			if (!this.alarmIstAktiv_adhoc) {
				
				// EMail senden
				if (std_EMail) {
					System.out.println("Es wird eine E-Mail versandt!");
					
					String[] empfaenger = {emailAdresse};
					String subject;
					if (terminal.email_betreff != null && terminal.email_betreff.length() > 0) {
						subject = terminal.email_betreff;
					} else {
						subject = "Türzustand: " + terminal.toString();
					}
					
					// Unlike the zuLangeOffen mail, this body names this state's bezeichnung
					// together with the terminal.
					TH_Utility.TH_SendMail(smtpServer, smtpPort, smtpUser, smtpPassword, empfaenger, smtpAbsender, subject, "Türzustand: " + bezeichnung + ": " + terminal.toString());
				}
				
				// Terminalaktion ausführen
 				if (std_Terminal_id > 0 && std_Aktion > 0) {
 					int terminal_id = std_Terminal_id;
 					int aktionen_id = std_Aktion;
 					
 					System.out.println("Es wird eine Aktion eines Terminals ausgelˆst!");
 					
 			        try {
 			        	AbarbeitungEinzeln abarbeitungEinzeln = new AbarbeitungEinzeln();

 			        	Terminal terminalRelais = Main.myTerminalManager.getTerminal(terminal_id);
 			        	abarbeitungEinzeln.terminal = terminalRelais;
 			        	
 			        	String terminalaktionTyp = abarbeitungEinzeln.terminal.myTerminalaktionManager.getTerminalakiontyp(aktionen_id);
	 			        abarbeitungEinzeln.terminalaktion = (Terminalaktion) Class.forName(terminalaktionTyp).newInstance();
	 			        abarbeitungEinzeln.terminalaktion = abarbeitungEinzeln.terminal.myTerminalaktionManager.getTerminalaktion(aktionen_id);
 			        	
 			        	abarbeitungEinzeln.responseTyp = AbarbeitungEinzeln.Response_NoResponse;
 			        	
 			        	terminalRelais.myAbarbeitungEinzelnManager.addAbarbeitungEinzeln(abarbeitungEinzeln);
 			        } catch (ClassNotFoundException e) {
 			            TH_Utility.exceptionlog(e, true, true);
 			        } catch (InstantiationException e) {
 			            TH_Utility.exceptionlog(e, true, true);
 			        } catch (IllegalAccessException e) {
 			            TH_Utility.exceptionlog(e, true, true);
 			        }
 				}
				
				// C3 anrufen, wenn gewünscht
				if (std_C3_FldText.length() > 0) {
					try {
						System.out.println("ODBC-Verbindung zum Telefon!");
						
						String datumzeit = "{ts '" + String.format("%1$tY-%1$tm-%1$td %1$tH:%1$tM:%1$tS", Calendar.getInstance()) + "'}";
						
						String insertC3 = "INSERT INTO tblAlarmeingang ( FldText, Fld1, Fld2, Fld3, Fld4, FldTimeStamp) VALUES ( ?, ?, ?, ?, ?, " + datumzeit + " );";
						
						try (PreparedStatement pstmtC3 = Main.myAllgemeinManager.conC3.prepareStatement(insertC3)) {
							pstmtC3.setString(1, std_C3_FldText);
							pstmtC3.setString(2, std_C3_Fld1);
							pstmtC3.setString(3, std_C3_Fld2);
							pstmtC3.setString(4, std_C3_Fld3);
							pstmtC3.setString(5, std_C3_Fld4);
						 
							pstmtC3.executeUpdate();
						}
						
						Main.myAllgemeinManager.conC3.commit();					 						
						
						try (Statement stmtC3 = Main.myAllgemeinManager.conC3.createStatement()) {
						 
							insertC3 = "INSERT INTO tblListen ( fldID ) VALUES ( 1 );";
						 
							stmtC3.executeUpdate(insertC3);
						}
						
						Main.myAllgemeinManager.conC3.commit();					 						
					} catch (SQLException e) {
						TH_Utility.exceptionlog(e, true, true);
					}
				}

				// Set even if every notification above was off or failed, so none of them is
				// retried before setStatus(false).
				this.alarmIstAktiv_adhoc = true;
			}
			
			
		} else {
			// Leaving the state clears the timer and both alarm flags.
			setUnveraendertSeit(null);
			this.alarmIstAktiv_zulangeoffen = false;
			this.alarmIstAktiv_adhoc = false;
		}
	}

	public DefaultMutableTreeNode getTreeNode() {
		DefaultMutableTreeNode nodeDetail = new DefaultMutableTreeNode(
				toString());

		return nodeDetail;
	}

	/**
	 * Returns an empty string while inactive, so the manager's list holds only active states;
	 * detail does not change the output.
	 */
	public String getXMLDaten(boolean detail) {
		if (!getStatus()) {
			return "";
		}
		
		String daten = "";

		daten = "<ZUSTAND>";
			daten += "<ZUSTAND-BILD>" + bild + "</ZUSTAND-BILD>";
			daten += "<ZUSTAND-BEZEICHNUNG>" + bezeichnung + "</ZUSTAND-BEZEICHNUNG>";
		daten += "</ZUSTAND>";

		return daten;
	}

	public Calendar getUnveraendertSeit() {
		return unveraendertSeit;
	}

	public void setUnveraendertSeit(Calendar unveraendertSeit) {
		this.unveraendertSeit = unveraendertSeit;
	}
}
