-- Tables of the data source CS_CW that the server's SQL names (H2; terminals as 8-character text,
-- dates as DATE, times as seconds or minutes of the day).
CREATE TABLE IF NOT EXISTS GBUCHUNG (Terminal CHAR(8), Kennzeichen VARCHAR(2), Kartennummer VARCHAR(40), ZT_Code VARCHAR(20),
	Zusatzdaten VARCHAR(255), Eintritt INT, Buchungscode VARCHAR(20), Buchungsdatum DATE, Buchungszeit INT, Auftrag VARCHAR(40),
	AuftrPos VARCHAR(40), Kostenstelle VARCHAR(40), Arbplatz VARCHAR(40), Arbgang VARCHAR(40), Projekt VARCHAR(40), Menge1 DECIMAL(12,3));
CREATE TABLE IF NOT EXISTS Zeitbuch (Arbeitnehm VARCHAR(8), Datum DATE, Zeit DECIMAL(7,2), Typ VARCHAR(10), Meldung VARCHAR(40), Terminal CHAR(8),
	Status VARCHAR(40), Unterbrech VARCHAR(40), Datumzuordnung DATE, BerechnetesDatum DATE, BerechneteZeit VARCHAR(40), Kommentar VARCHAR(255),
	Zeitart VARCHAR(40), Projekt VARCHAR(40), Berechn_Projekt VARCHAR(40), Auftrag VARCHAR(40), Berechn_Auftrag VARCHAR(40),
	AuftrPos VARCHAR(40), Berechn_AuftrPos VARCHAR(40), Kostenst VARCHAR(40), Berechn_Kostenst VARCHAR(40), Arbplatz VARCHAR(40),
	Berechn_Arbplatz VARCHAR(40), Maschine VARCHAR(40), Berechn_Maschine VARCHAR(40), Arbgang VARCHAR(40), Berechn_Arbgang VARCHAR(40),
	Taetigkeit VARCHAR(40), Berechn_Taetigkeit VARCHAR(40), Zusatz VARCHAR(40), Berechn_Zusatz VARCHAR(40), Menge1 VARCHAR(40),
	Meng1EH VARCHAR(40), Meng1Art VARCHAR(40), Retourzeit VARCHAR(40), Korrekturzeit VARCHAR(40), Zus1 VARCHAR(40), Zus2 VARCHAR(40),
	DatumLetzteBuchung DATE, ZeitLetzteBuchung VARCHAR(40), Anwesenheitsstatus VARCHAR(40), Pausenplan VARCHAR(40),
	AktuellePausennummer VARCHAR(40), MinutenPauseGenutzt VARCHAR(40), Manipulation VARCHAR(40), Manip_Datum DATE, Manip_Zeit VARCHAR(40),
	Manip_Benutzer VARCHAR(40), Buchcode VARCHAR(40));
CREATE TABLE IF NOT EXISTS Onl_Buch (Arbeitnehm VARCHAR(8), Terminal CHAR(8), Eintritt INT, Status INT, Datum DATE, Zeit INT);
CREATE TABLE IF NOT EXISTS L_Buch (Arbeitnehm VARCHAR(8), Terminal CHAR(8), Datum DATE, Zeit INT, Leistung VARCHAR(8), Betrag INT);
CREATE TABLE IF NOT EXISTS DS_Buch (Terminal CHAR(8), Arbeitnehm VARCHAR(8), DS_Tag VARCHAR(20), Meldung VARCHAR(40), Datum DATE, Zeit INT,
	Arbeitnehm_Vieraugenprinzip VARCHAR(8), km INT, Grund VARCHAR(40), Kostenst VARCHAR(40));
CREATE TABLE IF NOT EXISTS DS_Tag (DS_Tag VARCHAR(20), Bez VARCHAR(40), Ausweis VARCHAR(40), abfrage_Berechtigung VARCHAR(4), abfrage_Plan VARCHAR(4),
	abfrage_Vieraugenprinzip VARCHAR(4), abfrage_Grund VARCHAR(4), abfrage_Kostenst VARCHAR(4), abfrage_KM VARCHAR(4), KM INT,
	LastTerminal CHAR(8), LastMeldung VARCHAR(40));
CREATE TABLE IF NOT EXISTS Arbeitne (Arbeitnehm VARCHAR(8), Vorname VARCHAR(40), Nachname VARCHAR(40), Picturefile VARCHAR(255),
	Termgruppe VARCHAR(20), Kostenst VARCHAR(40), Ausweis VARCHAR(40), Ausweis2 VARCHAR(40), Ausweis3 VARCHAR(40), Ausweis4 VARCHAR(40),
	Ausweis5 VARCHAR(40), ZusN9 INT);
CREATE TABLE IF NOT EXISTS Ausweis (Nummer VARCHAR(40), Proxycode VARCHAR(40), Ausweis VARCHAR(40));
CREATE TABLE IF NOT EXISTS ArbeitPP (Arbeitnehm VARCHAR(8), PP_Status INT, Betrag INT);
CREATE TABLE IF NOT EXISTS DS_Grund (DS_Grund VARCHAR(40));
CREATE TABLE IF NOT EXISTS Kostenst (Kostenst VARCHAR(40));
CREATE TABLE IF NOT EXISTS t_pl_tag (Terminal CHAR(8), DS_Tag VARCHAR(20), Platz INT);
CREATE TABLE IF NOT EXISTS T_Pl_Arb (Arbeitnehm VARCHAR(8), Terminal CHAR(8), Platz INT, WPlan VARCHAR(20));
CREATE TABLE IF NOT EXISTS ZT_WPlP (WPlan VARCHAR(20), TPlan_Mo VARCHAR(20), TPlan_Di VARCHAR(20), TPlan_Mi VARCHAR(20), TPlan_Do VARCHAR(20),
	TPlan_Fr VARCHAR(20), TPlan_Sa VARCHAR(20), TPlan_So VARCHAR(20));
CREATE TABLE IF NOT EXISTS ZT_TPlP (TPlan VARCHAR(20), Zeit1Von INT, Zeit1Bis INT, Zeit2Von INT, Zeit2Bis INT, Zeit3Von INT, Zeit3Bis INT,
	Zeit4Von INT, Zeit4Bis INT, Zeit5Von INT, Zeit5Bis INT);
CREATE TABLE IF NOT EXISTS T_Arbeit (Arbeitnehm VARCHAR(8), Terminal CHAR(8), Aenderung VARCHAR(4), Aend_aktiv VARCHAR(4), Aend_zeitplan VARCHAR(20));
CREATE TABLE IF NOT EXISTS T_TermGr (TermGruppe VARCHAR(20), Terminal CHAR(8), Aktiv VARCHAR(4), Zeitplan VARCHAR(20));
CREATE TABLE IF NOT EXISTS kurs (kurs VARCHAR(20), raum VARCHAR(20), bezeichnung1 VARCHAR(40), bezeichnung2 VARCHAR(40), bezeichnung3 VARCHAR(40),
	bezeichnung4 VARCHAR(40), kurs_zeitvon INT, kurs_zeitbis INT, tueroffen_zeitvon INT, tueroffen_zeitbis INT, anzeigedisplay_zeitvon INT,
	anzeigedisplay_zeitbis INT, Datum DATE, Abgesagt INT);
CREATE TABLE IF NOT EXISTS termina2 (terminal CHAR(8), raum VARCHAR(20));
CREATE TABLE IF NOT EXISTS C3 (Alarm_ID INT, Status INT);
