CREATE TABLE IF NOT EXISTS diana_ergebnisse (
	id INTEGER PRIMARY KEY,
	mid TEXT,
	analyse_modul TEXT,
	format TEXT,
	zeitpunkt TEXT,
	betrachtet INTEGER,
	ImageUID TEXT,
	bildzeitpunkt TEXT,
	vollstaendig INTEGER,
	analysezeitpunkt TEXT,
	auffaellig INTEGER,
	aenderungszeitpunkt TEXT
)
