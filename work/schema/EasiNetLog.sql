-- Tables of the data source EasiNetLog that the server's SQL names (H2).
CREATE TABLE IF NOT EXISTS Events (EventID INT, EventTypeID INT, KeyholderID INT, EventSourceID INT, DateTime TIMESTAMP, ExtraSourceID INT);
