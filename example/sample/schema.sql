-- Run on every connect (INIT in the JDBC URL): creates and fills the tables only once.
-- An employee's photo is an image: a ROW of its source (the content BLOB, where the content came
-- from, when it changed and whether it is local) and its properties, the field types those of the
-- values the image type binds.
CREATE DOMAIN IF NOT EXISTS ORDIMAGE AS ROW(
  SOURCE ROW(LOCALDATA BLOB, SRCTYPE VARCHAR(4000), SRCLOCATION VARCHAR(4000),
             SRCNAME VARCHAR(4000), UPDATETIME TIMESTAMP(9), LOCAL INT),
  HEIGHT INT, WIDTH INT, CONTENTLENGTH INT, FILEFORMAT VARCHAR(4000), CONTENTFORMAT VARCHAR(4000),
  COMPRESSIONFORMAT VARCHAR(4000), MIMETYPE VARCHAR(4000));

CREATE TABLE IF NOT EXISTS DEPT (
  DEPT_ID NUMBER(4) NOT NULL PRIMARY KEY,
  NAME VARCHAR2(30) NOT NULL,
  LOC VARCHAR2(30)
) AS SELECT * FROM (VALUES
  (10, 'Accounting', 'New York'),
  (20, 'Research', 'Dallas'),
  (30, 'Sales', 'Chicago'));

CREATE TABLE IF NOT EXISTS EMP (
  EMP_ID NUMBER(6) NOT NULL PRIMARY KEY,
  NAME VARCHAR2(30) NOT NULL,
  SALARY NUMBER(8,2),
  DEPT_ID NUMBER(4) REFERENCES DEPT (DEPT_ID),
  PHOTO ORDIMAGE,
  HIRED DATE
) AS SELECT * FROM (VALUES
  (1, 'King', 5000, 10, NULL, NULL),
  (2, 'Clark', 2450, 10, NULL, NULL),
  (3, 'Jones', 2975, 20, NULL, NULL),
  (4, 'Scott', 3000, 20, NULL, NULL),
  (5, 'Allen', 1600, 30, NULL, NULL));

CREATE SEQUENCE IF NOT EXISTS SAMPLE_SEQ START WITH 100;
