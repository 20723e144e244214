-- A few documents for the example start: the system database's DocMeta and DocMetaDefinition,
-- the index table IdcText1 and its live index row. Each insert runs only on an empty table.
CREATE TABLE IF NOT EXISTS DocMeta (dID INT PRIMARY KEY, dDocName VARCHAR(30),
  dDocTitle VARCHAR(80), dDocType VARCHAR(30), dSecurityGroup VARCHAR(30), dInDate TIMESTAMP,
  xRegion VARCHAR(50), xComments VARCHAR(200), xReaders VARCHAR(100), xRating DECIMAL(4, 1));
INSERT INTO DocMeta SELECT * FROM (VALUES
  (1, 'Doc1', 'Annual report', 'Report', 'Public', TIMESTAMP '2026-01-15 09:30:00', 'North',
    'Audited: yes', 'alice(15),bob(2)', 4.5),
  (2, 'Doc2', 'Travel policy', 'Policy', 'Secure', TIMESTAMP '2026-03-02 14:00:00', 'South',
    NULL, 'carol(1)', NULL),
  (3, 'Doc3', 'Office map', 'Drawing', 'Public', TIMESTAMP '2026-05-20 11:15:00', NULL,
    'Second floor', NULL, 3.0)) WHERE NOT EXISTS (SELECT 1 FROM DocMeta);
CREATE TABLE IF NOT EXISTS DocMetaDefinition (dName VARCHAR(30) PRIMARY KEY, dType VARCHAR(30),
  dCaption VARCHAR(50));
INSERT INTO DocMetaDefinition SELECT * FROM (VALUES ('xRegion', 'Text', 'wwRegion'),
  ('xComments', 'Memo', 'wwComments'), ('xReaders', 'Text', 'wwReaders'),
  ('xRating', 'Decimal', 'wwRating')) WHERE NOT EXISTS (SELECT 1 FROM DocMetaDefinition);
CREATE TABLE IF NOT EXISTS IdcText1 (dID INT PRIMARY KEY, dDocName VARCHAR(30), otsContent CLOB,
  otsMeta CLOB, otsCounter INT);
INSERT INTO IdcText1 (dID, dDocName, otsContent) SELECT * FROM (VALUES (1, 'Doc1', 'Sales grew.'),
  (2, 'Doc2', 'Book trains.'), (3, 'Doc3', 'Room plan.')) WHERE NOT EXISTS (SELECT 1 FROM IdcText1);
MERGE INTO CTXSYS.DR$INDEX KEY (IDX_NAME) VALUES (1, 'FT_IDCTEXT1', 'IdcText1');
